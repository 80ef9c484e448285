/*
 * Reports to the web service that a restaurant was viewed, and keeps failed reports in preferences
 * for a later retry. A static lock lets only one instance do its work at a time across all
 * threads. run fetches the report URL up to 10 times until the reply is "Reg". On failure it
 * appends the ID and a comma to the pending list. On success it starts a new sender thread for
 * each pending ID and clears the list. Those new senders wait on the same lock, so they run only
 * after the clear, and any that fail again add themselves back.
 */
package com.ixrezo.RestaurantesBolivia.async;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.ixrezo.RestaurantesBolivia.R;
import com.ixrezo.RestaurantesBolivia.utils.Utils;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class RestaurantViewedSender implements Runnable {
    /**
     * Static, so the one lock is shared by every instance and by the retry threads run spawns.
     */
    private static final Lock requestLock = new ReentrantLock();

    private Activity context;
    private int restaurantID;
    public static final String RESTAURANT_VIEW_REPORT_URL = "/JsRestaurants/restaurantLoaded/";
    private SharedPreferences config;
    public static final String PENDING_RESTAURANT_VIEWS_KEY = "PENDING_RESTAURANT_VIEWS_KEY";

    /**
     * Creates a new RestaurantViewedSender with the specified
     * restaurant ID.
     *
     * @param context      The parent context.
     * @param restaurantID The restaurant ID.
     */
    public RestaurantViewedSender(Activity context, int restaurantID) {
        this.restaurantID = restaurantID;
        this.context = context;

        // Initialize the configuration variable to access the app settings:
        config = context.getSharedPreferences(context
                .getString(R.string.config_access_key), Context.MODE_PRIVATE);
    }

    @Override
    public void run() {
        /*
         * Only 1 restaurantViewSender will be able to execute at once
         */
        requestLock.lock();

        try {
            /*
             * Try to fetch up to 10 times.
             */
            int numTries = 0;
            String response = null;
            while (numTries < 10) {
                // On the first pass response is null, so at least one fetch always happens. A
                // "Reg" on the third try makes numTries 3, and the next pass breaks out.
                if (response != null) {
                    if (response.equals("Reg")) {
                        break;
                    }
                }
                // This request has no timestamp or signature, only the restaurant ID at the end of
                // the path.
                response = Utils
                        .fetchStringFromWS("http://www.foodorders.example/admin"
                                + RESTAURANT_VIEW_REPORT_URL + this.restaurantID);

                numTries++;
            }

            // Retrieve all pending restaurant views:
            String pendingReports = config.getString(
                    PENDING_RESTAURANT_VIEWS_KEY, "");

            // Check if there was an error.
            if (response == null || !response.equals("Reg")) {
                // There was an error, save the restaurant view to retry later:
                config.edit().putString(PENDING_RESTAURANT_VIEWS_KEY,
                        pendingReports + this.restaurantID + ",").commit();
            } else {
                // Since there were no errors, retry pending 'views' if any:
                if (pendingReports.isEmpty()) {
                    return;
                }

                // Try to resend all views:
                String[] storesToRetry = pendingReports.split(",");
                for (String storeIDToRetry : storesToRetry) {
                    // A non-numeric entry is skipped but still removed by the clear below.
                    try {
                        new Thread(new RestaurantViewedSender(this.context,
                                Integer.valueOf(storeIDToRetry).intValue())).start();
                    } catch (NumberFormatException e) {
                        // Wrong data format, goodbye.
                        continue;
                    }
                }

                // All pending resquests are resent, clear stored reports:
                config.edit().putString(PENDING_RESTAURANT_VIEWS_KEY, "")
                        .commit();
            }
        } finally {
            /*
             * Unlock the handle
             */
            requestLock.unlock();
        }
    }
}
