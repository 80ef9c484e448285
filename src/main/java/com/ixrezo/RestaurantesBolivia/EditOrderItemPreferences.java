package com.ixrezo.RestaurantesBolivia;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.TextView;

import com.ixrezo.RestaurantesBolivia.collections.PurchaseOrderCollection;
import com.ixrezo.RestaurantesBolivia.models.OrderItem;
import com.ixrezo.RestaurantesBolivia.models.OrderItemResto;
import com.ixrezo.RestaurantesBolivia.models.PurchaseOrder;

/**
 * Activity to allow users modify the preferences for a given
 * order item (product that has been added to its respective
 * restaurant order) in the shopping cart.
 */
public class EditOrderItemPreferences extends Activity {
	public static final String PREFERENCES_NOT_SAVED_CONFIRMATION = "PREFERENCES_NOT_SAVED_CONFIRMATION";

	public static final String PRODUCT_ID = "PRODUCT_ID";
	public static final String RESTAURANT_ID = "RESTAURANT_ID";
	
	private OrderItem orderItemToEdit;

	/**
	 * Initializes the edit preferences for the product.
	 * Aborts if the purchase order is not available or
	 * if the product isn't found.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		
		setContentView(R.layout.activity_edit_order_detail_preferences);

		PurchaseOrder shoppingCart = PurchaseOrderCollection.getInstance().getShoppingCart();
		
		// The activity closes if there is no cart, no order for the restaurant, or no such
		// product. Missing extras give -1.
		if (shoppingCart == null) {
			finish();
		} else {
			int restaurantID = getIntent().getIntExtra(RESTAURANT_ID, -1);
			OrderItemResto containingOrderResto = shoppingCart.getOrderRestaurant(restaurantID);

			if (containingOrderResto == null) {
				finish();
			} else {
				int productID = getIntent().getIntExtra(PRODUCT_ID, -1);

				orderItemToEdit = containingOrderResto.getOrderItem(productID);

				if (orderItemToEdit == null) {
					finish();
				} else {
					TextView txtProductName = (TextView) findViewById(R.id.txtProductName);
					EditText txtOrderDetailPreferences = (EditText) findViewById(R.id.txtOrderDetailPreferences);
					
					
					txtProductName.setText(orderItemToEdit.getProductName());
					
					txtOrderDetailPreferences.setText(orderItemToEdit.getPreferences().trim());

					// The product name's height is only known after layout. The listener then
					// sizes the icon to match and removes itself, so it runs once.
					ViewTreeObserver vto = findViewById(R.id.txtProductName).getViewTreeObserver();
					
				   	vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() { 
					        @Override 
					        public void onGlobalLayout() {
					        	findViewById(R.id.imgEditProductIcon).getLayoutParams()
					        		.height = findViewById(R.id.txtProductName).getHeight();

					        	ViewTreeObserver obs = findViewById(R.id.txtProductName).getViewTreeObserver();
								
								obs.removeGlobalOnLayoutListener(this);
							} 
				    });
				}
			}
		}
	}

	/**
	 * Sets the new value for the user preferences of the product,
	 * replacing ampersands and quotes, and closes the activity.
	 */
	public void saveChanges() {
		EditText txtOrderDetailPreferences = (EditText) findViewById(R.id.txtOrderDetailPreferences);
		
		// '&' becomes 'y' and both quote marks become spaces. For example, «Sin "sal" & ají»
		// becomes «Sin  sal  y ají».
		String newPreferences = txtOrderDetailPreferences.getText().toString()
			.replace('&', 'y').replace('\'', ' ').replace('"', ' ');
		
		orderItemToEdit.setPreferences(newPreferences);
		orderItemToEdit.setChanged();		
		finish();
		// Slides the screen back out to the right when closing.
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}
}
