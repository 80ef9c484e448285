/*
 * Loads the restaurants shown on the map screen from a web service into one shared collection. A
 * numeric filter chooses the request: by category, by category with delivery, by city, favorites,
 * or open restaurants. Callers set the city, category and filter, then call refreshInfo, which
 * clears the previous results, reads the mobile user id from shared preferences, fetches under
 * listLock and passes each restaurant object to refreshRestaurant. refreshRestaurant checks the
 * numbers and fills a map keyed by id and an ordered list. refreshFavorites, run after
 * refreshInfo, marks favorites, and the bounds and positions methods turn the list into map
 * coordinates.
 */
package com.ixrezo.RestaurantesBolivia.collections;

import android.content.Context;
import android.util.SparseArray;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.ixrezo.RestaurantesBolivia.R;
import com.ixrezo.RestaurantesBolivia.models.ObjectRestoAImage;
import com.ixrezo.RestaurantesBolivia.models.Restaurant;
import com.ixrezo.RestaurantesBolivia.utils.Utils;

import java.util.ArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RestaurantsForLocatorCollection extends ModelCollection<Restaurant> {

    /**
     * Single shared instance; the private constructor keeps it the only one, so the setters and
     * the results are shared by every caller.
     */
    private static final RestaurantsForLocatorCollection INSTANCE =
            new RestaurantsForLocatorCollection();
    /**
     * Results in response order; null after a failed fetch or an unmatched filter, and read by the
     * coordinate methods and refreshFavorites without taking listLock.
     */
    private ArrayList<Restaurant> restaurantList = null;
    /**
     * Id lookup used by getRestaurant and refreshFavorites; emptied at the start of each
     * refreshInfo once it exists.
     */
    private SparseArray<Restaurant> restaurantCollection = null;
    private final Lock listLock = new ReentrantLock();
    /**
     * Sent as the last path segment for the city and favorites requests.
     */
    private int idCityToFetchRestaurantsFrom;
    private static final String WS_BASE_URL = "http://www.restaurants-app.example/admin";
    private static final String RESTAURANT_BY_CITY_JSON_URL =
            "/JsRestaurants/getRestaurantsByCity/";
    private static final String RESTAURANT_BY_CATEGORY_ALL_JSON_URL =
            "/JsRestaurants/getRestaurantsInCategoryAll/";
    private static final String RESTAURANT_BY_CATEGORY_DELIVERY_JSON_URL =
            "/JsRestaurants/getRestaurantsInCategoryDelivery/";
    private static final String FAVORITE_RESTAURANTS_URL = "/JsFavorites/favoriteList/";
    private static final String FAVORITE_RESTAURANT_CHECKER_URL = "/JsFavorites/checkFavorites/";
    private static final String RESTAURANT_BY_CATEGORY_OPEN_JSON_URL =
            "/JsRestaurants/getOpenRestaurants/";
    private int counter;
    private int counterAd=-1;
    /**
     * Sent as the last path segment for the category, delivery and open requests.
     */
    private int fromRestaurantCategory;
    /**
     * One of the FILTER_ constants; any other value, including the default 0, sends no request and
     * leaves the list null after refreshInfo.
     */
    private int restaurantFilter;

    /**
     * Filter codes compared in refreshInfo and refreshFavorites; only codes 1, 2 and 3 ask the
     * server which restaurants are favorites.
     */
    public static final int FILTER_BY_RESTAURANT_CATEGORY_ALL = 2;
    public static final int FILTER_BY_RESTAURANT_CATEGORY_DELIVERY = 3;
    public static final int FILTER_BY_CITY = 1;
    public static final int FILTER_FAVORITES = 4;
    public static final int FILTER_BY_RESTAURANT_OPEN = 5;

    private RestaurantsForLocatorCollection() {
    }

    public static RestaurantsForLocatorCollection getInstance() {
        return INSTANCE;
    }

    public void setCityID(int cityID) {
        idCityToFetchRestaurantsFrom = cityID;
    }

    public void setRestaurantCategory(int restaurantCategoryID) {
        fromRestaurantCategory = restaurantCategoryID;
    }

    public void setFilter(int filter) {
        restaurantFilter = filter;
    }

    /**
     * This method returns two boundaries that contain all
     * this collection's restaurant coordinates.
     * @return the boundaries that contain the collection's restaurant's
     * coordinates, null if there are no restaurants
     */
    public LatLngBounds currentCityViewWindow() {
        // Each point widens the box: restaurants at (-16.5, -68.1) and (-17.8, -63.2) give a
        // southwest corner of (-17.8, -68.1) and a northeast corner of (-16.5, -63.2); the size
        // check keeps the builder from being built with no points, which throws.
        LatLngBounds result = null;
        if (restaurantList != null && restaurantList.size() != 0) {
            LatLngBounds.Builder resultBuilder = new LatLngBounds.Builder();
            for (ObjectRestoAImage tmp : restaurantList) {
                if (tmp instanceof Restaurant) {
                    resultBuilder = resultBuilder.include(((Restaurant) tmp).getLatLng());
                }
            }
            result = resultBuilder.build();
        }
        return result;
    }

    /**
     *
     * @return list of coordinates of all restaurants in the current state of the collection
     * null if there are no restaurants in the collection
     */
    public ArrayList<LatLng> getRestaurantPositions() {
        // Unlike currentCityViewWindow, an empty list gives an empty result here rather than null;
        // only a null list gives null.
        ArrayList<LatLng> result;
        if (restaurantList == null) {
            result = null;
        } else {
            result = new ArrayList<>(restaurantList.size());
            for (ObjectRestoAImage tmp : restaurantList) {
                if (tmp instanceof Restaurant) {
                    result.add(new LatLng(((Restaurant) tmp).getLatitude(),
                            ((Restaurant) tmp).getLongitude()));
                }
            }
        }
        return result;
    }

    /**
     * Returns null before any successful load and for ids not in the latest response.
     */
    public Restaurant getRestaurant(int restaurantID) {
        listLock.lock();
        try {
            if (restaurantCollection == null) {
                return null;
            } else {
                return restaurantCollection.get(restaurantID);
            }
        } finally {
            listLock.unlock();
        }
    }

    @Override
    public ArrayList<Restaurant> getList() {
        // Only reading the reference is locked; the caller holds the same list object that the
        // next refreshInfo clears before replacing it.
        listLock.lock();
        try {
            return restaurantList;
        } finally {
            listLock.unlock();
        }
    }

    private ArrayList<Restaurant> getListCollection(){
        ArrayList<Restaurant> restaurants = new ArrayList<Restaurant>();
        for(int i=0; i<restaurantCollection.size();i++)
        {
            restaurants.add(restaurantCollection.valueAt(i));
        }
        return restaurants;
    }

    /**
     * This method reloads the restaurants from a web service
     */
    @Override
    public void refreshInfo() {
        JSONArray restaurants;
        JSONObject restaurantListJSON;

        counter = 0;
        counterAd = -1;

        listLock.lock();
        try {
            //Clear the previous list and collection so the refresh doesn't produce duplicates
            try {
                // Clearing the old list also empties it for any caller still holding it from
                // getList; before the first load the fields are null and the exception from clear
                // is swallowed.
                this.restaurantList.clear();
                restaurantCollection.clear();
            } catch (Exception e) {}


            restaurantListJSON = null;
            String configKey = Utils.appContext.getString(R.string.config_access_key);
            // The user id comes from the preferences named by the config_access_key resource, with
            // + as the fallback when none is stored, and is always the first path segment after
            // the endpoint.
            String mobileUser = Utils.appContext.getSharedPreferences(configKey, Context.MODE_PRIVATE)
                    .getString("ID_MOBILE_USER_KEY", "+");

            // Each filter picks one endpoint followed by the user id and one number, so filter 1
            // with city 3 appends the user id and then /3; the favorites request also sends the
            // city id.
            if (restaurantFilter == FILTER_BY_RESTAURANT_CATEGORY_ALL) {
                restaurantListJSON = Utils.fetchJSONObjectFromWS(WS_BASE_URL +
                        RESTAURANT_BY_CATEGORY_ALL_JSON_URL + mobileUser + "/" + Integer.toString(fromRestaurantCategory));
            } else if (restaurantFilter == FILTER_BY_RESTAURANT_CATEGORY_DELIVERY) {
                restaurantListJSON = Utils.fetchJSONObjectFromWS(WS_BASE_URL +
                        RESTAURANT_BY_CATEGORY_DELIVERY_JSON_URL + mobileUser + "/" + Integer.toString(fromRestaurantCategory));
            }
            else if (restaurantFilter == FILTER_BY_CITY) {
                restaurantListJSON = Utils.fetchJSONObjectFromWS(WS_BASE_URL
                        + RESTAURANT_BY_CITY_JSON_URL + mobileUser + "/" + Integer.toString(idCityToFetchRestaurantsFrom));
            }
            else if (restaurantFilter == FILTER_FAVORITES) {
                restaurantListJSON = Utils.fetchJSONObjectFromWS(WS_BASE_URL
                        + FAVORITE_RESTAURANTS_URL + mobileUser + "/" + Integer.toString(idCityToFetchRestaurantsFrom));

            }
            else if (restaurantFilter == FILTER_BY_RESTAURANT_OPEN) {
                restaurantListJSON = Utils.fetchJSONObjectFromWS(WS_BASE_URL +
                        RESTAURANT_BY_CATEGORY_OPEN_JSON_URL + mobileUser + "/" + Integer.toString(fromRestaurantCategory));
            }

            // No response, or a filter that matched none of the branches, leaves the list null,
            // which refreshFavorites and getRestaurantPositions treat as nothing to show.
            if (restaurantListJSON == null) {
                this.restaurantList = null;
            } else {
                try {
                    restaurants = restaurantListJSON.getJSONArray("restaurants");
                } catch (JSONException e) {
                    // A response without a restaurants array gives an empty list rather than null,
                    // with the map left empty from the clear above.
                    this.restaurantList = new ArrayList<Restaurant>();
                    return;
                }
                if (this.restaurantCollection == null) {
                    this.restaurantCollection = new SparseArray<Restaurant>();
                }
                // The argument is only an initial capacity, taken from the key count of the outer
                // object; the list grows as restaurants are added.
                this.restaurantList = new ArrayList<Restaurant>(restaurantListJSON.length());
                JSONArray restaurantJSONArray;
                JSONObject restaurantJSON;
                for (int restaurantNum = 0; restaurantNum < restaurants.length(); ++restaurantNum) {
                    try {
                        // Each element is an array whose first object is the restaurant; anything
                        // else is skipped without logging.
                        restaurantJSONArray = restaurants.getJSONArray(restaurantNum);
                        restaurantJSON = restaurantJSONArray.getJSONObject(0);
                    } catch (JSONException e) {
                        continue;
                    }
                    refreshRestaurant(restaurantJSON);



                }
            }
        } finally {
            listLock.unlock();

        }
    }

    /**
     * Needs refreshInfo to have run first, since it reads restaurantList and looks ids up in the
     * map; it only ever sets favorites to true, keeping the __isFavorite values otherwise, and
     * changes nothing for the open filter.
     */
    public void refreshFavorites(){
        JSONObject favoriteListObjectJSON;
        JSONArray favoriteListJSON;
        counter = 0;
        if (restaurantList == null) return; // the last refresh failed: no list to mark

        if (restaurantFilter == FILTER_BY_RESTAURANT_CATEGORY_ALL || restaurantFilter == FILTER_BY_RESTAURANT_CATEGORY_DELIVERY || restaurantFilter == FILTER_BY_CITY) {
            //build a string with restaurant's ID separated with ","
            StringBuilder idList =
                    new StringBuilder(restaurantList.size() * 3);
            // The id list ends with a comma, so restaurants 4 and 9 give 4,9, and it forms the
            // final path segment after the user id; three characters per id is only the builder's
            // starting capacity.
            for (ObjectRestoAImage restaurant : restaurantList) {
                if (restaurant instanceof Restaurant) {
                    idList.append(((Restaurant) restaurant).getRestaurantID()).append(",");
                }
            }
            //get user's ID number
            String configKey = Utils.appContext.getString(R.string.config_access_key);
            String mobileUser = Utils.appContext.getSharedPreferences(configKey, Context.MODE_PRIVATE)
                    .getString("ID_MOBILE_USER_KEY", "+");

            //check with the server which restaurants are favorites
            favoriteListObjectJSON = Utils.fetchJSONObjectFromWS(WS_BASE_URL
                    + FAVORITE_RESTAURANT_CHECKER_URL + mobileUser + "/" + idList );
            // A failed fetch or a response without a favorites array returns without marking
            // anything.
            if (favoriteListObjectJSON == null) {
                return;
            } else {
                try {
                    favoriteListJSON = favoriteListObjectJSON.getJSONArray("favorites");
                } catch (JSONException e) {
                    return;
                }
                int idRestaurant;
                JSONObject restaurantJSON;
                for (int restaurantNum = 0; restaurantNum < favoriteListJSON.length(); ++restaurantNum) {
                    try {
                        // Each entry wraps its data in a Favorite object whose idRestaurant is
                        // read as a string; entries missing either, or with a non-numeric id, are
                        // skipped.
                        restaurantJSON = favoriteListJSON.getJSONObject(restaurantNum).getJSONObject("Favorite");

                    } catch (JSONException e) {
                        continue;
                    }
                    try {
                        idRestaurant = Integer.valueOf(restaurantJSON.optString("idRestaurant"));
                    } catch (NumberFormatException e) {
                        continue;
                    }
                    //Set this restaurant as favorite in the local collection
                    restaurantCollection.get(idRestaurant).setFavorite(true);
                }
            }
        }
        else if(restaurantFilter == FILTER_FAVORITES) {
            //every restaurant in the favorites list is a favorite
            for (ObjectRestoAImage restaurant : restaurantList) {
                // No server call is made for this filter.
                if (restaurant instanceof Restaurant) {
                    ((Restaurant) restaurant).setFavorite(true);
                }
            }

        }

    }

    /**
     * This method refresh the information of a single
     * restaurant from the collection
     * (or create it  if it isn't there yet) from a
     * JSON representation of the restaurant
     *
     * @param restaurantJSON JSON representation of the restaurant that must be added
     */
    public void refreshRestaurant(JSONObject restaurantJSON) {
        double minPrice;
        double maxPrice;
        double shippingPrice;
        double restaurantLatitude;
        double restaurantLongitude;
        int numProducts;
        int idRestaurant;
        boolean supportsDelivery;
        boolean supportsReservations;
        String restaurantName;
        String restaurantDescription;
        String whoWeAre;
        String restaurantAddress;
        String restaurantPhone;
        String restaurantCell;
        String supportsDeliveryString;
        String supportsReservationsString;
        String firstImageURL;
        String isFavorite;
        String hourAttention;
        String termsOfService;
        // A null object, a missing or non-numeric id, bad coordinates, or a bad shipping price on
        // a delivering restaurant drops the restaurant entirely; the list and map must already
        // exist from refreshInfo.
        if (restaurantJSON != null) {
            try {
                idRestaurant = Integer.valueOf(restaurantJSON.optString("__idRestaurant"));
            } catch (NumberFormatException e) {
                return;
            }
            restaurantName = restaurantJSON.optString("__name");
            restaurantDescription = restaurantJSON.optString("__description");
            whoWeAre = restaurantJSON.optString("__whoWeAre");
            restaurantAddress = restaurantJSON.optString("__address");
            restaurantPhone = restaurantJSON.optString("__phone");
            restaurantCell = restaurantJSON.optString("__cellPhone");
            supportsDeliveryString = restaurantJSON.optString("__supportsDelivery");
            supportsReservationsString = restaurantJSON.optString("__supportsReservations");
            isFavorite = restaurantJSON.optString("__isFavorite");
            firstImageURL = restaurantJSON.optString("__imageURL");
            hourAttention = restaurantJSON.optString("hourAttention");
            termsOfService = restaurantJSON.optString("__termsOfService");

            // Delivery and reservations are true only for the exact string 1.
            supportsDelivery = supportsDeliveryString.equals("1");
            supportsReservations = supportsReservationsString.equals("1");

            if (isFavorite.equals("1"))
                isFavorite = "true";
            else
                isFavorite = "false";

            // Shipping price is parsed only for delivering restaurants; others get -1, so a bad
            // price on a restaurant without delivery does not drop it.
            try {
                restaurantLatitude = Double.valueOf(restaurantJSON.optString("__latitude"));
                restaurantLongitude = Double.valueOf(restaurantJSON.optString("__longitude"));
                if (supportsDelivery) {
                    shippingPrice = Double.valueOf(restaurantJSON.optString("__shippingPrice"));
                } else {
                    shippingPrice = -1;
                }
            } catch (NumberFormatException e) {
                return;
            }
            try {
                numProducts = Integer.valueOf(restaurantJSON.optString("__totalProducts"));
            } catch (NumberFormatException e) {
                //No valid product count: treat the restaurant as having no products
                numProducts = 0;
            }
            // Prices are read only when there are products: a count of 3 with __minPrice 12 and
            // __maxPrice 20 gives 12 and 20, while a count of 0 or an unreadable count skips both
            // price fields.
            if (numProducts == 0) {
                // -1 marks a restaurant without products
                minPrice = -1;
                maxPrice = -1;
            } else {
                try {
                    // With products, an unreadable price drops the whole restaurant, for example a
                    // count of 3 with a max price of x.
                    minPrice = Double.valueOf(restaurantJSON.optString("__minPrice"));
                    maxPrice = Double.valueOf(restaurantJSON.optString("__maxPrice"));
                } catch (NumberFormatException e) {
                    return;
                }
            }
            // When refreshInfo's clear succeeded, an existing object is found only if the same id
            // appeared earlier in this response; it is then updated in place and appended to the
            // list again.
            Restaurant restaurantToAdd = restaurantCollection.get(idRestaurant);
            if (restaurantToAdd == null) {
                restaurantToAdd = new Restaurant(idRestaurant, restaurantName, restaurantDescription, whoWeAre, restaurantAddress, restaurantPhone, restaurantCell,
                        restaurantLatitude, restaurantLongitude, numProducts, minPrice, maxPrice,
                        supportsDelivery, supportsReservations, shippingPrice, Boolean.parseBoolean(isFavorite),
                        firstImageURL, hourAttention, termsOfService);
                this.restaurantCollection.put(idRestaurant, restaurantToAdd);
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
                restaurantToAdd.setFavorite(Boolean.parseBoolean(isFavorite));
                restaurantToAdd.setFirstImageURL(firstImageURL);
                restaurantToAdd.setHourAttention(hourAttention);
                restaurantToAdd.setTermsOfService(termsOfService);

            }
            // Appended after creation or update, keeping response order.
            this.restaurantList.add(restaurantToAdd);

        }
    }

    /**
     * This method returns String Resource with the error message
     * that must be show to the user when the list is empty
     */
    @Override
    public int getEmptyListMessageID() {
        return R.string.empty_restaurant_list;
    }
}
