/*
 * Keeps one shared, paged set of restaurants fetched from a web service. A request is either a
 * category listing or a single restaurant looked up by id together with the device's user id.
 * Callers set the query fields through the setters, then call refreshInfo, which holds listLock
 * while it fetches, reads the "restaurants" array and hands each element to refreshRestaurant.
 * refreshRestaurant builds or updates a Restaurant in a map keyed by id and appends it to the
 * ordered list that getList returns. Page zero starts a new list while later pages append, and
 * after a parsed response the registered listener is told the load finished.
 */
package com.ixrezo.RestaurantesBolivia.collections;

import android.util.Base64;
import android.util.SparseArray;

import com.ixrezo.RestaurantesBolivia.R;
import com.ixrezo.RestaurantesBolivia.models.Restaurant;
import com.ixrezo.RestaurantesBolivia.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is used to wrap the JSON returned by a
 * web service to a RestaurantFinder object
 */
public class RestaurantFinderCollection extends ModelCollection<Restaurant> {

    /**
     * Listener that refreshInfo notifies when a load has finished; it is set through
     * setOnFinishedLoadingResto or the public field.
     */
    public interface OnFinishedLoadingResto {
        void onFinishedResto();
    }

    private static final String WS_BASE_URL = "http://www.restaurants-app.example/admin";
    private static final String PRODUCTS_JSON_URL = "/JsProducts/getProductsPaginate/";
    private static final String RESTAURANT_JSON_URL_SEARCH = "/JsRestaurants/getSpecificResto/";
    /**
     * Single shared instance created when the class loads; the private constructor keeps it the
     * only one, so every caller sees the same query fields and results.
     */
    private static final RestaurantFinderCollection INSTANCE =
            new RestaurantFinderCollection();
    /**
     * Ordered results for display: null after a failed fetch, otherwise grows page by page, and
     * may hold the same Restaurant twice when an id repeats across pages.
     */
    private ArrayList<Restaurant> restaurantList = null;
    /**
     * Lookup by restaurant id; created on the first successful parse and never cleared, so a
     * Restaurant object is reused and updated across refreshes and pages.
     */
    private SparseArray<Restaurant> restaurantCollection = null;
    /**
     * Guards the list and map references in refreshInfo and the getters; refreshRestaurant takes
     * no lock of its own.
     */
    private final Lock listLock = new ReentrantLock();
    private int restaurantCategoryId;
    /**
     * Page index sent to the server; the value 0 also tells refreshInfo to start a new list
     * instead of appending.
     */
    private int numPage;
    private int sizePage = 5; // number of items loaded per page
    private String criteria;
    private int idRestaurant;
    public OnFinishedLoadingResto onFinishedLoadingResto;
    private boolean listProduct = true ; //true if we're looking for restaurants in listProduct, false if we're looking for a specific restaurant
    private int idCity;
    private String idMobileUser;  //ID of mobile device, to check if user favorite or not



    private RestaurantFinderCollection() {
    }

    public static RestaurantFinderCollection getInstance() {
        return INSTANCE;
    }



    public void setIdMobileUser(String mobileUser) {
        this.idMobileUser = mobileUser;
    }

    public String getIdMobileUser() {
        return this.idMobileUser;
    }


    public void setProductCategoryID(int productCategoryID) {
        restaurantCategoryId = productCategoryID;
    }

    public void setNumPage(int numPage){
        this.numPage = numPage;
    }

    public void setSizePage(int sizePage){
        this.sizePage = sizePage;
    }

    public void setIdCity(int city){
        this.idCity = city;
    }

    public int getIdCity(){
        return this.idCity;
    }

    public void setIdRestaurant(int idRestaurant){
        this.idRestaurant = idRestaurant;

    }
    /**
     * Returns null both before any successful load and when the id is not among the restaurants
     * loaded so far.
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

    public void setListProduct(boolean value){
        this.listProduct = value;
    }


    public boolean getListProduct(){
        return this.listProduct;
    }


    @Override
    public ArrayList<Restaurant> getList() {
        // The lock only covers reading the reference; the caller gets the same list object that
        // later page loads append to.
        listLock.lock();
        try {
            return restaurantList;
        } finally {
            listLock.unlock();
        }
    }


    /**
     * Trims the text, takes its UTF-8 bytes and encodes them as URL-safe Base64 on a single line;
     * if the encoding throws, the previous criteria value stays.
     */
    public void setSearchCriteria(String criteria){
        try {
            this.criteria = Base64.encodeToString(criteria.trim().getBytes("UTF-8"), Base64.URL_SAFE | Base64.NO_WRAP);
        }catch (UnsupportedEncodingException ex){}

    }

    public void setOnFinishedLoadingResto(OnFinishedLoadingResto finished){
        this.onFinishedLoadingResto = finished;

    }

    /**
     * Writes the same field as setNumPage; setting 0 makes the next refreshInfo replace the list
     * rather than extend it.
     */
    public void setSearchResultPage(int numPage){
        this.numPage = numPage;

    }




    /**
     * This method reloads the products from a web service
     */
    @Override
    public void refreshInfo() {
        JSONArray restaurants;
        JSONObject restaurantListJson;
        listLock.lock();
        try {
            // A listing request puts category, page and size as path segments, so category 7, page
            // 2 and size 5 end the path with 7/2/5; the single lookup puts the restaurant id and
            // then the mobile user id.
            if (listProduct) {
                restaurantListJson = Utils.fetchJSONObjectFromWS(WS_BASE_URL + PRODUCTS_JSON_URL
                        + Integer.toString(restaurantCategoryId) + "/" + Integer.toString(numPage) + "/" + Integer.toString(sizePage));
            } else {
                restaurantListJson = Utils.fetchJSONObjectFromWS(WS_BASE_URL + RESTAURANT_JSON_URL_SEARCH + Integer.toString(idRestaurant) + "/" + idMobileUser );
            }
            // A failed fetch sets the list to null and returns without the callback; the map keeps
            // its earlier entries.
            if (restaurantListJson == null) {
                this.restaurantList = null;
                return;
            } else {
                try {
                    restaurants = restaurantListJson.getJSONArray("restaurants");
                } catch (JSONException e) {
                    // A response without a restaurants array empties the list only on page zero;
                    // on a later page the pages already loaded stay, and the call ends without the
                    // callback.
                    if (numPage == 0) {
                        this.restaurantList = new ArrayList<Restaurant>();
                    }
                    return;
                }
                if (this.restaurantCollection == null) {
                    this.restaurantCollection = new SparseArray<Restaurant>();
                }
                // The null check also covers a later page requested after a failed fetch, which
                // then starts a fresh list.
                if (numPage == 0 || this.restaurantList == null) {
                    this.restaurantList = new ArrayList<Restaurant>();
                }
                JSONArray fullRestauranteJson;
                for (int restaurantNum = 0; restaurantNum < restaurants.length(); restaurantNum++) {
                    try {
                        // Each element is itself an array whose first object is the restaurant;
                        // elements that are not arrays are logged and skipped.
                        fullRestauranteJson = restaurants.getJSONArray(restaurantNum);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        continue;
                    }
                    refreshRestaurant(fullRestauranteJson);
                }
            }
        }finally {
            listLock.unlock();
        }
        // Called after the lock is released, and only on the path where the restaurants array was
        // read.
        onFinishedLoadingResto.onFinishedResto();
    }

    /**
     * Turns the first object of one result element into a Restaurant, using the map and list that
     * refreshInfo creates first; an unreadable first object or a missing or non-numeric
     * __idRestaurant leaves everything unchanged.
     */
    public void refreshRestaurant(JSONArray restaurant) {
        int idRestaurant;
        JSONObject restaurantJson = null;
        try {
            restaurantJson = restaurant.getJSONObject(0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (restaurantJson != null) {
            try {
                idRestaurant = Integer.valueOf(restaurantJson.optString("__idRestaurant"));
            } catch (NumberFormatException e) {
                return;
            }
            String restauranteName = restaurantJson.optString("__name");
            String restauranteAddress = restaurantJson.optString("__address");
            String restaurantePhone = restaurantJson.optString("__phone");
            String restaurantCell = restaurantJson.optString("__cellPhone");
            String restaurantLatitude = restaurantJson.optString("__latitude");
            String restaurantLongitude = restaurantJson.optString("__longitude");
            String restaurantDescription = restaurantJson.optString("__description");
            String restaurantWhoWeAre = restaurantJson.optString("__whoWeAre");
            String restaurantShippingPrice = restaurantJson.optString("__shippingPrice");
            String restaurantSupportDelivery = restaurantJson.optString("__supportsDelivery");
            String restaurantIsFavorite = restaurantJson.optString("__isFavorite");
            String supportReservations = restaurantJson.optString("__supportsReservations");

            // The three flags count as true only for the exact string 1; any other value,
            // including a missing key, becomes false.
            if ( restaurantSupportDelivery.equals("1")  ){
                restaurantSupportDelivery = "true";
            }
            else {
                restaurantSupportDelivery = "false";
            }
            if ( restaurantIsFavorite.equals("1") ){
                restaurantIsFavorite =  "true";
            }
            else {
                restaurantIsFavorite ="false";
            }
            if ( supportReservations.equals("1")) {
                supportReservations = "true";
            }
            else {
                supportReservations = "false";
            }

            String imageUrl = restaurantJson.optString("__imageURL");
            String totalProducts = restaurantJson.optString("__totalProducts");
            String minPrice = restaurantJson.optString("__minPrice");
            String maxPrice = restaurantJson.optString("__maxPrice");
            String termService = restaurantJson.optString("__termsOfService");
            String hourAttention = restaurantJson.optString("hourAttention");

            double maxprice;
            double minprice;
            double latitude;
            double longitude;
            int numproduct;
            double shippingprice = 0;

            // Prices and product count are parsed together, so one bad value zeroes all three: a
            // max of 12.5, a min of 8 and a count of abc give 0, 0 and 0.
            try {
                maxprice = Double.parseDouble(maxPrice);
                minprice = Double.parseDouble(minPrice);
                numproduct = Integer.parseInt(totalProducts);
            }
            catch (Exception ex) {
                maxprice = 0;
                minprice = 0;
                numproduct = 0;
            }
            // Latitude and longitude likewise both fall back to 0 if either fails to parse.
            try {
                latitude = Double.parseDouble(restaurantLatitude);
                longitude = Double.parseDouble(restaurantLongitude);
            }
            catch (Exception ex) {
                latitude = 0;
                longitude = 0;
            }
            // A bad or missing shipping price keeps the initial 0.
            try {
                shippingprice = Double.parseDouble(restaurantShippingPrice);
            }
            catch (Exception ex) {
            }

            // An id already in the map is updated in place, so earlier references to that
            // Restaurant see the new values.
            Restaurant restaurantToAdd = restaurantCollection.get(idRestaurant);
            if (restaurantToAdd == null) {
                restaurantToAdd = new Restaurant(idRestaurant, restauranteName,restaurantDescription, restaurantWhoWeAre, restauranteAddress, restaurantePhone, restaurantCell,latitude, longitude,
                        numproduct, minprice, maxprice, Boolean.parseBoolean(restaurantSupportDelivery), Boolean.parseBoolean(supportReservations), shippingprice, Boolean.parseBoolean(restaurantIsFavorite), imageUrl, hourAttention, termService);
                restaurantCollection.put(idRestaurant, restaurantToAdd);
            } else {
                restaurantToAdd.setRestaurantName(restauranteName);
                restaurantToAdd.setAddress(restauranteAddress);
                restaurantToAdd.setPhone(restaurantePhone);
                restaurantToAdd.setCell(restaurantCell);
                restaurantToAdd.setLatitude(latitude);
                restaurantToAdd.setLongitude(longitude);
                restaurantToAdd.setWhoWeAre(restaurantWhoWeAre);
                restaurantToAdd.setShippingPrice(shippingprice);
                restaurantToAdd.setSupportsDelivery(Boolean.parseBoolean(restaurantSupportDelivery));
                restaurantToAdd.setFavorite(Boolean.parseBoolean(restaurantIsFavorite));
                restaurantToAdd.setSupportsReservations(Boolean.parseBoolean(supportReservations));
                restaurantToAdd.setFirstImageURL(imageUrl);
                restaurantToAdd.setNumProducts(numproduct);
                restaurantToAdd.setMinPrice(minprice);
                restaurantToAdd.setMaxPrice(maxprice);
                restaurantToAdd.setHourAttention(hourAttention);
                restaurantToAdd.setTermsOfService(termService);


            }
            // Appended whether new or updated, in the order of the response.
            this.restaurantList.add(restaurantToAdd);
        }
    }



    /**
     *This method returns the string resource with the error message that
     *that must be show to the user if the model is empty
     */
    @Override
    public int getEmptyListMessageID() {
        return R.string.empty_product_list_finder;
    }
}
