/*
 * Shown when a purchase needs personal information that has not been entered. The positive button
 * opens PersonalInfoActivity on top of the host with the usual right-to-left slide; the host
 * implements no callback.
 */
package com.ixrezo.RestaurantesBolivia.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.ixrezo.RestaurantesBolivia.PersonalInfoActivity;
import com.ixrezo.RestaurantesBolivia.R;

/**
 * Tells the user that the personal information must be entered before buying the shopping cart.
 * The positive button opens the personal information screen; once it is saved there, the user
 * comes back to the cart. "Cancel" only dismisses the dialog.
 */
public class UserInformationMustBeEnteredForPurchaseDialog extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(R.string.user_info_needed_for_purchase)
			   .setTitle(R.string.alert_dialog_title)
			   .setPositiveButton(R.string.button_enter_personal_info, new DialogInterface.OnClickListener() {
				   public void onClick(DialogInterface dialog, int id) {
					   // The host is not finished, so it stays below the new screen in the back
					   // stack. The transition applies to this launch because it follows
					   // startActivity.
					   getActivity().startActivity(new Intent(getActivity(), PersonalInfoActivity.class));
					   getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
				   }
			   })
			   // With no listener the button only dismisses the dialog.
			   .setNegativeButton(R.string.label_cancel, null);
		// Create the AlertDialog object and return it
		return builder.create();
	}
}
