/*
 * Adds one restaurant to the current user's favourites through a signed, timestamped
 * JsFavorites/addFavorite request and reports the outcome on the UI thread. run() reads the user
 * id from the config preferences, waits briefly while Utils reports a clock sync, signs the path
 * and fetches the reply. "Added" and "ExistsNotAdded" both count as success and call the listener.
 * Anything else, including a failed fetch, shows an error toast, and a "Bad request!" reply also
 * recalculates the server time delta.
 */
package com.ixrezo.RestaurantesBolivia.async;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.ixrezo.RestaurantesBolivia.R;
import com.ixrezo.RestaurantesBolivia.utils.Utils;

public class FavoriteAdder implements Runnable{
    private Activity context;
    private int idRestaurant;
    private FavoriteAddedListener listener;

    public FavoriteAdder(Activity context, int idRestaurant, FavoriteAddedListener listener) {
        this.context = context;
        this.idRestaurant = idRestaurant;
        this.listener= listener;
    }

    @Override
    public void run() {
        // When no user id was stored, this falls back to a single space, and that space is sent as
        // the user segment.
        String idMobileUser = this.context.getSharedPreferences(
                this.context.getString(R.string.config_access_key), Context.MODE_PRIVATE
        ).getString("ID_MOBILE_USER_KEY", " ");
        // Esperar (como máximo 20 intentos) a que termine la sincronización del reloj
        {
            // The wait lasts at most 20 × 250 ms = 5 seconds, after which the request proceeds
            // even if syncing continues. An interrupt only ends the current sleep early, and the
            // loop keeps checking.
            int numTries = 0;
            while(Utils.isClockSyncing() && numTries < 20){
                numTries++;
                try {
                    Thread.sleep(250);
                } catch (InterruptedException e) {
                }
            }
        }
        StringBuilder favoriteAddRequestURL = new StringBuilder();
        // For example, user "15" and restaurant 4 give
        // "/JsFavorites/addFavorite/15/4/{timestamp}"; then "/{hmac}" is appended and the host put
        // in front.
        favoriteAddRequestURL
                .append("/JsFavorites/addFavorite/")
                .append(idMobileUser)
                .append("/")
                .append(this.idRestaurant)
                .append("/")
                .append(Utils.getCurrentServerTimestamp());
        String hmacSignature = Utils.calculateHMACSignature(favoriteAddRequestURL.toString());
        favoriteAddRequestURL.append("/").append(hmacSignature);
        favoriteAddRequestURL.insert(0, "http://www.service-host.example/admin");
        String response = Utils.fetchStringFromWS(favoriteAddRequestURL.toString());
        if(response == null)
            this.context.runOnUiThread(new ErrorAddingFavoriteNotifier());
        else {
            // "ExistsNotAdded" counts as success, so adding an existing favourite gives the same
            // result as adding a new one.
            if (response.equals("Added") || response.equals("ExistsNotAdded")) {
                this.context.runOnUiThread(new FavoriteAddedListenerExecutor());
            } else{
                this.context.runOnUiThread(new ErrorAddingFavoriteNotifier());
            }
            // This check comes after the toast is posted, so a rejected timestamp still shows the
            // error to the user.
            if(response.equals("Bad request!")){
                Utils.calculateServerTimeDelta();
            }
        }
    }
    private class ErrorAddingFavoriteNotifier implements Runnable{
        @Override
        public void run() {
            Toast toast = Toast.makeText(context, context.getString(R.string.error_adding_favorite), Toast.LENGTH_LONG);
            toast.show();
        }
    }
    public interface FavoriteAddedListener{
        void doWhenFavoriteAdded();
    }

    private class FavoriteAddedListenerExecutor implements Runnable{
        @Override
        public void run() {
            // The null check lets the adder run with no listener.
            if(listener!=null){
                listener.doWhenFavoriteAdded();
            }
        }
    }
}
