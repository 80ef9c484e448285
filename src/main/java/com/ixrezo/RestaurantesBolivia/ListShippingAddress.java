/*
 * Lists the user's shipping addresses, either for editing when opened from configuration or for
 * choosing one for the current order. onCreate hands the stored mobile user id to the address
 * collection singleton and registers itself as the collection's load listener. LoadShippingAddress
 * then binds the list fragment on the UI thread, using a fresh empty adapter over that collection.
 * If loading fails outside configuration, the screen jumps once to the new-address form and
 * finishes. Each later resume refreshes the fragment, so addresses edited elsewhere appear on
 * return.
 */
package com.ixrezo.RestaurantesBolivia;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.ixrezo.RestaurantesBolivia.adapters.Shipping_address_adapter;
import com.ixrezo.RestaurantesBolivia.collections.Shipping_address_collection;
import com.ixrezo.RestaurantesBolivia.fragments.ListFragment;
import com.ixrezo.RestaurantesBolivia.models.ShippingAddress;
import com.ixrezo.RestaurantesBolivia.utils.Utils;

import java.util.ArrayList;

public class ListShippingAddress extends Activity implements ListFragment.ItemClickListener, Shipping_address_collection.LoadShippingAddress {

    ListFragment<ShippingAddress> shippingListFragment;
    /**
     * resumedOnce tells the first resume after creation apart from later ones. entered keeps a
     * failed load from opening the detail screen more than once.
     */
    private boolean resumedOnce;
    private boolean entered;

    @Override
    public void onCreate(Bundle savedStateInstance){

        super.onCreate(savedStateInstance);
        setContentView(R.layout.list_shipping_address);

        SharedPreferences prefs = getSharedPreferences(getString(R.string.config_access_key), Context.MODE_PRIVATE);
        // When no user id is stored, the default "-1" is passed to the collection unchanged.
        String idMobileUser = prefs.getString("ID_MOBILE_USER_KEY", "-1");
        Shipping_address_collection.getInstance().setIdMobileUser(idMobileUser);
        Shipping_address_collection.getInstance().setLoadShippingAddress(this);

        // The header message is visible only when this list is used to pick an address rather than
        // opened from configuration.
        if (!Utils.isComesFromConfiguration()){
            final RelativeLayout msgCart = (RelativeLayout) findViewById(R.id.lbl_message_header);
            msgCart.setVisibility(View.VISIBLE);
        }else{
            final RelativeLayout msgCart = (RelativeLayout) findViewById(R.id.lbl_message_header);
            msgCart.setVisibility(View.GONE);
        }
        // The thread only posts back to the UI thread, so the fragment setup itself happens there,
        // after onCreate returns.
        new Thread(new LoadShippingAddress()).start();
    }

    @Override
    public void onResume(){
        super.onResume();
        if (Utils.appContext == null) {
            Utils.appContext = getApplicationContext();
        }
        // resumedOnce is false on the resume that follows onCreate, so only later resumes refresh the
        // list, for example after returning from the detail screen. Resetting entered lets a later
        // failed load redirect again.
        if (resumedOnce){
            entered = false;
            shippingListFragment.refresh();
        }
        resumedOnce = true;

    }

    @Override
    public void doWhenFinishedLoadAddress() {}

    /**
     * Opens the detail form in create mode, with both edit and fromCart false.
     */
    public void AddNewAddress(){
        Intent detail_shipping_address =new Intent(this,Detail_shipping_address.class);
        detail_shipping_address.putExtra("edit",false);
        detail_shipping_address.putExtra("fromCart",false);
        startActivity(detail_shipping_address);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    @Override
    public void doWhenFailedLoadAddress(){

        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                if(!Utils.isComesFromConfiguration()){
                    // The entered flag makes repeated failure callbacks start only one detail
                    // screen. finish removes this empty list, so Back does not return to it.
                    if(!entered){
                        entered = true;
                        final Intent nextActivity = new Intent(ListShippingAddress.this,Detail_shipping_address.class);
                        // fromCart true here, unlike AddNewAddress, marks the form as reached
                        // because no address could be loaded.
                        nextActivity.putExtra("fromCart", true);
                        nextActivity.putExtra("edit", false);
                        startActivity(nextActivity);
                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                        finish();
                    }
                }
            }
        });

    }

    @Override
    public void onClick(int position) {
        final ShippingAddress shippingAddress = Shipping_address_collection.getInstance().getList().get(position);
        // A null entry at the tapped position triggers a reload instead of opening anything.
        if (shippingAddress == null) {
            new Thread(new LoadShippingAddress()).start();
        } else {
            if (Utils.isComesFromConfiguration()){
                final Intent nextActivity = new Intent(ListShippingAddress.this,Detail_shipping_address.class);
                // The whole ShippingAddress object travels as the extra under the key
                // "idShippingAddress", so it must be Serializable or Parcelable for putExtra to
                // accept it.
                nextActivity.putExtra("idShippingAddress", shippingAddress);
                nextActivity.putExtra("edit",true);
                startActivity(nextActivity);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

            }else{
                // The chosen address is kept in Utils and its id is saved as a string. commit
                // writes synchronously, so the value is stored before finish returns to the
                // caller.
                Utils.setShippingAddress(shippingAddress);
                SharedPreferences.Editor configEditor = getSharedPreferences(getString(R.string.config_access_key), Context.MODE_PRIVATE).edit();
                configEditor.putString("ID_SHIPPING_ADDRESS", String.valueOf(shippingAddress.getIdShippingAddress()));
                configEditor.commit();
                finish();
            }
        }
    }

    public class LoadShippingAddress implements Runnable {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final FragmentManager fragMgr = getFragmentManager();
                    if (fragMgr != null) {
                        // The fragment kept here is the one onResume later refreshes.
                        shippingListFragment = (ListFragment) fragMgr.findFragmentById(R.id.list_shipping_address);
                        if (shippingListFragment != null) {
                            final Shipping_address_adapter adapter = new Shipping_address_adapter(ListShippingAddress.this, R.layout.preview_item_shipping_address, new ArrayList<ShippingAddress>());
                            shippingListFragment.initialize(adapter, Shipping_address_collection.getInstance(), ListShippingAddress.this);
                        }
                    }
                }
            });
        }
    }

}
