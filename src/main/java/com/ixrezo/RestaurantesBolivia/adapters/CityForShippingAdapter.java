/*
 * Shows each City from the list given to the constructor as one row of the item_city_for_shipping
 * layout, with the city name in upper case. getView reuses the row view the list passes in,
 * inflating one only when none is given. It then fills the name from the entry at the requested
 * position.
 */
package com.ixrezo.RestaurantesBolivia.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ixrezo.RestaurantesBolivia.R;
import com.ixrezo.RestaurantesBolivia.models.City;

import java.util.ArrayList;

public class CityForShippingAdapter extends ArrayAdapter<City> {

    /**
     * This is the same list reference passed to the superclass, and getView reads entries from it
     * by position.
     */
    private ArrayList<City> cityList;

    public CityForShippingAdapter(Context context, int textViewResourceId,
                                   ArrayList<City> objects) {
        super(context, textViewResourceId, objects);
        cityList = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        //first check to see if the view is null. if so, we have to inflate it.
        if (v == null)
        {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflating with a null parent means the root's XML layout parameters are not resolved
            // against the list.
            v = inflater.inflate(R.layout.item_city_for_shipping, null);
        }

        if (cityList != null) {

            City city = cityList.get(position);

            // A null entry leaves a recycled row showing its earlier city name.
            if (city != null) {
                TextView cityName = (TextView) v.findViewById(R.id.txtCityName);
                cityName.setText(city.getCityName().toUpperCase());
            }

        }

        return v;

    }

}
