/*
 * Empties the stored user's shopping cart through the web service and reports the result on the UI
 * thread. run builds the path ID/timestamp and signs it. It then puts the host in front and
 * appends the signature before fetching. "Deleted" and "NotFound" both count as success and call
 * the optional listener. Null or any other reply shows an error toast, and "Bad request!" also
 * recomputes the server time delta. There is no failure listener, so the toast is the only sign of
 * failure.
 */
package com.ixrezo.RestaurantesBolivia.async;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.ixrezo.RestaurantesBolivia.R;
import com.ixrezo.RestaurantesBolivia.utils.Utils;

/**
 * This Runnable contacts a Web Service and attempts to empty the
 * current shopping cart. If the operation succeeds, a
 * {@link ShoppingCartEmptiedListener} listener is notified,
 * and if there is an error a warning is shown to the user.
 *
 */
public class ShoppingCartEmptier implements Runnable {

    /**
     * The calling parent context.
     */
    private Activity context;

    /**
     * A listener that's notified when the cart is emptied.
     */
    private ShoppingCartEmptier.ShoppingCartEmptiedListener listener;

    /**
     * Constructor
     *
     * @param context  the calling parent context.
     * @param listener a listener that's notified when the cart is emptied.
     */
    public ShoppingCartEmptier(Activity context,
                               ShoppingCartEmptier.ShoppingCartEmptiedListener listener) {
        this.context = context;
        this.listener = listener;

    }

    @Override
    public void run() {
        // Falls back to "+" when no user ID is saved.
        String idMobileUser = context.getSharedPreferences(context.getString(R.string.config_access_key), Context.MODE_PRIVATE).getString("ID_MOBILE_USER_KEY", "+");

        // Remove all products from the shopping cart.
        StringBuilder emptyCartRequestURL = new StringBuilder();
        emptyCartRequestURL.append("/JsShoppingCart/emptyCart/")
                .append(idMobileUser).append("/")
                .append(Utils.getCurrentServerTimestamp());

        // The signature is taken before the path is changed. Inserting the host at the front and
        // appending the signature can then come in either order, and the URL is still host + path
        // + "/" + signature.
        String hmacSignature = Utils.calculateHMACSignature(emptyCartRequestURL.toString());

        // Prefix the URL:
        emptyCartRequestURL.insert(0,"http://www.foodorders.example/admin");
        emptyCartRequestURL.append("/").append(hmacSignature);

        // Fetch the URL:
        String response = Utils.fetchStringFromWS(emptyCartRequestURL.toString());

        if (response == null) {
            // There was an error emptying the cart.
            context.runOnUiThread(new ErrorEmptyingCartNotifier());
        } else {
            // A "NotFound" reply also ends with the listener being called, the same as "Deleted".
            if (response.equals("Deleted") || response.equals("NotFound")) {
                // The cart was correctly emptied.
                context.runOnUiThread(new EmptyCartListenerExecutor());
            } else {
                // There was an error emptying the cart.
                context.runOnUiThread(new ErrorEmptyingCartNotifier());
            }

            // The error toast has already been posted when this refresh of the server time delta
            // runs.
            if (response.equals("Bad request!")) {
                // Update time delta.
                Utils.calculateServerTimeDelta();
            }
        }
    }

    /**
     * A private Runnable that displays a Toast stating an error
     * emptying the cart.
     */
    private class ErrorEmptyingCartNotifier implements Runnable {

        /**
         * Only shows a toast; nothing else is told about the failure.
         */
        @Override
        public void run() {
            // Error emptying the cart.
            Toast toast = Toast.makeText(context, context.getString(R.string.error_emptying_cart),
                    Toast.LENGTH_SHORT);
            toast.show();
        }

    }

    /**
     * A private Runnable that executes on the UI thread and allows the
     * ShoppingCartEmptiedListener to be notified on the UI thread.
     */
    private class EmptyCartListenerExecutor implements Runnable {

        @Override
        public void run() {
            // With no listener a successful empty gives no feedback.
            if (listener != null) {
                listener.doWhenShoppingCartEmptied();
            }
        }

    }

    /**
     * Interface to encapsulate the listener of the shopping cart empty success.
     */
    public interface ShoppingCartEmptiedListener {

        public void doWhenShoppingCartEmptied();

    }
}
