/*
 * Asks the web service to remove one shipping address by its ID and tells a listener when the
 * server confirms. Unlike the cart and favorites requests, the path has no timestamp or HMAC
 * signature. Any non-null reply clears the address cached through Utils.setShippingAddress. Only a
 * reply whose first slash-separated token is "Removed" calls the listener, on the same worker
 * thread that runs this.
 */
package com.ixrezo.RestaurantesBolivia.async;

import android.app.Activity;

import com.ixrezo.RestaurantesBolivia.utils.Utils;

/**
 * Class that, when run, removes a shipping address
 * fetching the appropriate Web Service.
 *
 */
public class RemoveShippingAddress implements Runnable {
    /**
     * The actual URL for the Web Service expected request
     */
    public static final String PATH_REMOVE_SHIPPING_ADDRESS = "/JsShipping2/removeShipping";

    private Activity context;
    private String idShipping;

    private FinishedRemoveShippingAddress finishedListener;

    /**------------
     *Con este constructor iniciamos y atrapamos un context y un String desde donde llamemos.
     * Para que cunado llamemos a la funcion no nos pida más requisitos.
     */
    public RemoveShippingAddress(Activity context, String idShipping){
        this.context = context;
        this.idShipping = idShipping;
    }

    @Override
    public void run() {

        StringBuilder stringBuilder = new StringBuilder();


        // An ID of "15" gives /JsShipping2/removeShipping/15, and the host is put in front next.
        stringBuilder.append(PATH_REMOVE_SHIPPING_ADDRESS).append("/").append(idShipping);

        // prefix relative paths with server address
        stringBuilder.insert(0, "http://www.foodorders.example/admin");

        // Fetch the URL:
        String response = Utils.fetchStringFromWS(stringBuilder.toString());

        if (response != null) {
            // The cache is cleared for every reply that arrives, even one that does not confirm
            // removal; only a failed fetch leaves it as it was.
            Utils.setShippingAddress(null);

            if (analyzeResponse(response).equals("Removed")){
                // There is no null check here, so setFinishedRemoveShippingAddress must be called
                // before run. The call runs off the UI thread, so the listener must post any view
                // changes itself.
                finishedListener.doWhenFinishedRemoveShippingAddress (); //Listener.
            }

        }



    }



    public void setFinishedRemoveShippingAddress(FinishedRemoveShippingAddress finishedListener) {
        this.finishedListener = finishedListener; //Listener.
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

        // Keeps the text before the first "/": "Removed/3" gives "Removed".
        return response.split("/")[0];
    }
    /**Listener--
     */
    public interface FinishedRemoveShippingAddress {
        void doWhenFinishedRemoveShippingAddress();
    }
}
