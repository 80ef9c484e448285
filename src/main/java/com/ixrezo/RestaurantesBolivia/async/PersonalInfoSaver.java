/*
 * Sends the user's full profile to the server in one signed request on a background thread, and
 * reports success or failure on the UI thread. The constructor trims and encodes every text field.
 * The social id, nit and phone are URL-encoded, while name, email, address and invoice name are
 * Base64-encoded with the URL-safe alphabet and no line breaks, so none of them can add a "/" to
 * the path. run() refuses to send without a social-network id. Otherwise it fills empty fields,
 * builds the slash-separated path, signs it and fetches the reply, posting ListenerLauncher on
 * "Saved" and ErrorNotifier on anything else.
 */
package com.ixrezo.RestaurantesBolivia.async;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.widget.Toast;

import com.ixrezo.RestaurantesBolivia.R;
import com.ixrezo.RestaurantesBolivia.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class PersonalInfoSaver implements Runnable {
    public final static String SAVE_CONFIGURATION_URL="/JsMobileUser2/saveConfigurationComplete/";

    private Activity context;
    private String idSocialNetwork;
    private int typeSocialNetwork;
    private String fullName;
    private String email;
    private String address;
    private int cityID;
    private String nit;
    private String phone;
    private PersonalInfoSavedListener listener;
    private PersonalInfoFailedListener failedListener;
    private String invoiceName;
    private String birthday;
    private String gender;


    public PersonalInfoSaver(Activity context,String idSocialNetwork,int typeSocialNetwork,String fullName, String email, String address
            , int cityID , String invoiceName  ,String nit, String phone,String birthday,String gender, PersonalInfoSavedListener listener){

        this.context=context;
        // UTF-8 is always supported, so the empty catch is not reached in practice. A null text
        // argument throws NullPointerException from trim() and aborts construction.
        try {
            this.birthday = birthday;
            this.gender = gender;
            this.idSocialNetwork = URLEncoder.encode(idSocialNetwork.trim(),"UTF-8");
            this.cityID = cityID;
            this.typeSocialNetwork = typeSocialNetwork;
            this.nit = URLEncoder.encode(nit.trim(), "UTF-8");
            this.phone = URLEncoder.encode(phone.trim(), "UTF-8");
            // Example: "Ana Paz" becomes "QW5hIFBheg=="; the padding is kept because only URL_SAFE
            // and NO_WRAP are set. An empty input stays empty after encoding.
            this.fullName = Base64.encodeToString(fullName.trim().getBytes("UTF-8"),Base64.URL_SAFE|Base64.NO_WRAP);
            this.email = Base64.encodeToString(email.trim().getBytes("UTF-8"),Base64.URL_SAFE|Base64.NO_WRAP);
            this.address = Base64.encodeToString(address.trim().getBytes("UTF-8"),Base64.URL_SAFE|Base64.NO_WRAP);
            this.invoiceName = Base64.encodeToString(invoiceName.trim().getBytes("UTF-8"),Base64.URL_SAFE|Base64.NO_WRAP);
        }catch(UnsupportedEncodingException e){

        }
        this.listener=listener;

    }
    public void setFailedListener(PersonalInfoFailedListener failedListener){
        this.failedListener=failedListener;
    }
    /**
     * Replaces each empty encoded field among email, address, invoice name, nit and phone with an
     * encoded space, so no path segment is empty and every segment keeps its position. URLEncoder
     * turns " " into "+", the same as the fallback.
     */
    public void makeSureNothingIsEmpty(){
        String whiteSpaceEncoded="+";
        try {
            whiteSpaceEncoded = URLEncoder.encode(" ", "UTF-8");
        }catch(UnsupportedEncodingException e){

        }

        if(email.isEmpty())
            email=whiteSpaceEncoded;
        if(address.isEmpty())
            address=whiteSpaceEncoded;
        if(invoiceName.isEmpty())
            invoiceName=whiteSpaceEncoded;
        if(nit.isEmpty())
            nit=whiteSpaceEncoded;
        if(phone.isEmpty())
            phone=whiteSpaceEncoded;

    }

    @Override
    public void run() {
        // no social ID: blank, or the caller's "+" default, which the constructor encoded as "%2B"
        if(idSocialNetwork.isEmpty() || idSocialNetwork.equals("%2B")){
            context.runOnUiThread(new NoFacebookIDdefined());
        }else {
            // Reads through the application context held in Utils rather than the Activity; the
            // key read here is the same one ListenerLauncher writes.
            String configKey = Utils.appContext.getString(R.string.config_access_key);
            SharedPreferences sharedPreferences = Utils.appContext.getSharedPreferences(configKey, Context.MODE_PRIVATE);
            // Defaults to "+" when no id is stored. That value goes into the path and, on success,
            // is written back as the stored id.
            String oldmobileUser = sharedPreferences.getString("ID_MOBILE_USER_KEY", "+");
            // make sure no empty value is being sent

            makeSureNothingIsEmpty();

            StringBuilder infoSaveURLBuilder = new StringBuilder();
            // The segment order is fixed: old user id, name, address, invoice name, nit, phone,
            // email, city id, social id, social type, a constant 1, birthday, gender, server
            // timestamp. The signature is computed over exactly this text, before the host prefix
            // is inserted.
            infoSaveURLBuilder.append(SAVE_CONFIGURATION_URL).append(oldmobileUser).append("/").append(fullName).append("/")
                    .append(address).append("/")
                    .append(invoiceName).append("/").append(nit).append("/").append(phone).append("/")
                    .append(email).append("/")
                    .append(cityID).append("/").append(idSocialNetwork).append("/").append(typeSocialNetwork).
                    append("/").append(1).append("/")
                    .append(birthday).append("/").append(gender).append("/")
                    .append(Utils.getCurrentServerTimestamp());

            String hmacSignature=Utils.calculateHMACSignature(infoSaveURLBuilder.toString());

            infoSaveURLBuilder.append("/").append(hmacSignature);

            infoSaveURLBuilder.insert(0, "https://www.dining-guide.example/admin");


            String response = Utils.fetchStringFromWS(infoSaveURLBuilder.toString());
            if (response == null) {
                context.runOnUiThread(new ErrorNotifier());
            } else if (response.equals("Saved"))
                context.runOnUiThread(new ListenerLauncher(oldmobileUser));
            else {
                context.runOnUiThread(new ErrorNotifier());
                // After the error has been posted, a "Bad request!" reply also calls
                // Utils.calculateServerTimeDelta() on this background thread.
                if(response.equals("Bad request!"))
                    Utils.calculateServerTimeDelta();
            }

        }
    }

    public interface PersonalInfoSavedListener{
        public void doOnPersonalInfoSaved();
    }
    public interface PersonalInfoFailedListener{
        public void doOnPersonalInfoSaveFailed();
    }

    /**
     * Runs on the UI thread and writes back the id that was sent as the first path segment. It
     * commits synchronously before calling the listener, so the listener reads the stored id.
     */
    private class ListenerLauncher implements Runnable{
        private String idMobileUser;
        public ListenerLauncher(String idMobileUser){
            this.idMobileUser=idMobileUser;
        }
        @Override
        public void run() {
            SharedPreferences config = context.getSharedPreferences(context.
                    getString(R.string.config_access_key), Context.MODE_PRIVATE);
            SharedPreferences.Editor editConfig=config.edit();
            editConfig.putString("ID_MOBILE_USER_KEY",idMobileUser);
            editConfig.commit();
            if(listener!=null)
                listener.doOnPersonalInfoSaved();

        }
    }

    /**
     * Shows the toast, calls the failure listener, then calls Utils.logout with the Activity, in
     * that order.
     */
    private class NoFacebookIDdefined implements Runnable{

        @Override
        public void run() {
            Toast toast= Toast.makeText(context,R.string.no_facebook_id_defined,Toast.LENGTH_SHORT);
            toast.show();
            if(failedListener!=null)
                failedListener.doOnPersonalInfoSaveFailed();
            Utils.logout(context);

        }
    }
    /**
     * Used both for a missing reply and for any reply other than "Saved".
     */
    private class ErrorNotifier implements Runnable{
        @Override
        public void run() {
            Toast toast=Toast.makeText(context,R.string.error_saving_personal_info,Toast.LENGTH_SHORT);
            toast.show();
            if(failedListener!=null)
                failedListener.doOnPersonalInfoSaveFailed();
        }
    }

}
