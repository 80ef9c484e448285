/*
 * Shows one restaurant's group of items from the shopping cart, lets the user change items or mark
 * them for removal in a list fragment, and sends those edits to the cart one request at a time.
 * onCreate looks up the group by the position extra, fills in the subtotal, shipping and total
 * labels, and gives the list fragment an edit adapter; the fragment's finished-loading callback
 * redraws the totals. saveChanges collects changed and marked items and starts the first
 * background request. Each success callback clears that item's changes and starts the next
 * request, running through all saves and then all removals, and ends with a saved dialog. A
 * failure callback clears the saving flag and stops the chain.
 */
package com.ixrezo.RestaurantesBolivia;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import com.ixrezo.RestaurantesBolivia.adapters.OrderItemEditAdapter;
import com.ixrezo.RestaurantesBolivia.async.ShoppingCartAdder;
import com.ixrezo.RestaurantesBolivia.async.ShoppingCartRemover;
import com.ixrezo.RestaurantesBolivia.collections.PurchaseOrderCollection;
import com.ixrezo.RestaurantesBolivia.fragments.ListFragment;
import com.ixrezo.RestaurantesBolivia.fragments.RemoveOrderItemConfirmationDialogFragment;
import com.ixrezo.RestaurantesBolivia.fragments.SavedOrderItemDialogFragment;
import com.ixrezo.RestaurantesBolivia.models.OrderItem;
import com.ixrezo.RestaurantesBolivia.models.OrderItemResto;
import com.ixrezo.RestaurantesBolivia.utils.Utils;

import java.util.ArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class OrderItemDetailEditActivity extends Activity
		implements ShoppingCartAdder.AddedToShoppingCartListener,
		ShoppingCartAdder.AddToCartFailedListener,
		ShoppingCartRemover.RemovedFromShoppingCartListener,
		ShoppingCartRemover.RemoveFromCartFailedListener,
		RemoveOrderItemConfirmationDialogFragment.OrderItemDeleter,
		ListFragment.OnFinishedLoadingListener {

	public static final String POSITION_WITHIN_ORDER = "POSITION_WITHIN_ORDER";

	public static final String CHANGES_NOT_SAVED_CONFIRMATION =
			"CHANGES_NOT_SAVED_CONFIRMATION";
	/**
	 * Index of the restaurant group within the cart, read from the intent; it is -1 when the extra
	 * is absent.
	 */
	public int restaurantPosition;
	public OrderItemResto orderItemRestoToEdit;
	public OrderItem currentRemovingOrderItem;
	public Toast toast;
	/**
	 * Set while a save chain is running so that a second saveChanges returns early; it is cleared
	 * by savingFinishedNotify and by both failure callbacks.
	 */
	boolean isSavingChanges;
	boolean aChangeWasMade;
	/**
	 * True only from onCreate until the first onResume, so the first resume skips refreshLocal and
	 * later resumes reload the list.
	 */
	private boolean creating;
	/**
	 * Both lists are rebuilt by each saveChanges and then walked by index from the callbacks, so
	 * they must not change while a chain is running.
	 */
	private ArrayList<OrderItem> itemsToSave;
	private ArrayList<OrderItem> itemsToDelete;
	private int currentSavingOrderItemPosition;
	private OrderItem currentSavingOrderItem;
	private int currentDeletingOrderItemPosition;
	private ListFragment<OrderItem> orderItemListFragment;

	/**
	 * tryLock makes overlapping saveChanges calls return at once instead of waiting. The lock
	 * covers only the flag check and the start of the chain; the callbacks run outside it.
	 */
	private final Lock saveChangesLock = new ReentrantLock();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_edit_detail_order_item);

		restaurantPosition =
				this.getIntent().getIntExtra(POSITION_WITHIN_ORDER, -1);

		aChangeWasMade = false;

		orderItemRestoToEdit = null;
		currentRemovingOrderItem = null;
		orderItemRestoToEdit = PurchaseOrderCollection.getInstance()
				.getShoppingCart()
				.getOrderRestaurantByPosition(restaurantPosition);

		if (orderItemRestoToEdit == null) {
			Toast.makeText(this,
				R.string.error_no_such_order_detail,
				Toast.LENGTH_LONG).show();
			finish();
		} else {
			creating = true;

			TextView txtProductSubtotal =
				(TextView) this.findViewById(R.id.txtProductSubtotal);
			TextView txtShippingPrice =
				(TextView) this.findViewById(R.id.txtShippingPrice);
			TextView txtProductTotal =
				(TextView) this.findViewById(R.id.txtProductTotal);

			txtProductSubtotal
				.setText(Utils.printAsCurrency(orderItemRestoToEdit.getSubtotal()));
			StringBuilder shippingPriceBuilder = new StringBuilder();
			shippingPriceBuilder.append(" + ")
				.append(this.getString(R.string.label_shipping))
				.append(" ")
				.append(Utils.printAsCurrency(orderItemRestoToEdit.getShippingPrice()));
			txtShippingPrice.setText(shippingPriceBuilder.toString());
			// The total is shipping plus subtotal, so a subtotal of 40 and shipping of 5 shows 45
			// through Utils.printAsCurrency.
			txtProductTotal
				.setText(Utils.printAsCurrency(orderItemRestoToEdit.getShippingPrice() +
					orderItemRestoToEdit.getSubtotal()));

			FragmentManager
				fragmentManager = this.getFragmentManager();
			if (fragmentManager != null) {
				orderItemListFragment = (ListFragment<OrderItem>) fragmentManager
					.findFragmentById(R.id.productListFragment);
				if (orderItemListFragment != null) {
					// The adapter starts with an empty list and the fragment is handed the
					// restaurant group. Registering this activity as the listener lets
					// onFinishedLoading redraw the totals after the list loads.
					OrderItemEditAdapter orderItemEditAdapter = new OrderItemEditAdapter(this,
						R.layout.preview_edit_product_in_order_detail, new ArrayList<OrderItem>());
					orderItemListFragment.initialize(orderItemEditAdapter, orderItemRestoToEdit,
						null);
					orderItemListFragment.setFinishedLoadingListener(this);
				}
			}
		}
	}

	/**
	 * Records that the user edited the list, which wasListChanged reports; only onCreate resets
	 * it.
	 */
	public void markListAsChanged() {
		aChangeWasMade = true;
	}

	public boolean wasListChanged() {
		return aChangeWasMade;
	}

	@Override
	public void onFinishedLoading() {
		TextView txtProductSubtotal =
			(TextView) OrderItemDetailEditActivity.this.findViewById(R.id.txtProductSubtotal);
		TextView txtShippingPrice =
			(TextView) OrderItemDetailEditActivity.this.findViewById(R.id.txtShippingPrice);
		TextView txtProductTotal =
			(TextView) OrderItemDetailEditActivity.this.findViewById(R.id.txtProductTotal);

		txtProductSubtotal
			.setText(Utils.printAsCurrency(orderItemRestoToEdit.getSubtotal()));
		StringBuilder shippingPriceBuilder = new StringBuilder();
		shippingPriceBuilder.append(" + ")
			.append(OrderItemDetailEditActivity.this.getString(R.string.label_shipping))
			.append(" ")
			.append(Utils.printAsCurrency(orderItemRestoToEdit.getShippingPrice()));
		txtShippingPrice.setText(shippingPriceBuilder.toString());
		txtProductTotal
			.setText(Utils.printAsCurrency(orderItemRestoToEdit.getShippingPrice() +
				orderItemRestoToEdit.getSubtotal()));
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Fills the static context holder when it is still empty, for example when this is the
		// first activity to resume.
		if (Utils.appContext == null) {
			Utils.appContext = this.getApplicationContext();
		}
		if (!creating) {
			orderItemListFragment.refreshLocal();
		}
		creating = false;
	}

	public void saveChanges() {
		if (saveChangesLock.tryLock()) {
			try {
				if (isSavingChanges) {
					return;
				}
				isSavingChanges = true;

				toast = Toast.makeText(this, this.getString(R.string.saving_changes),
					Toast.LENGTH_LONG);
				toast.show();

				if (orderItemRestoToEdit != null) {
					itemsToSave = new ArrayList<>();
					itemsToDelete = new ArrayList<>();
					// An item that is both changed and marked goes into both lists, so it is saved
					// first and then removed.
					for (OrderItem item : orderItemRestoToEdit
						.getList()) {
						if (item.isChanged()) {
							itemsToSave.add(item);
						}
						if (item.isMarkedForDeletion()) {
							itemsToDelete.add(item);
						}
					}

					// Items are saved one at a time, then deleted one at a time;
					// each callback starts the next request.
					if (itemsToSave.size() > 0) {
						currentSavingOrderItemPosition = 0;
						currentSavingOrderItem = itemsToSave.get(currentSavingOrderItemPosition);
						(new Thread(new ShoppingCartAdder(this,
							currentSavingOrderItem.getProductID(),
							currentSavingOrderItem.getQuantity(),
							currentSavingOrderItem.getPreferences(),
							this, this))).start();
					} else if (itemsToDelete.size() > 0) {
						currentDeletingOrderItemPosition = 0;
						currentRemovingOrderItem =
							itemsToDelete.get(currentDeletingOrderItemPosition);
						(new Thread(new ShoppingCartRemover(this,
							currentRemovingOrderItem.getProductID(),
							this))).start();
					} else {
						// With nothing to send, the saved dialog appears at once.
						savingFinishedNotify();
					}
				}
			} finally {
				saveChangesLock.unlock();
			}
		}
	}

	public void savingFinishedNotify() {
		isSavingChanges = false;
		DialogFragment changesSavedNotification =  new SavedOrderItemDialogFragment();
		changesSavedNotification.show(this.getFragmentManager(),
			"CHANGES_SAVED");
	}

	@Override
	public void doWhenAddedToShoppingCart() {
		// The changes are cleared before the chain moves on, so a later saveChanges does not send
		// this item again.
		currentSavingOrderItem.clearChanges();
		// With three items to save, positions 0 and 1 each start the next add, and position 2
		// equals size minus 1, so the chain switches to removals or finishes.
		if (currentSavingOrderItemPosition == itemsToSave.size() - 1) {
			if (itemsToDelete == null || itemsToDelete.size() == 0) {
				savingFinishedNotify();
			} else {
				currentDeletingOrderItemPosition = 0;
				currentRemovingOrderItem =
					itemsToDelete.get(currentDeletingOrderItemPosition);
				(new Thread(new ShoppingCartRemover(this,
					currentRemovingOrderItem.getProductID(),
					this))).start();
			}
		} else {
			currentSavingOrderItemPosition++;

			currentSavingOrderItem = itemsToSave.get(currentSavingOrderItemPosition);
			(new Thread(new ShoppingCartAdder(this,
				currentSavingOrderItem.getProductID(),
				currentSavingOrderItem.getQuantity(),
				currentSavingOrderItem.getPreferences(),
				this, this))).start();
		}
	}

	@Override
	public void doWhenAddFails() {
		// The chain stops here. Items already saved stay cleared, while the failed item and every
		// item after it are still flagged, so a new saveChanges picks them up again.
		isSavingChanges = false;
		Toast.makeText(this, R.string.save_cart_failed, Toast.LENGTH_LONG).show();
	}

	@Override
	public void doWhenRemoveFails() {
		isSavingChanges = false;
		Toast.makeText(this, R.string.save_cart_failed, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void doWhenRemovedFromShoppingCart() {
		currentRemovingOrderItem.clearChanges();
		// The item leaves the group's list only after the removal succeeds, so the cart and the
		// group stay in step.
		orderItemRestoToEdit.getList().remove(currentRemovingOrderItem);
		if (currentDeletingOrderItemPosition == itemsToDelete.size() - 1) {
			savingFinishedNotify();
		} else {
			currentDeletingOrderItemPosition++;
			currentRemovingOrderItem = itemsToDelete.get(currentDeletingOrderItemPosition);
			(new Thread(new ShoppingCartRemover(this, currentRemovingOrderItem.getProductID(),
				this))).start();
		}
	}

	@Override
	public void deleteOrderItem(OrderItem orderItemToDelete) {

		if (itemsToDelete == null) {
			itemsToDelete = new ArrayList<>();
		}
		// The item is only marked and hidden here. The next saveChanges finds it by its mark when
		// it rebuilds itemsToDelete.
		orderItemToDelete.markForDeletion();
		orderItemListFragment.removeFromVisibleList(orderItemToDelete);
	}
}
