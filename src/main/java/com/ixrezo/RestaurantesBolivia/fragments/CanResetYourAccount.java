/*
 * Builds an alert confirming that the password-reset e-mail was sent. Its OK button also finishes
 * the hosting activity, so the host needs no callback of its own.
 */
package com.ixrezo.RestaurantesBolivia.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.ixrezo.RestaurantesBolivia.R;

/**
 * Tells the user that an e-mail to reset the password was sent (answer "OK" of the
 * forgot-password call). OK closes the forgot-password screen, back to sign-in.
 */
public class CanResetYourAccount extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(R.string.reset_password_email_sent)
			   .setTitle(R.string.alert_dialog_title)
			   .setPositiveButton(R.string.OK_label, new DialogInterface.OnClickListener() {
				   // getActivity() is read when the button is clicked, so it is the current host.
				   // Finishing that host shows whatever screen lies below it in the back stack.
				   public void onClick(DialogInterface dialog, int id) {
					   // Close the calling Activity as well.
					   getActivity().finish();
				   }
			   });
		// Create the AlertDialog object and return it
		return builder.create();
	}
}
