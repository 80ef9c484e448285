/*
 * Shows one restaurant category as a list, in one of three modes (all, delivery or open) chosen by
 * intent extras. onCreate sets the category ID and a matching filter on the shared
 * RestaurantCollection singleton, and sets the title from the category's restaurant count. It then
 * passes a RestaurantAdapter, the collection and this activity to the layout's ListFragment. The
 * fragment reports taps to onClick, which opens RestaurantDetailActivity for the tapped Restaurant
 * and remembers it in clickedRestaurant. The CheckOpen callback doWhenLoad opens the same detail
 * screen for that remembered restaurant by posting to the UI thread from a worker thread.
 */
package com.ixrezo.RestaurantesBolivia;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.ixrezo.RestaurantesBolivia.adapters.RestaurantAdapter;
import com.ixrezo.RestaurantesBolivia.async.CheckOpen;
import com.ixrezo.RestaurantesBolivia.collections.RestaurantCategoryAllCollection;
import com.ixrezo.RestaurantesBolivia.collections.RestaurantCategoryDeliveryCollection;
import com.ixrezo.RestaurantesBolivia.collections.RestaurantCategoryOpenCollection;
import com.ixrezo.RestaurantesBolivia.collections.RestaurantCollection;
import com.ixrezo.RestaurantesBolivia.fragments.ListFragment;
import com.ixrezo.RestaurantesBolivia.models.ObjectRestoAImage;
import com.ixrezo.RestaurantesBolivia.models.Restaurant;
import com.ixrezo.RestaurantesBolivia.models.RestaurantCategory;
import com.ixrezo.RestaurantesBolivia.utils.Utils;

import java.util.ArrayList;

public class RestaurantListActivity extends Activity implements ListFragment.ItemClickListener, CheckOpen.CheckerOpenListener, RestaurantCollection.FinishedLoadingStores{

    /**
     * Found in the layout rather than created here; it stays null if the layout lacks the
     * fragment, and then no adapter is attached.
     */
    ListFragment<ObjectRestoAImage> restaurantListFragment;
    public static final String ID_CATEGORY_TO_SHOW = "ID_CATEGORY_TO_SHOW";
    /**
     * Intent extra key whose value must be SHOW_ALL, SHOW_DELIVERY or SHOW_OPEN; any other value
     * ends the activity in onCreate.
     */
    public static final String SHOW_ALL_OR_DELIVERY = "SHOW_ALL_OR_DELIVERY";
    public static final int SHOW_ALL = 1;
    public static final int SHOW_DELIVERY = 2;
    public static final int SHOW_OPEN = 3;
    /**
     * Written by onClick and read by RestaurantDetailOpener, so it always holds the most recently
     * tapped restaurant.
     */
    private Restaurant clickedRestaurant;
    private boolean first;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_restaurant);

        // Find the UI elements.
        RestaurantCategory restaurantCategoryOnDisplay;
        TextView restaurantListTitle = (TextView) findViewById(R.id.txtTitleRestaurantList);

        // Get the restaurant category on display from the intent.
        int restaurantCategoryID = getIntent().getIntExtra(ID_CATEGORY_TO_SHOW, -1);

        // The collection must provide the UI its restaurants.
        RestaurantCollection.getInstance().setRestaurantCategory(restaurantCategoryID);

        // Pick the category source and the collection filter for the requested list type.
        int listType = getIntent().getIntExtra(SHOW_ALL_OR_DELIVERY, -1);
        if (listType == SHOW_ALL) {
            // Get the restaurant category on display from the collection.
            restaurantCategoryOnDisplay = RestaurantCategoryAllCollection.getInstance().getRestaurantCategory(restaurantCategoryID);
            RestaurantCollection.getInstance().setFilter(RestaurantCollection.FILTER_BY_RESTAURANT_CATEGORY_ALL);
        } else if (listType == SHOW_DELIVERY) {
            restaurantCategoryOnDisplay = RestaurantCategoryDeliveryCollection.getInstance().getRestaurantCategory(restaurantCategoryID);
            RestaurantCollection.getInstance().setFilter(RestaurantCollection.FILTER_BY_RESTAURANT_CATEGORY_DELIVERY);
        } else if (listType == SHOW_OPEN) {
            restaurantCategoryOnDisplay = RestaurantCategoryOpenCollection.getInstance().getRestaurantCategory(restaurantCategoryID);
            RestaurantCollection.getInstance().setFilter(RestaurantCollection.FILTER_BY_RESTAURANT_OPEN);
        } else {
            // A missing extra yields -1 and matches no mode; returning here skips the title and
            // fragment setup, which would otherwise read the unset category.
            finish();
            return;
        }

        // If the restaurant category on display exists, show its number of restaurants.
        if (restaurantCategoryOnDisplay != null) {
            // For a category with 12 restaurants the title reads "12 " followed by the localized
            // restaurants label; a category not found leaves the layout's default text.
            restaurantListTitle.setText(restaurantCategoryOnDisplay.getNumRestaurants() + " " + getString(R.string.label_restaurants));
        }

        // Setup the list fragment.
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager != null) {
            restaurantListFragment = (ListFragment) fragmentManager.findFragmentById(R.id.restaurantListFragment);
            if (restaurantListFragment != null) {
                // Create an adapter instance that will feed the ListView.
                RestaurantAdapter restaurantAdapter = new RestaurantAdapter(this, R.layout.preview_restaurant, new ArrayList<ObjectRestoAImage>());

                // Registers this activity as the load callback; doWhenLoadStores is empty, so
                // finishing the load changes nothing here.
                RestaurantCollection.getInstance().setFinishedLoadingStores(this);

                // Set the restaurant list fragment.
                restaurantListFragment.initialize(restaurantAdapter, RestaurantCollection.getInstance(), this);
            }
        }
    }

    @Override
    public void doWhenLoadStores(int pNumStores){

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Fills the shared static context only when no screen has set it yet.
        if (Utils.appContext == null) {
            Utils.appContext = getApplicationContext();
        }
    }

    @Override
    public void doWhenLoad() {
        // The worker thread does no work itself; it only hands the navigation to the UI thread.
        new Thread(new RestaurantDetailOpener()).start();
    }

    // Opens the detail screen of the clicked restaurant on the UI thread.
    public class RestaurantDetailOpener implements Runnable {
        @Override
        public void run() {

            RestaurantListActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Intent restaurantDetailIntent = new Intent(RestaurantListActivity.this, RestaurantDetailActivity.class);
                    restaurantDetailIntent.putExtra("ID_RESTAURANT_TO_SHOW", clickedRestaurant.getRestaurantID());
                    startActivity(restaurantDetailIntent);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                }
            });
        }
    }

    @Override
    public void onClick(int pPosition) {
        // The position indexes the collection's list directly, so the fragment's rows must keep
        // the same order; elements that are not Restaurant instances are ignored.
        if(RestaurantCollection.getInstance().getList().get(pPosition) instanceof Restaurant){
            clickedRestaurant = (Restaurant) RestaurantCollection.getInstance().getList().get(pPosition);

            Intent restaurantDetailIntent = new Intent(RestaurantListActivity.this, RestaurantDetailActivity.class);
            restaurantDetailIntent.putExtra("ID_RESTAURANT_TO_SHOW", clickedRestaurant.getRestaurantID());
            startActivity(restaurantDetailIntent);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }
    }
}
