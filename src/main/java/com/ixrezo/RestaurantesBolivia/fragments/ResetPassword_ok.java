/*
 * Builds an alert confirming that the password was changed. Its OK button finishes the hosting
 * activity too, so the host needs no callback to close itself.
 */
package com.ixrezo.RestaurantesBolivia.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.ixrezo.RestaurantesBolivia.R;

/**
 * Tells the user that the password was changed. OK closes the password screen, back to the
 * personal information.
 */
public class ResetPassword_ok extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(R.string.password_changed)
			   .setTitle(R.string.alert_dialog_title)
			   .setPositiveButton(R.string.OK_label, new DialogInterface.OnClickListener() {
				   // getActivity() is read on click, so the host that is current at that moment is
				   // the one finished, revealing the screen below it.
				   public void onClick(DialogInterface dialog, int id) {
					   // Close the calling Activity as well.
					   getActivity().finish();
				   }
			   });
		// Create the AlertDialog object and return it
		return builder.create();
	}
}
