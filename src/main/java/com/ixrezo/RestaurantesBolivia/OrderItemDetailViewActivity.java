/*
 * Shows one restaurant group from a stored purchase order as a read-only list, using the same
 * layout as the edit screen. onCreate finds the order by its ID extra and then the group by its
 * position within that order. If either lookup returns null, it shows an error toast and finishes.
 * Otherwise it fills the subtotal, shipping and total labels and gives the list fragment a
 * view-only adapter.
 */
package com.ixrezo.RestaurantesBolivia;

import android.app.Activity;
import android.app.FragmentManager;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import com.ixrezo.RestaurantesBolivia.adapters.OrderItemViewAdapter;
import com.ixrezo.RestaurantesBolivia.collections.PurchaseOrderCollection;
import com.ixrezo.RestaurantesBolivia.fragments.ListFragment;
import com.ixrezo.RestaurantesBolivia.models.OrderItem;
import com.ixrezo.RestaurantesBolivia.models.OrderItemResto;
import com.ixrezo.RestaurantesBolivia.models.PurchaseOrder;
import com.ixrezo.RestaurantesBolivia.utils.Utils;

import java.util.ArrayList;

public class OrderItemDetailViewActivity extends Activity {

	public static final String PURCHASE_ORDER_ID = "PURCHASE_ORDER_ID";
	public static final String POSITION_WITHIN_ORDER = "POSITION_WITHIN_ORDER";
	public int restaurantPosition;
	public OrderItemResto orderItemRestoToShow;
	public OrderItem currentRemovingOrderItem;
	public Toast toast;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_detail_order_item);

		// Both extras default to -1 when the intent lacks them.
		int purchaseOrderID =
			this.getIntent().getIntExtra(PURCHASE_ORDER_ID, -1);
		restaurantPosition =
				this.getIntent().getIntExtra(POSITION_WITHIN_ORDER, -1);

		orderItemRestoToShow = null;
		currentRemovingOrderItem = null;

		PurchaseOrder containingPurchaseOrder =
				PurchaseOrderCollection.getInstance()
						.getPurchaseOrder(purchaseOrderID);

		// The order has to be found before the position can be used, because the group is looked
		// up inside that order.
		if (containingPurchaseOrder == null) {
			Toast.makeText(this, R.string.error_no_such_order_detail,
				Toast.LENGTH_LONG).show();
			finish();
		} else {
			orderItemRestoToShow =
				containingPurchaseOrder.getOrderRestaurantByPosition(restaurantPosition);

			if (orderItemRestoToShow == null) {
				Toast.makeText(this,
					R.string.error_no_such_order_detail,
					Toast.LENGTH_LONG).show();
				finish();
			} else {
				TextView txtProductSubtotal =
					(TextView) this.findViewById(R.id.txtProductSubtotal);
				TextView txtShippingPrice =
					(TextView) this.findViewById(R.id.txtShippingPrice);
				TextView txtProductTotal =
					(TextView) this.findViewById(R.id.txtProductTotal);

				txtProductSubtotal
					.setText(Utils.printAsCurrency(orderItemRestoToShow.getSubtotal()));
				// The shipping label reads as an addition to the subtotal, for example " + " then
				// the shipping label text, a space and the formatted price.
				StringBuilder shippingPriceBuilder = new StringBuilder();
				shippingPriceBuilder.append(" + ")
					.append(this.getString(R.string.label_shipping))
					.append(" ")
					.append(Utils.printAsCurrency(orderItemRestoToShow.getShippingPrice()));
				txtShippingPrice.setText(shippingPriceBuilder.toString());
				// As on the edit screen, the total is shipping plus subtotal, computed here and
				// not read from the group.
				txtProductTotal
					.setText(Utils.printAsCurrency(orderItemRestoToShow.getShippingPrice() +
						orderItemRestoToShow.getSubtotal()));

				FragmentManager
					fragmentManager = this.getFragmentManager();
				if (fragmentManager != null) {
					ListFragment<OrderItem> orderItemListFragment = (ListFragment<OrderItem>)
						fragmentManager
							.findFragmentById(R.id.productListFragment);
					if (orderItemListFragment != null) {
						// This adapter uses the view-only item layout. No finished-loading
						// listener is registered, so the totals are drawn once in onCreate.
						OrderItemViewAdapter orderItemViewAdapter = new OrderItemViewAdapter(this,
							R.layout.preview_view_product_in_order_detail,
							new ArrayList<OrderItem>());
						orderItemListFragment
							.initialize(orderItemViewAdapter, orderItemRestoToShow, null);
					}
				}
			}
		}
	}


	@Override
	protected void onResume() {
		super.onResume();

		// Fills the static context holder only if no other activity has done so already.
		if (Utils.appContext == null) {
			Utils.appContext = this.getApplicationContext();
		}
	}
}
