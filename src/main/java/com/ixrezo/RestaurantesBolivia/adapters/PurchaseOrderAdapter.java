/*
 * Builds purchase order list rows showing the order's label and name, total price, date, product
 * and restaurant counts, and a coloured status. getView inflates the row layout only when no
 * recycled view is given, caches its TextViews in a ViewHolder stored as the tag, then binds the
 * order at the given position. Text labels come from string resources read through the Activity,
 * and the status is matched against the status constants defined on OrderItem.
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
import com.ixrezo.RestaurantesBolivia.models.OrderItem;
import com.ixrezo.RestaurantesBolivia.models.PurchaseOrder;
import com.ixrezo.RestaurantesBolivia.utils.Utils;

import java.util.ArrayList;

/**
 * Adapter for showing purchase order information on a listview.
 */
public class PurchaseOrderAdapter extends ArrayAdapter<PurchaseOrder> {

    private Activity context;
    /**
     * Shared with ArrayAdapter, so positions passed to getView index these orders; a null list
     * leaves rows unbound.
     */
    private ArrayList<PurchaseOrder> purchaseOrderList;

    public PurchaseOrderAdapter(Activity context, int resource,
                                ArrayList<PurchaseOrder> objects) {
        super(context, resource, objects);
        this.context = context;
        this.purchaseOrderList = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        if (v == null) {
            LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = li.inflate(R.layout.preview_purchase_order, null);

            ViewHolder holder = new ViewHolder();
            holder.orderName = (TextView) v.findViewById(R.id.txtOrderName);
            holder.totalOrderPrice = (TextView) v.findViewById(R.id.txtTotalOrderPrice);
            holder.date = (TextView) v.findViewById(R.id.txtDate);
            holder.orderProductQuantity = (TextView) v.findViewById(R.id.txtOrderProductQuantity);
            holder.orderRestaurantsQuantity = (TextView) v.findViewById(R.id.txtOrderRestaurantsQuantity);
            holder.txtOrderStatus = (TextView) v.findViewById(R.id.txtOrderStatus);
            v.setTag(holder);
        }

        if (purchaseOrderList != null) {
            PurchaseOrder purchaseOrder = purchaseOrderList.get(position);
            if (purchaseOrder != null) {
                // Valid only for views this method inflated, as the tag is cast to this class's
                // ViewHolder.
                ViewHolder holder = (ViewHolder) v.getTag();

                TextView orderName = holder.orderName;
                TextView totalOrderPrice = holder.totalOrderPrice;
                TextView date = holder.date;
                TextView orderProductQuantity = holder.orderProductQuantity;
                TextView orderRestaurantsQuantity = holder.orderRestaurantsQuantity;
                TextView txtOrderStatus = holder.txtOrderStatus;

                // bind data
                StringBuilder orderNameBuilder = new StringBuilder();
                // Joins the localized order label and the order name with a single space, so for
                // an order named 42 the row reads the label, a space, then 42.
                orderNameBuilder.append(context.getString(R.string.label_order)).append(" ")
                                .append(purchaseOrder.getName());
                orderName.setText(orderNameBuilder.toString());
                // The shown total adds shipping to the item subtotal before formatting: a subtotal
                // of 50 and shipping of 10 display as 60 in currency form.
                totalOrderPrice.setText(Utils.printAsCurrency(purchaseOrder.getSubtotal() + purchaseOrder.getShippingSubtotal()));
                date.setText(purchaseOrder.getDate());
                // String concatenation turns the count into text, so a three-product order reads
                // as the products label followed by ": 3".
                orderProductQuantity.setText(context.getString(R.string.label_products) + ": " + purchaseOrder.getNumProducts());
                orderRestaurantsQuantity.setText(context.getString(R.string.label_restaurants) + ": " + purchaseOrder.getNumRestaurants());

                // Zero stands for no label since Android never uses 0 as a resource id; a status
                // outside the four cases keeps 0 and the label is set to empty text.
                int orderStatusLabelRes = 0;
                // Each known status sets both a label and a text colour: pending and not delivered
                // share red, pending confirmation is blue and delivered is green.
                switch(purchaseOrder.getOrderStatus()) {
                    case OrderItem.PENDING_CONFIRM:
                        orderStatusLabelRes = R.string.lbl_pending;
                        txtOrderStatus.setTextColor(context.getResources().getColor(R.color.blue));
                        break;
                    case OrderItem.ORDER_STATUS_PENDING:
                        orderStatusLabelRes = R.string.pending;
                        txtOrderStatus.setTextColor(context.getResources().getColor(R.color.red));
                        break;
                    case OrderItem.ORDER_STATUS_DELIVERED:
                        txtOrderStatus.setTextColor(context.getResources().getColor(R.color.green));
                        orderStatusLabelRes = R.string.delivered;
                        break;
                    case OrderItem.ORDER_STATUS_NOT_DELIVERED:
                        orderStatusLabelRes = R.string.not_delivered;
                        txtOrderStatus.setTextColor(context.getResources().getColor(R.color.red));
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
        TextView orderName;
        TextView totalOrderPrice;
        TextView date;
        TextView orderProductQuantity;
        TextView orderRestaurantsQuantity;
        TextView txtOrderStatus;
    }
}
