package com.ixrezo.RestaurantesBolivia;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.View;
import android.widget.Button;

import com.ixrezo.RestaurantesBolivia.adapters.RestaurantAdapter;
import com.ixrezo.RestaurantesBolivia.collections.AdsCollectionList;
import com.ixrezo.RestaurantesBolivia.collections.FavoriteCollection;
import com.ixrezo.RestaurantesBolivia.collections.RestaurantCollection;
import com.ixrezo.RestaurantesBolivia.fragments.ListFragment;
import com.ixrezo.RestaurantesBolivia.models.ObjectRestoAImage;
import com.ixrezo.RestaurantesBolivia.models.Restaurant;
import com.ixrezo.RestaurantesBolivia.utils.Utils;

import java.util.ArrayList;

/**
 * Activity para mostrar la lista con todos los restaurantes marcados como favorito por el usuario
 */
public class FavoritesActivity extends Activity implements ListFragment.ItemClickListener,
        FavoriteCollection.FinishedLoadingStores,
        AdsCollectionList.DoWhenFinishedLoad {



    private Button cancel;
    private Button back;
    private Button editButton;
    private RestaurantAdapter restaurantAdapter;
    private ArrayList<String> checkbox_to_remove;
    private boolean eliminar;
    ListFragment<ObjectRestoAImage> favoritesListFragment;

    private SharedPreferences config;
    private String idCity;
    private boolean creating;

    /**
     * Metodo llamado cuando se cree la activity
     * @param savedInstanceState
     */
    public void onCreate(Bundle savedInstanceState){

        super.onCreate(savedInstanceState);
        // Establecemos el layout para el Activity
        setContentView(R.layout.activity_favorites);

        config =  getSharedPreferences(getString(R.string.config_access_key), Context.MODE_PRIVATE);
        int currentCityID = config.getInt("com.ixrezo.RestaurantesBolivia.CURRENT_CITY_ID",0);

        back = (Button) findViewById(R.id.btnTopBarBack);
        editButton = (Button) findViewById(R.id.btnActionRight);
        cancel = (Button) findViewById(R.id.button_cancel_edit);
        checkbox_to_remove = new ArrayList<String>();

        back.setVisibility(View.GONE);

        // The same filter value is set again in onResume and RefreshView, so the shared collection
        // uses it whenever this screen reloads it.
        FavoriteCollection.getInstance().setFilter(FavoriteCollection.FILTER_FAVORITES);
        FavoriteCollection.getInstance().setCityID(Integer.valueOf(currentCityID));
        // The listener is registered before the refresh thread starts, so doWhenLoadStores
        // receives the result.
        FavoriteCollection.getInstance().setFinishedLoadingStores(this);
        new Thread(new FavoritesRefresher()).start();

        // Makes the first onResume skip a second refresh, since onCreate has already started one.
        // onResume then clears the flag.
        creating = true;
    }



    /**
     * Runs once the favourites are known. It shows the Edit button only when the list is
     * non-empty, then requests one ad per favourite.
     */
    @Override
    public void doWhenLoadStores(int size) {
        runOnUiThread(new Runnable() {
            public void run() {
                if(FavoriteCollection.getInstance().getList() != null && !FavoriteCollection.getInstance().getList().isEmpty())
                    editButton.setVisibility(View.VISIBLE);
                else
                    editButton.setVisibility(View.INVISIBLE);

                // Preferences are read through Utils.appContext, which onResume fills in when it
                // is null.
                SharedPreferences config =  Utils.appContext.getSharedPreferences(Utils.appContext.getString(R.string.config_access_key), Context.MODE_PRIVATE);
                // Lifts StrictMode checks on the main thread, where onResume and RefreshView
                // refresh the favourites.
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                StrictMode.setThreadPolicy(policy);
                int currentCityID = config.getInt("com.ixrezo.RestaurantesBolivia.CURRENT_CITY_ID", 0);
                String idMobileUser = config.getString("ID_MOBILE_USER_KEY", "-1");

                AdsCollectionList.getInstance().setCurrentCity(currentCityID);
                AdsCollectionList.getInstance().setHowMany(size);
                AdsCollectionList.getInstance().setFinishedLoading(FavoritesActivity.this);
                AdsCollectionList.getInstance().setIdMobileUser(Integer.valueOf(idMobileUser));
                // The ads are fetched off the UI thread; finishedLoad posts the list back to it.
                new Thread(new Runnable() {
                    public void run() {
                        AdsCollectionList.getInstance().refreshInfo();
                    }
                }).start();
            }
        });
    }


    /**
     * The list fragment and restaurantAdapter are created only here, after the ads finish loading.
     * Until then both fields are still null.
     */
    @Override
    public void finishedLoad() {
        runOnUiThread(new Runnable() {
            public void run() {

                // Obtenemos una instancia del FragmentManager
                FragmentManager fragmentManager = getFragmentManager();
                // Verificamos que la actividad este utilizando fragmentos
                if(fragmentManager != null){


                        // Obtenemos una referencia al ListFragment de la lista de favoritos
                        favoritesListFragment = (ListFragment)
                                fragmentManager.findFragmentById(R.id.favoriteListFragment);
                        // Nos aseguramos de que el fragmento exista en el layout
                        if(favoritesListFragment != null){

                            // Creamos un nuevo RestaurantAdapter
                            restaurantAdapter = new RestaurantAdapter(
                                    FavoritesActivity.this, R.layout.preview_restaurant,
                                    new ArrayList<>());
                            // Inicializamos el fragmento
                            favoritesListFragment.initialize(restaurantAdapter, FavoriteCollection.getInstance(), FavoritesActivity.this);
                            RestaurantCollection.getInstance().disableLoader();

                        }

                }
            }
        });


    }


    /**
     * Only posts refreshInfo to the UI thread, so the load starts after onCreate has returned.
     */
    public class FavoritesRefresher implements Runnable {

        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                public void run() {
                    FavoriteCollection.getInstance().refreshInfo();
                }
            });
        }
    }
    /**
     * Resets edit mode in the same steps as cancel, so the shared adapter and selection start
     * clean. A screen left before the ads finished loading has no adapter to reset.
     */
    public void onDestroy(){
        super.onDestroy();


        editButton.setText("Editar");
        if (restaurantAdapter != null) restaurantAdapter.hideCheckBox();
        cancel.setVisibility(View.INVISIBLE);
        back.setVisibility(View.GONE);
        if (restaurantAdapter != null) restaurantAdapter.cancelDeleted();
        checkbox_to_remove.clear();
        eliminar = false;
    }
    /**
     * Refreshes only after the fragment exists and creation is over, matching onResume.
     */
    public void RefreshView() {

        FavoriteCollection.getInstance().setFilter(FavoriteCollection.FILTER_FAVORITES);
        if(favoritesListFragment != null && !creating) {
            FavoriteCollection.getInstance().refreshInfo();
        }

        if(FavoriteCollection.getInstance().getList() != null && !FavoriteCollection.getInstance().getList().isEmpty())
            editButton.setVisibility(View.VISIBLE);
        else
            editButton.setVisibility(View.INVISIBLE);
    }
    protected  void onResume() {
        super.onResume();
        FavoriteCollection.getInstance().setFilter(FavoriteCollection.FILTER_FAVORITES);

        if(Utils.appContext == null)
            Utils.appContext = getApplicationContext();
        FavoriteCollection.getInstance().disableLoader();
        // Skipped on the first resume after onCreate, which has already triggered a load.
        if(favoritesListFragment != null && !creating) {
            FavoriteCollection.getInstance().refreshInfo();
        }
        if(creating)
            creating = false;
    }

    /**
     * Metodo mostrar los cuadros para seleccionar los ítems que deseas eliminar de la lista de favoritos
     * @param view
     */
    public void showChecksBox(View view){

        // Until the ads finish loading no list is shown, so there is nothing to edit yet.
        if (restaurantAdapter == null) return;
        // The first tap enters edit mode and shows the checkboxes. The second tap deletes the
        // checked items and leaves edit mode.
        if(!eliminar) {
            editButton.setText("Eliminar");
             showButtonCancel(view);
            // The adapter gets the same list that removeItem later passes back and clears.
            restaurantAdapter.setVisibilityCheck(view, checkbox_to_remove);
            eliminar = true;
        }else{
            cancel.setVisibility(View.INVISIBLE);
            editButton.setText("Editar");
            removeItem(view);


        }
    }

    public void showButtonCancel(View view){

        cancel.setVisibility(View.VISIBLE);
        cancel.setBackgroundResource(getResources().getColor(R.color.transparent));
        back.setVisibility(View.GONE);

    }

    /**
     * Metodo para eliminar los ítems seleccionados de la lista de favoritos
     * @param view
     */
    public void removeItem(View view){

        // Acts only in edit mode. Outside it, the call does nothing.
        if(eliminar) {
            restaurantAdapter.removeItem(checkbox_to_remove);//pasando el id de los miembros seleccioandos
            restaurantAdapter.hideCheckBox();
            checkbox_to_remove.clear();
            back.setVisibility(View.GONE);
            // Any exception from here on is caught and ignored. The removal, hiding and clearing
            // above have already run by then.
            try {
                eliminar = false;
                cancel.setVisibility(View.INVISIBLE);
                favoritesListFragment.refresh();

                if (restaurantAdapter.getCheckedCount() == 0) {
                    editButton.setVisibility(View.INVISIBLE);
                }
                // This check runs last, so the collection's contents decide the button's final
                // visibility.
                if(FavoriteCollection.getInstance().getList() != null && !FavoriteCollection.getInstance().getList().isEmpty())
                    editButton.setVisibility(View.VISIBLE);
                else
                    editButton.setVisibility(View.INVISIBLE);
            } catch (Exception e){}
        }
    }

    /**
     * Metodo para cancelar la edición en la lista de fovoritos y ocultar los cuadros
     * @param view
     */
    public void cancel(View view){
        // Leaves edit mode without removing anything. cancelDeleted is asked to undo the pending
        // selection.
        editButton.setText("Editar");
        restaurantAdapter.hideCheckBox();
        cancel.setVisibility(View.INVISIBLE);
        back.setVisibility(View.GONE);
        restaurantAdapter.cancelDeleted();
        checkbox_to_remove.clear();
        eliminar = false;
    }

    /**
     * Sobreescribimos el metodo manejador onClicken la lista
     * @param position
     */
    public void onClick(int position){

        //Obtenemos de nuestra coleccion de datos el restaurante con la posicion que recibimos
        Restaurant favRestaurant = (Restaurant) FavoriteCollection.getInstance().getList().get(position);
        // Verificamos la seleccion del usuario
        if(favRestaurant != null){
            // Obtenemos su ID
            int restaurantID = favRestaurant.getRestaurantID();
            Intent restaurantDetailIntent = new Intent(FavoritesActivity.this,
                    RestaurantDetailActivity.class);
            restaurantDetailIntent.putExtra("ID_RESTAURANT_TO_SHOW", restaurantID);
            startActivity(restaurantDetailIntent);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }

    }



}
