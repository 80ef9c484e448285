/*
 * Loads a user's preferred shipping address from the server on a background thread and hands it to
 * a FinishedLoadUserData callback. run() fetches JSON from PATH_GET_SHIPPING_TO_BUY plus the user
 * id and reads the "Shipping" and "City" objects nested under "shipping". It converts their fields
 * into a ShippingAddress and calls doWhenLoadData. A missing reply, a missing object or an
 * unparsable number calls doWhenFailLoadData instead. The callback runs on the worker thread, not
 * the UI thread, and run() calls it without a null check, so setFinishedLoadUserData must come
 * before the runnable starts.
 */
package com.ixrezo.RestaurantesBolivia.async;

import android.app.Activity;

import com.ixrezo.RestaurantesBolivia.models.ShippingAddress;
import com.ixrezo.RestaurantesBolivia.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class GetFavoriteShippingAddress implements Runnable{

    public final static String PATH_GET_SHIPPING_TO_BUY="/JsShipping2/getShippingToBuy";
    private int idMobileUser;
    private Activity context;
    private FinishedLoadUserData finishedLoadUserData;
    /**
     * Holds the last parsed result, which is also passed straight to the callback.
     */
    private ShippingAddress shippingAddress;


    public interface FinishedLoadUserData{
        public void doWhenLoadData(ShippingAddress shippingAddress);
        public void doWhenFailLoadData();
    }

    public GetFavoriteShippingAddress(Activity context,int idMobileUser){
        this.context=context;
        this.idMobileUser=idMobileUser;
    }

    @Override
    public void run() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(PATH_GET_SHIPPING_TO_BUY).append("/").append(idMobileUser);
        stringBuilder.insert(0,"http://www.dining-guide.example/admin");
        JSONObject response= Utils.fetchJSONObjectFromWS(stringBuilder.toString());
        if(response==null){
            finishedLoadUserData.doWhenFailLoadData();
        }else{
            try {
                JSONObject data = response.getJSONObject("shipping");
                JSONObject shipping = data.getJSONObject("Shipping");
                JSONObject city = data.getJSONObject("City");

                // optString returns "" for absent keys, so a missing numeric field surfaces later
                // as a NumberFormatException from Integer.valueOf or Double.valueOf, and the catch
                // below turns that into the failure callback.
                String idShipping = shipping.optString("idShipping");
                String idMobileUserShipping = shipping.optString("idMobileUser");
                String nameShipping = shipping.optString("name");
                String area = shipping.optString("area");
                String contactName = shipping.optString("contactName");
                String preferred = shipping.optString("preferred");
                String address = shipping.optString("address");
                String number = shipping.optString("number");
                String phone = shipping.optString("phone");
                String idCity = shipping.optString("idCity");
                // The key read here is "aditional", spelled with one d; changing it to match the
                // variable name would read a different key.
                String additional = shipping.optString("aditional");
                String latitude = shipping.optString("latitude");
                String longitude = shipping.optString("longitude");
                String cityName = city.optString("cityName");
                // A JSON null read through optString comes back as the text "null"; both that and
                // a blank phone become "0".
                if(phone.equals("null"))
                    phone="0";
                if(phone.equals(""))
                    phone="0";

                // Example: number "12", preferred "1" and latitude "-16.5" parse to 12, 1 and
                // -16.5. A blank latitude throws, and the address is reported as failed.
                this.shippingAddress=new ShippingAddress(Integer.valueOf(idShipping),nameShipping,address,cityName,Integer.valueOf(number),phone,Double.valueOf(latitude),Double.valueOf(longitude),additional,area,Integer.valueOf(preferred));

                finishedLoadUserData.doWhenLoadData(shippingAddress);

            } catch (JSONException | NumberFormatException e) {
                e.printStackTrace();
                finishedLoadUserData.doWhenFailLoadData();
            }

        }
    }
    public void setFinishedLoadUserData(FinishedLoadUserData doActionWhenGetData){
        this.finishedLoadUserData=doActionWhenGetData;
    }
}
