/*
 * Asks the server whether the stored mobile user still has to supply more data, and records the
 * answer in shared preferences. run() reads the user id and fetches the reply. On "YES" it sets
 * CALL_TO_SERVICE and REGISTERED_MORE_DATA to true and starts a thread that calls the
 * CheckMoreInformation listener; on "NO" both flags are set to false. Any other reply, or none,
 * leaves the stored flags as they were and calls nothing.
 */
package com.ixrezo.RestaurantesBolivia.async;

import android.app.Activity;
import android.content.SharedPreferences;

import com.ixrezo.RestaurantesBolivia.R;
import com.ixrezo.RestaurantesBolivia.utils.Utils;

public class NeedMoreData implements Runnable {
    public static final String CALL_TO_SERVICE = "CALL_TO_SERVICE";
    public static final String REGISTERED_MORE_DATA= "REGISTERED_MORE_DATA";
    public final static String CHECK_IF_NEED_MORE_DATA ="/JsMobileUser/needsMoreData";
    private Activity activity;
    private CheckMoreInformation listener;
    private String idRestaurante;
    /**
     * Same value as Context.MODE_PRIVATE, used for both preference reads.
     */
    public static final int MODE_PRIVATE = 0x0000;

    public NeedMoreData(Activity activity) {

        this.activity=activity;

    }

    @Override
    public void run() {

        SharedPreferences config = activity.getSharedPreferences(activity.
                getString(R.string.config_access_key), MODE_PRIVATE);
        // A missing id becomes a single space, which is sent as the path segment.
        String idMobileUser = config.getString("ID_MOBILE_USER_KEY", " ");




        StringBuilder needMoreDataUrl=new StringBuilder();
        needMoreDataUrl.append(CHECK_IF_NEED_MORE_DATA).append("/").append(idMobileUser);


        needMoreDataUrl.insert(0, "http://www.dining-guide.example/admin");
        String response= Utils.fetchStringFromWS(needMoreDataUrl.toString());
        if(response!=null){

            if(response.equals("YES")){
                SharedPreferences prefs = activity.getSharedPreferences(
                        activity.getString(R.string.config_access_key),
                        MODE_PRIVATE);
                // Two separate edits, each committed synchronously; the two flags are always
                // written with the same value.
                prefs.edit().putBoolean(CALL_TO_SERVICE, true).commit();
                prefs.edit().putBoolean(REGISTERED_MORE_DATA, true).commit();
                // Started only after both flags are committed. The listener runs on this new
                // worker thread, not the UI thread, so doWhenLoad cannot touch views directly.
                new Thread(new MoreDataNeededListenerExecutor()).start();


            }else if(response.equals("NO")){
                SharedPreferences prefs = activity.getSharedPreferences(
                        activity.getString(R.string.config_access_key),
                        MODE_PRIVATE);
                prefs.edit().putBoolean(CALL_TO_SERVICE, false).commit();
                prefs.edit().putBoolean(REGISTERED_MORE_DATA, false).commit();

            }



        }


    }

    public void setListener(CheckMoreInformation listener) {
        this.listener = listener;
    }
    public interface CheckMoreInformation {
        public void doWhenLoad();
    }
    private class MoreDataNeededListenerExecutor implements Runnable{
        @Override
        public void run() {

            if(listener!=null)
                listener.doWhenLoad();
        }
    }
}
