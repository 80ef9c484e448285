package com.ixrezo.RestaurantesBolivia.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.ixrezo.RestaurantesBolivia.R;
import com.ixrezo.RestaurantesBolivia.utils.Utils;

/**
 * This dialog tells the user that the shopping cart is empty.
 * Its only button closes the current activity.
 *
 */
public class EmptyShoppingCartDialog extends DialogFragment{

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the Builder class for easy dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(R.string.empty_shopping_cart)
			   .setTitle(R.string.alert_dialog_title)
		       .setPositiveButton(R.string.OK_label, new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
	        	   //Flag the return as coming from configuration and close the activity
	        	   Utils.setComesFromConfiguration(true);
	        	   getActivity().finish();
        	   
		           }
		       }).setCancelable(false);
		// Create the AlertDialog object and return it
		Dialog emptyShoppingCartDialog = builder.create();
		emptyShoppingCartDialog.setCanceledOnTouchOutside(false);
		return emptyShoppingCartDialog;
	}
}
