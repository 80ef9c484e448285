/*
 * Shows one purchase order, looked up by the integer ID passed in the launching Intent, from the
 * object returned by PurchaseOrderCollection.getInstance(). onCreate fills the email, date and
 * price fields and hands the order to the embedded list fragment together with an adapter. The
 * activity is also the fragment's click listener: onClick maps a clicked row back to the order's
 * own item list and opens the item detail screen with the order ID and that index.
 */
package com.ixrezo.RestaurantesBolivia;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ixrezo.RestaurantesBolivia.adapters.OrderItemRestoAdapter;
import com.ixrezo.RestaurantesBolivia.collections.PurchaseOrderCollection;
import com.ixrezo.RestaurantesBolivia.fragments.ListFragment;
import com.ixrezo.RestaurantesBolivia.models.OrderItemResto;
import com.ixrezo.RestaurantesBolivia.models.PurchaseOrder;
import com.ixrezo.RestaurantesBolivia.utils.Utils;

import java.util.ArrayList;

/**
 * The listener role means the fragment calls onClick with a row position, which is used as an
 * index into purchaseOrderToShow's list.
 */
public class PurchaseOrderDetailActivity extends Activity implements ListFragment.ItemClickListener {

    /**
     * Intent extra key under which callers put the order ID; PurchaseOrderListActivity uses this
     * constant when it opens this screen.
     */
    public static final String ID_PURCHASE_ORDER_TO_SHOW = "ID_PURCHASE_ORDER_TO_SHOW";
    private Button makeBuyButton;

    private ListFragment<OrderItemResto> orderItemRestoListFragment;
    private PurchaseOrder purchaseOrderToShow;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail_purchase_order);
        makeBuyButton = (Button) findViewById(R.id.make_buy);


        //Obtengo el ID del PurchaseOrder a mostrar desde el Intent
        Intent intent = getIntent();
        // A missing extra yields -1, which goes to the lookup like any other ID; only a null
        // result from the lookup ends the activity below.
        int purchaseOrderID = intent.getIntExtra(PurchaseOrderDetailActivity.ID_PURCHASE_ORDER_TO_SHOW, -1);
        this.purchaseOrderToShow = PurchaseOrderCollection.getInstance().getPurchaseOrder(purchaseOrderID);

        //Si no encontre nada, ¡Valió Verga!
        if (this.purchaseOrderToShow == null) {
            // Finishing here skips the rest of onCreate, so no views are filled and no fragment is
            // initialised for an order that could not be found.
            finish();
        } else {

            // The buy button is removed from the layout (GONE, not just hidden) whenever the
            // shared Utils flag is false.
            if (!Utils.getMake_buy()){
                makeBuyButton.setVisibility(View.GONE);
            }

            //User email
            SharedPreferences prefs = getSharedPreferences(getString(R.string.config_access_key), Context.MODE_PRIVATE);

            // "+" is the default, meaning no email is stored; it is swapped for the localised "not
            // set" text below.
            String userEmail = prefs.getString("EMAIL_MOBILE_USER_KEY", "+");
            if (userEmail.equals("+"))
                userEmail = getString(R.string.email_not_set);

            TextView txtUserEmail = (TextView) findViewById(R.id.txtUserEmail);
            TextView txtDate = (TextView) findViewById(R.id.txtDate);
            TextView txtSubtotal = (TextView) findViewById(R.id.txtSubtotal);
            TextView txtShippingCost = (TextView) findViewById(R.id.txtShippingCost);
            TextView txtTotalPrice = (TextView) findViewById(R.id.txtTotalPrice);

            txtUserEmail.setText(userEmail);
            txtDate.setText(purchaseOrderToShow.getDate());
            // The subtotal field gets the printable subtotal followed directly by the product
            // quantity, joined by string concatenation with no separator.
            txtSubtotal.setText(purchaseOrderToShow.getPrintableSubtotal()+purchaseOrderToShow.getProductQuantity());
            // Likewise, the formatted shipping cost is followed directly by the number of
            // restaurants.
            txtShippingCost.setText(Utils.printAsCurrency(purchaseOrderToShow.getShippingSubtotal())+purchaseOrderToShow.getRestaurantsQuantity());
            // The total is summed before formatting, e.g. shipping 10 plus subtotal 50 is passed
            // as 60 to printAsCurrency.
            txtTotalPrice.setText(Utils.printAsCurrency(purchaseOrderToShow.getShippingSubtotal() + purchaseOrderToShow.getSubtotal()));
            FragmentManager fragmentManager = getFragmentManager();

            if (fragmentManager != null) {
                // Unchecked cast: the fragment in the layout is assumed to be a ListFragment of
                // OrderItemResto.
                orderItemRestoListFragment = (ListFragment<OrderItemResto>) fragmentManager.findFragmentById(R.id.restaurantListFragment);

                if (orderItemRestoListFragment != null) {
                    // The adapter starts with an empty list; the order itself is given to
                    // initialize as the data source.
                    OrderItemRestoAdapter orderItemRestoAdapter = new OrderItemRestoAdapter(this, R.layout.preview_product, new ArrayList<OrderItemResto>());
                    orderItemRestoListFragment.initialize(orderItemRestoAdapter, purchaseOrderToShow, this);
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Utils.appContext is a static field; it is refilled here when empty, using the
        // application context, which is not tied to this activity's lifetime.
        if (Utils.appContext == null) {
            Utils.appContext = getApplicationContext();
        }

    }

    @Override
    public void onClick(int position) {
        ArrayList<OrderItemResto> itemRestoList = purchaseOrderToShow.getList();
        OrderItemResto selectedOrderItem;

        if (itemRestoList!= null) {
            // get throws if position is outside the list, so the fragment's row positions must
            // match the order's item list one to one.
            selectedOrderItem = itemRestoList.get(position);

            if (selectedOrderItem != null) {
                Intent intent = new Intent(this, OrderItemDetailViewActivity.class);

                // The detail screen receives the order ID and the item's index rather than the
                // item itself.
                intent.putExtra("PURCHASE_ORDER_ID", purchaseOrderToShow.getPurchaseOrderID());
                intent.putExtra("POSITION_WITHIN_ORDER", position);

                startActivity(intent);
                // The transition must be set right after startActivity to apply to this launch.
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        }
    }

}
