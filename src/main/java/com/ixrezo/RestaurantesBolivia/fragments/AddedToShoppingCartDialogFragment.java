package com.ixrezo.RestaurantesBolivia.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.ixrezo.RestaurantesBolivia.R;

/**
 * This class is a fragment for a Dialog that is shown everytime
 * an item is successfully added to the shopping cart.
 * It has only an "OK" button to dismiss the message.
 *
 */
public class AddedToShoppingCartDialogFragment extends DialogFragment {
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(R.string.added_to_shopping_cart)
			   .setTitle(R.string.alert_dialog_title)
		       .setPositiveButton(R.string.OK_label, new DialogInterface.OnClickListener() {
		           // OK finishes the hosting activity, not just the dialog. Back or an outside
		           // touch only dismisses the dialog, because it stays cancelable.
		           public void onClick(DialogInterface dialog, int id) {
		        	   // Close the current activity
		        	   getActivity().finish();
		           }
		       });
		// Create the AlertDialog object and return it
		return builder.create();
	}
}
