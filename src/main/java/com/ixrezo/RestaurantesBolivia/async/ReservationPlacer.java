/*
 * Places a reservation through the Restaurant model and turns its integer result code into
 * feedback on the UI thread. run looks up the restaurant in four singleton collections in a fixed
 * order, and the first one holding the ID wins. It then calls placeReservation with the area,
 * party size and date. A result of 0 calls the success listener. The codes -2, -3, -4 and -5 each
 * post their own toast, and any other code posts a generic failure toast and recomputes the server
 * time delta. The listener is fixed at construction and may be null.
 */
package com.ixrezo.RestaurantesBolivia.async;

import android.app.Activity;
import android.widget.Toast;

import com.ixrezo.RestaurantesBolivia.R;
import com.ixrezo.RestaurantesBolivia.collections.FavoriteCollection;
import com.ixrezo.RestaurantesBolivia.collections.RestaurantCollection;
import com.ixrezo.RestaurantesBolivia.collections.RestaurantFinderCollection;
import com.ixrezo.RestaurantesBolivia.collections.RestaurantsForLocatorCollection;
import com.ixrezo.RestaurantesBolivia.models.Restaurant;
import com.ixrezo.RestaurantesBolivia.utils.Utils;

import java.util.Calendar;

/**
 * This Runnable tries to place a reservation for a given
 * restaurant, for a given date & time, for an specified
 * party number par and restaurant area.
 *
 * If the process is successful, the given
 * {@link ReservationSuccessListener} listener is
 * notified. Otherwise, the error on the corresponding
 * restaurant is notified to the user using a toast.
 *
 */
public class ReservationPlacer implements Runnable {

    // Input parameters:
    private int restaurantID;
    private int restaurantAreaID;
    private int numPeople;
    /**
     * Date and time of the reservation, handed unchanged to placeReservation.
     */
    private Calendar reservationDateTime;
    private Activity context;
    private ReservationSuccessListener listener;


    public interface ReservationSuccessListener {
        public void reservationPlacedSuccessfully();
    }

    public ReservationPlacer(Activity context, int restaurantID, int restaurantAreaID, int numPeople, Calendar reservationDateTime, ReservationPlacer.ReservationSuccessListener listener) {
        this.restaurantID = restaurantID;
        this.restaurantAreaID = restaurantAreaID;
        this.numPeople = numPeople;
        this.reservationDateTime = reservationDateTime;
        this.context = context;
        this.listener = listener;
    }

    @Override
    public void run() {
        // Get the appropriate restaurant objecti from the catalog:
        Restaurant restaurantForReservation = RestaurantCollection.getInstance().getRestaurant(this.restaurantID);
        // Each later collection is asked only if the earlier ones returned null. The ID must be
        // loaded in at least one of the four before run, because the result is used without a
        // check.
        if (restaurantForReservation == null)
            restaurantForReservation = RestaurantsForLocatorCollection.getInstance().getRestaurant(this.restaurantID);
        if (restaurantForReservation == null)
            restaurantForReservation = FavoriteCollection.getInstance().getRestaurant(this.restaurantID);
        if (restaurantForReservation == null)
            restaurantForReservation = RestaurantFinderCollection.getInstance().getRestaurant(this.restaurantID);

        // Try to place the reservation:
        int reservationResult = restaurantForReservation.placeReservation(restaurantAreaID, numPeople, reservationDateTime);

        // 0 is the only success code; every other value goes to one of the notifiers below.
        if (reservationResult == 0) {
            // With no listener a successful reservation gives no feedback at all, because nothing
            // is posted.
            if (listener != null) {
                // The listener shows a dialog, so it runs on the UI thread.
                context.runOnUiThread(new Runnable() {
                    public void run() {
                        listener.reservationPlacedSuccessfully();
                    }
                });
            }
        } else {
            // Code mapping: -3 is a bad date or time, -2 is too close, -4 is in the past, and -5
            // is a full restaurant. Any other nonzero code, such as -1 or a positive value, falls
            // to the generic failure. Only that case also calls Utils.calculateServerTimeDelta,
            // after the toast has been posted.
            if (reservationResult == -3) {
                // Invalid input paramenters.
                context.runOnUiThread(new BadDateTimeNotifier());
            } else if (reservationResult == -2) {
                // The reservation time is too close.
                context.runOnUiThread(new ReservationTooCloseNotifier());
            } else if (reservationResult == -4) {
                // The reservation date is in the past.
                context.runOnUiThread(new ReservationInThePastNotifier());
            } else if (reservationResult == -5) {
                // The restaurant is full.
                context.runOnUiThread(new ReservationRestaurantFullNotifier());
            } else {
                // There was an error placing the reservation.
                context.runOnUiThread(new ReservationFailureNotifier());

                // Update the server time delta:
                Utils.calculateServerTimeDelta();
            }
        }
    }


    /**
     * Posts a Bad Date & Time alert on the UI thread.
     */
    private class BadDateTimeNotifier implements Runnable {
        /**
         * Each notifier is handed to runOnUiThread, so Toast is built and shown on the UI thread
         * even though run executes on a worker thread.
         */
        public void run() {
            // Notify exception.
            Toast toast = Toast.makeText(context, context.getString(R.string.invalid_date_or_time), Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    /**
     * Posts an alert on the UI thread when the reservation
     * time is too close.
     */
    private class ReservationTooCloseNotifier implements Runnable {
        public void run() {
            // Notify exception.
            Toast toast = Toast.makeText(context, context.getString(R.string.reservation_too_close), Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    /**
     * Posts an alert on the UI thread when the reservation
     * time is in the past.
     */
    private class ReservationInThePastNotifier implements Runnable {
        public void run() {
            // Notify exception.
            Toast toast = Toast.makeText(context, context.getString(R.string.reservation_in_the_past), Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    /**
     * Posts an alert on the UI thread when the restaurant is full.
     */
    private class ReservationRestaurantFullNotifier implements Runnable {
        /**
         * Shown for code -5.
         */
        public void run() {
            // Notify exception.
            Toast toast = Toast.makeText(context, context.getString(R.string.reservation_restaurant_full), Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    /**
     * Posts a failure alert on the UI thread.
     */
    private class ReservationFailureNotifier implements Runnable {
        /**
         * Shown for every code without its own notifier, which is also the one case that refreshes
         * the server time delta.
         */
        public void run() {
            // Notify failure.
            Toast toast = Toast.makeText(context, context.getString(R.string.reservation_failure), Toast.LENGTH_SHORT);
            toast.show();
        }
    }
}
