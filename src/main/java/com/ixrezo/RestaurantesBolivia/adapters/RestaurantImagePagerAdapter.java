/*
 * Pages through one restaurant's pictures, creating a new ImageView for each page and loading the
 * picture at that index with Picasso. The page view itself serves as the page key, so
 * isViewFromObject compares identity and destroyItem removes that same view.
 */
package com.ixrezo.RestaurantesBolivia.adapters;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ixrezo.RestaurantesBolivia.models.Restaurant;
import com.ixrezo.RestaurantesBolivia.utils.Utils;
import com.squareup.picasso.Picasso;

public class RestaurantImagePagerAdapter extends PagerAdapter {

    /*
     *  instance variables
     */

    private Restaurant restaurantToShow;
    private Activity context;
    /**
     * Last count reported to the pager, compared against the restaurant's picture count on each
     * getCount call.
     */
    private int numElements;

    /*
     *  constructor
     */

    public RestaurantImagePagerAdapter(Activity context, Restaurant restaurantToShow) {
        this.restaurantToShow = restaurantToShow;
        this.context = context;
    }

    /*
     *  interface methods
     */

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return (view == object);
    }

    @Override
    public Object instantiateItem(ViewGroup containerToUse, int position) {
        ImageView imgIV = new ImageView(this.context);

        // generate image.
        DisplayMetrics metrics = new DisplayMetrics();
        // The screen width in pixels sets the decoded image size.
        context.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;

        // The target height is width * 48 / 64 in integer arithmetic, so a 1080-pixel width gives
        // 810. The random suffix varies the request URL on each load.
        Picasso.with(context)
               .load(restaurantToShow.getPictureURL(position) + "?" + Utils.generateNumber())
               .resize(width, width*48/64)
               .centerInside()
               .into(imgIV);

        // The view is inserted at child index 0 and returned so destroyItem later receives it as
        // the page key.
        containerToUse.addView(imgIV, 0);
        return imgIV;
    }

    @Override
    public int getCount() {

        // When the restaurant's picture count changes, the cached value is updated and the pager
        // is notified before the new count is returned.
        if (numElements != restaurantToShow.getNumPictures()) {
            numElements = restaurantToShow.getNumPictures();
            notifyDataSetChanged();
        }

        return numElements;
    }

    @Override
    public void destroyItem(ViewGroup containerToUse, int position, Object object) {
        containerToUse.removeView((ImageView)object);
    }

}
