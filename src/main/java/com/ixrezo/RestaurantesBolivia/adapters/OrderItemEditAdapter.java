/*
 * Backs the editable cart list of OrderItemDetailEditActivity. Each OrderItem row shows name,
 * total price, quantity and preferences, with buttons to decrease or increase the quantity, remove
 * the item and edit its preferences. On every bind the OrderItem is set as the tag of each button
 * and the listeners are attached again, so a click acts on the item the row shows at that moment.
 * The quantity buttons change the item in place and call notifyDataSetChanged to redraw. Removal
 * goes through a confirmation dialog fragment, and preference editing starts
 * EditOrderItemPreferences. Three listeners cast the context to OrderItemDetailEditActivity, so
 * the adapter only works inside that activity.
 */
package com.ixrezo.RestaurantesBolivia.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ixrezo.RestaurantesBolivia.EditOrderItemPreferences;
import com.ixrezo.RestaurantesBolivia.OrderItemDetailEditActivity;
import com.ixrezo.RestaurantesBolivia.R;
import com.ixrezo.RestaurantesBolivia.fragments.RemoveOrderItemConfirmationDialogFragment;
import com.ixrezo.RestaurantesBolivia.models.OrderItem;
import com.ixrezo.RestaurantesBolivia.utils.Utils;
import com.ixrezo.RestaurantesBolivia.widget.EllipsizingTextView;

import java.util.ArrayList;

public class OrderItemEditAdapter extends ArrayAdapter<OrderItem>{

    /**
     * This is the fragment tag under which the removal confirmation dialog is shown through the
     * activity's FragmentManager.
     */
    private static final String REMOVE_FROM_CART_CONFIRMATION_DIALOG = "REMOVE_FROM_CART_CONFIRMATION_DIALOG";
    private Activity context;
    private ArrayList<OrderItem> orderItemList;

    public OrderItemEditAdapter(Activity context, int textViewResourceId,
                                ArrayList<OrderItem> objects) {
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
            v = inflater.inflate(R.layout.preview_edit_product_in_order_detail, null);
            // The holder is built once per inflated row and stored in its tag; the bind below
            // reads it back from recycled rows.
            ViewHolder holder = new ViewHolder();
            holder.txtProductName = (TextView) v.findViewById(R.id.txtProductName);
            holder.txtPrice = (TextView) v.findViewById(R.id.txtPrice);
            holder.txtQuantity = (TextView) v.findViewById(R.id.txtQuantity);
            holder.btnDecreaseProductQuantity = (ImageButton)
                    v.findViewById(R.id.btnDecreaseProductQuantity);
            holder.btnIncreaseProductQuantity = (ImageButton)
                    v.findViewById(R.id.btnIncreaseProductQuantity);
            holder.btnRemoveProductFromCart = (ImageButton)
                    v.findViewById(R.id.btnRemoveProductFromCart);
            holder.btnEditPreferences = (ImageButton)
                    v.findViewById(R.id.btnEditPreferences);
            holder.txtPreferences = (EllipsizingTextView)
                    v.findViewById(R.id.txtPreferences);

            v.setTag(holder);
        }

        if (orderItemList != null) {

            final OrderItem orderItem = orderItemList.get(position);

            if (orderItem != null) {

                ViewHolder holder = (ViewHolder) v.getTag();
                TextView txtProductName = holder.txtProductName;
                TextView txtPrice = holder.txtPrice;
                TextView txtQuantity = holder.txtQuantity;
                ImageButton btnDecreaseProductQuantity = holder.btnDecreaseProductQuantity;
                ImageButton btnIncreaseProductQuantity = holder.btnIncreaseProductQuantity;
                ImageButton btnRemoveProductFromCart = holder.btnRemoveProductFromCart;
                ImageButton btnEditPreferences = holder.btnEditPreferences;
                EllipsizingTextView txtPreferences = holder.txtPreferences;

                txtProductName.setText(orderItem.getProductName());
                txtPrice.setText(Utils.printAsCurrency(orderItem.getTotalPrice()));
                txtQuantity.setText(Integer.toString(orderItem.getQuantity()));

                // The preferences are trimmed before the check, so text made only of spaces counts
                // as empty and shows the no_preferences string in italics.
                if (orderItem.getPreferences().trim().isEmpty()) {
                    txtPreferences.setTypeface(txtPreferences.getTypeface(), Typeface.ITALIC);
                    txtPreferences.setText(R.string.no_preferences);
                }
                else {
                    // The style is reset to normal because a recycled row may still be italic from
                    // an item that had no preferences.
                    txtPreferences.setTypeface(Typeface.create(txtPreferences.getTypeface(), Typeface.NORMAL));
                    txtPreferences.setText(orderItem.getPreferences());
                }

                // Each button carries the item as its tag, so the click handlers below read the
                // item from the clicked view instead of needing its position.
                btnIncreaseProductQuantity.setTag(orderItem);
                btnDecreaseProductQuantity.setTag(orderItem);
                btnRemoveProductFromCart.setTag(orderItem);
                btnEditPreferences.setTag(orderItem);

                btnDecreaseProductQuantity.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        ((OrderItemDetailEditActivity) context).markListAsChanged();
                        // The activity has already been marked as changed at this point, even if
                        // the quantity ends up unchanged.
                        OrderItem orderItem = (OrderItem) view.getTag();
                        int currentQuantity = orderItem.getQuantity();
                        // This button never takes the quantity below 1. For example, 3 becomes 2,
                        // while 1 stays 1, but the list is still marked changed and redrawn.
                        if (currentQuantity > 1) {
                            orderItem.setQuantity(currentQuantity - 1);
                            orderItem.setChanged();
                        }
                        notifyDataSetChanged();
                    }

                });

                btnIncreaseProductQuantity.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        ((OrderItemDetailEditActivity) context).markListAsChanged();
                        OrderItem orderItem = (OrderItem) view.getTag();
                        int currentQuantity = orderItem.getQuantity();
                        // There is no upper bound here; each press adds one, so 5 becomes 6.
                        // setChanged flags the item itself, separately from the list-level flag
                        // set on the activity.
                        orderItem.setQuantity(currentQuantity + 1);
                        orderItem.setChanged();
                        notifyDataSetChanged();
                    }
                });

                btnRemoveProductFromCart.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // Nothing is removed at this point. The item is passed to a confirmation
                        // dialog, which is shown under the REMOVE_FROM_CART_CONFIRMATION_DIALOG
                        // tag.
                        RemoveOrderItemConfirmationDialogFragment dialog = new RemoveOrderItemConfirmationDialogFragment();
                        dialog.setOrderItemToDelete((OrderItem) view.getTag());
                        dialog.show(context.getFragmentManager(), REMOVE_FROM_CART_CONFIRMATION_DIALOG);
                    }
                });

                btnEditPreferences.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        ((OrderItemDetailEditActivity) context).markListAsChanged();
                        OrderItem item = (OrderItem) view.getTag();
                        // Only the restaurant and product IDs are passed, under the extra keys
                        // "RESTAURANT_ID" and "PRODUCT_ID"; the OrderItem itself is not sent.
                        Intent intentOrder = new Intent(context, EditOrderItemPreferences.class);
                        intentOrder.putExtra("RESTAURANT_ID", item.getRestaurantID());
                        intentOrder.putExtra("PRODUCT_ID", item.getProductID());
                        context.startActivity(intentOrder);
                        // The slide animation is set right after startActivity, which is the point
                        // where overridePendingTransition applies to the transition just started.
                        context.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    }
                });

            }
        }
        return v;

    }

    /**
     * Caches the row's text views and its four buttons; the buttons get a new tag and new
     * listeners on every bind.
     */
    static class ViewHolder{
        TextView txtProductName;
        TextView txtPrice;
        TextView txtQuantity;
        ImageButton btnDecreaseProductQuantity;
        ImageButton btnIncreaseProductQuantity;
        ImageButton btnRemoveProductFromCart;
        ImageButton btnEditPreferences;
        EllipsizingTextView txtPreferences;
    }

}
