/*
 * Renders a mixed list of Item subclasses using one preview_item layout. The section headers,
 * SectionItemRestaurant and SectionItemProduct, show the header block. The entries, ProductSection
 * and RestaurantSection, show the body block. getView picks a branch by the item's runtime type,
 * switches the header and body visibility, and fills the text views cached in the ViewHolder kept
 * in the row's tag. Because one layout is recycled across all four kinds, each of these branches
 * sets the visibility of both blocks, so a row last used for another kind is reset.
 */
package com.ixrezo.RestaurantesBolivia.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixrezo.RestaurantesBolivia.R;
import com.ixrezo.RestaurantesBolivia.models.Item;
import com.ixrezo.RestaurantesBolivia.models.ProductSection;
import com.ixrezo.RestaurantesBolivia.models.RestaurantSection;
import com.ixrezo.RestaurantesBolivia.models.SectionItemProduct;
import com.ixrezo.RestaurantesBolivia.models.SectionItemRestaurant;
import com.ixrezo.RestaurantesBolivia.utils.Utils;

import java.util.ArrayList;

public class ItemAdapter extends ArrayAdapter<Item> {
    /**
     * This context is used to read the color resources applied to the product and restaurant rows.
     */
    private Activity context;
    private ArrayList<Item> itemList;
    /**
     * header and body are not cached per row. They are looked up again from the current row on
     * every getView call, so they only ever refer to the row most recently bound.
     */
    private RelativeLayout header;
    private RelativeLayout body;

    public ItemAdapter(Activity context, int textViewResourceId,
                               ArrayList<Item> objects) {
        super(context, textViewResourceId, objects);
        this.context = context;
        itemList = objects;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        //first check to see if the view is null. if so, we have to inflate it.
        if (v == null)
        {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(R.layout.preview_item, null);
            // Only the text views are cached in the holder; the two RelativeLayout blocks are
            // found by id on each bind.
            ViewHolder holder = new ViewHolder();
            holder.lbl_header = (TextView) v.findViewById(R.id.lbl_header);
            holder.counter = (TextView) v.findViewById(R.id.couter_items);
            holder.itemName = (TextView) v.findViewById(R.id.name_item);
            holder.price = (TextView) v.findViewById(R.id.price);
            holder.secondItem = (TextView) v.findViewById(R.id.second_label);
            holder.schedule = (TextView) v.findViewById(R.id.label_attention);
            holder.lbl_attention = (TextView) v.findViewById(R.id.label_attention_one);
            v.setTag(holder);

        }

        if (itemList != null) {
            Item item = itemList.get(position);
            // These lookups happen before the null check, so even a null item updates the shared
            // header and body fields.
            body = (RelativeLayout) v.findViewById(R.id.lbl_body);
            header = (RelativeLayout) v.findViewById(R.id.header_item);
            if (item != null) {
                ViewHolder holder = (ViewHolder) v.getTag();
                TextView nameProduct = holder.itemName;
                TextView priceRestaurant = holder.price;

                // The types are tested in this order. An item of none of the four types keeps
                // whatever visibility and text the recycled row had.
                if (item instanceof SectionItemRestaurant) {
                    header.setVisibility(View.VISIBLE);
                    body.setVisibility(View.GONE);
                    TextView lbl_header= holder.lbl_header;
                    TextView lbl_counter = holder.counter;
                    lbl_header.setText(((SectionItemRestaurant) item).getNameSection());
                    lbl_counter.setText(((SectionItemRestaurant) item).getNumberItem());

                } else if (item instanceof SectionItemProduct) {
                    header.setVisibility(View.VISIBLE);
                    body.setVisibility(View.GONE);
                    TextView lbl_header= holder.lbl_header;
                    TextView lbl_counter = holder.counter;
                    lbl_header.setText(((SectionItemProduct) item).getNameSection());
                    lbl_counter.setText(((SectionItemProduct) item).getNumberItem());

                } else if (item instanceof ProductSection) {
                    // The price view is shown again here because the restaurant branch hides it,
                    // and this row may have been a restaurant row before.
                    body.setVisibility(View.VISIBLE);
                    priceRestaurant.setVisibility(View.VISIBLE);
                    header.setVisibility(View.GONE);
                    nameProduct = holder.itemName;
                    priceRestaurant = holder.price;
                    TextView secondItem = holder.secondItem;
                    TextView schedule = holder.schedule;
                    TextView lbl = holder.lbl_attention;
                    // The colors are the reverse of the restaurant branch. Product rows use a dark
                    // gray second line and a dark red attention label, while restaurant rows use
                    // dark red and dark gray.
                    secondItem.setTextColor(context.getResources().getColor(R.color.dark_gray));
                    lbl.setTextColor(context.getResources().getColor(R.color.dark_red));
                    nameProduct.setText(((ProductSection) item).getNameProduct());
                    // The price arrives as text. The exact string "-1.00" means no price; anything
                    // else is parsed, so "25.50" becomes 25.5 and is formatted by
                    // Utils.printAsCurrency. A string that is not a number makes parseDouble throw
                    // NumberFormatException out of getView, since this branch has no try.
                    if (((ProductSection) item).getPrice().equals("-1.00")) {
                        priceRestaurant.setText(R.string.price_not_available);
                    } else {
                        priceRestaurant.setText(Utils.printAsCurrency(Double.parseDouble(((ProductSection) item).getPrice())));
                    }
                    secondItem.setText("Restaurant: " + ((ProductSection) item).getNameRestaurant());
                    // The schedule line comes from the item's own analizeStringR applied to its
                    // schedule text.
                    schedule.setText(((ProductSection) item).analizeStringR(((ProductSection) item).getSchedule()));

                } else if (item instanceof RestaurantSection) {
                    // Any exception while filling a restaurant row is printed and then dropped.
                    // The row keeps whatever was set before the failure, along with leftovers from
                    // its previous use.
                    try {
                        header = (RelativeLayout) v.findViewById(R.id.header_item);
                        header.setVisibility(View.GONE);
                        body.setVisibility(View.VISIBLE);
                        TextView nameRestaurant = holder.itemName;
                        TextView secondItem = holder.secondItem;
                        TextView schedule = holder.schedule;
                        TextView lbl = holder.lbl_attention;
                        secondItem.setTextColor(context.getResources().getColor(R.color.dark_red));
                        lbl.setTextColor(context.getResources().getColor(R.color.dark_gray));
                        nameRestaurant.setText(((RestaurantSection) item).getNameRestaurant());
                        // Restaurant rows carry no price, so the view is hidden here and the
                        // product branch shows it again.
                        priceRestaurant.setVisibility(View.GONE);
                        secondItem.setText(((RestaurantSection) item).getStockSummary());
                        schedule.setText(((RestaurantSection) item).analizeStringR(((RestaurantSection) item).getSchedule()));

                    } catch (Exception ex) {
                        ex.printStackTrace();

                    }
                }

            }

        }

        return v;

    }

    /**
     * Holds the cached text views of one row, shared by all four item kinds; which ones are
     * visible depends on the branch taken.
     */
    static class ViewHolder {
        TextView lbl_header;
        TextView counter;
        TextView itemName;
        TextView price;
        TextView secondItem;
        TextView schedule;
        TextView lbl_attention;
    }

}
