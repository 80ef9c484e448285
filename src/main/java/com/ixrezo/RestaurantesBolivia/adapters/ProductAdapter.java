/*
 * Builds product list rows showing a picture, name, price and description, reusing recycled row
 * views through a ViewHolder kept in the view's tag. getView inflates the preview layout only when
 * no view is supplied, then binds the product at the given position and starts an asynchronous
 * Picasso image load into the row's ImageView.
 */
package com.ixrezo.RestaurantesBolivia.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixrezo.RestaurantesBolivia.R;
import com.ixrezo.RestaurantesBolivia.models.Product;
import com.ixrezo.RestaurantesBolivia.utils.Utils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Adapter for showing product information on a listview.
 */
public class ProductAdapter extends ArrayAdapter<Product> {
    private Activity context;
    /**
     * Shared with ArrayAdapter, so getView's position indexes the adapter's own items.
     */
    private ArrayList<Product> productList;

    public ProductAdapter(final Activity context,
                          int layoutViewResourceId,
                          ArrayList<Product> objects) {
        super(context, layoutViewResourceId, objects);
        this.context = context;
        this.productList = objects;
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        View v = convertView;

        if (v == null) {
            LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = li.inflate(R.layout.preview_product, null);

            ViewHolder holder = new ViewHolder();
            holder.productPicture = (ImageView) v.findViewById(R.id.imgProductPicture);
            holder.productName = (TextView) v.findViewById(R.id.txtProductName);
            holder.productPrice = (TextView) v.findViewById(R.id.txtProductPrice);
            holder.productDescription = (TextView) v.findViewById(R.id.txtProductDescription);
            v.setTag(holder);
        }

        if (productList != null) {
            Product product = productList.get(position);
            if (product != null) {
                // Assumes the view was inflated here, since the tag is cast to this class's
                // ViewHolder.
                ViewHolder holder = (ViewHolder) v.getTag();
                ImageView productPicture = holder.productPicture;
                TextView productName = holder.productName;
                TextView productPrice = holder.productPrice;
                TextView productDescription = holder.productDescription;

                // bind data
                productName.setText(product.getName());
                // A price of -1 means no price is available and shows a text label instead; any
                // other value, for example 25, is formatted by Utils.printAsCurrency.
                if (product.getPrice() == -1) {
                    productPrice.setText(R.string.price_not_available_eden);
                } else {
                    productPrice.setText(Utils.printAsCurrency(product.getPrice()));
                }

                productDescription.setText(product.getDescription());

                // The URL gets a "?" and the value of Utils.generateNumber appended as a query
                // string; Picasso loads it off the UI thread and fills the ImageView when done.
                Picasso.with(context).load(product.getPictureURL() + "?" + Utils.generateNumber()).into(productPicture);
            }
        }

        return v;
    }

    static class ViewHolder {
        ImageView productPicture;
        TextView productName;
        TextView productPrice;
        TextView productDescription;
    }
}
