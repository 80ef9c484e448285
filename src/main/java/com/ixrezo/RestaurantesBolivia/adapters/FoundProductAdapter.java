/*
 * Builds search-result rows for Product entries from preview_found_product, showing product name,
 * price, restaurant name and a line about today's schedule. A ViewHolder is created only with a
 * freshly inflated row and stored in its tag, so recycled rows skip findViewById. getView then
 * takes the product at the requested position and fills the cached views. A price of -1 and a
 * schedule equal to the text "null" each get a fixed replacement text instead of the real value.
 */
package com.ixrezo.RestaurantesBolivia.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ixrezo.RestaurantesBolivia.R;
import com.ixrezo.RestaurantesBolivia.models.Product;
import com.ixrezo.RestaurantesBolivia.utils.Utils;
import com.ixrezo.RestaurantesBolivia.widget.EllipsizingTextView;

import java.util.ArrayList;

public class FoundProductAdapter extends ArrayAdapter<Product> {

    private Activity context;
    private ArrayList<Product> productList;

    public FoundProductAdapter(Activity context, int textViewResourceId,
                                   ArrayList<Product> objects) {
        super(context, textViewResourceId, objects);
        this.context = context;
        productList = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        //first check to see if the view is null. if so, we have to inflate it.
        if (v == null)
        {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(R.layout.preview_found_product, null);

            // A recycled convertView already carries its holder in the tag, and the read below
            // depends on that.
            ViewHolder holder = new ViewHolder();
            holder.productName = (EllipsizingTextView) v.findViewById(R.id.txtProductName);
            holder.productPrice = (TextView) v.findViewById(R.id.txtProductPrice);
            holder.storeName = (EllipsizingTextView) v.findViewById(R.id.txtStoreName);
            holder.hourAttention = (EllipsizingTextView) v.findViewById(R.id.txtHourAttention);
            v.setTag(holder);
        }

        if (productList != null) {

            Product product = productList.get(position);

            // A null product leaves a recycled row showing the values of the product it displayed
            // earlier.
            if (product != null) {

                ViewHolder holder = (ViewHolder) v.getTag();
                EllipsizingTextView productName = holder.productName;
                TextView productPrice = holder.productPrice;
                EllipsizingTextView storeName = holder.storeName;
                EllipsizingTextView schedule = holder.hourAttention;

                productName.setText(product.getName());
                // The value -1 marks a missing price. For example, a product priced -1 shows the
                // price_not_available string, while 12.5 is formatted by Utils.printAsCurrency.
                if (product.getPrice() == -1) {
                    productPrice.setText(R.string.price_not_available);
                } else {
                    productPrice.setText(Utils.printAsCurrency(product.getPrice()));
                }
                storeName.setText(product.getRestaurantName());
                // The comparison is with the four-letter text "null", not with a null reference.
                // Any other value is passed through the product's analizeString and prefixed with
                // the today's-schedule label.
                if (!product.getSchedule().equals("null")) {
                    schedule.setText("Horario de HOY: " + product.analizeString(product.getSchedule()));
                } else {
                    schedule.setText("Horario de HOY: el día de hoy no hay atenciones");
                }
            }

        }

        return v;

    }

    /**
     * Holds the cached child views of one row; it is kept as the row's tag so each bind reuses
     * them.
     */
    static class ViewHolder {
        EllipsizingTextView productName;
        TextView productPrice;
        EllipsizingTextView storeName;
        EllipsizingTextView hourAttention;
    }

}
