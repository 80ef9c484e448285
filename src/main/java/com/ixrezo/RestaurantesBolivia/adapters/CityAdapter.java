/*
 * Shows each City from the list given to the constructor as one row of the preview_city layout,
 * with the city name in upper case. getView reuses the row view the list passes in and inflates a
 * new one only when none is given. It then fills the name from the list entry at the requested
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

public class CityAdapter extends ArrayAdapter<City> {

    /**
     * This is the same list reference handed to the superclass, and getView reads rows from it by
     * position.
     */
    private ArrayList<City> cityList;

    public CityAdapter(Context context, int textViewResourceId,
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
            // Inflating with a null parent means the layout parameters on the XML root are not
            // resolved against the list.
            v = inflater.inflate(R.layout.preview_city, null);
        }

        if (cityList != null) {

            City city = cityList.get(position);

            // A null entry leaves a recycled row showing the name it displayed before.
            if (city != null) {
                TextView cityName = (TextView) v.findViewById(R.id.txtCityName);
                cityName.setText(city.getCityName().toUpperCase());
            }

        }

        return v;

    }

}
