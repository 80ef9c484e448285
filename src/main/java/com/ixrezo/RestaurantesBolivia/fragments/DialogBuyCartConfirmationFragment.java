package com.ixrezo.RestaurantesBolivia.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Toast;

import com.ixrezo.RestaurantesBolivia.PreviewShippingAddress;
import com.ixrezo.RestaurantesBolivia.R;
import com.ixrezo.RestaurantesBolivia.async.ShoppingCartPurchaser;
import com.ixrezo.RestaurantesBolivia.async.ShoppingCartRemover;
import com.ixrezo.RestaurantesBolivia.utils.Utils;

/**
 * This is the dialog used in the {@link PreviewShippingAddress}. 
 * It asks the user for confirmation of the purchase of the 
 * shopping cart. If confirmed, it will process the purchase.
 *
 */
public class DialogBuyCartConfirmationFragment extends DialogFragment
	 implements ShoppingCartPurchaser.ShoppingCartPurchasedListener, ShoppingCartRemover.RemovedFromShoppingCartListener {

	/**
	 * Assigned only when Buy is pressed. The callbacks use it, and they only come from the
	 * purchaser started at that point.
	 */
	private PreviewShippingAddress context;
	private SharedPreferences objectSaved;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the Builder class for easy dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(R.string.confirm_shopping_cart_purchase)
			   .setTitle(R.string.alert_dialog_title)
		       .setPositiveButton(R.string.button_buy, new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   // In any other host activity, Buy only closes the dialog.
		        	   if (getActivity() instanceof PreviewShippingAddress) {
		        		   //We get the context and use the ShoppingCartPurchaser
		        		   context = (PreviewShippingAddress) getActivity();
			        	   Toast.makeText(Utils.appContext, getString(R.string.purchasing_cart), Toast.LENGTH_SHORT).show(); 
			        	   // idPurchase must parse as an int. Otherwise NumberFormatException is
			        	   // thrown here on the UI thread and no purchase starts.
			        	   ShoppingCartPurchaser shoppingPurchaser = 
			        			   new ShoppingCartPurchaser(context, Integer.valueOf(context.idPurchase), context.shippingAddress.getIdShippingAddress(), DialogBuyCartConfirmationFragment.this);
			        	   // The purchase runs on its own thread, so the listener callbacks arrive
			        	   // off the UI thread.
			        	   Thread shoppingPurchaserThread = new Thread(shoppingPurchaser);
			        	   shoppingPurchaserThread.start();
		        	   }
		           }
		       })
		       .setNegativeButton(R.string.label_cancel, new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   // if user cancels dialog...just dismiss it.
		        	   }
		       });
		// Create the AlertDialog object and return it
		Dialog purchase = builder.create();
		// An outside touch does not dismiss the dialog. Back still can, since the dialog stays
		// cancelable.
		purchase.setCanceledOnTouchOutside(false);
		return purchase;
	}

	@Override
	public void doWhenShoppingCartPurchased() {
		/*
		 * This will run in the MainThread because the call to LoadAdd
		 * changes the UI.
		 */
		final Runnable runReloadAdd =
				new Runnable() {
					public void run() {
						context.LoadAdd();
					}
				};
		context.runOnUiThread(runReloadAdd);
	}

	@Override
	public void doWhenRemovedFromShoppingCart() {
		context.finish();
	}
}
