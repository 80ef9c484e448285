/*
 * Registers a new mobile-user account by sending the form fields to
 * JsMobileUser2/addAccountRequestComplete as a signed, timestamped path, then turns the server's
 * status into UI. analyzeResponse splits the reply at "/" and also stores any returned user id
 * under ID_MOBILE_USER_KEY. "Added" opens CreateACountSucceful, while "OK", "Pending" and
 * "Blocked" set the login flag in Utils and show the matching dialog. Every outcome ends by
 * calling the listener on the UI thread through response_ok.
 */
package com.ixrezo.RestaurantesBolivia.async;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.ixrezo.RestaurantesBolivia.CreateACountSucceful;
import com.ixrezo.RestaurantesBolivia.R;
import com.ixrezo.RestaurantesBolivia.fragments.BlockedYourAccount;
import com.ixrezo.RestaurantesBolivia.fragments.PendingYourAccount;
import com.ixrezo.RestaurantesBolivia.fragments.Pending_account;
import com.ixrezo.RestaurantesBolivia.utils.Utils;

/**Este hilo se encarga de guardar los datos en el servidor
 * Requerir realizar un hilo para guardar toda la información**/

public class CreateAccountSaver implements Runnable{
    private String name;
    private String address;
    private String invoiceName;
    private String nit;
    private String phone;
    private String email;
    private String idCity;
    private String password;
    private String birthday;
    private String gender;
    private Activity context;
    private onFinishedLoadingListener finishedLoadingListener;
    /**
     * The trailing slash lets run() append the name directly, with no separator of its own.
     */
    public static final String CREATE_ACCOUNT_URL = "/JsMobileUser2/addAccountRequestComplete/";


    public CreateAccountSaver(Activity context, String name, String address, String invoiceName, String nit, String phone, String email, String idCity,String password,String birthday,String gender) {
        this.name = name;
        this.address = address;
        this.invoiceName = invoiceName;
        this.nit = nit;
        this.phone = phone;
        this.email = email;
        this.idCity = idCity;
        this.password=password;
        this.context=context;
        this.birthday=birthday;
        this.gender=gender;
    }

    public void setFinishedLoadingListener(onFinishedLoadingListener finishedLoadingListener) {
        this.finishedLoadingListener = finishedLoadingListener;
    }

    @Override
    public void run() {
        StringBuilder createAccountUrlBuilder = new StringBuilder();
        // The segment order is fixed by the server: name, address, invoiceName, nit, phone, email,
        // idCity, the two constant values, password, birthday, gender, then the timestamp.
        createAccountUrlBuilder.append(CREATE_ACCOUNT_URL)
                .append(name)
                .append("/")
                .append(address)
                .append("/")
                .append(invoiceName)
                .append("/")
                .append(nit)
                .append("/")
                .append(this.phone)
                .append("/")
                .append(this.email)
                .append("/")
                .append(idCity)
                .append("/")
                .append(2)
                .append("/")
                .append(1)
                .append("/")
                .append(this.password)
                .append("/")
                .append(this.birthday)
                .append("/")
                .append(this.gender)
                .append("/")
                .append(Utils.getCurrentServerTimestamp());
        // The signature covers the path and timestamp only; the host is inserted after signing, so
        // it is never part of the signed text.
        String hmacSignature = Utils.calculateHMACSignature(createAccountUrlBuilder.toString());
        createAccountUrlBuilder.append("/").append(hmacSignature);
        createAccountUrlBuilder.insert(0, "https://www.service-host.example/admin");
        String response = Utils.fetchStringFromWS(createAccountUrlBuilder.toString());
        if(response != null){
            // This reply is tested first, so it never reaches analyzeResponse and no id is stored,
            // but the listener is still called.
            if(response.equals("Bad request!")){
                // The server refused the timestamp: take its clock again for the next try.
                Utils.calculateServerTimeDelta();
                new Thread(new response_ok()).start();
            }else if(analyzeResponse(response).equals("Added")){
                final Intent intent = new Intent(this.context, CreateACountSucceful.class);
                this.context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        context.startActivity(intent);
                    }
                });
                new Thread(new response_ok()).start();
            }else {
                if(analyzeResponse(response).equals("OK")){
                    // Only "OK" sets login to true; "Pending" and "Blocked" set it to false.
                    Utils.setLogin(true);
                    showOnUiThread(new Pending_account());
                    new Thread(new response_ok()).start();
                }else{
                    if(analyzeResponse(response).equals("Pending")){
                        Utils.setLogin(false);
                        showOnUiThread(new PendingYourAccount());
                        new Thread(new response_ok()).start();
                    }else{
                        if(analyzeResponse(response).equals("Blocked")){
                            Utils.setLogin(false);
                            showOnUiThread(new BlockedYourAccount());
                            new Thread(new response_ok()).start();
                        }else{
                            notifyFailure();
                        }
                    }
                }
            }
        }else{
            notifyFailure();
        }

    }
    /** Tells the user that no known answer came, and frees the form. */
    private void notifyFailure() {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, R.string.connection_error, Toast.LENGTH_SHORT).show();
            }
        });
        new Thread(new response_ok()).start();
    }
    /** Shows the dialog from the UI thread (run() works on a background thread). */
    private void showOnUiThread(final DialogFragment dialog) {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialog.show(context.getFragmentManager(), "CHANGES_SAVED");
            }
        });
    }

    private String analyzeResponse(String response){
        String[] responseParts = response.split("/");
        SharedPreferences configSP = context.getSharedPreferences(
                context.getString(R.string.config_access_key), Context.MODE_PRIVATE
        );
        // Guardar el id del usuario
        SharedPreferences.Editor configEditor = configSP.edit();
        // A reply with no slash, such as "Blocked", leaves the stored id as it was, though commit
        // still runs.
        if(responseParts.length > 1)
            configEditor.putString("ID_MOBILE_USER_KEY",responseParts[1]);
        configEditor.commit();

        // The status is the text before the first slash, and a reply without any slash is returned
        // whole.
        return  responseParts[0];
    }

    /**
     * The new thread only posts to the UI thread, so the listener always runs there, after any
     * dialog or activity that run() posted earlier.
     */
    public class response_ok implements Runnable{
        @Override
        public void run() {
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The null check lets the saver run with no listener set.
                    if(finishedLoadingListener!=null){
                        finishedLoadingListener.onFinishedLoading();
                    }
                }
            });
        }
    }
    public interface onFinishedLoadingListener{
        void onFinishedLoading();
    };
}
