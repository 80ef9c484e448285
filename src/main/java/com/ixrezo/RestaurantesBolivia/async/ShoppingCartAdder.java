/*
 * Adds a product with a quantity and free-text preferences to the stored user's cart through the
 * web service, reporting the result on the UI thread. When the newOrderLine flag is set, run first
 * asks the isProductInCart service, up to 5 tries, and carries on only on the reply "NotFound".
 * "Found" shows an already-in-cart toast, and null, empty or other replies show an error toast. It
 * then Base64-encodes the preferences, builds and signs the addToCart path, and treats "Added" or
 * "Edited" as success. Both failure toasts also call the optional failure listener, and a "Bad
 * request!" reply also recomputes the server time delta.
 */
package com.ixrezo.RestaurantesBolivia.async;

import android.app.Activity;
import android.content.Context;
import android.util.Base64;
import android.widget.Toast;

import com.ixrezo.RestaurantesBolivia.R;
import com.ixrezo.RestaurantesBolivia.utils.Utils;

import java.io.UnsupportedEncodingException;

/**
 * This Runnable contacts a Web Service and attempts to add a
 * product to the shopping cart of the current user ID. If the
 * operation succeeds, a {@link AddedToShoppingCartListener}
 * listener is notified, if an error is encountered, and
 * it is notified to the user o an appropriate Toast.
 *
 */
public class ShoppingCartAdder implements Runnable {

    /**
     * The calling parent context.
     */
    private Activity context;

    /**
     * The product ID to be added.
     */
    private int idProduct;

    /**
     * The quantity for the product.
     */
    private int quantity;

    /**
     * The preferences string.
     */
    private String preferences;

    /**
     * A flag that indicates if a new order line is being added.
     */
    private boolean newOrderLine;

    /**
     * A listener that's notified on a successful add to cart.
     */
    private ShoppingCartAdder.AddedToShoppingCartListener listener;

    /**
     * A listener that's notified when the add fails.
     */
    private ShoppingCartAdder.AddToCartFailedListener failListener;


    /**
     * Minimum constructor for the add to cart runnable.
     *
     * @param context     the calling parent context.
     * @param idProduct   the product ID to add.
     * @param quantity    the purchase quantity.
     * @param preferences the preferences for the product.
     * @param listener    a listener that's notified upon a successful add to cart.
     */
    public ShoppingCartAdder(Activity context, int idProduct, int quantity,
                             String preferences,
                             ShoppingCartAdder.AddedToShoppingCartListener listener,
                             ShoppingCartAdder.AddToCartFailedListener failListener) {
        this.context = context;
        this.idProduct = idProduct;
        this.quantity = quantity;
        this.preferences = preferences;
        this.listener = listener;
        this.failListener = failListener;
        // With the flag false, run skips the in-cart check and goes straight to addToCart, where
        // an "Edited" reply also counts as success.
        this.newOrderLine = false;

    }

    /**
     * Constructor that also allows to specify the 'add' flag.
     *
     * @param context     the calling parent context.
     * @param idProduct   the product ID to add.
     * @param quantity    the purchase quantity.
     * @param preferences the preferences for the product.
     * @param adding      a flag that indicates if a new line is being added.
     * @param listener    a listener that's notified upon a successful add to cart.
     */
    public ShoppingCartAdder(Activity context, int idProduct, int quantity,
                             String preferences, boolean adding,
                             ShoppingCartAdder.AddedToShoppingCartListener listener,
                             ShoppingCartAdder.AddToCartFailedListener failListener) {
        this.context = context;
        this.idProduct = idProduct;
        this.quantity = quantity;
        this.preferences = preferences;
        this.listener = listener;
        this.failListener = failListener;
        // Passing true makes run refuse a product the server reports as already in the cart.
        this.newOrderLine = adding;

    }

    @Override
    public void run() {
        // Fetch the user ID:
        String configKey = context.getString(R.string.config_access_key);
        // "+" is used when no user ID is saved, keeping the path segments non-empty.
        String idMobileUser = context.getSharedPreferences(configKey, Context.MODE_PRIVATE).getString("ID_MOBILE_USER_KEY", "+");

        /*
         * If adding a new order line, perform check
         */
        if (newOrderLine) {
            // Verify that the product is not already part of the cart.
            StringBuilder productInCartChecker = new StringBuilder();
            // The check request is unsigned and carries no timestamp, unlike the addToCart request
            // built later.
            productInCartChecker
                    .append("http://www.foodorders.example/admin")
                    .append("/JsShoppingCart/isProductInCart/")
                    .append(idMobileUser)
                    .append("/")
                    .append(this.idProduct);

            String isFound = null;

            int numTries = 0;
            // Retries only while the reply is null; any string, even an empty one, stops the loop.
            // Replies of null, null and "NotFound" end after 3 tries.
            while (isFound == null && numTries < 5) {
                isFound = Utils.fetchStringFromWS(productInCartChecker
                        .toString());

                numTries++;
            }

            // The null test must come first, because the checks below call methods on isFound.
            if (isFound == null) {
                // There was a connection error, and we couldn't perform check.
                context.runOnUiThread(new ErrorAddingToCartNotifier());
                return;
            }

            if (isFound.isEmpty()) {
                // Empty response from server.
                context.runOnUiThread(new ErrorAddingToCartNotifier());
                return;
            }

            if (isFound.equals("Found")) {
                // Product already found in the shopping cart.
                context.runOnUiThread(new AlreadyInShoppingCartNotifier());
                return;
            }

            // Only "NotFound" lets the add go ahead; any other text is handled as a server error.
            if (!isFound.equals("NotFound")) {
                // Invalid response from server.
                context.runOnUiThread(new ErrorAddingToCartNotifier());
                return;
            }
        }

        /*
         * Encode the preferences
         */
        try {
            // The text is trimmed, turned into UTF-8 bytes and Base64-encoded. URL_SAFE uses '-'
            // and '_' in place of '+' and '/', so the result fits in one path segment, and NO_WRAP
            // keeps it free of line breaks.
            preferences = Base64.encodeToString(this.preferences.trim()
                    .getBytes("UTF-8"), Base64.URL_SAFE | Base64.NO_WRAP);
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported on Android, so this branch only leads to the "+"
            // placeholder below.
            preferences = "";
        }

        /*
         * If the preferences field is empty, put "+" signs.
         */
        if (preferences.isEmpty()) {
            // Preferences that trim to nothing, such as "   ", encode to an empty string and are
            // replaced by "+". This keeps the path from getting an empty segment.
            preferences = "+";
        }

        // Everything is set up, add the product:

        StringBuilder addToCartRequestURL = new StringBuilder();
        // User 7, product 42 and quantity 2 give
        // /JsShoppingCart/addToCart/7/42/2/<encoded>/<timestamp>. The signature is added after
        // this and the host is added last.
        addToCartRequestURL.append("/JsShoppingCart/addToCart/")
                .append(idMobileUser).append("/")
                .append(this.idProduct).append("/").append(quantity)
                .append("/").append(preferences).append("/")
                .append(Utils.getCurrentServerTimestamp());

        // Signed before the host prefix is inserted, so the signature covers only the relative
        // path.
        String hmacSignature = Utils.calculateHMACSignature(addToCartRequestURL
                .toString());

        addToCartRequestURL.append("/").append(hmacSignature);

        // Prefix the URL:
        addToCartRequestURL.insert(0,"http://www.foodorders.example/admin");

        // Fetch the URL:
        String response = Utils.fetchStringFromWS(addToCartRequestURL.toString());

        if (response == null) {
            // There was an error adding the product.
            context.runOnUiThread(new ErrorAddingToCartNotifier());
        } else {
            // Only these two exact replies count as success; everything else, including "Bad
            // request!", posts the error toast.
            if (response.equals("Edited") || response.equals("Added")) {
                // The product was correctly added.
                context.runOnUiThread(new AddedToShoppingCartListenerExecutor());
            } else {
                // There was an error adding the product.
                context.runOnUiThread(new ErrorAddingToCartNotifier());
            }

            // This runs after the error toast has already been posted, so the user is told of the
            // failure before the delta is recomputed.
            if (response.equals("Bad request!")) {
                // Update time delta.
                Utils.calculateServerTimeDelta();
            }
        }

    }

    /**
     * A private Runnable that displays a Toast stating an error
     * adding a product to the cart.
     */
    private class ErrorAddingToCartNotifier implements Runnable {

        /**
         * Shows the toast and then calls the failure listener, both on the UI thread.
         */
        @Override
        public void run() {
            // Error adding to cart.
            Toast toast = Toast.makeText(context, context.getString(R.string.error_adding_to_cart),
                    Toast.LENGTH_SHORT);
            toast.show();

            // Notify the failure listener:
            if (failListener != null) {
                failListener.doWhenAddFails();
            }
        }

    }

    /**
     * A private Runnable that executes on the UI thread and allows the
     * {@link AddedToShoppingCartListener} to be notified on the UI thread.
     */
    private class AddedToShoppingCartListenerExecutor implements Runnable {

        @Override
        public void run() {
            // With no success listener, a successful add gives no feedback.
            if (listener != null) {
                listener.doWhenAddedToShoppingCart();
            }
        }

    }

    /**
     * A private Runnable that displays an alert notifying that
     * the product was already added to the cart.
     */
    private class AlreadyInShoppingCartNotifier implements Runnable {

        /**
         * Uses the same failure listener as the error case, so callers cannot tell a duplicate
         * from an error through the listener alone.
         */
        @Override
        public void run() {
            // Product exists.
            Toast toast = Toast.makeText(context, context.getString(R.string.already_in_cart),
                    Toast.LENGTH_SHORT);
            toast.show();

            // Notify the failure listener:
            if (failListener != null) {
                failListener.doWhenAddFails();
            }

        }

    }

    /**
     * Interface to encapsulate the listener of the addition success.
     */
    public interface AddedToShoppingCartListener {

        public void doWhenAddedToShoppingCart();

    }

    /**
     * Interface to encapsulate the listener of the addition failure.
     */
    public interface AddToCartFailedListener {

        public void doWhenAddFails();

    }

}
