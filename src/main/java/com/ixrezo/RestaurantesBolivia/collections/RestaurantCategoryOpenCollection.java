/*
 * Holds the categories of one city from the open-restaurants endpoint, as one shared instance.
 * refreshInfo appends the current city id, 0 until setCurrentCityID sets it, to the request URL,
 * so the id must be set before a refresh. Under listLock, refreshInfo walks the response's
 * "categories" array and passes each object to refreshRestaurantCategory. That method keeps one
 * object per id in the lookup across refreshes and appends it to a freshly built list. The empty
 * message is shared with the all-categories view.
 */
package com.ixrezo.RestaurantesBolivia.collections;

import android.util.SparseArray;

import com.ixrezo.RestaurantesBolivia.R;
import com.ixrezo.RestaurantesBolivia.models.RestaurantCategory;
import com.ixrezo.RestaurantesBolivia.utils.Utils;

import java.util.ArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RestaurantCategoryOpenCollection extends ModelCollection<RestaurantCategory> {
    private static final RestaurantCategoryOpenCollection INSTANCE = new RestaurantCategoryOpenCollection();
    private static final String RESTAURANT_CATEGORIES_OPEN_JSON_URL = "/JsRestaurantCategories/getRestosCategoriesOpen/";

    private ArrayList<RestaurantCategory> restaurantCategoryList = null;
    private SparseArray<RestaurantCategory> restaurantCategoryCollection = null;
    private final Lock listLock = new ReentrantLock();
    /**
     * Used only as the last segment of the request URL.
     */
    private int currentCityID;

    private RestaurantCategoryOpenCollection() {
        //NOP
    }

    public void setCurrentCityID(int currentCityID) {
        this.currentCityID = currentCityID;
    }

    public static RestaurantCategoryOpenCollection getInstance() {
        return INSTANCE;
    }

    /**
     * Null before the lookup exists or for an id that no refresh has delivered.
     */
    public RestaurantCategory getRestaurantCategory(int restaurantCategoryID) {
        listLock.lock();
        try {
            return restaurantCategoryCollection == null ? null : restaurantCategoryCollection.get(restaurantCategoryID);
        }
        finally {
            listLock.unlock();
        }
    }

    @Override
    public ArrayList<RestaurantCategory> getList() {
        listLock.lock();
        try {
            // Returns the current list object, which each refresh replaces; null signals a failed
            // fetch.
            return restaurantCategoryList;
        }
        finally {
            listLock.unlock();
        }
    }

    @Override
    public void refreshInfo() {
        listLock.lock();
        try {
            final JSONObject restaurantCategoryListJSON = Utils.fetchJSONObjectFromWS("http://www.food-orders.example/admin" + RESTAURANT_CATEGORIES_OPEN_JSON_URL + currentCityID);
            // Only a null fetch result counts as failure and nulls the list; a response without
            // "categories" leaves an empty list.
            if (restaurantCategoryListJSON == null) {
                restaurantCategoryList = null;
                return;
            }

            final JSONArray restaurantCategories;
            try {
                restaurantCategories = restaurantCategoryListJSON.getJSONArray("categories");
            }
            catch (JSONException e) {
                restaurantCategoryList = new ArrayList<RestaurantCategory>();
                return;
            }


            // Never cleared, so categories from earlier refreshes or other cities remain reachable
            // by id.
            if (restaurantCategoryCollection == null) {
                restaurantCategoryCollection = new SparseArray<RestaurantCategory>();
            }

            // Non-object entries are skipped, so the list can hold fewer items than the array.
            restaurantCategoryList = new ArrayList<RestaurantCategory>();
            for (int restaurantCategoryNum = 0; restaurantCategoryNum < restaurantCategories.length(); restaurantCategoryNum ++) {
                final JSONObject restaurantCategoryJSON;
                try {
                    restaurantCategoryJSON = restaurantCategories.getJSONObject(restaurantCategoryNum);
                }
                catch (JSONException e) {
                    continue;
                }
                refreshRestaurantCategory(restaurantCategoryJSON);
            }
        }
        finally {
            listLock.unlock();
        }
    }

    /**
     * Reads id and name from the "RestaurantCategory" object and the restaurant count from the
     * object under key "0"; a missing part or an unparseable number discards the entry. It writes
     * into both structures, which refreshInfo creates before calling it under the lock.
     */
    public void refreshRestaurantCategory(JSONObject restaurantCategoryJSON) {
        if (restaurantCategoryJSON == null) {
            return;
        }

        final JSONObject restaurantCategoryObjectJSON;
        final JSONObject restaurantCategoryExtraJSON;
        try {
            restaurantCategoryObjectJSON = restaurantCategoryJSON.getJSONObject("RestaurantCategory");
            restaurantCategoryExtraJSON = restaurantCategoryJSON.getJSONObject("0");
        }
        catch(JSONException e) {
            return;
        }
        if (restaurantCategoryExtraJSON == null || restaurantCategoryObjectJSON == null) {
            return;
        }

        int idRestaurantCategory;
        int numRestaurantsToAdd;

        try {
            idRestaurantCategory = Integer.valueOf(
                    restaurantCategoryObjectJSON.optString("idRestaurantCategory"));

            numRestaurantsToAdd = Integer.valueOf(
                    restaurantCategoryExtraJSON.optString("totalRestaurants"));

        }
        catch (NumberFormatException e) {
            return;
        }

        // The stored object is updated rather than replaced: id 6 seen earlier with 10 restaurants
        // and now sent as "12" becomes count 12 on the same object.
        RestaurantCategory restaurantCategoryToAdd = restaurantCategoryCollection.get(idRestaurantCategory);
        if (restaurantCategoryToAdd == null) {
            String name;

            name = restaurantCategoryObjectJSON.optString("name");
            restaurantCategoryToAdd = new RestaurantCategory(idRestaurantCategory,
                    name,
                    numRestaurantsToAdd);

            restaurantCategoryCollection.put(idRestaurantCategory, restaurantCategoryToAdd);
        }
        else {
            String name;
            name = restaurantCategoryObjectJSON.optString("name");

            restaurantCategoryToAdd.setName(name);
            restaurantCategoryToAdd.setNumRestaurants(numRestaurantsToAdd);
        }

        // One append per accepted entry, so a repeated id in one response shows up twice as the
        // same object.
        restaurantCategoryList.add(restaurantCategoryToAdd);
    }

    @Override
    public int getEmptyListMessageID() {
        return R.string.empty_restaurant_category_list;
    }
}
