/*
 * Shows an alert that confirms the personal information was saved, and pressing its one button,
 * the positive one, finishes the hosting Activity, so the user leaves that screen once they
 * acknowledge it.
 */
package com.ixrezo.RestaurantesBolivia.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.ixrezo.RestaurantesBolivia.R;

public class PersonalInfoSavedDialogFragment extends DialogFragment{

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
	    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	    // Cancelling with Back only closes the dialog and leaves the Activity open, because
	    // finish() runs only from the positive button's listener.
	    builder.setMessage(R.string.personal_info_saved)
	    	   .setTitle(R.string.alert_dialog_title)
	           .setPositiveButton(R.string.OK_label, new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	                  getActivity().finish();
	               }
	           });
	    return builder.create();
	}

}
