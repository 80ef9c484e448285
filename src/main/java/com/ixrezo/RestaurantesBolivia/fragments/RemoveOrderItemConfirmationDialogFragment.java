/*
 * Confirms removal of one cart item. The host calls setOrderItemToDelete before showing the
 * dialog, and the item's product name goes into the question. On "Remove", an
 * OrderItemDetailEditActivity host is first marked as changed, and then the host's deleteOrderItem
 * receives the same item. The dialog itself changes neither the cart nor the server.
 */
package com.ixrezo.RestaurantesBolivia.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.ixrezo.RestaurantesBolivia.OrderItemDetailEditActivity;
import com.ixrezo.RestaurantesBolivia.R;
import com.ixrezo.RestaurantesBolivia.models.OrderItem;

/**
 * Asks the user to confirm removing an item from the shopping cart. "Remove" hands the item to
 * the host's {@link OrderItemDeleter}; the removal itself is sent when the host saves.
 */
public class RemoveOrderItemConfirmationDialogFragment extends DialogFragment {

	/**
	 * Null until setOrderItemToDelete is called. onCreateDialog dereferences it, so showing the
	 * dialog before the setter throws a NullPointerException.
	 */
	private OrderItem orderItemToDelete;

	/**
	 * This interface must be implemented by the Activity that launches this DialogFragment.
	 * It describes what happens when the user confirms the removal.
	 */
	public interface OrderItemDeleter {
		void deleteOrderItem(OrderItem orderItemToDelete);
	}

	/**
	 * Must be called before the dialog is shown: the message names this item.
	 */
	public void setOrderItemToDelete(OrderItem orderItemToDelete) {
		this.orderItemToDelete = orderItemToDelete;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// The product name fills the format placeholder of the question string, so the user sees
		// which item goes.
		builder.setMessage(getString(R.string.remove_order_item_question, orderItemToDelete.getProductName()))
			   .setTitle(R.string.alert_dialog_title)
			   .setPositiveButton(R.string.button_remove_order_item, new DialogInterface.OnClickListener() {
				   public void onClick(DialogInterface dialog, int id) {
					   // The list now differs from the saved cart, so leaving asks for confirmation.
					   if (getActivity() instanceof OrderItemDetailEditActivity) {
						   ((OrderItemDetailEditActivity) getActivity()).markListAsChanged();
					   }
					   // Any host must implement OrderItemDeleter, or this cast throws
					   // ClassCastException when "Remove" is tapped. markListAsChanged above runs
					   // before the item is handed over.
					   OrderItemDeleter deleter = (OrderItemDeleter) getActivity();
					   deleter.deleteOrderItem(orderItemToDelete);
				   }
			   })
			   // With no listener the button only dismisses the dialog.
			   .setNegativeButton(R.string.label_cancel, null);
		// Create the AlertDialog object and return it
		return builder.create();
	}
}
