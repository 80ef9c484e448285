package com.ixrezo.RestaurantesBolivia.collections;

import android.content.Context;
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
 * Singleton class in charge of downloading information from the Restaurant
 * endpoint.
 * 
 */
public class FavoriteCollection extends ModelCollection<ObjectRestoAImage> {
	/**
	 * refreshInfo picks an endpoint from these. Any other value fetches nothing and leaves the
	 * list null.
	 */
	public static final int FILTER_BY_CITY = 1;
	public static final int FILTER_BY_RESTAURANT_CATEGORY_ALL = 2;
	public static final int FILTER_BY_RESTAURANT_CATEGORY_DELIVERY = 3;
	public static final int FILTER_FAVORITES = 4;
	public static final int FILTER_BY_RESTAURANT_OPEN = 5;

	private static final String RESTAURANT_BY_CITY_JSON_URL = "/JsRestaurants/getRestaurantsByCity/";
	private static final String RESTAURANT_BY_CATEGORY_ALL_JSON_URL = "/JsRestaurants/getRestaurantsInCategoryAll/";
	private static final String RESTAURANT_BY_CATEGORY_OPEN_JSON_URL = "/JsRestaurants/getOpenRestaurants/";
	private static final String RESTAURANT_BY_CATEGORY_DELIVERY_JSON_URL = "/JsRestaurants/getRestaurantsInCategoryDelivery/";
	private static final String FAVORITE_RESTAURANTS_URL = "/JsFavorites/favoriteList/";

	private static final String FAVORITE_RESTAURANT_CHECKER_URL = "/JsFavorites/checkFavorites/";

	private static final FavoriteCollection INSTANCE = new FavoriteCollection();
	private ArrayList<ObjectRestoAImage> restaurantList = null;
	private SparseArray<Restaurant> restaurantCollection = null;
	private int restaurantFilter;
	private int idCityToFetchRestaurantsFrom;
	private int fromRestaurantCategory;
	private int counter;
	/**
	 * Starts at -1 so that the first increment reads ad index 0.
	 */
	private int counterAd = -1;
	
	/**
	 * Static and false by default, so the load callback fires on the first refresh and again only
	 * after disableLoader.
	 */
	public static boolean loadNotified;
	private final Lock listLock = new ReentrantLock();

	private FavoriteCollection() {
	}

	public void disableLoader() {
		loadNotified = false;
	}

	public static FavoriteCollection getInstance() {
		return INSTANCE;
	}

	/**
	 * Sets the city ID whose restaurants will be fetched. If the restaurant
	 * filter constant is not of city type, this value is ignored.
	 * 
	 * @param cityID
	 *            The city ID.
	 */
	public void setCityID(int cityID) {
		this.idCityToFetchRestaurantsFrom = cityID;
	}

	/**
	 * Sets the restaurant category ID whose restaurants will be fetched. If the
	 * restaurant filter constant is not of category type, this value is
	 * ignored.
	 * 
	 * @param restaurantCategoryID
	 *            The restaurant category ID.
	 */
	public void setRestaurantCategory(int restaurantCategoryID) {
		this.fromRestaurantCategory = restaurantCategoryID;
	}

	/**
	 * Sets the way the restaurants will be filtered from the API. Use the
	 * constants from this class to specify the way they should be filtered.
	 * This filter affects the output of the refreshInfo() and
	 * refreshFavorites() functions.
	 * 
	 * @param filter
	 *            Integer representing the way the restaurants should be
	 *            filtered. Accepts the FILTER_ constants of this class.
	 */
	public void setFilter(int filter) {
		this.restaurantFilter = filter;
	}

	/**
	 * Returns the coordinate bounds of the restaurants that were downloaded
	 * recently. If no restaurants have been downloaded yet, returns null.
	 * 
	 * @return
	 */
	public LatLngBounds currentCityViewWindow() {
		LatLngBounds bounds = null;
		if (restaurantList == null || restaurantList.size() == 0) {
			bounds = null;
		} else {
			LatLngBounds.Builder result = new LatLngBounds.Builder();
			for (ObjectRestoAImage tmp : restaurantList) {
				if (tmp instanceof Restaurant) {
					result = result.include(((Restaurant) tmp).getLatLng());
				}
			}
			bounds = result.build();
		}
		return bounds;
	}

	/**
	 * Removes only from the id map. restaurantList still holds the entry.
	 */
	public void removeFavorite(int idRestaurant) {
		restaurantCollection.remove(idRestaurant);
	}

	public ArrayList<LatLng> getRestaurantPositions() {
		ArrayList<LatLng> result;
		if (restaurantList == null) {
			result = null;
		} else {
			result = new ArrayList<LatLng>(restaurantList.size());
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
	 * Gets the restaurant in the restaurant list with the given ID. If the
	 * current list doesn't contain any restaurant with such ID, returns null.
	 * 
	 * @param restaurantID
	 * @return The restaurant saved with the same ID, or null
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
	public ArrayList<ObjectRestoAImage> getList() {
		listLock.lock();
		try {
			return restaurantList;
		} finally {
			listLock.unlock();
		}
	}

	/**
	 * SparseArray keeps keys sorted, so restaurants come out in ascending id order.
	 */
	private ArrayList<Restaurant> getListCollection() {
		ArrayList<Restaurant> restaurants = new ArrayList<Restaurant>();
		for (int i = 0; i < restaurantCollection.size(); i++) {
			restaurants.add(restaurantCollection.valueAt(i));
		}
		return restaurants;
	}

	/**
	 * Destroys the current lists, so they don't keep occupying space out of
	 * use.
	 */
	public void destroyCollection() {
		// The next refreshInfo recreates both structures.
		restaurantList = null;
		restaurantCollection = null;
	}

	@Override
	public void refreshInfo() {
		// counter drives ad insertion after every ten restaurants, and counterAd indexes the ad
		// list. Both restart for each refresh.
		counter = 0;
		counterAd = -1;
		String configKey = Utils.appContext
				.getString(R.string.config_access_key);
		// "+" goes into the URL path when no user id is stored.
		String idMobileUser = Utils.appContext
				.getSharedPreferences(configKey, Context.MODE_PRIVATE).getString(
						"ID_MOBILE_USER_KEY", "+");

		JSONObject restaurantListJSON = null;
		// The category id is used for the ALL, DELIVERY and OPEN filters. The city id is used
		// for CITY and FAVORITES.
		if (restaurantFilter == FILTER_BY_RESTAURANT_CATEGORY_ALL) {
			restaurantListJSON = Utils
					.fetchJSONObjectFromWS("http://www.dining-directory.example/admin"
							+ RESTAURANT_BY_CATEGORY_ALL_JSON_URL
							+ idMobileUser + "/" + fromRestaurantCategory);

		} else if (restaurantFilter == FILTER_BY_RESTAURANT_CATEGORY_DELIVERY) {
			restaurantListJSON = Utils
					.fetchJSONObjectFromWS("http://www.dining-directory.example/admin"
							+ RESTAURANT_BY_CATEGORY_DELIVERY_JSON_URL
							+ idMobileUser + "/" + fromRestaurantCategory);

		} else if (restaurantFilter == FILTER_BY_CITY) { // FILTER_BY_CITY
			restaurantListJSON = Utils
					.fetchJSONObjectFromWS("http://www.dining-directory.example/admin"
							+ RESTAURANT_BY_CITY_JSON_URL + idMobileUser
							+ "/" + idCityToFetchRestaurantsFrom);
		} else if (restaurantFilter == FILTER_FAVORITES) { // FILTER_FAVORITES
			restaurantListJSON = Utils
					.fetchJSONObjectFromWS("http://www.dining-directory.example/admin"
							+ FAVORITE_RESTAURANTS_URL + idMobileUser + "/"
							+ idCityToFetchRestaurantsFrom);
		} else if (restaurantFilter == FILTER_BY_RESTAURANT_OPEN) {
			restaurantListJSON = Utils
					.fetchJSONObjectFromWS("http://www.dining-directory.example/admin"
							+ RESTAURANT_BY_CATEGORY_OPEN_JSON_URL
							+ idMobileUser + "/" + fromRestaurantCategory);
		}

		// Only the swap of the results holds the lock, so readers don't wait for the request.
		listLock.lock();
		try {
			// Clears in place, so holders of the old list see it emptied. The exception from null
			// structures is swallowed.
			try{restaurantList.clear();
			restaurantCollection.clear();}catch(Exception e){
				// lists are null before the first load
			}
			
			// With a null list, the finally block evaluates size() on null before calling the
			// callback, so the callback is skipped and loadNotified stays unchanged.
			if (restaurantListJSON == null) {
				restaurantList = null;
				return;
			}

			JSONArray restaurants;
			try {
				restaurants = restaurantListJSON.getJSONArray("restaurants");
			} catch (JSONException e) {
				// A response without "restaurants" gives an empty list, unlike a failed fetch,
				// which gives null.
				restaurantList = new ArrayList<ObjectRestoAImage>();
				return;
			}

			if (restaurantCollection == null) {
				restaurantCollection = new SparseArray<Restaurant>();
			}
			restaurantList = new ArrayList<ObjectRestoAImage>(
					restaurantListJSON.length());

			JSONObject restaurantJSON;
			for (int restaurantNum = 0; restaurantNum < restaurants.length(); restaurantNum++) {

				try {
					// Each element is an array whose first object holds the restaurant fields.
					restaurantJSON = restaurants.getJSONArray(restaurantNum)
							.getJSONObject(0);
				} catch (JSONException e) {
					continue;
				}
				refreshRestaurant(restaurantJSON);
			}
		} finally {
			// The lock is released before the callback, so the callback runs unlocked.
			listLock.unlock();
			try {
				// The size passed here counts the mid-list ads but not the trailing ad added
				// below.
				if (!loadNotified) {
					this.finishedLoadingStores.doWhenLoadStores(restaurantList
							.size());
				}
				loadNotified = true;
				if(AdsCollectionList.getInstance()!=null)
				if (restaurantList != null && restaurantList.size() > 0) {
					// One more ad goes after the last restaurant. For 25 restaurants, ads are
					// placed after the 10th and 20th restaurants and at the end: ad indexes 0, 1
					// and 2, for a list size of 28.
					counterAd++;
					restaurantList.add(new ObjectImage(AdsCollectionList
							.getInstance().getList().get(counterAd)));
				}
			}catch(Exception e){
				// Any exception here, including one from the callback, adds a placeholder ad
				// instead.
				if (restaurantList != null) {
					restaurantList.add(new ObjectImage(new AddImage(generateId(), "void", "void")));
				}
			}
		}
	}

	/**
	 * Iterates over the list to find which of the restaurants are marked as
	 * favorites. This function is designed to be called whenever there are
	 * restaurants in the recycler views, but not for only a single restaurant.
	 * This function automatically generates the HTTP request and assigns the
	 * favorite field of the restaurants based on the result.
	 * 
	 */
	public void refreshFavorites() {
		Restaurant restaurant;
		counter = 0;
		if (restaurantList == null) return; // the last refresh failed: no list to mark
		// The OPEN filter changes nothing here. Its flags stay as "__isFavorite" set them.
		if (restaurantFilter == FILTER_BY_RESTAURANT_CATEGORY_ALL
				|| restaurantFilter == FILTER_BY_RESTAURANT_CATEGORY_DELIVERY || restaurantFilter == FILTER_BY_CITY) {
			// Assumes about three characters per id. Ids are joined with a trailing comma, so ids
			// 4 and 17 give "4,17,".
			StringBuilder idList = new StringBuilder(3 * restaurantList.size());
			for (ObjectRestoAImage tmp : restaurantList) {
				if (tmp instanceof Restaurant) {
					idList.append(((Restaurant) tmp).getRestaurantID())
							.append(",");
				}
			}
			String configKey = Utils.appContext
					.getString(R.string.config_access_key);
			String idMobileUser = Utils.appContext
					.getSharedPreferences(configKey, Context.MODE_PRIVATE).getString(
							"ID_MOBILE_USER_KEY", "+");

			JSONObject favoriteListObjectJSON;
			JSONArray favoriteListJSON;
			JSONObject jsonObject;
			int restaurantID;
			favoriteListObjectJSON = Utils
					.fetchJSONObjectFromWS("http://www.dining-directory.example/admin"
							+ FAVORITE_RESTAURANT_CHECKER_URL + idMobileUser
							+ "/" + idList);

			if (favoriteListObjectJSON == null) {
				return;
			}

			try {
				favoriteListJSON = favoriteListObjectJSON
						.getJSONArray("favorites");
			} catch (JSONException e) {
				return;
			}

			// Only ever sets flags to true. Restaurants not returned keep the flag from
			// refreshRestaurant.
			for (int favoriteNum = 0; favoriteNum < favoriteListJSON.length(); favoriteNum++) {
				try {
					jsonObject = favoriteListJSON.getJSONObject(favoriteNum)
							.getJSONObject("Favorite");
				} catch (JSONException e) {
					continue;
				}

				try {
					restaurantID = Integer.valueOf(jsonObject
							.optString("idRestaurant"));
				} catch (NumberFormatException e) {
					continue;
				}
				// Expects every returned id to be present in restaurantCollection.
				restaurant = restaurantCollection.get(restaurantID);
				restaurant.setFavorite(true);
			}
		} else if (restaurantFilter == FILTER_FAVORITES) {
			for (ObjectRestoAImage tmp : restaurantList) {
				if (tmp instanceof Restaurant) {
					((Restaurant) tmp).setFavorite(true);
				}
			}
		}
	}

	/**
	 * Updates or adds a restaurant using the information from the given
	 * JSONObject.
	 * 
	 * @param restaurantJSON
	 *            The JSON that contains the restaurant information
	 */
	public void refreshRestaurant(JSONObject restaurantJSON) {
		if (restaurantJSON != null) {
			int restaurantID;
			String restaurantName;
			String description;
			String whoWeAre;
			String address;
			String phone;
			String cell;
			double latitude;
			double longitude;
			double shippingPrice;
			int numProducts;
			double maxPrice;
			double minPrice;
			boolean supportsDelivery;
			boolean supportsReservations;
			boolean isFavorite;
			String firstImageURL;
			String hourAttention;
			String terms_of_service;
			String supportsDeliveryString;
			String supportsReservationsString;
			String isFavoriteString;
			try {
				restaurantID = Integer.valueOf(restaurantJSON
						.optString("__idRestaurant"));
			} catch (NumberFormatException e) {
				return;
			}
			restaurantName = restaurantJSON.optString("__name");
			description = restaurantJSON.optString("__description");
			whoWeAre = restaurantJSON.optString("__whoWeAre");
			address = restaurantJSON.optString("__address");
			phone = restaurantJSON.optString("__phone");
			cell = restaurantJSON.optString("__cellPhone");

			supportsDeliveryString = restaurantJSON
					.optString("__supportsDelivery");
			supportsReservationsString = restaurantJSON
					.optString("__supportsReservations");
			isFavoriteString = restaurantJSON.optString("__isFavorite");
			firstImageURL = restaurantJSON.optString("__imageURL");
			hourAttention = restaurantJSON.optString("hourAttention");
			terms_of_service = restaurantJSON
					.optString("__termsOfService");
			// Only the exact text "1" counts as true. "0", "", and "true" all read as false.
			supportsDelivery = supportsDeliveryString.equals("1") ? true
					: false;

			supportsReservations = supportsReservationsString.equals("1") ? true
					: false;
			isFavorite = isFavoriteString.equals("1") ? true : false;

			// Any failure to parse a number drops the restaurant. Missing coordinates read as ""
			// and fail, so latitude and longitude are required.
			try {
				latitude = Double.valueOf(restaurantJSON
						.optString("__latitude"));
				longitude = Double.valueOf(restaurantJSON
						.optString("__longitude"));
				if (supportsDelivery) {
					shippingPrice = Double.valueOf(restaurantJSON
							.optString("__shippingPrice"));

				} else {
					// -1 marks a restaurant without delivery. The shipping price is only parsed
					// when delivery is supported.
					shippingPrice = -1;
				}
				numProducts = 0;
				try {
					numProducts = Integer.valueOf(restaurantJSON
							.optString("__totalProducts"));
				} catch (NumberFormatException e) {
				}
				// A missing or invalid product count reads as 0, and then both prices are -1
				// without being parsed.
				if (numProducts == 0) {
					maxPrice = -1;
					minPrice = -1;
				} else {
					maxPrice = Double.valueOf(restaurantJSON
							.optString("__maxPrice"));
					minPrice = Double.valueOf(restaurantJSON
							.optString("__minPrice"));
				}
			}

			catch (NumberFormatException e) {
				return;
			}

			// refreshInfo clears the map first, so during a refresh only an id repeated in the
			// same response finds an existing object.
			Restaurant restaurantToAdd = restaurantCollection.get(restaurantID);
			if (restaurantToAdd == null) {
				restaurantToAdd = new Restaurant(restaurantID, restaurantName,
						description, whoWeAre, address, phone, cell, latitude,
						longitude, numProducts, minPrice, maxPrice,
						supportsDelivery, supportsReservations, shippingPrice,
						isFavorite, firstImageURL, hourAttention,terms_of_service);
				restaurantCollection.put(restaurantID, restaurantToAdd);
			} else {
				restaurantToAdd.setRestaurantName(restaurantName);
				restaurantToAdd.setDescription(description);
				restaurantToAdd.setWhoWeAre(whoWeAre);
				restaurantToAdd.setAddress(address);
				restaurantToAdd.setPhone(phone);
				restaurantToAdd.setCell(cell);
				restaurantToAdd.setLatitude(latitude);
				restaurantToAdd.setLongitude(longitude);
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
				// counter reaches 10 on the tenth restaurant, so the eleventh is preceded by an ad
				// and counter restarts at 1. Ads therefore separate every ten restaurants.
				if (counter == 10) {
					counterAd++;
					restaurantList.add(new ObjectImage(AdsCollectionList
							.getInstance().getList().get(counterAd)));
					counter = 1;
				} else {
					counter++;
				}
			} catch (Exception e) {

				// counterAd was incremented before the failing lookup, so that ad index is not
				// retried. A placeholder with a random id takes its place.
				if (counter == 10) {
					restaurantList.add(new ObjectImage(new AddImage(generateId(), "void", "void")));
					counter = 1;
				} else {
					counter++;
				}

			}
			restaurantList.add(restaurantToAdd);
		}
	}

	private int generateId() {
		// The result lies between 20000 and 4019999 inclusive. Ids are not checked for uniqueness.
		return (int) (Math.random() * 4000000) + 20000;
	}

	/**
	 * Receives the list size after the first refresh that completes while loadNotified is false.
	 */
	public interface FinishedLoadingStores {
		public void doWhenLoadStores(int size);
	}

	private FinishedLoadingStores finishedLoadingStores;

	public void setFinishedLoadingStores(
			FinishedLoadingStores finishedLoadingStores) {
		this.finishedLoadingStores = finishedLoadingStores;
	}

	@Override
	public int getEmptyListMessageID() {
		return R.string.empty_restaurant_list;
	}
}
