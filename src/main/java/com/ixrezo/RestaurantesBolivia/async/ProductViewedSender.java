/*
 * Reports a product view to the server with up to ten back-to-back attempts. A view that still
 * gets no "Reg" reply is appended to a comma-separated list in shared preferences. The next
 * successful report starts a new sender thread for each listed id and clears the list. A static
 * lock runs every sender's request-and-update step one at a time, so two threads never read and
 * rewrite the pending list together.
 */
package com.ixrezo.RestaurantesBolivia.async;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.ixrezo.RestaurantesBolivia.R;
import com.ixrezo.RestaurantesBolivia.utils.Utils;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * An asynchronous worker to report to the server that a product was viewed.
 *
 * <p>Most usual flow of this execution is:</p>
 * <ol>
 *     <li>Report product view to server</li>
 *     <li>String response will be "Reg" (no quotes)</li>
 * </ol>
 *
 * <p>When no "Reg" response is received after several tries:</p>
 * <ol>
 *     <li>Save the product ID as pending in shared preferences</li>
 *     <li>On the next successful report, resend all pending product IDs</li>
 *     <li>Empty the pending list in shared preferences</li>
 * </ol>
 */
public class ProductViewedSender implements Runnable{


    private int productID;
    private Activity context;
    private SharedPreferences config;

    /**
     * Static, so every instance shares it. The retry senders started inside the locked block wait
     * on it until this run releases it.
     */
    private static final Lock requestLock = new ReentrantLock();

    public static final String PENDING_PRODUCT_VIEWS_KEY = "PENDING_PRODUCT_VIEWS_KEY";
    public static final String PRODUCT_VIEW_REPORT_URL = "/JsProducts/productLoaded/";



    public ProductViewedSender(Activity context,int productID){
        this.productID=productID;
        this.context=context;
        this.config = context.getSharedPreferences(context.getString(R.string.config_access_key), Context.MODE_PRIVATE);
    }

    @Override
    public void run() {
        int numTries=0;
        String response=null;
        requestLock.lock();
        try {
            // Attempts follow each other with no delay; the loop stops at the first "Reg" or after
            // 10 fetches.
            while (numTries < 10 && (response == null || !response.equals("Reg"))) {
                response = Utils.fetchStringFromWS("http://www.dining-guide.example/admin" + PRODUCT_VIEW_REPORT_URL + productID);
                numTries++;
            }
            String pendingReports = config.getString(PENDING_PRODUCT_VIEWS_KEY, "");
            if (response == null || !response.equals("Reg")) {
                // Example: with pending "5,9," and a failing product 12, the stored list becomes
                // "5,9,12,". split drops the trailing empty string, so the final comma yields no
                // extra id.
                config.edit().putString(PENDING_PRODUCT_VIEWS_KEY, pendingReports + productID + ",").commit();
                return;
            } else {
                if (!pendingReports.isEmpty()) {
                    String[] productsToRetry = pendingReports.split(",");
                    for (String productIDToRetry : productsToRetry) {
                        // Each retried id gets its own thread and its own turn at the lock.
                        // Because those threads wait for the lock, the list is cleared before any
                        // of them runs, and an id that fails again is appended to the emptied
                        // list.
                        new Thread(new ProductViewedSender(this.context,Integer.valueOf(productIDToRetry))).start();
                    }
                    config.edit().putString(PENDING_PRODUCT_VIEWS_KEY, "").commit();
                }
            }
        }finally{
            requestLock.unlock();
        }

    }
}
