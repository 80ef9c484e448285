package com.ixrezo.RestaurantesBolivia;

import android.app.Activity;
import android.app.FragmentManager;
import android.os.Bundle;

import com.ixrezo.RestaurantesBolivia.adapters.ItemAdapter;
import com.ixrezo.RestaurantesBolivia.collections.ItemCollection;
import com.ixrezo.RestaurantesBolivia.fragments.ListFragment;
import com.ixrezo.RestaurantesBolivia.models.Item;
import com.ixrezo.RestaurantesBolivia.utils.Utils;

import java.util.ArrayList;

/**
 * Activity that manages a list of items (in most concrete case, this is a list of products located in a category)
 */
public class ListItemsActivity extends Activity implements ListFragment.ItemClickListener {

    /**
     * Name of the property "idProductCategoryToShow" in the intent passed along a starting intent of this activity
     */
    public static final String ID_PRODUCT_CATEGORY_TO_SHOW = "ID_PRODUCT_CATEGORY_TO_SHOW";

    /**
     * The fragment holding the list
     */
    private ListFragment<Item> itemListFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_product);
        loadProductsInList();
    }

    /**
     * Loads the products into the main list of this activity
     */
    public void loadProductsInList() {
        FragmentManager fragMgr = getFragmentManager();
        if (fragMgr != null) {
            // The fragment is declared in the layout, so it can only be found after
            // setContentView; if it is missing, nothing is loaded.
            itemListFragment = (ListFragment) fragMgr.findFragmentById(R.id.productListFragment);
            if (itemListFragment != null) {
                // The adapter starts empty; initialize hands it the item collection that fills it.
                final ItemAdapter adapter = new ItemAdapter(this, R.layout.preview_item, new ArrayList<Item>());
                itemListFragment.initialize(adapter, ItemCollection.getInstance(), this);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Sets the shared static context only when no other screen has set it yet.
        if (Utils.appContext == null) {
            Utils.appContext = getApplicationContext();
        }
    }

    /**
     * When the user clicks on an item that is not loaded, reloads the products in the list
     *
     * @param position the position of the item relative to the others in the list
     */
    @Override
    public void onClick(int position) {
        // A null entry at the tapped position reloads the whole list. A loaded item does nothing
        // here.
        Item productToShow = ItemCollection.getInstance().getList().get(position);
        if (productToShow == null) {
            loadProductsInList();
        }
    }
}
