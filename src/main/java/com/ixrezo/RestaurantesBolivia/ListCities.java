/*
 * Shows the cities from CityCollectionForShipping in a list fragment, and when one is tapped saves
 * its ID, name and coordinates as strings in the shared preferences, passes it to Utils.setCity
 * and closes the screen. LoadCity does all fragment setup inside runOnUiThread, so the background
 * thread it starts on only queues that work. A tap on a null entry repeats the load, and the
 * loading-finished callback does nothing.
 */
package com.ixrezo.RestaurantesBolivia;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.ixrezo.RestaurantesBolivia.adapters.CityAdapter;
import com.ixrezo.RestaurantesBolivia.collections.CityCollectionForShipping;
import com.ixrezo.RestaurantesBolivia.fragments.ListFragment;
import com.ixrezo.RestaurantesBolivia.models.City;
import com.ixrezo.RestaurantesBolivia.utils.Utils;

import java.util.ArrayList;

public class ListCities extends Activity implements ListFragment.ItemClickListener, ListFragment.OnFinishedLoadingListener{

    /**
     * Replaced by a new adapter each time LoadCity runs, so after a reload the fragment and this
     * field hold the same new adapter.
     */
    private CityAdapter cityAdapter;

    public void onCreate(Bundle savedStateInstance){
        super.onCreate(savedStateInstance);
        setContentView(R.layout.list_cities_shipping);
        //Cargamos la lista de ciudades en la actividad
        LoadCity loadCity = new LoadCity();
        // Because the setup is posted to the UI thread from here, it runs only after onCreate has
        // returned, never during it.
        Thread loadCityThread = new Thread(loadCity);
        loadCityThread.start();
    }

    @Override
    public void onResume(){
        super.onResume();
        // Only the first screen to resume with no context stored sets it; later screens keep the
        // existing one.
        if(Utils.appContext == null)
            Utils.appContext = getApplicationContext();
    }

    // Métodos Requeridos por la Interfaz ItemClickListener
    @Override
    public void onClick(int position) {
        // Any exception here, such as a position outside the list or a null list, is only printed
        // and the screen stays open.
        try{
            City city = CityCollectionForShipping.getInstance().getList().get(position);
            if(city != null){
                SharedPreferences.Editor config;
                config = getSharedPreferences(getString(R.string.config_access_key), (Context.MODE_PRIVATE)).edit();
                // Every value is stored as text; a city with ID 3 is saved as "3".
                config.putString("ID_CURRENT_CITY", String.valueOf(city.getCityID()));
                config.putString("name", city.getCityName());
                config.putString("latitude", String.valueOf(city.getLatitude()));
                config.putString("longitude", String.valueOf(city.getLongitude()));
                // commit writes before finish, so the screen shown next already sees the new city
                // in the preferences.
                config.commit();
                Utils.setCity(city);
                finish();

            }else{
                // A null entry starts a new load, which builds a fresh adapter and reinitializes
                // the fragment.
                LoadCity loadCity = new LoadCity();
                Thread loadCityThread = new Thread(loadCity);
                loadCityThread.start();
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }

    }

    /**
     * Left empty, but required because LoadCity registers this activity as the fragment's loading
     * listener.
     */
    @Override
    public void onFinishedLoading() {

    }


    public class LoadCity implements Runnable{

        @Override
        public void run() {
            // Fragment lookup and adapter creation touch views, so they must run on the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // 2. Obtenemos una instancia del FragmentManager
                    FragmentManager fragmentManager = getFragmentManager();
                    // 3. Verificamos que la actividad este utilizando fragmentos
                    if(fragmentManager != null){
                        // 4. Obtenemos una referencia al ListFragment de la lista de Cities
                        ListFragment<City> cityListFragment =
                                (ListFragment)fragmentManager.findFragmentById(R.id.list_fragment_cities);
                        // 5. Nos aseguramos de encontrarnos en la vista adecuada
                        if(cityListFragment != null){
                            // 5.1 Creamos un nuevo CityAdapter
                            cityAdapter = new CityAdapter(
                                    ListCities.this, // Contexto
                                    R.layout.preview_item_city, // Layout para el elemento de la lista
                                    new ArrayList<City>()); // Lista de elementos iniciales
                            // 5.2 Inicializamos el fragmento
                            cityListFragment.initialize(
                                    cityAdapter, // CityAdapter
                                    CityCollectionForShipping.getInstance(), // Coleccion de Ciudades
                                    ListCities.this); // ItemClickListener
                            // 5.3 Agregar el OnFinisehdLoadingListener
                            cityListFragment.setFinishedLoadingListener(ListCities.this);
                        }
                    }
                }
            });
        }
    }
}
