/*
 * Keeps one shared list of restaurants fetched from a JSON web service, plus a SparseArray of the
 * same Restaurant objects keyed by ID for fast lookup. Callers set the filter, city or category
 * and the load listener, then call refreshInfo. refreshInfo picks an endpoint from the filter and
 * passes each entry to refreshRestaurant, which parses it, reuses or creates the Restaurant and
 * appends it to the list with an ad object after every ten. refreshFavorites then marks favorites
 * by ID, and the map helpers read coordinates from the list. The counters counter and counterAd
 * carry ad placement from one refreshRestaurant call to the next.
 */
package com.ixrezo.RestaurantesBolivia.collections;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.SparseArray;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.ixrezo.RestaurantesBolivia.R;
import com.ixrezo.RestaurantesBolivia.models.AddImage;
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
 * A List that contains a collection of restaurants
 */
public class RestaurantCollection extends ModelCollection<ObjectRestoAImage> {
    // Instance that can be obtained anywhere in the app
    private static final RestaurantCollection INSTANCE = new RestaurantCollection();

    // Used to check which restaurants are favorites of this user
    private static final String FAVORITE_RESTAURANT_CHECKER_URL =
            "/JsFavorites/checkFavorites/";

    // Used to fetch favorites from this user
    private static final String FAVORITE_RESTAURANTS_URL =
            "/JsFavorites/favoriteList/";

    /** Used to fetch restaurants by city **/
    private static final String RESTAURANT_BY_CITY_JSON_URL =
            "/JsRestaurants/getRestaurantsByCity/";

    /** Used to fetch restaurants by category (All) **/
    private static final String RESTAURANT_BY_CATEGORY_ALL_JSON_URL =
            "/JsRestaurants/getRestaurantsInCategoryAll/";

    /** Used to fetch restaurants by category (Delivery) **/
    private static final String RESTAURANT_BY_CATEGORY_DELIVERY_JSON_URL =
            "/JsRestaurants/getRestaurantsInCategoryDelivery/";

    //Used to fetch open restaurants
    private static final String RESTAURANT_BY_CATEGORY_OPEN_JSON_URL =
            "/JsRestaurants/getOpenRestaurants/";

    /** Constants used for sorting and filtering **/
    public static final int FILTER_BY_CITY = 1,
            FILTER_BY_RESTAURANT_CATEGORY_ALL = 2,
            FILTER_BY_RESTAURANT_CATEGORY_DELIVERY = 3,
            FILTER_FAVORITES = 4,
            FILTER_BY_RESTAURANT_OPEN = 5;

    /**
     * Static, so it is shared by every caller; once true, later refreshInfo calls skip the
     * listener until disableLoader resets it.
     */
    public static boolean loadNotified = false;

    // Contains a list of restaurants
    private ArrayList<ObjectRestoAImage> restaurantList;
    // Contains a collection of restaurants, for fast lookup
    private SparseArray<Restaurant> restaurantCollection;
    /**
     * Category ID used in the request path by the category-all, delivery and open filters.
     */
    private int fromRestaurantCategory;
    /**
     * Restaurants appended since the last ad, reset to 0 by refreshInfo and refreshFavorites.
     */
    private int counter;
    /**
     * One of the FILTER_ constants; refreshInfo picks the endpoint from it, and any other value
     * yields no request and a null list.
     */
    private int restaurantFilter;
    /**
     * City ID used in the request path by both the city filter and the favorites filter.
     */
    private int idCityToFetchRestaurantsFrom;

    /**
     * Index of the last ad taken from AdsCollectionList; -1 means none yet, so the first
     * pre-increment reads index 0.
     */
    private int counterAd;

    /**
     * Called at most once per loadNotified cycle, from refreshInfo's finally block.
     */
    private FinishedLoadingStores finishedLoadingStores;

    // Locks this list, so it can be accessed safely from multiple threads
    private final Lock listLock = new ReentrantLock();

    /**
     * Both containers start null; refreshInfo later creates the SparseArray and a new list, so the
     * getters return null until the first refresh succeeds.
     */
    private RestaurantCollection() {
        counterAd =-1;
        restaurantList = null;
        restaurantCollection = null;
    }


    /**
     * Resets the shared flag so the next refreshInfo calls the load listener again.
     */
    public void disableLoader (){
        loadNotified=false;
    }

    public static RestaurantCollection getInstance() {
        return INSTANCE;
    }

    /**
     * Sets the city where we can use to fetch restaurants from
     *
     * @param cityID An valid ID of a city
     */
    public void setCityID(int cityID) {
        // Only read by refreshInfo, so setting it has no effect until the next refresh.
        idCityToFetchRestaurantsFrom = cityID;
    }

    /**
     * Sets the restaurant category where we can use to fetch restaurants from
     *
     * @param restaurantCategoryID An valid ID of a category inside the city
     */
    public void setRestaurantCategory(int restaurantCategoryID) {
        // Stored for the next refreshInfo; the favorites and city filters ignore it.
        fromRestaurantCategory = restaurantCategoryID;
    }

    /**
     * Sets the filter of how the restaurants will be sorted
     *
     * @param filter A valid filter, when using {@link #refreshInfo()}
     */
    public void setFilter(int filter) {
        // Also decides which branch refreshFavorites takes.
        restaurantFilter = filter;
    }

    /**
     * Gets the coordinates that represents the entire city, as a bound, so it can be
     * used in a Google Map to see the entire city
     *
     * @return Returns a bound of the entire city
     */
    public LatLngBounds currentCityViewWindow() {
        // Null when there is no list or it is empty; ad entries are skipped, so only Restaurant
        // coordinates widen the bounds.
        LatLngBounds result = null;
        if (restaurantList != null && restaurantList.size() != 0) {
            LatLngBounds.Builder latLngBuilder = new LatLngBounds.Builder();
            for(ObjectRestoAImage tmp:restaurantList){
                if (tmp instanceof  Restaurant){
                    latLngBuilder = latLngBuilder.include(((Restaurant)tmp).getLatLng());
                }

            }

            result = latLngBuilder.build();
        }

        return result;
    }

    /**
     * Gets the locations of the restaurants on the list, so they can be
     * drawn on a map
     *
     * @return Returns a list of positions, or null if there is no list
     */
    public ArrayList<LatLng> getRestaurantPositions() {


            // Reads the list without taking listLock.
            if (restaurantList==null) return null;
            // Ads are skipped, so the result can be shorter than the list; its order follows the
            // list order.
            ArrayList<LatLng> result = new ArrayList<>(restaurantList.size());

            for(ObjectRestoAImage tmp:restaurantList){
                if (tmp instanceof  Restaurant){
                    result.add(new LatLng(((Restaurant)tmp).getLatitude(),((Restaurant)tmp).getLongitude()));
                }

            }

            return result;

    }

    /**
     * Gets a restaurant inside the collection, given a valid ID
     * in this collection
     *
     * @param restaurantID A valid restaurant ID
     * @return Returns a restaurant, or null, if no restaurant with that ID exists on
     * this collection, after refreshing this collection
     */
    public Restaurant getRestaurant(int restaurantID) {
        // Guards against the collection being replaced or cleared by refreshInfo or
        // destroyCollection during the lookup.
        listLock.lock();
        try {
            if (restaurantCollection == null) {
                return null;
            }
            return restaurantCollection.get(restaurantID);
        } finally {
            listLock.unlock();
        }
    }

    /**
     * Gets the current list of restaurants and ads.
     */
    @Override
    public ArrayList<ObjectRestoAImage> getList() {
        listLock.lock();
        try {
            // Returns the live list itself; the lock covers only reading the field, not later use
            // by the caller.
            return restaurantList;
        } finally {
            listLock.unlock();
        }
    }

    /**
     * Order follows the SparseArray keys, which are kept ascending, so restaurants come out sorted
     * by ID rather than in list order.
     */
    private ArrayList<Restaurant> getListCollection(){

        ArrayList<Restaurant> restaurants = new ArrayList<>();
        // Expects restaurantCollection to be non-null.
        for (int i=0; i<restaurantCollection.size(); i++){
            restaurants.add(restaurantCollection.valueAt(i));
        }


        return restaurants;
    }

    /**
     * Destroys this collection, and returns it to it's null state.
     */
    public void destroyCollection() {
        // Afterwards getRestaurant and getList return null until refreshInfo creates new
        // containers.
        restaurantList = null;
        restaurantCollection = null;
    }

    @Override
    public void refreshInfo() {


        // Restarts ad placement so the first ad comes after ten restaurants and uses ad index 0.
        counter = 0;
        counterAd=-1;

        try {
            // The lock is taken here and released only in the finally below, so the whole fetch
            // and parse runs under it.
            listLock.lock();
            // On the first call both containers are still null; the NullPointerException is
            // swallowed and the lock is still held.
            restaurantList.clear();
            restaurantCollection.clear();
        } catch (Exception e) {
        }

        try {
            String configKey = Utils.appContext.getString(R.string.config_access_key);
            SharedPreferences preferences = Utils.appContext.getSharedPreferences(configKey, Context.MODE_PRIVATE);
            // Falls back to "+" when no user ID is stored; the value becomes a path segment of
            // every request.
            String idMobileUser = preferences.getString("ID_MOBILE_USER_KEY", "+");

            // Gets a list of restaurants, first, from the WebService
            JSONObject restaurantListJSON = null;
            // Each request path is base URL, endpoint, user ID, "/", then the category ID or the
            // city ID.
            if (restaurantFilter == FILTER_BY_RESTAURANT_CATEGORY_ALL) {
                restaurantListJSON = Utils.fetchJSONObjectFromWS("http://www.restaurant-directory.example/admin" + RESTAURANT_BY_CATEGORY_ALL_JSON_URL +idMobileUser+"/"+ fromRestaurantCategory);
            } else if (restaurantFilter == FILTER_BY_RESTAURANT_CATEGORY_DELIVERY) {
                restaurantListJSON = Utils.fetchJSONObjectFromWS("http://www.restaurant-directory.example/admin" + RESTAURANT_BY_CATEGORY_DELIVERY_JSON_URL +idMobileUser+"/"+ fromRestaurantCategory);
            } else if (restaurantFilter == FILTER_BY_CITY) {
                restaurantListJSON = Utils.fetchJSONObjectFromWS("http://www.restaurant-directory.example/admin" + RESTAURANT_BY_CITY_JSON_URL +idMobileUser+"/"+ idCityToFetchRestaurantsFrom);
            } else if (restaurantFilter == FILTER_FAVORITES) {
                restaurantListJSON = Utils.fetchJSONObjectFromWS("http://www.restaurant-directory.example/admin" + FAVORITE_RESTAURANTS_URL +idMobileUser+"/"+ idCityToFetchRestaurantsFrom);
            }else if (restaurantFilter==FILTER_BY_RESTAURANT_OPEN){
                restaurantListJSON = Utils.fetchJSONObjectFromWS("http://www.restaurant-directory.example/admin" + RESTAURANT_BY_CATEGORY_OPEN_JSON_URL +idMobileUser+"/"+ fromRestaurantCategory);
            }

            // No response, or a filter value matching no branch, leaves the list null; the finally
            // block still runs.
            if (restaurantListJSON == null) {
                // Let's make sure old data doesn't appear here
                restaurantList = null;
                return;
            }

            // Fetches the array, then it's fields
            JSONArray restaurants;
            try {
                // Each element of "restaurants" is itself an array whose first object holds the
                // restaurant fields.
                restaurants = restaurantListJSON.getJSONArray("restaurants");
            } catch (JSONException e) {
                // A response without the array gives an empty list, not null, so callers can tell
                // "nothing found" from "fetch failed".
                restaurantList = new ArrayList<>();
                return;
            }

            // First successful refresh creates the lookup table; on later refreshes it was cleared
            // above and is reused.
            if (restaurantCollection == null) {
                restaurantCollection = new SparseArray<>();
            }
            restaurantList = new ArrayList<ObjectRestoAImage>(restaurantListJSON.length());

            for (int restaurantNum = 0; restaurantNum < restaurants.length(); restaurantNum++) {
                JSONObject restaurantJSON;
                try {
                    // Elements that are not arrays or have no object at index 0 are skipped one by
                    // one.
                    restaurantJSON = restaurants.getJSONArray(restaurantNum).getJSONObject(0);
                } catch (JSONException e) {
                    continue;
                }

                // Because the table was cleared, each restaurant is normally new here; a repeated
                // ID in one response updates the earlier object and adds it to the list again.
                refreshRestaurant(restaurantJSON);

            }



        } finally {
            // Unlocks before the listener and the trailing ad, so those run outside the lock.
            listLock.unlock();
            try {
                // Notifies the listener only on the first load
                if (!loadNotified) {
                    // If the fetch returned nothing, restaurantList is null here, size throws, and
                    // the catch below adds nothing, so the listener is not told.
                    finishedLoadingStores.doWhenLoadStores(restaurantList.size());
                }
                loadNotified = true;
                // Appends an ad at the end of a non-empty list
                if (AdsCollectionList.getInstance() != null && restaurantList != null && restaurantList.size() > 0) {
                    counterAd++;
                    // After 25 restaurants, ads went before restaurants 11 and 21 (indices 0 and
                    // 1), so this trailing ad uses index 2.
                    restaurantList.add(new ObjectImage(AdsCollectionList.getInstance().getList().get(counterAd)));
                }
            } catch (Exception e) {
                // No ad available, use an empty placeholder instead
                if (restaurantList != null) {
                    // Any exception in the block lands here, including a missing listener or ad
                    // list; the placeholder gets a random ID from generateId.
                    restaurantList.add(new ObjectImage(new AddImage(generateId(), "void", "void")));
                }
            }
        }



    }

    /**
     * Refreshes the favorite state of the list, sending the restaurant IDs separated by commas (example: 1,2,3)
     */
    public void refreshFavorites() {
        // Resets ad placement, though this method appends nothing to the list.
        counter = 0;
        if (restaurantList == null) return; // the last refresh failed: no list to mark
        // These filters return plain restaurant lists, so favorite state must be asked for
        // separately; the open filter gets no change here.
        if (restaurantFilter == FILTER_BY_RESTAURANT_CATEGORY_ALL
                || restaurantFilter == FILTER_BY_RESTAURANT_CATEGORY_DELIVERY
                || restaurantFilter == FILTER_BY_CITY) {
            // We need to fetch it, as it doesn't contain our favorites
            StringBuilder idList = new StringBuilder(restaurantList.size() * 3);
            // Builds the ID path segment with a trailing comma, e.g. IDs 4, 9 and 12 give
            // "4,9,12,".
            for (ObjectRestoAImage restaurant : restaurantList) {
                if (restaurant instanceof  Restaurant)
                idList.append(((Restaurant)restaurant).getRestaurantID()).append(",");
            }

            String configKey = Utils.appContext.getString(R.string.config_access_key);
            SharedPreferences preferences = Utils.appContext.getSharedPreferences(configKey, Context.MODE_PRIVATE);
            String idMobileUser = preferences.getString("ID_MOBILE_USER_KEY", "+");

            // Same path shape as refreshInfo: base URL, endpoint, user ID, "/", then the comma
            // list.
            JSONObject favoriteListObjectJSON = Utils.fetchJSONObjectFromWS("http://www.restaurant-directory.example/admin" + FAVORITE_RESTAURANT_CHECKER_URL +idMobileUser+"/"+ idList);
            if (favoriteListObjectJSON == null) {
                return;
            }

            // Fetches the array, then it's fields
            JSONArray favoriteListJSON;
            try {
                // Any failure to reach the "favorites" array leaves all flags as refreshInfo set
                // them.
                favoriteListJSON = favoriteListObjectJSON.getJSONArray("favorites");
            } catch (JSONException e) {
                return;
            }

            // OK, let's fetch the favorites
            for (int favoriteNum = 0; favoriteNum < favoriteListJSON.length(); favoriteNum++) {
                JSONObject jsonObject;
                try {
                    // Each element wraps its fields in a "Favorite" object.
                    jsonObject = favoriteListJSON.getJSONObject(favoriteNum)
                            .getJSONObject("Favorite");
                } catch (JSONException e) {
                    continue;
                }

                int restaurantID;
                try {
                    // optString returns an empty string for a missing key, which fails to parse
                    // and skips the entry.
                    restaurantID = Integer.valueOf(jsonObject.optString("idRestaurant"));
                } catch (NumberFormatException e) {
                    continue;
                }

                // OK, set us as a favorite using a collection
                restaurantCollection.get(restaurantID).setFavorite(true);
            }
        } else if (restaurantFilter == FILTER_FAVORITES) {
            // No need to fetch it, it is already ready to be used. Let's use our current list
            for (ObjectRestoAImage restaurant : restaurantList) {
                // Flags are only ever set true here; none are cleared.
                if (restaurant instanceof Restaurant)
                    ((Restaurant) restaurant).setFavorite(true);
            }
        }

    }

    /**
     * Refreshes a restaurant info for the collection.
     */
    public void refreshRestaurant(JSONObject restaurantJSON) {
        // Expects restaurantCollection and restaurantList to exist, as refreshInfo ensures before
        // calling.
        if (restaurantJSON == null) {
            return;
        }

        // Obtain the restaurant fields
        int idRestaurant;
        try {
            // An entry without a numeric ID is dropped entirely.
            idRestaurant = Integer.valueOf(restaurantJSON.optString("__idRestaurant"));
        } catch (NumberFormatException e) {
            return;
        }

        String restaurantName = restaurantJSON.optString("__name");
        String restaurantDescription = restaurantJSON.optString("__description");
        String whoWeAre =restaurantJSON.optString("__whoWeAre");
        String restaurantAddress = restaurantJSON.optString("__address");
        String restaurantPhone = restaurantJSON.optString("__phone");
        String restaurantCell = restaurantJSON.optString("__cellPhone");
        String supportsDeliveryString =
                restaurantJSON.optString("__supportsDelivery");
        String supportsReservationsString =
                restaurantJSON.optString("__supportsReservations");
        String favoriteJSON = restaurantJSON.optString("__isFavorite");
        String firstImageURL = restaurantJSON.optString("__imageURL");
        String hourAttention = restaurantJSON.optString("hourAttention");
        String terms_of_service = restaurantJSON.optString("__termsOfService");

        double restaurantLatitude;
        double restaurantLongitude;
        double minPrice = -1, maxPrice = -1, shippingPrice = -1;
        boolean supportsDelivery, supportsReservations, isFavorite;
        // Each flag is true only for the exact string "1"; missing keys give an empty string and
        // so false.
        supportsDelivery = supportsDeliveryString.equals("1");
        supportsReservations = supportsReservationsString.equals("1");
        isFavorite = favoriteJSON.equals("1");
        int numProducts = 0;
        try {
            // Coordinates are required: a missing or non-numeric latitude or longitude drops the
            // restaurant.
            restaurantLatitude = Double.valueOf(restaurantJSON.optString("__latitude"));
            restaurantLongitude = Double.valueOf(restaurantJSON.optString("__longitude"));
            if (supportsDelivery) {
                // Shipping price is required only for delivery restaurants; otherwise it stays -1.
                shippingPrice = Double.valueOf(restaurantJSON.optString("__shippingPrice"));
            }
            try {
                // A missing product total is tolerated and leaves numProducts at 0.
                numProducts = Integer.valueOf(restaurantJSON.optString("__totalProducts"));
            } catch (NumberFormatException e) {
            }
        } catch (NumberFormatException e) {
            return;
        }

        // -1 marks "no price range"; prices are required, and parsed, only when the product total
        // is nonzero.
        if (numProducts == 0) {
            minPrice = maxPrice = -1;
        } else {
            try {
                minPrice = Double.valueOf(restaurantJSON.optString("__minPrice"));
                maxPrice = Double.valueOf(restaurantJSON.optString("__maxPrice"));
            } catch (NumberFormatException e) {
                return;
            }
        }

        // Refresh us using the collection (is the restaurant already on the
        // collection?)
        Restaurant restaurantToAdd = restaurantCollection.get(idRestaurant);
        // A new ID creates a Restaurant and registers it; a known ID updates the same object in
        // place, so references held elsewhere see the new values.
        if (restaurantToAdd == null) {
            restaurantToAdd = new Restaurant(idRestaurant, restaurantName, restaurantDescription, whoWeAre,
                    restaurantAddress, restaurantPhone,restaurantCell, restaurantLatitude,
                    restaurantLongitude, numProducts, minPrice,
                    maxPrice, supportsDelivery, supportsReservations,
                    shippingPrice, isFavorite,firstImageURL, hourAttention, terms_of_service);
            restaurantCollection.put(idRestaurant, restaurantToAdd);
        } else {
            restaurantToAdd.setRestaurantName(restaurantName);
            restaurantToAdd.setDescription(restaurantDescription);
            restaurantToAdd.setWhoWeAre(whoWeAre);
            restaurantToAdd.setAddress(restaurantAddress);
            restaurantToAdd.setPhone(restaurantPhone);
            restaurantToAdd.setCell(restaurantCell);
            restaurantToAdd.setLatitude(restaurantLatitude);
            restaurantToAdd.setLongitude(restaurantLongitude);
            restaurantToAdd.setNumProducts(numProducts);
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

        try {
            // Trace from counter 0: restaurants 1 to 10 raise it to 10, so an ad goes before
            // restaurant 11 and counter becomes 1; nine more bring it back to 10, so the next ad
            // goes before restaurant 21.
            if (counter == 10) {
                counterAd++;
                // counterAd is advanced before the lookup, so a failed lookup still uses up that
                // index.
                restaurantList.add(new ObjectImage(AdsCollectionList.getInstance().getList().get(counterAd)));
                counter = 1;

            } else {
                counter++;
            }
        } catch (Exception e) {
            // Only the ad branch can throw, so counter is still 10 here and the same spacing is
            // kept with a placeholder.
            if (counter == 10) {
                restaurantList.add(new ObjectImage(new AddImage(generateId(), "void", "void")));
                counter = 1;

            } else {
                counter++;
            }
        }

        // The restaurant is added after any ad, so the ad sits before the eleventh restaurant of
        // each group.
        restaurantList.add(restaurantToAdd);



    }

    private int generateId() {
        // Math.random gives [0, 1), so the result is from 20000 up to 4019999.
        return ((int) ((Math.random()) * 4000000)) + 20000;
    }

    /**
     * Must be set before the first refreshInfo that notifies.
     */
    public void setFinishedLoadingStores (FinishedLoadingStores finishedLoadingStores){
        this.finishedLoadingStores=finishedLoadingStores;
    }

    @Override
    public int getEmptyListMessageID() {
        // Resource shown when the list is empty.
        return R.string.empty_restaurant_list;
    }

    /**
     * Receives the list size after the first load, and again after each disableLoader; the size
     * counts ad entries already in the list.
     */
    public interface FinishedLoadingStores {
        public void doWhenLoadStores(int listSize);
    }

}
