/*
 * Tells the user the cart purchase succeeded and finishes the hosting activity when OK is pressed.
 */
package com.ixrezo.RestaurantesBolivia.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.ixrezo.RestaurantesBolivia.R;

public class ShoppingCartPurchasedDialog extends DialogFragment {
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(R.string.shopping_cart_purchased_successfully)
				.setTitle(R.string.alert_dialog_title)
				.setPositiveButton(R.string.OK_label,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								getActivity().finish();
							}
						});
		// Create the AlertDialog object and return it
		Dialog d =  builder.create();
		// A touch outside the dialog does not dismiss it, so a tap elsewhere cannot skip the
		// finish done by OK; the back key can still cancel the dialog without finishing.
		d.setCanceledOnTouchOutside(false);
		return d;
	}
}
