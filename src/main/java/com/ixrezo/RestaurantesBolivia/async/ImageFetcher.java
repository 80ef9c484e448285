/*
 * Downloads the picture of an ObjectWithImage on a background thread. Then, on the UI thread, it
 * notifies an optional listener and puts the picture into an ImageView. run() calls
 * fetchPictureFromWS() and posts ImageRefresher only when an Activity was given; with a null
 * object nothing happens at all. The scaleToWidth flag, fixed at construction, chooses between
 * setting the bitmap as it is and passing it through Utils.stretchImageToWidth with the Activity.
 */
package com.ixrezo.RestaurantesBolivia.async;

import android.app.Activity;
import android.widget.ImageView;

import com.ixrezo.RestaurantesBolivia.models.ObjectWithImage;
import com.ixrezo.RestaurantesBolivia.utils.Utils;

public class ImageFetcher implements Runnable {
    private ObjectWithImage objectWithNoImage;
    private ImageView imageViewToRefresh;
    private Activity context;
    private ImageFinishedLoadingListener listener;
    private boolean scaleToWidth;

    public interface ImageFinishedLoadingListener{
        public void doWhenImageIsLoaded();
    }
    public ImageFetcher(ObjectWithImage objectWithNoImage, ImageView imageViewToRefresh, Activity context){
        this.objectWithNoImage=objectWithNoImage;
        this.imageViewToRefresh=imageViewToRefresh;
        this.context=context;
        // The three-argument constructor never scales.
        scaleToWidth=false;

    }

    public ImageFetcher(ObjectWithImage objectWithNoImage, ImageView imageViewToRefresh, Activity context, boolean scaleToWidth){
        this.objectWithNoImage=objectWithNoImage;
        this.imageViewToRefresh=imageViewToRefresh;
        this.context=context;
        this.scaleToWidth=scaleToWidth;
    }
    public void setImageLoadedListener(ImageFinishedLoadingListener listener){
        this.listener=listener;
    }

    @Override
    public void run() {
        if(objectWithNoImage!=null){
            objectWithNoImage.fetchPictureFromWS();
            if(this.context!=null){
                this.context.runOnUiThread(new ImageRefresher());
            }
        }
    }

    public class ImageRefresher implements Runnable{
        @Override
        public void run() {
            // The listener runs before the bitmap is set, so at that moment the view still shows
            // its previous image.
            if (listener != null)
                listener.doWhenImageIsLoaded();

            // With no view only the listener is called; the fetched picture stays reachable
            // through the object's getPicture().
            if(imageViewToRefresh!=null)
                if (!scaleToWidth)
                    imageViewToRefresh.setImageBitmap(objectWithNoImage.getPicture());
                else {
                    imageViewToRefresh.setImageBitmap(Utils.stretchImageToWidth(objectWithNoImage.getPicture(),
                                                                                    context));
                }

        }
    }


}
