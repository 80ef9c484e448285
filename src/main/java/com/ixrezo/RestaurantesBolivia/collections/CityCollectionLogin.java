package com.ixrezo.RestaurantesBolivia.collections;

import android.util.SparseArray;

import com.ixrezo.RestaurantesBolivia.R;
import com.ixrezo.RestaurantesBolivia.models.City;
import com.ixrezo.RestaurantesBolivia.utils.Utils;

import java.util.ArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton class in charge of downloading information from the city endpoint.
 * 
 */
public class CityCollectionLogin extends ModelCollection<City> {
	private static final String CITY_JSON_URL = "/JsCities/getCities";
	/**
	 * Created eagerly at class load, so getInstance never returns null.
	 */
	private static final CityCollectionLogin INSTANCE = new CityCollectionLogin();
	private ArrayList<City> cityList = null;
	private SparseArray<City> cityCollection = null;

	private final Lock listLock = new ReentrantLock();

	private CityCollectionLogin() {
	}

	/**
	 * Getter for the CityCollectionLogin instance.
	 * 
	 * @return The only instance of this class
	 */
	public static CityCollectionLogin getInstance() {
		return INSTANCE;
	}

	/**
	 * Gets the city in the city list with the given ID. If the current list
	 * doesn't contain any city with such ID, returns null.
	 * 
	 * @param cityID
	 * @return The City saved with the same ID, or null
	 */
	public City getCity(int cityID) {
		// Uses the same lock as refreshInfo, so lookups wait for a refresh in progress.
		listLock.lock();
		try {
			if (cityCollection == null) {
				return null;
			} else {
				return cityCollection.get(cityID);
			}
		} finally {
			listLock.unlock();
		}
	}

	@Override
	public ArrayList<City> getList() {
		listLock.lock();
		try {
			// Returns the live list. A refresh replaces the field with a new list instead of
			// changing this one.
			return cityList;
		} finally {
			listLock.unlock();
		}
	}

	@Override
	public void refreshInfo() {
		listLock.lock();
		try {
			JSONObject cityListJSON = Utils.fetchJSONObjectFromWS("http://www.dining-directory.example/admin"
					+ CITY_JSON_URL);

			// A failed fetch nulls the list but leaves cityCollection with its earlier cities.
			if (cityListJSON == null) {
				cityList = null;
				return;
			}

			JSONArray cities;
			try {
				cities = cityListJSON.getJSONArray("cities");
			} catch (JSONException e) {
				cityList = null;
				return;
			}
			// The map persists across refreshes so existing City objects are renamed in place. The
			// list is rebuilt each time.
			if (cityCollection == null) {
				cityCollection = new SparseArray<City>();
			}
			cityList = new ArrayList<City>();

			JSONObject cityJSON;
			for (int cityNum = 0; cityNum < cities.length(); cityNum++) {
				try {
					cityJSON = cities.getJSONObject(cityNum).getJSONObject(
							"City");
				} catch (JSONException e) {
					continue;
				}
				refreshCity(cityJSON);
			}
		} finally {
			listLock.unlock();
		}
	}

	/**
	 * Updates or adds a city using the information from the given JSONObject.
	 * 
	 * @param cityJSON
	 *            The JSON that contains the city information
	 */
	public void refreshCity(JSONObject cityJSON) {
		if (cityJSON != null) {
			int idCity;
			String cityName;
			try {
				idCity = Integer.valueOf(cityJSON.optString("idCity"));
			} catch (NumberFormatException e) {
				return;
			}
			cityName = cityJSON.optString("name");
			City cityToAdd = cityCollection.get(idCity);

			if (cityToAdd == null) {
				cityToAdd = new City(idCity, cityName);

				cityCollection.put(idCity, cityToAdd);
			} else {
				cityToAdd.setCityName(cityName);
			}
			// An id repeated in one response appears twice in the list.
			cityList.add(cityToAdd);
		}
	}

	@Override
	public int getEmptyListMessageID() {
		return R.string.empty_city_list;
	}
}
