/*
 * Builds an alert saying that a product without a price cannot be added. The host receives no
 * result, so the cart is left untouched.
 */
package com.ixrezo.RestaurantesBolivia.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import com.ixrezo.RestaurantesBolivia.R;

/**
 * Tells the user that the product has no price, so it cannot be added to the shopping cart.
 * OK only dismisses the dialog; the product screen stays open.
 */
public class PriceNotAvailableDialogFragment extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// Both strings come from resources and no arguments are read, so the dialog can be shown
		// at any time with no setup.
		builder.setMessage(R.string.price_not_available_cannot_add)
			   .setTitle(R.string.alert_dialog_title)
			   // With no listener the button only dismisses the dialog.
			   .setPositiveButton(R.string.OK_label, null);
		// Create the AlertDialog object and return it
		return builder.create();
	}
}
