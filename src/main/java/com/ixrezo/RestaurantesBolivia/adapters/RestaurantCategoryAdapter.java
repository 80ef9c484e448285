/*
 * Renders RestaurantCategory items as list rows that show each category's name and its number of
 * restaurants, reusing recycled rows through a ViewHolder kept in the view tag.
 */
package com.ixrezo.RestaurantesBolivia.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ixrezo.RestaurantesBolivia.R;
import com.ixrezo.RestaurantesBolivia.models.RestaurantCategory;

import java.util.ArrayList;

public class RestaurantCategoryAdapter extends ArrayAdapter<RestaurantCategory> {

    /*
     *  instance variables
     */

    private ArrayList<RestaurantCategory> restaurantCategoryList;

    /**
     * Holds the two text views found once per inflated row, so recycled rows skip the lookup.
     */
    static class ViewHolder {
        TextView restaurantCategoryName;
        TextView restaurantCategoryNumStores;
    }

    /*
     *  constructor
     */

    public RestaurantCategoryAdapter(Context context,
                                     int layoutViewResourceId,
                                     ArrayList<RestaurantCategory> restaurantCategoryListToUse) {
        super(context, layoutViewResourceId, restaurantCategoryListToUse);
        restaurantCategoryList = restaurantCategoryListToUse;
    }

    /*
     *  interface methods
     */

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        // Inflation happens only for a new row, with a null parent, and the holder is attached as
        // the tag for later binds.
        if (v == null) {
            LayoutInflater vi =
                    (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.preview_restaurant_category, null);

            ViewHolder viewHolderTemp = new ViewHolder();
            viewHolderTemp.restaurantCategoryName = (TextView) v.findViewById(R.id.txtRestaurantCategoryName);
            viewHolderTemp.restaurantCategoryNumStores = (TextView) v.findViewById(R.id.txtRestaurantCategoryNumStores);
            v.setTag(viewHolderTemp);
        }

        if (restaurantCategoryList != null) {

            RestaurantCategory restaurantCategory = restaurantCategoryList.get(position);

            // A null category leaves the recycled row's previous text in place.
            if (restaurantCategory != null) {
                ViewHolder holder = (ViewHolder) v.getTag();

                // Pull views.
                TextView storeCategoryName = holder.restaurantCategoryName;
                TextView storeCategoryNumStores = holder.restaurantCategoryNumStores;

                // Each text view is set only if the layout actually had that id.
                if (storeCategoryName != null) {
                    storeCategoryName.setText(restaurantCategory.getName());
                }

                if (storeCategoryNumStores != null) {
                    // The count is turned into a String because setText with an int argument would
                    // treat it as a string resource id.
                    storeCategoryNumStores.setText(Integer.toString(restaurantCategory.getNumRestaurants()));
                }

            }
        }

        return v;
    }

}
