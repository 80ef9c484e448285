/*
 * Asks the user to confirm a shopping cart purchase and, on Buy, runs GetFavoriteShippingAddress
 * on a new worker thread with this fragment registered as its result listener. A loaded favourite
 * address opens PreviewShippingAddress with that address and the cart's purchase order ID, while a
 * failed load opens ListShippingAddress instead. Both callbacks post their work through the
 * activity's runOnUiThread before starting an activity, because the loader runs on the worker
 * thread started here.
 */
package com.ixrezo.RestaurantesBolivia.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.ixrezo.RestaurantesBolivia.ListShippingAddress;
import com.ixrezo.RestaurantesBolivia.PreviewShippingAddress;
import com.ixrezo.RestaurantesBolivia.R;
import com.ixrezo.RestaurantesBolivia.ShoppingCartActivity;
import com.ixrezo.RestaurantesBolivia.async.GetFavoriteShippingAddress;
import com.ixrezo.RestaurantesBolivia.models.ShippingAddress;
import com.ixrezo.RestaurantesBolivia.utils.Utils;

public class ShoppingCartPurchaseConfirmationDialogFragment extends
		DialogFragment implements GetFavoriteShippingAddress.FinishedLoadUserData {
	/**
	 * Set only in the Buy handler; the callbacks rely on it, which holds because the listener is
	 * registered in that same handler right after this is assigned.
	 */
	private ShoppingCartActivity context;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(R.string.confirm_shopping_cart_purchase)
				.setTitle(R.string.alert_dialog_title)
				.setPositiveButton(R.string.button_buy,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								if(getActivity() instanceof ShoppingCartActivity) {
									context = (ShoppingCartActivity) getActivity();
									final SharedPreferences sharedPreferences = context.getSharedPreferences(
											getString(R.string.config_access_key), Context.MODE_PRIVATE);
										
									// Falls back to "-1" when no user ID is stored, and the string
									// is parsed to an int for the loader.
									String idMobileUserStr = sharedPreferences.getString("ID_MOBILE_USER_KEY", "-1");
									
									GetFavoriteShippingAddress getFavoriteShippingAddress = new GetFavoriteShippingAddress(context, Integer.valueOf(idMobileUserStr));
									getFavoriteShippingAddress.setFinishedLoadUserData(ShoppingCartPurchaseConfirmationDialogFragment.this);
								
									Thread t = new Thread(getFavoriteShippingAddress);
									t.start();
								}
							}
						}).setNegativeButton(R.string.label_cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
							}
						});
		// Create the AlertDialog object and return it
		return builder.create();
	}

	@Override
	public void doWhenLoadData(final ShippingAddress shippingAddress) {
		context.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				Intent intent = new Intent(context, PreviewShippingAddress.class);
				intent.putExtra("shippingAddress", shippingAddress);
				
				// The purchase order ID is sent as a String extra, not as a number.
				intent.putExtra("idPurchase", String.valueOf(context.shoppingCart.getPurchaseOrderID()));
			    
			    context.startActivity(intent);
			    context.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			}
		});
	}

	@Override
	public void doWhenFailLoadData() {
		context.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				Intent intent = new Intent(context, ListShippingAddress.class);
				// Only the failure path calls Utils.setEnableButton(true) before opening the
				// address list.
				Utils.setEnableButton(true);
			    context.startActivity(intent);
			    context.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			}
		});
	}

}
