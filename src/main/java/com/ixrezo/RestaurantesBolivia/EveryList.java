package com.ixrezo.RestaurantesBolivia;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.ixrezo.RestaurantesBolivia.adapters.RestaurantCategoryAdapter;
import com.ixrezo.RestaurantesBolivia.collections.AdsCollectionList;
import com.ixrezo.RestaurantesBolivia.collections.RestaurantCategoryAllCollection;
import com.ixrezo.RestaurantesBolivia.fragments.ListFragment;
import com.ixrezo.RestaurantesBolivia.models.RestaurantCategory;
import com.ixrezo.RestaurantesBolivia.utils.Utils;

import java.util.ArrayList;

/**
 * Activity para mostrar la lista con las categorias de restaurantes
 */
public class EveryList extends Activity implements ListFragment.ItemClickListener,
                                                    AdsCollectionList.DoWhenFinishedLoad {

    private ListFragment<RestaurantCategory> itemListFragment;
    private int position;
    private SharedPreferences config;

    /**
     * Metodo llamado cuando se cree la activity
     * @param savedInstanceState
     */
    public void onCreate(Bundle savedInstanceState){

        // The preferences are loaded here because LoadAdsForResto reads the city and user ID from
        // this field when a category is tapped.
        super.onCreate(savedInstanceState);
        // Establecemos el layout para el Activity
        setContentView(R.layout.generic_list_tab);
        this.config =  getSharedPreferences(getString(R.string.config_access_key), Context.MODE_PRIVATE);
        //Cargamos la lista de categorias en la actividad
        this.loadCategoriesInList();
    }

    /**
     * Metodo que arma la lista con las categorias
     */
    public void loadCategoriesInList(){
        // Obtenemos una instancia del FragmentManager
        FragmentManager fragmentManager = this.getFragmentManager();
        // Verificamos que la actividad este utilizando fragmentos
        if(fragmentManager != null){

            // Obtenemos una referencia al ListFragment de la lista de categorias
            this.itemListFragment = (ListFragment)
                    fragmentManager.findFragmentById(R.id.productListFragment);
            // Nos aseguramos de que el fragmento exista en el layout
            if(this.itemListFragment != null){
                // Creamos un nuevo RestaurantCategoryAdapter
                RestaurantCategoryAdapter itemAdapter = new RestaurantCategoryAdapter(
                        this, R.layout.preview_item,
                        new ArrayList<RestaurantCategory>());
                // Inicializamos el fragmento
                this.itemListFragment.initialize(itemAdapter, RestaurantCategoryAllCollection.getInstance(), this);
            }
        }
    }

    protected  void onResume(){
        super.onResume();
        // Set only once, from the application context, so the stored context is not tied to this
        // activity.
        if(Utils.appContext == null)
            Utils.appContext = getApplicationContext();
    }


    /**
     * Called by AdsCollectionList when the ads are loaded, possibly off the UI thread, so starting
     * the activity is posted to the UI thread.
     */
    public void finishedLoad() {
        runOnUiThread(new Runnable() {
            public void run() {
                Utils.setFinderRestaurant(false);
                // The category is read again from the collection at callback time, using the last
                // tapped position.
                RestaurantCategory nextRestaurantCategory = RestaurantCategoryAllCollection.getInstance().getList().get(position);
                if(nextRestaurantCategory != null){
                    int categoryID = nextRestaurantCategory.getRestaurantCategoryID();

                    Intent restaurantListIntent = new Intent(EveryList.this,
                            RestaurantListActivity.class);
                    restaurantListIntent.putExtra("ID_CATEGORY_TO_SHOW", categoryID);
                    restaurantListIntent.putExtra("SHOW_ALL_OR_DELIVERY", RestaurantListActivity.SHOW_ALL);
                    startActivity(restaurantListIntent);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                }

            }
        });
    }

    /**
     * Metodo manejador cuando se haga clic en la lista
     * @param position
     */
    public void onClick(int position){
        // Kept in a field because finishedLoad reads it later. A second tap before the ads finish
        // loading overwrites it, so the category opened is the last one tapped.
        this.position = position;
        // Cargamos la publicidad antes de abrir la lista de restaurantes
        LoadAdsForResto loadAdsForResto = new LoadAdsForResto(position);
        // The ads load on this thread. finishedLoad then opens the list on the UI thread.
        new Thread(loadAdsForResto).start();
    }

    /**
     * Configures the shared AdsCollectionList for the tapped category and starts its refresh.
     * finishedLoad is called when the refresh ends.
     */
    public class LoadAdsForResto implements Runnable {

        int position;

        public LoadAdsForResto(int position){
            this.position = position;
        }

        @Override
        public void run() {

            // One ad is requested per ten restaurants, plus one. Integer division gives 25
            // restaurants -> 2 -> howMany 3, and 0 restaurants -> 0 -> howMany 1.
            int total = RestaurantCategoryAllCollection.getInstance().getList().get(position).getNumRestaurants()/10;

            // Falls back to 0 when no city has been stored.
            int currentCityID = config.getInt("com.ixrezo.RestaurantesBolivia.CURRENT_CITY_ID", 0);
            // The user ID is stored as a string and parsed to an int below.
            String idMobileUser = config.getString("ID_MOBILE_USER_KEY", "-1");
            AdsCollectionList.getInstance().setCurrentCity(currentCityID);
            AdsCollectionList.getInstance().setHowMany(total+1);

            // The listener must be set before refreshInfo so the end of loading reaches
            // this activity.
            AdsCollectionList.getInstance().setFinishedLoading(EveryList.this);
            AdsCollectionList.getInstance().setIdMobileUser(Integer.valueOf(idMobileUser));
            AdsCollectionList.getInstance().refreshInfo();
        }
    }
}
