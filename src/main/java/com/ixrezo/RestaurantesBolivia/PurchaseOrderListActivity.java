/*
 * Lists every purchase order held by PurchaseOrderCollection in a list fragment and shows the
 * order count once the fragment reports it has finished loading. Loading is started from onCreate
 * and again on every later resume through LoadPurchase, which rebuilds the adapter on the UI
 * thread. A shared Utils history flag decides whether the right-hand action button is shown.
 * showHistory clears that collection and turns the flag on before opening the history screen, and
 * the next resume here turns it off again. Tapping a row opens PurchaseOrderDetailActivity for
 * that order's ID.
 */
package com.ixrezo.RestaurantesBolivia;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ixrezo.RestaurantesBolivia.adapters.PurchaseOrderAdapter;
import com.ixrezo.RestaurantesBolivia.collections.PurchaseOrderCollection;
import com.ixrezo.RestaurantesBolivia.fragments.ListFragment;
import com.ixrezo.RestaurantesBolivia.models.PurchaseOrder;
import com.ixrezo.RestaurantesBolivia.utils.Utils;

import java.util.ArrayList;

public class PurchaseOrderListActivity extends Activity implements ListFragment.ItemClickListener, ListFragment.OnFinishedLoadingListener {

    private Button actionRight;

    /**
     * Set on the initial resume so later resumes can tell they are returns to this screen and need
     * a reload.
     */
    private boolean resumedOnce;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_list_purchase_orders);
        actionRight = (Button) findViewById(R.id.btnActionRight);

        // INVISIBLE keeps the button's space in the layout, so the header layout does not shift
        // between modes.
        if (Utils.getHistory()) {
            actionRight.setVisibility(View.INVISIBLE);
        } else {
            actionRight.setVisibility(View.VISIBLE);
        }

        // LoadPurchase only posts back to the UI thread, so all fragment setup still happens on
        // the main thread.
        new Thread(new LoadPurchase()).start();
    }

    @Override
    protected void onResume() {
        super.onResume();


        if (Utils.appContext == null) {
            Utils.appContext = getApplicationContext();
        }

        // resumedOnce is false on the initial onResume, which follows the load in onCreate. The list is
        // reloaded only on later resumes, and each of those also turns history mode off.
        if (resumedOnce) {
            Utils.setHistory(false);
            // Rebuilds the list so orders cleared by showHistory or changed elsewhere are shown
            // again.
            new Thread(new LoadPurchase()).start();

        } else {

            resumedOnce = true;
        }
    }

    /**
     * Inner (non-static) class so it can reach the activity's fragment manager and pass the
     * activity as listener.
     */
    public class LoadPurchase implements Runnable{


        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    FragmentManager fragmentManager = getFragmentManager();

                    if (fragmentManager != null) {
                        ListFragment<PurchaseOrder> purchaseOrderListFragment = (ListFragment<PurchaseOrder>) fragmentManager.findFragmentById(R.id.purchaseOrderListFragment);

                        if (purchaseOrderListFragment != null) {
                            // A fresh, empty adapter is created on each load; the fragment gets
                            // its data from the collection passed to initialize.
                            PurchaseOrderAdapter purchaseOrderAdapter = new PurchaseOrderAdapter(PurchaseOrderListActivity.this, R.layout.preview_purchase_order, new ArrayList<PurchaseOrder>());
                            purchaseOrderListFragment.initialize(purchaseOrderAdapter, PurchaseOrderCollection.getInstance(), PurchaseOrderListActivity.this);
                            // The finished listener is attached after initialize, and
                            // onFinishedLoading reads the collection size when it fires.
                            purchaseOrderListFragment.setFinishedLoadingListener(PurchaseOrderListActivity.this);
                        }
                    }

                }
            });

        }
    }

    @Override
    public void onFinishedLoading() {
        TextView txtNumOrders = (TextView) findViewById(R.id.txtNumberPurchaseOrders);

        if (txtNumOrders!= null) {
            StringBuilder numOrdersBuilder = new StringBuilder();
            // Builds the count label from the collection's list size, e.g. 3 orders give "3 "
            // followed by the localised orders label.
            numOrdersBuilder.append(PurchaseOrderCollection.getInstance().getList().size()).append(" ").append(getString(R.string.label_orders));

            txtNumOrders.setText(numOrdersBuilder.toString());
        }
    }

    /**
     * The collection's history mode is switched off and its list destroyed before the history
     * screen opens, while the Utils flag is switched on; returning here resets that flag in
     * onResume.
     */
    public void showHistory() {

        PurchaseOrderCollection.getInstance().setHistory(false);
        PurchaseOrderCollection.getInstance().destroyList();

        Utils.setHistory(true);
        Intent intent = new Intent(this, HistoryPurchasOrderListActivity.class);

        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    @Override
    public void onClick(int position) {
        // The index from the fragment is used directly on the collection's list, so both must hold
        // the same orders in the same order.
        ArrayList<PurchaseOrder> purchaseOrderList = PurchaseOrderCollection.getInstance().getList();
        PurchaseOrder purchaseOrder;

        if (purchaseOrderList != null) {
            purchaseOrder = purchaseOrderList.get(position);

            if (purchaseOrder != null) {
                Intent intent = new Intent(this, PurchaseOrderDetailActivity.class);
                // Only the ID is passed; the detail screen looks the order up again in the same
                // collection.
                intent.putExtra(PurchaseOrderDetailActivity.ID_PURCHASE_ORDER_TO_SHOW, purchaseOrder.getPurchaseOrderID());
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        }
    }
}
