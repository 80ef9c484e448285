package com.ixrezo.RestaurantesBolivia.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.ixrezo.RestaurantesBolivia.R;

public class ReservationPlacedDialog extends DialogFragment{

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
	    // Use the Builder class for convenient dialog construction
	    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	    builder.setMessage(R.string.reservation_placed_successfully)
	    	   .setTitle(R.string.alert_dialog_title)
	           .setPositiveButton(R.string.OK_label, new DialogInterface.OnClickListener() {
	               // Closes the hosting Activity, not just the dialog, so the user leaves the
	               // reservation screen once it is confirmed.
	               public void onClick(DialogInterface dialog, int id) {
	                  // Finish the calling Activity.
	                  getActivity().finish();
	               }
	           });
	    // Create the AlertDialog object and return it
	    return builder.create();
	}

}
