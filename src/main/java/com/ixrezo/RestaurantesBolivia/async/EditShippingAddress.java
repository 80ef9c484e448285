/*
 * Sends the fields of an existing shipping address to JsShipping2/editShipping as a signed,
 * timestamped path, then maps the reply to listener calls. The path starts with the address id,
 * followed by the same fields as an add in the order the server expects. The HMAC is computed over
 * that path before the host is put in front. analyzeResponse splits the "status/id" reply, keeps
 * the id in returnedIdShipping and, for a preferred address, writes it to the config preferences.
 * "Edited" and "NameExists" each call their own listener method; other replies and failed fetches
 * call neither, and the listener must be set before run().
 */
package com.ixrezo.RestaurantesBolivia.async;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.ixrezo.RestaurantesBolivia.R;
import com.ixrezo.RestaurantesBolivia.utils.Utils;

/**
 * Tarea asíncrona para editar una dirección de envío
 */
public class EditShippingAddress  implements Runnable{
    public static final String PATH_EDIT_SHIPPING_ADDRESS = "/JsShipping2/editShipping";
    public static final String ID_SHIPPING_ADDRESS = "ID_SHIPPING_ADDRESS";
    private Activity context;
    private String idMobileUser;
    private String name;
    private String address;
    private String number;
    private String additionalInformation;
    private String phone;
    private int preferred;
    private String idCity;
    private String latitude;
    private String longitude;
    /**
     * Id of the address being edited, sent as the first path segment; returnedIdShipping holds the
     * id the server sends back.
     */
    private String idShipping;
    private String area;
    /**
     * Null when the reply has no second segment, and in that case the listener receives null.
     */
    private String returnedIdShipping;
    private FinishedEditShippingAddress finishedListener;
    public EditShippingAddress(Activity context, String idShipping, String idMobileUser, String name, String address, String number, String phone, String additionalInformation, String idCity, String latitude, String longitude, int preferred, String area) {
        this.context=context;
        this.idMobileUser=idMobileUser;
        this.name=name;
        this.address=address;
        this.number=number;
        this.additionalInformation=additionalInformation;
        this.phone=phone;
        this.preferred=preferred;
        this.idCity=idCity;
        this.latitude=latitude;
        this.longitude=longitude;
        this.idShipping=idShipping;
        this.area=area;
    }
    @Override
    public void run() {
        StringBuilder stringBuilder = new StringBuilder();
        // For example, idShipping "9" and user "15" give
        // "/JsShipping2/editShipping/9/15/{name}/.../{timestamp}", and "/{hmac}" is appended
        // afterwards.
        stringBuilder.append(PATH_EDIT_SHIPPING_ADDRESS)
                .append("/")
                .append(this.idShipping)
                .append("/")
                .append(this.idMobileUser)
                .append("/")
                .append(this.name)
                .append("/")
                .append(this.address)
                .append("/")
                .append(this.number)
                .append("/")
                .append(this.area)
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
        String hMac = Utils.calculateHMACSignature(stringBuilder.toString());
        stringBuilder.append("/").append(hMac);

        // The host is inserted only after signing, so the signature covers the path alone.
        stringBuilder.insert(0, "http://www.service-host.example/admin");
        //Obtener respuesta en un string
        String response = Utils.fetchStringFromWS(stringBuilder.toString());
        if(response != null){
            if(analyzeResponse(response).equals("Edited")){
                finishedListener.doWhenFinishedEditShippingAddress(this.returnedIdShipping);
            }
            else if(analyzeResponse(response).equals("NameExists")){
                finishedListener.doWhenExistEditShipping();
            }
        }
    }
    //Establecer un evento cuando termina
    public void setFinishedEditShippingAddress(FinishedEditShippingAddress finishedListener) {
        this.finishedListener = finishedListener;
    }
    public interface FinishedEditShippingAddress{
        void doWhenFinishedEditShippingAddress(String idShipping);
        void doWhenExistEditShipping();
    }
    private String analyzeResponse(String response){
        String[] responseParts = response.split("/");
        // For example, "Edited/9" gives returnedIdShipping "9" and the status "Edited", while
        // "Edited" alone gives null.
        this.returnedIdShipping=responseParts.length > 1 ? responseParts[1] : null;
        try {

            // If the address is preferred but the reply carries no id, responseParts[1] throws.
            // The catch then skips the write and leaves the previously stored id in place.
            if (this.preferred==1){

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
