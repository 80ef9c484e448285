/*
 * Asks the web service to remove one store from a user's favorites and reports the result on the
 * UI thread. run builds the path idMobileUser/idStore/timestamp, signs it, appends the signature
 * and puts the host in front before fetching. Only the exact reply "Deleted" counts as success.
 * ListenerLauncher then writes the user ID into preferences and calls the removed listener. A null
 * or any other reply posts ErrorNotifier, which shows a toast and calls the failure listener. Both
 * listeners are optional and are read only when the posted runnable runs.
 */
package com.ixrezo.RestaurantesBolivia.async;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.ixrezo.RestaurantesBolivia.R;
import com.ixrezo.RestaurantesBolivia.utils.Utils;

public class RemoveOfFavorites implements Runnable {

    /**
     * The actual URL for the Web Service expected request
     */
    public static final String REMOVE_FAVORITES_URL = "/JsFavorites/removeFavorite/";

    private int idMobileUser;
    private int idStore;
    private Activity context;
    private FavoriteInfoRemovedListener listener;
    private FavoriteInfoFailedListener failedListener;

    public RemoveOfFavorites(Activity context, int idMobileUser, int idStore){
        this.idMobileUser = idMobileUser;
        this.idStore = idStore;
        this.context = context;
    }

    @Override
    public void run() {
        // Remove the favorite on the server:

        StringBuilder removeFavoriteURLBuilder = new StringBuilder();

        // With user 7 and store 42 the signed part is
        // /JsFavorites/removeFavorite/7/42/<timestamp>. The signature is added after this and the
        // host is added last.
        removeFavoriteURLBuilder.append(REMOVE_FAVORITES_URL).append(idMobileUser).append("/").append(idStore).append("/").append(Utils.getCurrentServerTimestamp());

        // Calculate HMAC:
        String hmacSignature = Utils.calculateHMACSignature(removeFavoriteURLBuilder.toString());
        removeFavoriteURLBuilder.append("/").append(hmacSignature);
        removeFavoriteURLBuilder.insert(0, "http://www.foodorders.example/admin");
        // Fetch the URL:
        String response = Utils.fetchStringFromWS(removeFavoriteURLBuilder.toString());

        // A null reply means the fetch itself failed; it takes the same error path as an
        // unexpected reply.
        if (response == null) {
            // Error removing info.
            context.runOnUiThread(new ErrorNotifier());
        } else if (response.equals("Deleted")) {
            // Everything went successfully.
            context.runOnUiThread(new ListenerLauncher(String.valueOf(idMobileUser)));
        } else {
            // Error removing info.
            context.runOnUiThread(new ErrorNotifier());
        }
    }

    public void setListener(FavoriteInfoRemovedListener listener) {
        this.listener = listener;
    }

    public void setFailedListener(FavoriteInfoFailedListener failedListener) {
        this.failedListener = failedListener;
    }

    /**
     * Runs on the UI thread because Toast must be shown there, and the failure listener is called
     * right after the toast.
     */
    private class ErrorNotifier implements Runnable {
        public void run() {
            // Error removing info.
            Toast toast = Toast.makeText(context, R.string.error_removing_info, Toast.LENGTH_SHORT);
            toast.show();
            if (failedListener != null) {
                failedListener.doOnFavoriteRemoveFailed();
            }
        }
    }

    private class ListenerLauncher implements Runnable {

        private String idMobileUser;

        public ListenerLauncher(String idMobileUser) {
            this.idMobileUser = idMobileUser;
        }

        public void run() {
            SharedPreferences.Editor configEditor;

            String configKey = context.getString(R.string.config_access_key);
            configEditor = context.getSharedPreferences(configKey, Context.MODE_PRIVATE).edit();

            // This literal matches the value of ID_MOBILE_USER_KEY used by the other runnables, so
            // they read back the ID written here.
            configEditor.putString("ID_MOBILE_USER_KEY", idMobileUser);
            configEditor.commit();

            if (listener != null) {
                listener.doOnFavoriteRemoved();
            }
        }
    }
    /**
     * Called on the UI thread after the error toast.
     */
    public interface FavoriteInfoFailedListener {
        public void doOnFavoriteRemoveFailed();

    }
    public interface FavoriteInfoRemovedListener {
        public void doOnFavoriteRemoved();
    }


}
