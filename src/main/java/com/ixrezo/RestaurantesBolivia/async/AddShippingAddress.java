/*
 * Sends a new shipping address for a mobile user to the JsShipping2/addShipping service as a
 * signed path and reports the server's answer. run() joins the fields with slashes in a fixed
 * order, appends the server timestamp, signs that path and appends the signature last, then puts
 * the host in front. The reply has the form status/id. analyzeResponse splits it, keeps the id
 * and, for a preferred address, stores the id in the config preferences. "Added" marks the address
 * as configured and passes the new id to doWhenFinishedShippingAddress, and "NameExists" calls
 * existsShippingAddress. Any other reply, or a failed fetch, calls neither, and the listener must
 * be set before run() because it is used without a null check.
 */
package com.ixrezo.RestaurantesBolivia.async;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.ixrezo.RestaurantesBolivia.R;
import com.ixrezo.RestaurantesBolivia.utils.Utils;

/**
 * Tarea asíncrona para añadir una nueva dirección de envío
 */
public class AddShippingAddress  implements Runnable{
    public static final String PATH_ADD_SHIPPING_ADDRESS = "/JsShipping2/addShipping";
    /**
     * Both keys name entries in the config preferences file given by R.string.config_access_key.
     */
    public static final String ID_SHIPPING_ADDRESS = "ID_SHIPPING_ADDRESS";
    public static final String CONFIGURATE_SHIPPING_ADDRESS = "CONFIGURATE_SHIPPING_ADDRESS";


    private Activity context;
    private String idMobileUser;
    private String name;
    private String address;
    private String number;
    private String additionalInformation;
    private String phone;
    /**
     * The value 1 marks the address as preferred, and analyzeResponse stores the returned id only
     * in that case.
     */
    private int preferred;
    private String idCity;
    private String latitude;
    private String longitude;
    private String idShipping;
    private String zone;
    private FinishedAddShippingAddress finishedListener;
    public AddShippingAddress(Activity context,String idMobileUser, String name, String address,
                              String number, String phone, String additionalInformation, String idCity,
                              String latitude, String longitude, int preferred, String zone){
        //Inicializar variables
        this.context=context;
        this.idMobileUser=idMobileUser;
        this.name=name;
        this.address=address;
        this.number=number;
        this.phone=phone;
        this.additionalInformation=additionalInformation;
        this.idCity=idCity;
        this.latitude=latitude;
        this.longitude=longitude;
        this.preferred=preferred;
        this.zone=zone;
    }
    @Override
    public void run() {
        //Construir la url
        StringBuilder stringBuilder = new StringBuilder();
        // The field order must match the server's segment layout and the text that is signed. For
        // example, user "15" and name "Casa" start "/JsShipping2/addShipping/15/Casa/..." and the
        // path ends with "/{timestamp}".
        stringBuilder.append(PATH_ADD_SHIPPING_ADDRESS)
                .append("/")
                .append(this.idMobileUser)
                .append("/")
                .append(this.name)
                .append("/")
                .append(this.address)
                .append("/")
                .append(this.number)
                .append("/")
                .append(this.zone)
                .append("/")
                .append(this.additionalInformation)
                .append("/")
                .append(this.phone)
                .append("/")
                .append(this.preferred)
                .append("/")
                .append(this.idCity)
                .append("/")
                .append(this.latitude)
                .append("/")
                .append(this.longitude)
                .append("/")
                .append(Utils.getCurrentServerTimestamp());
        // The signature covers the path including the timestamp but excluding the host, and is
        // then appended as the last segment. Moving either step changes the signed text.
        String hMac = Utils.calculateHMACSignature(stringBuilder.toString());
        stringBuilder.append("/").append(hMac);

        // The host goes in front only after signing, so it is never part of the signed text.
        stringBuilder.insert(0, "https://www.service-host.example/admin");

        //Obtener respuesta en un string
        String response = Utils.fetchStringFromWS(stringBuilder.toString());
        if(response != null){
            // For example, the reply "Added/42" gives the status Added and sets idShipping to
            // "42", which the listener then receives.
            if(analyzeResponse(response).equals("Added")){
                SharedPreferences configSP = this.context.getSharedPreferences(
                        this.context.getString(R.string.config_access_key),Context.MODE_PRIVATE
                );
                // Marcar la dirección de envío como configurada
                SharedPreferences.Editor configEditor = configSP.edit();
                // This flag is set only after a successful add and is never cleared here.
                configEditor.putBoolean(CONFIGURATE_SHIPPING_ADDRESS,true);
                configEditor.commit();
                finishedListener.doWhenFinishedShippingAddress(this.idShipping);
            }
            else {
                if(analyzeResponse(response).equals("NameExists")){
                    finishedListener.existsShippingAddress();
                }
            }
        }
    }
    //Establecer un evento cuando termina
    public void setFinishedShippingAdd(FinishedAddShippingAddress finishedListener) {
        this.finishedListener = finishedListener;
    }
    public interface FinishedAddShippingAddress{
        void doWhenFinishedShippingAddress(String idShipping);
        void existsShippingAddress();
    }
    private String analyzeResponse(String response){
        // A reply without a slash has no element 1, so the exception is swallowed. idShipping then
        // keeps its previous value (null on the first call) and the whole reply is returned as the
        // status.
        String[] responseParts = response.split("/");
        try {
            this.idShipping=responseParts[1];
            // Only a preferred address replaces the stored ID_SHIPPING_ADDRESS, so adding a
            // non-preferred one keeps the previous default.
            if (this.preferred==1){
                this.idShipping=responseParts[1];
                //Persistir id_shipping_address
                SharedPreferences configSP = this.context.getSharedPreferences(
                        this.context.getString(R.string.config_access_key),Context.MODE_PRIVATE
                );
                SharedPreferences.Editor configEditor = configSP.edit();
                configEditor.putString(ID_SHIPPING_ADDRESS,responseParts[1]);
                configEditor.commit();
            }
        }catch (Exception ex){

        }




        return  responseParts[0];
    }
}
