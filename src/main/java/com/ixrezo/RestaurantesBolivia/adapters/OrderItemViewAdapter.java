/*
 * Builds the rows of an order's item list, each showing a product name, its total price as
 * currency, the quantity, the customer's preferences and a status label. getView inflates a row
 * layout only when no recycled view is supplied, caches its child views in a ViewHolder stored as
 * the view's tag, and then binds the item at the given position. Because rows are reused, every
 * bind resets the preferences typeface and the status colour so nothing from a previous item
 * lingers.
 */
package com.ixrezo.RestaurantesBolivia.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ixrezo.RestaurantesBolivia.R;
import com.ixrezo.RestaurantesBolivia.models.OrderItem;
import com.ixrezo.RestaurantesBolivia.utils.Utils;
import com.ixrezo.RestaurantesBolivia.widget.EllipsizingTextView;

import java.util.ArrayList;

/**
 * Adapter for showing order items on order detail.
 */
public class OrderItemViewAdapter extends ArrayAdapter<OrderItem>{
    private Activity context;
    /**
     * Same list handed to ArrayAdapter, so positions used in getView refer to the adapter's items;
     * a null list leaves rows unbound.
     */
    private ArrayList<OrderItem> orderItemList;

    public OrderItemViewAdapter(final Activity context,
                               int textViewResourceId,
                               ArrayList<OrderItem> objects) {
        super(context, textViewResourceId, objects);
        this.context = context;
        this.orderItemList = objects;
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        View v = convertView;

        if (v == null) {
            LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = li.inflate(R.layout.preview_view_product_in_order_detail, null);

            ViewHolder holder = new ViewHolder();
            holder.txtProductName = (TextView) v.findViewById(R.id.txtProductName);
            holder.txtPrice = (TextView) v.findViewById(R.id.txtPrice);
            holder.txtQuantity = (TextView) v.findViewById(R.id.txtQuantity);
            holder.txtPreferences = (EllipsizingTextView) v.findViewById(R.id.txtPreferences);
            holder.txtOrderStatus = (TextView) v.findViewById(R.id.txtOrderStatus);
            // Captures the layout's original status colours once, before any status colour is
            // applied, so later binds can restore them.
            holder.defaultStatusColors = holder.txtOrderStatus.getTextColors();
            v.setTag(holder);
        }

        if (orderItemList != null) {
            OrderItem orderItem = orderItemList.get(position);
            if (orderItem != null) {
                // Works only on views inflated by this method, since the tag must be this class's
                // ViewHolder.
                ViewHolder holder = (ViewHolder) v.getTag();
                TextView txtProductName = holder.txtProductName;
                TextView txtPrice = holder.txtPrice;
                TextView txtQuantity = holder.txtQuantity;
                EllipsizingTextView txtPreferences = holder.txtPreferences;
                TextView txtOrderStatus = holder.txtOrderStatus;

                // bind data
                txtProductName.setText(orderItem.getProductName());
                txtPrice.setText(Utils.printAsCurrency(orderItem.getTotalPrice()));
                // Integer.toString is required because TextView.setText(int) would treat the
                // quantity as a string resource id.
                txtQuantity.setText(Integer.toString(orderItem.getQuantity()));

                // Preferences must not be null; whitespace-only text counts as empty, so a value
                // of two spaces shows the italic placeholder.
                if (orderItem.getPreferences().trim().isEmpty()) {
                    txtPreferences.setTypeface(txtPreferences.getTypeface(), Typeface.ITALIC);
                    txtPreferences.setText(R.string.no_preferences); // if preferences is empty
                } else {
                    // Creates an upright variant of the current typeface, undoing the italic that
                    // a recycled placeholder row may have left.
                    txtPreferences.setTypeface(Typeface.create(txtPreferences.getTypeface(), Typeface.NORMAL));
                    txtPreferences.setText(orderItem.getPreferences());
                }

                // recycled rows may still carry the delivered colour
                txtOrderStatus.setTextColor(holder.defaultStatusColors);

                // Zero marks "no label" because Android never assigns 0 as a resource id; an
                // unlisted status leaves it at 0 and the label is cleared below.
                int orderStatusLabelRes = 0;
                switch(orderItem.getOrderStatus()) {
                    case OrderItem.PENDING_CONFIRM:
                        orderStatusLabelRes = R.string.lbl_pending;
                        break;
                    case OrderItem.ORDER_STATUS_PENDING:
                        orderStatusLabelRes = R.string.pending;
                        break;
                    case OrderItem.ORDER_STATUS_DELIVERED:
                        // Only delivered items get a distinct colour; the other statuses keep the
                        // colours restored above.
                        txtOrderStatus.setTextColor(context.getResources().getColor(R.color.green));
                        orderStatusLabelRes = R.string.delivered;
                        break;
                    case OrderItem.ORDER_STATUS_NOT_DELIVERED:
                        orderStatusLabelRes = R.string.not_delivered;
                        break;
                    default:
                        break;
                }

                if (orderStatusLabelRes != 0) {
                    txtOrderStatus.setText(orderStatusLabelRes);
                } else {
                    txtOrderStatus.setText("");
                }
            }
        }

        return v;
    }

    static class ViewHolder {
        TextView txtProductName;
        TextView txtPrice;
        TextView txtQuantity;
        EllipsizingTextView txtPreferences;
        TextView txtOrderStatus;
        ColorStateList defaultStatusColors;
    }
}
