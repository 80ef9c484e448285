/*
 * Loads the user's favorite restaurants for one city and mixes ads in among them to build one
 * display list. refreshInfo resets the state, fetches the favorites JSON when the favorites filter
 * is set and passes its size to loadAds, which sets up the shared AdsCollectionList and registers
 * this singleton as its callback. When the ads finish, finishedLoad starts a worker thread whose
 * FinishedLoadFavorites parses each restaurant through refreshRestaurant. That fills
 * restaurantList, which holds the display order with ads included, and restaurantCollection, which
 * is keyed by id. listLock guards both collections, while the ad counters are reset by refreshInfo
 * and advanced by the worker.
 */
package com.ixrezo.RestaurantesBolivia.collections;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.StrictMode;
import android.util.SparseArray;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.ixrezo.RestaurantesBolivia.R;
import com.ixrezo.RestaurantesBolivia.models.ObjectImage;
import com.ixrezo.RestaurantesBolivia.models.ObjectRestoAImage;
import com.ixrezo.RestaurantesBolivia.models.Restaurant;
import com.ixrezo.RestaurantesBolivia.utils.Utils;

import java.util.ArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *  Singleton class used to get the favorite restaurants in a specified city
 */
public class FavoritesCollectionRestos extends ModelCollection<ObjectRestoAImage> implements AdsCollectionList.DoWhenFinishedLoad {
    private static final String FAVORITE_RESTAURANTS_URL = "/JsFavorites/favoriteList/";

    /**
     * Created once, eagerly; the private constructor leaves getInstance as the only way in, so
     * every caller shares the same lists and filter settings.
     */
    private static final FavoritesCollectionRestos INSTANCE = new FavoritesCollectionRestos();;

    /**
     * Index of the last ad taken from AdsCollectionList. It is incremented before each get, so the
     * starting value of -1 makes the first ad read index 0.
     */
    private int counterAd = -1;
    /**
     * Number of restaurants appended since the last ad; when it reaches 10, refreshRestaurant
     * inserts the next ad.
     */
    private int counter;

    /**
     * Display list in order: Restaurant entries plus ObjectImage ad entries. It is null after a
     * refresh that received no JSON.
     */
    private ArrayList<ObjectRestoAImage> restaurantList = null;
    /**
     * Restaurants keyed by their server id, used by getRestaurant; ads are never stored here.
     */
    private SparseArray<Restaurant> restaurantCollection = null;
    /**
     * Held by the worker while it rebuilds both collections and by the getters. Only the reads of
     * the fields are guarded; getList hands back the live list itself.
     */
    private final Lock listLock = new ReentrantLock();


    private int idCityToFetchRestaurantsFrom;
    private int fromRestaurantCategory;
    /**
     * Only FILTER_FAVORITES makes refreshInfo fetch anything; with any other value the list ends
     * up null.
     */
    private int restaurantFilter;

    public static final int FILTER_BY_CITY = 1;
    public static final int FILTER_BY_RESTAURANT_CATEGORY_ALL = 2;
    public static final int FILTER_BY_RESTAURANT_CATEGORY_DELIVERY = 3;
    public static final int FILTER_FAVORITES = 4;

    public static FavoritesCollectionRestos getInstance() {
        return INSTANCE;
    }

    private JSONObject restaurantListJSON;

    public void setCityID(int cityID){
        idCityToFetchRestaurantsFrom = cityID;
    }

    public void setRestaurantCategory(int restaurantCategoryID){
        fromRestaurantCategory = restaurantCategoryID;
    }

    public void setFilter(int filter){
        restaurantFilter = filter;
    }

    private FavoritesCollectionRestos() {

    }

    /**
     * Builds map bounds that cover the position of every restaurant, skipping ad entries. It
     * returns null when there is no list or the list is empty, so callers need a null check.
     */
    public LatLngBounds currentCityViewWindow(){
        if( restaurantList==null || restaurantList.size()==0 ){
            return null;
        }

        LatLngBounds.Builder result=new LatLngBounds.Builder();
        for( ObjectRestoAImage tmp : restaurantList ){
            if (tmp instanceof Restaurant){
                result=result.include(((Restaurant) tmp).getLatLng());
            }

        }
        return result.build();
    }




    /**
     * Copies each restaurant's latitude and longitude into a new LatLng, skipping ads. An empty
     * list gives an empty result and a null list gives null.
     */
    public ArrayList<LatLng> getRestaurantPositions(){
        if( restaurantList==null ){
            return null;
        }
        ArrayList<LatLng> result=new ArrayList<LatLng>(restaurantList.size());

        for( ObjectRestoAImage tmp : restaurantList ){
            if (tmp instanceof Restaurant){
                result.add(new LatLng(((Restaurant) tmp).getLatitude(), ((Restaurant) tmp).getLongitude()));}
        }

        return result;

    }


    /**
     * Looks up a restaurant by server id under the lock; returns null before the first parse or
     * when the id is unknown.
     */
    public Restaurant getRestaurant(int restaurantID){
        listLock.lock();
        try{
            if( restaurantCollection==null ){
                return null;
            }
            return restaurantCollection.get(restaurantID);
        }
        finally{
            listLock.unlock();
        }
    }

    public ArrayList<ObjectRestoAImage> getList() {
        listLock.lock();
        try {
            return restaurantList;
        }
        finally {
            listLock.unlock();
        }
    }

    private ArrayList<Restaurant> getListCollection() {


        ArrayList<Restaurant> restaurants = new ArrayList<Restaurant>();


        for (int i = 0; i< restaurantCollection.size(); i++) {
            restaurants.add(restaurantCollection.valueAt(i));

        }

        return restaurants;
    }

    public void refreshInfo() {
        // Reset so that the first ad comes after ten restaurants and ad indexes start from 0
        // again.
        counter= 0;
        counterAd = -1;

        // Both collections are null before the first parse, so these clear calls throw; the
        // exception is swallowed so that a first refresh still goes ahead.
        try{
            restaurantList.clear();
            restaurantCollection.clear();
        }catch (Exception e){
        }

        try {
            restaurantListJSON = null;
            String config_key = Utils.appContext.getString(R.string.config_access_key);
            SharedPreferences preference =  Utils.appContext.getSharedPreferences(config_key, Context.MODE_PRIVATE);
            // The stored mobile user id falls back to "+" and becomes part of the request path,
            // followed by the city id.
            String idMobileUser = preference.getString("ID_MOBILE_USER_KEY", "+");

            // Any other filter skips the fetch, so the JSON stays null and the list is set to null
            // below.
            if(restaurantFilter == FILTER_FAVORITES) {
                restaurantListJSON = Utils.fetchJSONObjectFromWS(
                        "http://www.restaurants.example/admin" + FAVORITE_RESTAURANTS_URL+idMobileUser+"/"+idCityToFetchRestaurantsFrom
                );
            }

            if (restaurantListJSON == null) {
                restaurantList = null;
            }else{

                // The ad count requested is the number of top-level keys in the response, not the
                // number of restaurants. Parsing starts only when the ad loader calls
                // finishedLoad.
                loadAds(restaurantListJSON.length());

            }

        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Sets up the shared ad loader with the stored city id, the count and the user id. It
     * registers this instance as the completion callback before calling refreshInfo, so the
     * callback is in place before loading starts.
     */
    public void loadAds(int numberAds){
        String config_key = Utils.appContext.getString(R.string.config_access_key);
        SharedPreferences preference =  Utils.appContext.getSharedPreferences(config_key, Context.MODE_PRIVATE);


        // Relaxes StrictMode for the calling thread, so that network or disk work done on that
        // thread is not flagged.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        int currentCityID=preference.getInt("com.ixrezo.RestaurantesBolivia.CURRENT_CITY_ID", 0);

        String idMobileUser = preference.getString("ID_MOBILE_USER_KEY", "-1");

        AdsCollectionList.getInstance().setCurrentCity(currentCityID);
        AdsCollectionList.getInstance().setHowMany(numberAds);
        AdsCollectionList.getInstance().setFinishedLoading(this);
        // Integer.valueOf throws NumberFormatException if the stored user id is not numeric; the
        // default "-1" parses.
        AdsCollectionList.getInstance().setIdMobileUser(Integer.valueOf(idMobileUser));
        AdsCollectionList.getInstance().refreshInfo();
    }

    @Override
    public void finishedLoad() {
        // Parsing runs on a new thread rather than on the thread that calls the callback, so the
        // list is complete only once that thread ends.
        new Thread(new FinishedLoadFavorites()).start();
    }

    @Override
    public int getEmptyListMessageID() {
        return R.string.empty_restaurant_list;
    }



    //auxiliary class
    public class FinishedLoadFavorites implements Runnable{

        /**
         * Rebuilds restaurantList from the "restaurants" array while holding listLock. Each entry
         * is itself an array whose first object is the restaurant; an entry that is not such an
         * array is skipped.
         */
        @Override
        public void run() {
            listLock.lock();
            try {

                JSONArray restaurantListJSONArray;
                try {
                    restaurantListJSONArray = restaurantListJSON.getJSONArray("restaurants");
                } catch (JSONException e) {
                    //a JSONObject with no members was sent by the server, so the list is left empty.
                    restaurantList = new ArrayList<ObjectRestoAImage>();
                    return;
                }

                // Created on the first parse and kept afterwards. Because refreshInfo clears it, a
                // repeated id within one response is the only case in which refreshRestaurant
                // finds an existing entry.
                if (restaurantCollection == null) {
                    restaurantCollection = new SparseArray<Restaurant>();

                }

                restaurantList = new ArrayList<ObjectRestoAImage>(restaurantListJSON.length());

                for (int restaurantNum = 0; restaurantNum < restaurantListJSONArray.length(); restaurantNum++) {
                    JSONObject restaurantJSON;
                    try {
                        restaurantJSON = restaurantListJSONArray.getJSONArray(restaurantNum).getJSONObject(0);
                    } catch (JSONException e) {
                        //this is probably the last element of the array
                        continue;
                    }
                    refreshRestaurant(restaurantJSON);
                }


            } finally {
                // Runs after the lock is released, and also after the early return above. In that
                // case the new list is empty and gets no trailing ad.
                listLock.unlock();
                try {
                    // A non-empty list always ends with one more ad, taken at the next index. A
                    // missing ad list or a missing index only prints the exception.
                    if (restaurantList != null && restaurantList.size() > 0) {
                        counterAd++;
                        restaurantList.add(new ObjectImage(
                                AdsCollectionList.getInstance().getList().get(counterAd)));

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }



        /**
         * Parses one restaurant object. It relies on run having created restaurantCollection and
         * restaurantList and holding listLock. optString gives an empty string for a missing key,
         * so a missing id, latitude or longitude fails to parse and the restaurant is dropped.
         */
        public void refreshRestaurant(JSONObject restaurantJSON) {
            if (restaurantJSON == null) {
                return;
            }
            int idRestaurant;
            try {
                idRestaurant = Integer.valueOf(restaurantJSON.optString( "__idRestaurant" ));
            } catch (NumberFormatException e) {
                e.printStackTrace();
                //No valid restaurant object was sent by the server.
                return;
            }
            String restaurantName = restaurantJSON.optString( "__name" );
            String restaurantDescription = restaurantJSON.optString( "__description" );
            String whoWeAre = restaurantJSON.optString( "__whoWeAre" );
            String restaurantAddress = restaurantJSON.optString( "__address" );
            String restaurantPhone =restaurantJSON.optString( "__phone" );
            String restaurantCell =restaurantJSON.optString( "__cellPhone" );
            double restaurantLatitude;
            double restaurantLongitude;
            double shippingPrice;
            double maxPrice;
            double minPrice;
            String supportsDeliveryString =restaurantJSON.optString( "__supportsDelivery" );
            String supportsReservationsString =restaurantJSON.optString( "__supportsReservations" );
            String favoriteJSON =restaurantJSON.optString( "__isFavorite" );
            String firstImageURL =restaurantJSON.optString( "__imageURL" );
            String hourAttention =restaurantJSON.optString( "hourAttention" );
            String terms_of_service =restaurantJSON.optString( "__termsOfService" );
            // Each flag is true only for the exact string "1"; "true", "0" or a missing value give
            // false.
            boolean supportsDelivery = supportsDeliveryString.equals( "1" );
            boolean supportsReservations = supportsReservationsString.equals( "1" );
            boolean isFavorite = favoriteJSON.equals( "1" );
            try {
                restaurantLatitude = Double.valueOf(restaurantJSON.optString( "__latitude" ));
                restaurantLongitude = Double.valueOf(restaurantJSON.optString( "__longitude" ));
                // The shipping price is read only for delivery restaurants, and the rest get
                // -1.00. A missing or invalid price therefore drops only delivery restaurants.
                shippingPrice  = (supportsDelivery)? Double.valueOf(restaurantJSON.optString("__shippingPrice")) : -1.00;


            } catch (NumberFormatException e) {
                e.printStackTrace();
                //No valid restaurant object was sent by the server.
                return;
            }


            //The restaurant may still have valid data if we receive an exception here.
            int numProducts = 0;
            try {
                numProducts = Integer.valueOf(restaurantJSON.optString( "__totalProducts" ));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }

            // With no products, both ends of the price range are set to -1.00. Otherwise both
            // prices are required, and an invalid one drops the restaurant.
            if (numProducts == 0) {
                minPrice = maxPrice = -1.00;
            } else {
                try {
                    minPrice = Double.valueOf(restaurantJSON.optString("__minPrice" ));
                    maxPrice = Double.valueOf( restaurantJSON.optString( "__maxPrice" ));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    //No valid restaurant object was sent by the server.
                    return;
                }
            }

            // When the id is already present, its fields are overwritten below and the same object
            // is appended to the list again.
            Restaurant restaurantToAdd = restaurantCollection.get(idRestaurant);

            if (restaurantToAdd == null) {
                restaurantToAdd = new Restaurant(
                        idRestaurant, restaurantName,restaurantDescription,whoWeAre,
                        restaurantAddress,
                        restaurantPhone, restaurantCell,
                        restaurantLatitude, restaurantLongitude,
                        numProducts, minPrice, maxPrice,
                        supportsDelivery, supportsReservations,
                        shippingPrice, isFavorite, firstImageURL, hourAttention, terms_of_service
                );

                restaurantCollection.put(idRestaurant, restaurantToAdd);

            } else {
                //update values
                restaurantToAdd.setRestaurantName( restaurantName );
                restaurantToAdd.setDescription(restaurantDescription);
                restaurantToAdd.setWhoWeAre(whoWeAre);
                restaurantToAdd.setAddress( restaurantAddress );
                restaurantToAdd.setPhone( restaurantPhone );
                restaurantToAdd.setCell(restaurantCell);
                restaurantToAdd.setLatitude( restaurantLatitude );
                restaurantToAdd.setLongitude( restaurantLongitude );
                restaurantToAdd.setNumProducts( numProducts );
                restaurantToAdd.setSupportsDelivery(supportsDelivery);
                restaurantToAdd.setSupportsReservations(supportsReservations);
                restaurantToAdd.setShippingPrice(shippingPrice);
                restaurantToAdd.setMaxPrice(maxPrice);
                restaurantToAdd.setMinPrice(minPrice);
                restaurantToAdd.setFavorite(isFavorite);
                restaurantToAdd.setFirstImageURL(firstImageURL);
                restaurantToAdd.setHourAttention(hourAttention);
                restaurantToAdd.setTermsOfService(terms_of_service);
            }

            //periodically insert an ad between the restaurants
            try{
                // Trace of the ad placement. counter runs 1 to 10 over the first ten restaurants;
                // the eleventh finds 10, gets an ad before it and resets counter to 1. Ads
                // therefore fall before restaurants 11, 21, 31 and so on. If the ad list has no
                // entry at that index, counterAd has already advanced but counter stays at 10, so
                // the next restaurant tries the following index.
                if (counter ==  10){

                    counterAd++;
                    restaurantList.add(new ObjectImage(AdsCollectionList.getInstance().getList().get(counterAd)));
                    counter = 1;
                }else{
                    counter++;
                }
            }catch(Exception e){
                e.printStackTrace();
            }

            restaurantList.add(restaurantToAdd);
        }
    }

}
