/*
 * Reports one display of an advertising id to the JsAdvertising/increaseDisplayedSoFar service.
 * Once any reply arrives, it calls the listener's doWhenScroll on a new thread. A failed fetch
 * never calls the listener.
 */
package com.ixrezo.RestaurantesBolivia.async;

import com.ixrezo.RestaurantesBolivia.utils.Utils;

public class Decrease_Advertising implements Runnable{
    public static final String DECREASE_SERVICE = "/JsAdvertising/increaseDisplayedSoFar";
    private int idAdvertising;
    private ExecutorScroll listener;

    public Decrease_Advertising(int idAdvertising) {
        this.idAdvertising = idAdvertising;
    }

    @Override
    public void run() {
        StringBuilder url = new StringBuilder();
        url.append(DECREASE_SERVICE)
                .append("/")
                .append(this.idAdvertising);
        // The host goes in front of the path; for example, id 12 gives
        // ".../JsAdvertising/increaseDisplayedSoFar/12".
        url.insert(0, "http://www.service-host.example/admin");
        String response = Utils.fetchStringFromWS(url.toString());
        if(response != null){
            // The reply text is not examined; any non-null answer triggers the callback.
            new Thread(new EnableScroll()).start();
        }
    }
    private class EnableScroll implements Runnable{
        @Override
        public void run() {
            if(listener!=null){
                listener.doWhenScroll();
            }
        }
    }

    public void setListener(ExecutorScroll listener) {
        this.listener = listener;
    }

    public interface ExecutorScroll{
        void doWhenScroll();
    }


}
