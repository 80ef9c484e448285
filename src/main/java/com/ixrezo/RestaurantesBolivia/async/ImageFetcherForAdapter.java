/*
 * Downloads the picture of an ObjectWithImage on a background thread, then calls
 * notifyDataSetChanged on an ArrayAdapter from the UI thread so the list rebinds its rows and can
 * show the new image. A null object skips everything. Without an Activity the download still
 * happens, but no refresh is posted.
 */
package com.ixrezo.RestaurantesBolivia.async;

import android.app.Activity;
import android.widget.ArrayAdapter;

import com.ixrezo.RestaurantesBolivia.models.ObjectWithImage;

public class ImageFetcherForAdapter implements Runnable {
    private ObjectWithImage objectWithNoImage;
    private ArrayAdapter<?> adapterToRefresh;
    private Activity context;

    public ImageFetcherForAdapter(ObjectWithImage objectWithNoImage,ArrayAdapter adapterToRefresh,Activity context){
        this.objectWithNoImage=objectWithNoImage;
        this.adapterToRefresh= adapterToRefresh;
        this.context=context;
    }

    @Override
    public void run() {
        if(objectWithNoImage!=null){
            objectWithNoImage.fetchPictureFromWS();
            if (this.context!=null)
                this.context.runOnUiThread(new ImageRefresher());
        }
    }

    public class ImageRefresher implements Runnable{
        @Override
        public void run() {
            if(adapterToRefresh!=null)
                adapterToRefresh.notifyDataSetChanged();
        }
    }
}
