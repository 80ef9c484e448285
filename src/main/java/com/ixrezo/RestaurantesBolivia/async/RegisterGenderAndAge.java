/*
 * Sends the stored user's birthday and gender to the web service as a signed request path, then
 * tells a listener on the UI thread when it is done. run reads the user ID from shared preferences
 * and builds the path ID/birthday/gender/timestamp. It signs that relative path with
 * Utils.calculateHMACSignature, appends the signature and puts the host in front before fetching.
 * The first slash-separated token of the reply picks the outcome. "OK" fires the listener and sets
 * REGISTERED_MORE_DATA to false, "Bad request!" fires only the listener, and a null or any other
 * reply fires nothing.
 */
package com.ixrezo.RestaurantesBolivia.async;

import android.app.Activity;
import android.content.SharedPreferences;

import com.ixrezo.RestaurantesBolivia.R;
import com.ixrezo.RestaurantesBolivia.utils.Utils;

public class RegisterGenderAndAge implements Runnable {
    // Config keys:
    public static final String ID_MOBILE_USER_KEY = "ID_MOBILE_USER_KEY";
    public static final String REGISTERED_MORE_DATA = "REGISTERED_MORE_DATA";

    // Mode for preferences file:
    public static final int MODE_PRIVATE = 0;

    public static String ADD_GENDER_AND_AGE = "/JsMobileUser2/fillBirthdayGender/";

    private Activity context;

    /**
     * Birthday information.
     */
    private String birthday;
    /**
     * Gender information.
     */
    private String gender;
    private onFinishedLoading onFinishedLoading;

    public interface onFinishedLoading {
        void finished();
    }

    public RegisterGenderAndAge(Activity context, String birthday, String gender) {


        this.context = context;
        this.birthday = birthday;
        this.gender = gender;
    }

    public void run() {
        // Save the birthday and gender to the server:
        // Retrieve the user ID:
        String configKey = context.getString(R.string.config_access_key);
        // "+" is the fallback when no user ID has been saved, so the path still gets a non-empty
        // ID segment.
        String idMobileUser = context.getSharedPreferences(configKey, MODE_PRIVATE).getString(ID_MOBILE_USER_KEY, "+");

        StringBuilder infosaverUrlBuilder = new StringBuilder();
        infosaverUrlBuilder
                .append(ADD_GENDER_AND_AGE)
                .append(idMobileUser)
                .append("/")
                .append(birthday)
                .append("/")
                .append(gender)
                .append("/")
                .append(Utils.getCurrentServerTimestamp());
        // The signature covers only the relative path. The host is inserted at position 0
        // afterwards, so it never takes part in the signature.
        String hmacSignature = Utils.calculateHMACSignature(infosaverUrlBuilder.toString());
        infosaverUrlBuilder.append("/").append(hmacSignature);
        infosaverUrlBuilder.insert(0, "http://www.foodorders.example/admin");

        String response = Utils.fetchStringFromWS(infosaverUrlBuilder.toString());

        if (response != null) {

            if (analyzeResponse(response).equals("OK")) {
                // Response_ok runs on its own thread but only posts to the UI thread, so the
                // listener call and the preference commit below can happen in either order.
                new Thread(new Response_ok()).start();
                SharedPreferences config = context.getSharedPreferences(context.getString(R.string.config_access_key), MODE_PRIVATE);

                config.edit()
                        .putBoolean(REGISTERED_MORE_DATA, false)
                        .commit();
            } else if (analyzeResponse(response).equals("Bad request!")) {
                new Thread(new Response_ok()).start();
            }


        }
    }

    public class Response_ok implements Runnable {
        public void run() {
            context.runOnUiThread(new Runnable() {
                public void run() {
                    if (onFinishedLoading != null) {
                        onFinishedLoading.finished();
                    }
                }
            });
        }
    }

    /**
     * Must be set before run starts for Response_ok to find a listener; without one, finishing is
     * silent.
     */
    public void setOnFinishedLoading(RegisterGenderAndAge.onFinishedLoading onFinishedLoading) {
        this.onFinishedLoading = onFinishedLoading;
    }

    /**
     * String operation that receives a response string from the
     * WS and retrieves the action to be carried on to
     * the webservice (may be a redirection, an error or
     * an affirmative response).
     *
     * @param response The response string from the WS.
     * @return the action to be carried on.
     */
    private String analyzeResponse(String response) {

        // Keeps everything before the first "/": "OK/12" gives "OK", and a reply with no slash
        // comes back whole.
        return response.split("/")[0];
    }
}
