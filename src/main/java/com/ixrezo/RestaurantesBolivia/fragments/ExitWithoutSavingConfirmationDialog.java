/*
 * Builds a two-button alert for unsaved changes. The positive button finishes the host with a
 * left-to-right slide and calls no save method. The negative button leaves everything as it was.
 * The host needs no interface: the dialog acts on it directly through getActivity().
 */
package com.ixrezo.RestaurantesBolivia.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.ixrezo.RestaurantesBolivia.R;

/**
 * Asks the user whether to leave a screen whose changes were not saved. "Exit" closes the host
 * the way the top bar's back button does, saving nothing; "Cancel" keeps the user on the screen.
 */
public class ExitWithoutSavingConfirmationDialog extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(R.string.exit_without_saving_question)
			   .setTitle(R.string.alert_dialog_title)
			   .setPositiveButton(R.string.button_exit_without_saving, new DialogInterface.OnClickListener() {
				   public void onClick(DialogInterface dialog, int id) {
					   // Same transition as TopBarFragment.BackButtonListener.
					   Activity host = getActivity();
					   // finish comes before overridePendingTransition so that the slide applies
					   // to this exit. The pair mirrors the right-to-left slide that opens
					   // screens, for example in ConfigActivity.startScreen.
					   host.finish();
					   host.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
				   }
			   })
			   // With no listener the button only dismisses the dialog.
			   .setNegativeButton(R.string.label_cancel, null);
		// Create the AlertDialog object and return it
		return builder.create();
	}
}
