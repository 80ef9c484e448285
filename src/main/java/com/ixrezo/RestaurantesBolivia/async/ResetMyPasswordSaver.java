/*
 * Sends a password change for the stored user and shows the outcome on screen. run reads the user
 * ID from preferences and builds ID/old/new/timestamp. It signs that relative path, appends the
 * signature and puts the host in front before fetching. The first slash-separated token of the
 * reply picks the branch: "OK" shows ResetPassword_ok, "wrongPassword" shows ResetPassword_wrong,
 * "Bad request!" shows nothing, and a null or unknown reply shows a connection-error toast. Every
 * branch starts Response_ok once, so a set listener is notified once per run whatever the outcome.
 */
package com.ixrezo.RestaurantesBolivia.async;

import android.app.Activity;
import android.content.Context;
import android.app.DialogFragment;
import android.widget.Toast;

import com.ixrezo.RestaurantesBolivia.R;
import com.ixrezo.RestaurantesBolivia.fragments.ResetPassword_ok;
import com.ixrezo.RestaurantesBolivia.fragments.ResetPassword_wrong;
import com.ixrezo.RestaurantesBolivia.utils.Utils;

public class ResetMyPasswordSaver implements Runnable {
    // Config keys:
    public static final String ID_MOBILE_USER_KEY = "ID_MOBILE_USER_KEY";

    public static String CHANGE_PASSWORD = "/JsMobileUser2/changePassword/";

    private Activity context;

    /**
     * The current password.
     */
    private String oldPassword;
    /**
     * The new password.
     */
    private String newPassword;

    public interface onFinishedLoading {
        void finished();
    }

    private onFinishedLoading onFinishedLoading;

    public ResetMyPasswordSaver(Activity context, String oldPassword, String newPassword) {

        this.context = context;
        this.oldPassword = oldPassword;
        this.newPassword = newPassword;
    }
    public void run() {
        // Save the new password to the server:
        // Retrieve the user ID:
        String configKey = context.getString(R.string.config_access_key);
        // "+" stands in for a missing user ID so the path keeps a non-empty segment.
        String idMobileUser = context.getSharedPreferences(configKey, Context.MODE_PRIVATE).getString(ID_MOBILE_USER_KEY, "+");

        StringBuilder infosaverUrlBuilder = new StringBuilder();
        infosaverUrlBuilder
                .append(CHANGE_PASSWORD)
                .append(idMobileUser)
                .append("/")
                .append(oldPassword)
                .append("/")
                .append(newPassword)
                .append("/")
                .append(Utils.getCurrentServerTimestamp());
        // The signature is taken before the host prefix is inserted, so it covers only the
        // relative path.
        String hmacSignature = Utils.calculateHMACSignature(infosaverUrlBuilder.toString());
        infosaverUrlBuilder.append("/").append(hmacSignature);
        infosaverUrlBuilder.insert(0, "https://www.foodorders.example/admin");

        String response = Utils.fetchStringFromWS(infosaverUrlBuilder.toString());
        if (response != null) {

            if (analyzeResponse(response).equals("OK")) {

                // The listener post and the dialog post come from different threads, so the UI
                // thread may run them in either order.
                new Thread(new ResetMyPasswordSaver.Response_ok()).start();
                final DialogFragment passwordChangedDialog = new ResetPassword_ok();
                context.runOnUiThread(new Runnable() {
                    public void run() {
                        // Both result dialogs use the same fragment tag, so a lookup by tag finds
                        // whichever was shown last.
                        passwordChangedDialog.show(context.getFragmentManager(), "CONFIRM_PERSONAL_INFO_SAVE");
                    }
                });


            } else if (analyzeResponse(response).equals("wrongPassword")) {

                new Thread(new ResetMyPasswordSaver.Response_ok()).start();
                final DialogFragment wrongPasswordDialog = new ResetPassword_wrong();
                context.runOnUiThread(new Runnable() {
                    public void run() {
                        wrongPasswordDialog.show(context.getFragmentManager(), "CONFIRM_PERSONAL_INFO_SAVE");
                    }
                });

            } else if (analyzeResponse(response).equals("Bad request!")) {

                // Ends loading without any dialog or toast.
                new Thread(new ResetMyPasswordSaver.Response_ok()).start();

            } else {
                // Any token other than the three above, for example "Error", is treated like a
                // failed connection.
                notifyFailure();
            }
        } else {
            notifyFailure();
        }
    }

    /**
     * Tells the user that no known answer came, and frees the screen.
     */
    private void notifyFailure() {
        context.runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(context, R.string.connection_error, Toast.LENGTH_SHORT).show();
            }
        });
        new Thread(new ResetMyPasswordSaver.Response_ok()).start();
    }

    /**
     * Notifies the finished listener on the UI thread.
     */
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
     * Must be set before run starts; Response_ok reads the field only when its UI-thread runnable
     * runs.
     */
    public void setOnFinishedLoading(ResetMyPasswordSaver.onFinishedLoading onFinishedLoading) {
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

        // "wrongPassword/x" gives "wrongPassword"; a reply with no slash is returned whole.
        return response.split("/")[0];
    }
}
