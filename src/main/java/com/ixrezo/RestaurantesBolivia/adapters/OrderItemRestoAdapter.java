/*
 * Lists OrderItemResto entries in rows built from preview_product, showing the restaurant picture,
 * name, description, and a total of subtotal plus shipping price. On top of the layout, getView
 * adds a rotated TextView stamp below the price, whose text and color depend on the order status.
 * The stamp is kept in the ViewHolder so the next bind of the same recycled row can remove it
 * before adding a new one. The picture is loaded with Picasso from the stored URL with "?" and the
 * value of Utils.generateNumber() appended.
 */
package com.ixrezo.RestaurantesBolivia.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixrezo.RestaurantesBolivia.R;
import com.ixrezo.RestaurantesBolivia.models.OrderItem;
import com.ixrezo.RestaurantesBolivia.models.OrderItemResto;
import com.ixrezo.RestaurantesBolivia.utils.Utils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class OrderItemRestoAdapter extends ArrayAdapter<OrderItemResto> {

    private Activity context;
    private ArrayList<OrderItemResto> orderItemList;
    /**
     * This is the stamp's padding in density-independent pixels, converted to pixels for the
     * current display on each bind.
     */
    private static final int STAMP_PADDING_DP = 7;

    public OrderItemRestoAdapter(Activity context, int textViewResourceId,
                                 ArrayList<OrderItemResto> objects) {
        super(context, textViewResourceId, objects);
        this.context = context;
        orderItemList = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        //first check to see if the view is null. if so, we have to inflate it.
        if (v == null)
        {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(R.layout.preview_product, null);
            // The holder's stamp field starts out null and is set only when a status stamp is
            // added.
            ViewHolder holder = new ViewHolder();
            holder.restaurantPicture = (ImageView) v.findViewById(R.id.imgProductPicture);
            holder.restaurantName = (TextView) v.findViewById(R.id.txtProductName);
            holder.restaurantDescription = (TextView) v.findViewById(R.id.txtProductDescription);
            holder.totalPrice = (TextView) v.findViewById(R.id.txtProductPrice);
            v.setTag(holder);
        }

        if (orderItemList != null) {

            OrderItemResto orderItemResto = orderItemList.get(position);

            if (orderItemResto != null) {

                ViewHolder holder = (ViewHolder) v.getTag();
                ImageView restaurantPicture = holder.restaurantPicture;
                TextView restaurantName = holder.restaurantName;
                TextView totalPrice = holder.totalPrice;
                TextView restaurantDescription = holder.restaurantDescription;

                // A recycled row still holds the stamp of the order it showed before.
                ((RelativeLayout) v).removeView(holder.stamp);
                // Rotated status stamp placed below the price
                if (orderItemResto.getOrderStatus() == OrderItem.ORDER_STATUS_NOT_DELIVERED) {

                    // Four statuses get a stamp, and the branches differ only in text and color:
                    // not delivered and pending use the error color, delivered uses green, and
                    // PENDING_CONFIRM uses blue with lbl_pending. Any other status adds no stamp,
                    // and the old one has already been removed.
                    Resources res = context.getResources();
                    // applyDimension multiplies the dp value by the screen density, and the result
                    // is rounded. For example, 7dp at density 3.0 gives 21px, and at density 1.5
                    // gives 10.5, which rounds to 11px.
                    int padding = Math.round(TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP, STAMP_PADDING_DP,
                            res.getDisplayMetrics()));
                    TextView statusStamp = new TextView(context);
                    statusStamp.setText(R.string.not_delivered);
                    statusStamp.setTextColor(res.getColor(R.color.error_text_color));
                    // A negative rotation turns the stamp 25 degrees counter-clockwise around its
                    // center.
                    statusStamp.setRotation(-25);
                    // Padding is applied only at the top and right, pushing the stamp away from
                    // the price above it and from the row's right edge.
                    statusStamp.setPadding(0, padding, padding, 0);
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.WRAP_CONTENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
                    // The stamp is positioned by RelativeLayout rules, right-aligned and below the
                    // price view's id, which requires the row root to be the RelativeLayout it is
                    // cast to.
                    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                    params.addRule(RelativeLayout.BELOW, holder.totalPrice.getId());
                    ((RelativeLayout) v).addView(statusStamp, params);
                    // The stamp is saved so that the removal at the start of the next bind of this
                    // row finds it; otherwise a recycled row would pile up one stamp per bind.
                    holder.stamp = statusStamp;
                }

                else if (orderItemResto.getOrderStatus() == OrderItem.ORDER_STATUS_PENDING) {
                    Resources res = context.getResources();
                    int padding = Math.round(TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP, STAMP_PADDING_DP,
                            res.getDisplayMetrics()));
                    TextView statusStamp = new TextView(context);
                    // This branch matches the previous one except for the pending text.
                    statusStamp.setText(R.string.pending);
                    statusStamp.setTextColor(res.getColor(R.color.error_text_color));
                    statusStamp.setRotation(-25);
                    statusStamp.setPadding(0, padding, padding, 0);
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.WRAP_CONTENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
                    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                    params.addRule(RelativeLayout.BELOW, holder.totalPrice.getId());
                    ((RelativeLayout) v).addView(statusStamp, params);
                    holder.stamp = statusStamp;
                }

                else if (orderItemResto.getOrderStatus() == OrderItem.ORDER_STATUS_DELIVERED) {
                    Resources res = context.getResources();
                    int padding = Math.round(TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP, STAMP_PADDING_DP,
                            res.getDisplayMetrics()));
                    TextView statusStamp = new TextView(context);
                    // Delivered orders get the green color instead of the error color.
                    statusStamp.setText(R.string.delivered);
                    statusStamp.setTextColor(res.getColor(R.color.green));
                    statusStamp.setRotation(-25);
                    statusStamp.setPadding(0, padding, padding, 0);
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.WRAP_CONTENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
                    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                    params.addRule(RelativeLayout.BELOW, holder.totalPrice.getId());
                    ((RelativeLayout) v).addView(statusStamp, params);
                    holder.stamp = statusStamp;
                }

                else if (orderItemResto.getOrderStatus() == OrderItem.PENDING_CONFIRM) {
                    Resources res = context.getResources();
                    int padding = Math.round(TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP, STAMP_PADDING_DP,
                            res.getDisplayMetrics()));
                    TextView statusStamp = new TextView(context);
                    // PENDING_CONFIRM uses a separate string, lbl_pending, in blue, so it reads
                    // differently from ORDER_STATUS_PENDING.
                    statusStamp.setText(R.string.lbl_pending);
                    statusStamp.setTextColor(res.getColor(R.color.blue));
                    statusStamp.setRotation(-25);
                    statusStamp.setPadding(0, padding, padding, 0);
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.WRAP_CONTENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
                    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                    params.addRule(RelativeLayout.BELOW, holder.totalPrice.getId());
                    ((RelativeLayout) v).addView(statusStamp, params);
                    holder.stamp = statusStamp;
                }

                // The three-line cap is set again on every bind rather than only once at
                // inflation.
                restaurantDescription.setMaxLines(3);
                restaurantName.setText(orderItemResto.getRestaurantName());
                // The total shown is the subtotal plus shipping. For example, a subtotal of 80.0
                // and shipping of 10.0 show Utils.printAsCurrency(90.0).
                totalPrice.setText(Utils.printAsCurrency(orderItemResto.getSubtotal()
                        + orderItemResto.getShippingPrice()));
                restaurantDescription.setText(orderItemResto.getDescription());

                // Picasso loads the image asynchronously into the ImageView. The requested URL is
                // the picture URL followed by "?" and the generated number, so it varies with that
                // number.
                Picasso.with(context)
                        .load(orderItemResto.getPictureURL() + "?" + Utils.generateNumber())
                        .into(restaurantPicture);
            }

        }

        return v;

    }

    /**
     * Holds the cached views of one row. stamp refers to the status label added on the last bind,
     * or stays null if none was ever added.
     */
    static class ViewHolder{

        ImageView restaurantPicture;
        TextView restaurantName;
        TextView restaurantDescription;
        TextView totalPrice;
        TextView stamp;
    }

}
