/*
 * Adapter for a pager that creates one ImageView per page and loads the product's picture for that
 * position with Picasso, sized to the screen width. getCount reads the picture count from the
 * product and notifies the pager when the count has changed. destroyItem removes the view that
 * instantiateItem added to the container.
 */
package com.ixrezo.RestaurantesBolivia.adapters;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ixrezo.RestaurantesBolivia.models.Product;
import com.ixrezo.RestaurantesBolivia.utils.Utils;
import com.squareup.picasso.Picasso;

/**
 * Pager with one page per picture of a single product.
 */
public class ProductImagePagerAdapter extends PagerAdapter {

	/*
	 *  instance variables
	 */

	private Product productToShow;
	private Activity context;
	/**
	 * Count last reported to the pager. It starts at 0, so the first getCount call on a product
	 * that has pictures updates it and notifies the pager.
	 */
	private int numElements;

	/*
	 *  constructor
	 */

	public ProductImagePagerAdapter(Activity context, Product productToShow) {
		this.productToShow = productToShow;
		this.context = context;
	}

	/*
	 *  interface methods
	 */

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Pages are keyed by the ImageView returned from instantiateItem.
		return (view == object);
	}

	@Override
	public Object instantiateItem(ViewGroup containerToUse, int position) {
		ImageView imgIV = new ImageView(this.context);

		// generate image.
		DisplayMetrics metrics = new DisplayMetrics();
		context.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Example: on a 1080-pixel-wide screen the picture is resized to 1080 x 810 (1080*48 =
		// 51840, then /64 = 810) and fitted inside that box without cropping.
		int width = metrics.widthPixels;

		// Height is 48/64 of the screen width, multiplied first to avoid truncating.
		Picasso.with(context)
			.load(productToShow.getPictureURL(position) + "?" + Utils.generateNumber())
			.resize(width, width*48/64)
			.centerInside()
			.into(imgIV);

		containerToUse.addView(imgIV, 0);
		return imgIV;
	}

	@Override
	public int getCount() {

		// The count is reread from the product on every call, so pictures loaded after the
		// adapter was set show up.
		if (numElements != productToShow.getNumPictures()) {
			numElements = productToShow.getNumPictures();
			notifyDataSetChanged();
		}

		return numElements;
	}

	@Override
	public void destroyItem(ViewGroup containerToUse, int position, Object object) {
		// The cast holds because instantiateItem always returns the ImageView it added to the
		// container.
		containerToUse.removeView((ImageView)object);
	}

}
