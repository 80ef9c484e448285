/*
 * Fetches the advertising entry for a mobile user and city from the JsAdvertising service and
 * hands the ad's image URL to a registered listener. run() builds the request path and fetches the
 * JSON while holding a per-instance lock. It then passes the "Advertising" object found inside
 * "ads" to refreshProduct, which keeps imageUrl in response and notifies the listener on a fresh
 * thread. On a failed fetch or a missing "ads" object the listener is still called, with response
 * still at its initial value. Listener callbacks always arrive on a thread started here, never on
 * the caller's thread.
 */
package com.ixrezo.RestaurantesBolivia.async;

import com.ixrezo.RestaurantesBolivia.utils.Utils;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

public class AddForConfirmView implements Runnable{
    public static final String GET_ADD_FOR_CONFIRM = "/JsAdvertising/getAddForConfirmView";
    private Get_for_confirm_view listener;
    private final Lock listLock = new ReentrantLock();
    private String idMobileUser;
    private int idCity;
    /**
     * Set only by refreshProduct; the listener receives whatever this holds at the moment it is
     * notified.
     */
    private String response="";



    public AddForConfirmView(String idMobileUser, int idCity) {
        this.idMobileUser = idMobileUser;
        this.idCity=idCity;
    }

    @Override
    public void run() {
        // The path is built first and the host prefix is inserted in front afterwards; for
        // example, idMobileUser "15" and idCity 3 end in
        // ".../JsAdvertising/getAddForConfirmView/15/3".
        StringBuilder url = new StringBuilder();
        url.append(GET_ADD_FOR_CONFIRM)
                .append("/")
                .append(this.idMobileUser)
                .append("/")
                .append(this.idCity);

        url.insert(0, "http://www.service-host.example/admin");
        // The lock belongs to this instance, so it only serializes concurrent run() calls on the
        // same object. The finally block releases it even on an early return.
        listLock.lock();
        try{
            JSONObject addListJson = Utils.fetchJSONObjectFromWS(url.toString());
            JSONObject adds = null;
            if(addListJson == null){
                new Thread(new LoadListenerExecutor()).start();
                return;
            }
            try {
                adds = addListJson.getJSONObject("ads");
            }catch (JSONException e){
                new Thread(new LoadListenerExecutor()).start();
                return;

            }
            // The "Advertising" key is looked up by name, not by index, so the loop refreshes at
            // most once. If adds is empty or the key is missing, the listener is never called.
            for (int i = 0; i < adds.length(); i++) {
                JSONObject adJSON = null;
                try{
                    adJSON = adds.getJSONObject("Advertising");

                }catch (JSONException e){
                    continue;
                }
                refreshProduct(adJSON);
                // "ads" holds one ad: its other fields are not more ads
                break;
            }
        }finally{
            listLock.unlock();
        }
    }
    public void refreshProduct(JSONObject addJson) {
        if(addJson != null) {
            // Descartar anuncios sin id numérico
            try{
                Integer.valueOf(addJson.optString("idAdvertising")).intValue();
            }catch (NumberFormatException e){
                return;
            }
            // Only imageUrl reaches the listener, and a missing key yields an empty string.
            this.response = addJson.optString("imageUrl");
            addJson.optString("bigImageUrl");
            addJson.optString("videoUrl");
            // The listener runs on a new thread, so run() releases the lock without waiting for
            // the callback to finish.
            new Thread(new LoadListenerExecutor()).start();

        }

    }

    public void setListener(Get_for_confirm_view listener) {
        this.listener = listener;
    }
    public interface Get_for_confirm_view{
        void doWhenLoad(String response);
    }
    private class LoadListenerExecutor implements Runnable{
        @Override
        public void run() {
            if(listener!=null){
                listener.doWhenLoad(response);
            }
        }
    }
}
