/*
 * Warns that the cart will be emptied when the city changes. On "Continue" the host is cast to
 * ShoppingCartEmptier's listener and a ShoppingCartEmptier runnable is started on a new thread
 * with the host and that listener. Any follow-up step belongs to the host's listener, not to this
 * dialog.
 */
package com.ixrezo.RestaurantesBolivia.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.ixrezo.RestaurantesBolivia.R;
import com.ixrezo.RestaurantesBolivia.async.ShoppingCartEmptier;

/**
 * Warns the user that changing the city empties the shopping cart. "Continue" empties it on a
 * background thread with {@link ShoppingCartEmptier}; the host, which must implement
 * {@link ShoppingCartEmptier.ShoppingCartEmptiedListener}, then goes on with the new city.
 * "Cancel" keeps the old city and the cart.
 */
public class ShoppingCartWillBeLostDialog extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(R.string.shopping_cart_will_be_lost)
			   .setTitle(R.string.alert_dialog_title)
			   .setPositiveButton(R.string.button_continue, new DialogInterface.OnClickListener() {
				   public void onClick(DialogInterface dialog, int id) {
					   // Throws ClassCastException unless the host implements the listener.
					   ShoppingCartEmptier.ShoppingCartEmptiedListener listener =
							   (ShoppingCartEmptier.ShoppingCartEmptiedListener) getActivity();
					   // The button click has already dismissed the dialog, so the thread's end is
					   // visible only through the listener it was given. The cart stays as it is
					   // until that runnable has run.
					   new Thread(new ShoppingCartEmptier(getActivity(), listener)).start();
				   }
			   })
			   // With no listener the button only dismisses the dialog.
			   .setNegativeButton(R.string.label_cancel, null);
		// Create the AlertDialog object and return it
		return builder.create();
	}
}
