/*
 * Binds each ShippingAddress in the backing list to a row inflated from
 * preview_item_shipping_address. It fills the name, address, number, zone, city and phone labels,
 * and shows the favourite marker only when getPreferred() is 1. Each row has two actions. The row
 * button opens Detail_shipping_address in edit mode with the whole address as an extra. The select
 * button is shown only when Utils.isComesFromConfiguration() is false; it stores the chosen
 * address in Utils and in shared preferences, then closes the hosting activity. That last step
 * casts the adapter's context to ListShippingAddress, so the adapter must be built with that
 * activity as its context.
 */
package com.ixrezo.RestaurantesBolivia.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixrezo.RestaurantesBolivia.Detail_shipping_address;
import com.ixrezo.RestaurantesBolivia.ListShippingAddress;
import com.ixrezo.RestaurantesBolivia.R;
import com.ixrezo.RestaurantesBolivia.models.ShippingAddress;
import com.ixrezo.RestaurantesBolivia.utils.Utils;

import java.util.ArrayList;

public class Shipping_address_adapter  extends ArrayAdapter<ShippingAddress> {
    /**
     * This is the same list handed to the ArrayAdapter superclass, kept here so getView can index
     * it directly; a change to the list shows through both.
     */
    private ArrayList<ShippingAddress> address_list;
    public Shipping_address_adapter(Context context, int resource, ArrayList<ShippingAddress> objects) {
        super(context, resource, objects);
        this.address_list=objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        // A recycled row is reused as it is, and a new row is inflated only when none is offered.
        // It is inflated with no parent, so the layout root's own layout params are not applied.
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.preview_item_shipping_address, null);
        }

        // Every view below is rewritten for each position, because a recycled row still shows the
        // values of the item it last displayed.
        if (address_list != null) {
            final ShippingAddress shipping_address = address_list.get(position);

            if (shipping_address != null) {
                //Colocando los datos en los elementos
                TextView name_address = (TextView)v.findViewById(R.id.lbl_home);
                name_address.setText(shipping_address.getName());


                TextView lbl_name_address = (TextView)v.findViewById(R.id.lbl_name_address);
                lbl_name_address.setText(shipping_address.getAddress());


                TextView lbl_number = (TextView)v.findViewById(R.id.lbl_number);
                // String concatenation turns the value into text before it reaches setText.
                lbl_number.setText(""+shipping_address.getNumber());


                TextView lbl_zone = (TextView)v.findViewById(R.id.lbl_zone);
                lbl_zone.setText(shipping_address.getZone());


                TextView lbl_city = (TextView)v.findViewById(R.id.lbl_city);
                lbl_city.setText(shipping_address.getCity());


                TextView lbl_phone = (TextView)v.findViewById(R.id.lbl_phone);
                lbl_phone.setText(""+shipping_address.getPhone());

                final ImageView preferred_image = (ImageView)v.findViewById(R.id.lbl_favorite_shipping_address);
                // Only the value 1 marks the preferred address. GONE hides the marker and also
                // frees its space, which matters on a recycled row that showed it before.
                if (shipping_address.getPreferred()==1){
                    preferred_image.setVisibility(View.VISIBLE);
                }else{
                    preferred_image.setVisibility(View.GONE);
                }


                ImageView button_row = (ImageView)v.findViewById(R.id.button_row);
                // A new listener replaces the old one on each bind, and it captures this
                // position's final shipping_address, so a recycled row never opens the address it
                // showed earlier.
                button_row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(getContext(), Detail_shipping_address.class);
                        // The address object itself travels as the extra under the key
                        // "idShippingAddress", so ShippingAddress must be Serializable or
                        // Parcelable for putExtra to accept it.
                        intent.putExtra("idShippingAddress", shipping_address);
                        intent.putExtra("edit",true);
                        getContext().startActivity(intent);
                    }
                });
                ImageButton button = (ImageButton)v.findViewById(R.id.button_buy_cart);
                // The select button is offered only when the list was not opened from
                // configuration; otherwise the button is disabled and removed from the layout.
                if (!Utils.isComesFromConfiguration()){
                    button.setEnabled(true);
                    button.setVisibility(View.VISIBLE);
                    notifyDataSetChanged();
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The choice is recorded in two places: in Utils, and as the id string
                            // under ID_SHIPPING_ADDRESS in the config preferences. commit() writes
                            // synchronously, so the value is saved before the activity finishes.
                            Utils.setShippingAddress(shipping_address);
                            SharedPreferences configSP = getContext().getSharedPreferences(
                                    getContext().getString(R.string.config_access_key), Context.MODE_PRIVATE
                            );
                            SharedPreferences.Editor configEditor = configSP.edit();
                            configEditor.putString("ID_SHIPPING_ADDRESS",String.valueOf(shipping_address.getIdShippingAddress()));
                            configEditor.commit();
                            ((ListShippingAddress)getContext()).finish();
                        }
                    });
                }else {
                    button.setEnabled(false);
                    button.setVisibility(View.GONE);
                }
            }
        }
        return v;
    }


}
