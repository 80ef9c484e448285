/*
 * Asks the JsRestaurants/isOpen service whether one restaurant is open, stores the answer in the
 * shared Utils open flag, and then calls the listener on the same thread. Only the exact replies
 * "OPEN" and "CLOSE" update the flag and notify. Any other reply leaves the flag untouched and
 * calls nobody, and a failed fetch does not notify the listener either.
 */
package com.ixrezo.RestaurantesBolivia.async;

import com.ixrezo.RestaurantesBolivia.utils.Utils;

public class CheckOpen implements Runnable{
    private CheckerOpenListener listener;
    private String idRestaurante;
    public static final String CHECK_IF_RESTAURANT_IS_OPEN = "/JsRestaurants/isOpen";


    public CheckOpen(String idRestaurante) {
        this.idRestaurante = idRestaurante;
    }

    @Override
    public void run() {
        StringBuilder url = new StringBuilder();
        url.append(CHECK_IF_RESTAURANT_IS_OPEN)
                .append("/")
                .append(this.idRestaurante);
        // The host is inserted in front of the path; for example, id "7" gives
        // ".../JsRestaurants/isOpen/7".
        url.insert(0, "http://www.service-host.example/admin");
        String response = Utils.fetchStringFromWS(url.toString());
        if(response != null){
            // Set and told under one lock, so the listener reads this restaurant's answer before
            // another restaurant's check overwrites the shared flag.
            synchronized (CheckOpen.class) {
            if(response.equals("OPEN")){
                Utils.setOpen(true);
                // run() is called directly rather than on a new thread, so the listener runs
                // inside the synchronized block. A slow listener therefore delays every other
                // CheckOpen waiting for that lock.
                new OpenCheckedListenerExecutor().run();
            }else{ if(response.equals("CLOSE")){
                Utils.setOpen(false);
                new OpenCheckedListenerExecutor().run();
            }}
            }
        }else{
            new Thread(new FailedLoadChecker()).start();

        }
    }

    public void setListener(CheckerOpenListener listener) {
        this.listener = listener;
    }
    public interface CheckerOpenListener{
        void doWhenLoad();
    }
    public class FailedLoadChecker implements Runnable{
        @Override
        public void run() {
        }
    }
    private class OpenCheckedListenerExecutor implements Runnable{
        @Override
        public void run() {
            if(listener!=null){
                listener.doWhenLoad();
            }
        }
    }

}
