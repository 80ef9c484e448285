/*
 * Sends a forgot-password request for one email on a background thread and shows a dialog chosen
 * from the server's answer. run() appends the email to FORGOT_MY_PASSWORD, fetches the reply and
 * keys on the text before the first "/". "OK", "Pending", "Blocked" and "NotUser" each pick a
 * DialogFragment shown through showOnUiThread, while a null or unknown reply shows a
 * connection-error toast. Every branch ends by starting one Response_ok thread, which posts the
 * onFinishedLoading callback to the UI thread, so finished() runs once per run whatever the
 * answer.
 */
package com.ixrezo.RestaurantesBolivia.async;

import android.app.Activity;
import android.app.DialogFragment;
import android.widget.Toast;

import com.ixrezo.RestaurantesBolivia.R;
import com.ixrezo.RestaurantesBolivia.fragments.BlockedYourAccount;
import com.ixrezo.RestaurantesBolivia.fragments.CanResetYourAccount;
import com.ixrezo.RestaurantesBolivia.fragments.NotExistThisAccount;
import com.ixrezo.RestaurantesBolivia.fragments.PendingYourAccount;
import com.ixrezo.RestaurantesBolivia.utils.Utils;

public class ForgotMyPassword implements Runnable {
    /**
     * Relative path; run() prefixes the base address and appends the email as the last segment.
     */
    public static String FORGOT_MY_PASSWORD="/JsMobileUser2/forgotMyPassword/";

    private String email;
    private Activity context;
    private onFinishedLoading onFinishedLoading;

    public interface onFinishedLoading {
        public void finished();
    }


    public void setOnFinishedLoading(onFinishedLoading onFinishedLoading) {
        this.onFinishedLoading = onFinishedLoading;
    }



    public ForgotMyPassword(Activity context, String email){
        this.context=context;
        this.email=email;


    }
    @Override
    public void run() {

        StringBuilder forgotPasswordUrlBuilder=new StringBuilder();
        forgotPasswordUrlBuilder.append(FORGOT_MY_PASSWORD).append(this.email);

        forgotPasswordUrlBuilder.insert(0, "http://www.dining-guide.example/admin");
        String response=Utils.fetchStringFromWS(forgotPasswordUrlBuilder.toString());
        if(response!=null){
            // analyzeResponse is called again in each branch. A reply such as "Pending/x" selects
            // the Pending dialog because only the first segment counts.
            if(analyzeResponse(response).equals("OK")){
                showOnUiThread(new CanResetYourAccount());

                new Thread(new Response_ok()).start();



            }else if(analyzeResponse(response).equals("Pending")){
                showOnUiThread(new PendingYourAccount());

                new Thread(new Response_ok()).start();



            }else if(analyzeResponse(response).equals("Blocked")){

                showOnUiThread(new BlockedYourAccount());

                new Thread(new Response_ok()).start();


            }else if(analyzeResponse(response).equals("NotUser")){

                showOnUiThread(new NotExistThisAccount());

                new Thread(new Response_ok()).start();



            }else{
                notifyFailure();
            }


        }else{
            notifyFailure();
        }


    }
    /** Tells the user that no known answer came, and frees the screen. */
    private void notifyFailure() {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, R.string.connection_error, Toast.LENGTH_SHORT).show();
            }
        });
        // The toast is posted before this thread starts, so finished() is queued on the UI thread
        // behind the toast task.
        new Thread(new Response_ok()).start();
    }
    /** Shows the dialog from the UI thread (run() works on a background thread). */
    private void showOnUiThread(final DialogFragment dialog) {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The same fragment tag is used for all four dialogs.
                dialog.show(context.getFragmentManager(), "CHANGES_SAVED");
            }
        });
    }

    private String analyzeResponse(String response){

        // An empty reply splits into one empty element, so index 0 always exists, and that element
        // matches no case, which leads to notifyFailure.
        String responseParts[] = response.split("/");

        return responseParts[0];
    }
    /**
     * Hops through a new thread only to post finished() back to the UI thread. The listener field
     * is read when that posted task runs, not when Response_ok is created.
     */
    public class Response_ok implements Runnable{
        @Override
        public void run() {

            context.runOnUiThread (new Runnable() {
                @Override
                public void run() {
                    if(onFinishedLoading!=null){
                        onFinishedLoading.finished();

                    }
                }
            });


        }

    }

}
