/*
 * Builds list rows that show each product category's name and how many products it has. getView
 * inflates the row layout only when there is no recycled view, keeps the two TextViews in a
 * ViewHolder set as the view's tag, and then binds the category at the given position; a null list
 * or null entry leaves the row as it was.
 */
package com.ixrezo.RestaurantesBolivia.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ixrezo.RestaurantesBolivia.R;
import com.ixrezo.RestaurantesBolivia.models.ProductCategory;

import java.util.ArrayList;

/**
 * Adapter for listing the categories products of a restaurant.
 */
public class ProductCategoryAdapter extends ArrayAdapter<ProductCategory> {

    /**
     * The list given to ArrayAdapter, read directly by position in getView.
     */
    private ArrayList<ProductCategory> productCategoryList;

    public ProductCategoryAdapter(Context context, int resource, ArrayList<ProductCategory> objects) {
        super(context, resource, objects);
        this.productCategoryList = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        if (v == null) {
            LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = li.inflate(R.layout.preview_product_category, null);

            ViewHolder holder = new ViewHolder();
            holder.productCategoryName = (TextView) v.findViewById(R.id.txtProductCategoryName);
            holder.productCategoryNumProducts = (TextView) v.findViewById(R.id.txtProductCategoryNumProducts);
            v.setTag(holder);
        }

        if (productCategoryList != null) {
            ProductCategory productCategory = productCategoryList.get(position);
            if (productCategory != null) {
                // The cast holds only for views this method inflated.
                ViewHolder holder = (ViewHolder) v.getTag();
                TextView productCategoryName = holder.productCategoryName;
                TextView productCategoryNumProducts = holder.productCategoryNumProducts;

                // bind data
                productCategoryName.setText(productCategory.getName());
                // Integer.toString keeps setText from treating the count as a string resource id;
                // a count of 12 shows as "12".
                productCategoryNumProducts.setText(Integer.toString(productCategory.getNumProducts()));
            }
        }

        return v;
    }

    static class ViewHolder {
        TextView productCategoryName;
        TextView productCategoryNumProducts;
    }
}
