/*
 * Asks the server, on a background thread, to remove one restaurant from the stored mobile user's
 * favorites, then reports the outcome on the UI thread. run() reads the user id from shared
 * preferences, waits for any clock sync, builds a signed request path and fetches the reply. The
 * two inner Runnables are posted through the Activity's runOnUiThread, so the toast and the
 * listener are only touched on the UI thread. A "Deleted" reply calls the listener; any other
 * reply, or none, shows an error toast.
 */
package com.ixrezo.RestaurantesBolivia.async;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.ixrezo.RestaurantesBolivia.R;
import com.ixrezo.RestaurantesBolivia.utils.Utils;

public class FavoriteRemover implements Runnable{
    private int idRestaurant;
    private Activity context;
    private FavoriteRemovedListener listener;

    private class ErrorRemovingFavoriteNotifier implements Runnable{
        @Override
        public void run() {
            Toast toast=Toast.makeText(context,context.getString(R.string.error_removing_favorite),Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    private class FavoriteRemovedListenerExecutor implements Runnable{
        @Override
        public void run() {
            if(listener!=null)
                listener.doWhenFavoriteRemoved();

        }
    }

    public interface FavoriteRemovedListener{
        public void doWhenFavoriteRemoved();
    }

    public FavoriteRemover(Activity context,int idRestaurant,FavoriteRemovedListener listener){
        this.context=context;
        this.idRestaurant=idRestaurant;
        this.listener=listener;

    }

    @Override
    public void run() {
        // When no user id is stored this falls back to a single space, so the path still has a
        // segment in that position.
        String idMobileUser = this.context.getSharedPreferences(context.getString(R.string.config_access_key), Context.MODE_PRIVATE).getString("ID_MOBILE_USER_KEY", " ");
        int numTries=0;
        // Waits at most 20 × 250 ms = 5 s while Utils.isClockSyncing() is true, so the timestamp
        // below is taken after the sync where possible; after that the request goes out anyway. An
        // interrupt abandons the request with no toast and no callback.
        while(Utils.isClockSyncing()&&numTries<20){
            numTries++;
            try {
                Thread.sleep(250);
            } catch (InterruptedException e) {
                return;
            }
        }
        StringBuilder favoriteRemoveRequestURL=new StringBuilder();
        favoriteRemoveRequestURL.append("/JsFavorites/removeFavorite/").append(idMobileUser).append("/").append(this.idRestaurant).append("/")
                                .append(Utils.getCurrentServerTimestamp());

        // The signature covers only the relative path ending in the timestamp; the host prefix is
        // inserted afterwards and is not part of the signed text.
        String hmacSignature=Utils.calculateHMACSignature(favoriteRemoveRequestURL.toString());
        favoriteRemoveRequestURL.append("/").append(hmacSignature);
        favoriteRemoveRequestURL.insert(0, "http://www.dining-guide.example/admin");
        String response=Utils.fetchStringFromWS(favoriteRemoveRequestURL.toString());
        if(response==null)
            context.runOnUiThread(new ErrorRemovingFavoriteNotifier());
        else{
            if(response.equals("Deleted"))
                context.runOnUiThread(new FavoriteRemovedListenerExecutor());
            else
                context.runOnUiThread(new ErrorRemovingFavoriteNotifier());
            // A "Bad request!" reply shows the error toast and also calls
            // Utils.calculateServerTimeDelta() on this background thread, after the toast has been
            // posted.
            if(response.equals("Bad request!"))
                Utils.calculateServerTimeDelta();
        }
    }
}
