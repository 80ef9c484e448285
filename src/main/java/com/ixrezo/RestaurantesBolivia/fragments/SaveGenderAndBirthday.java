/*
 * Builds an alert confirming that gender and birthday were saved. It reports nothing back, and
 * dismissing it leaves the host unchanged.
 */
package com.ixrezo.RestaurantesBolivia.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import com.ixrezo.RestaurantesBolivia.R;

/**
 * Tells the user that the birth date and gender were saved. OK only dismisses the dialog; the
 * host screen stays open.
 */
public class SaveGenderAndBirthday extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// Text and title are resource ids, so nothing needs to be passed in before showing the
		// dialog.
		builder.setMessage(R.string.gender_and_birthday_saved)
			   .setTitle(R.string.alert_dialog_title)
			   // With no listener the button only dismisses the dialog.
			   .setPositiveButton(R.string.OK_label, null);
		// Create the AlertDialog object and return it
		return builder.create();
	}
}
