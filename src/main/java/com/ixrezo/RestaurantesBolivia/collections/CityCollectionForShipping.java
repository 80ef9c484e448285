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
public class CityCollectionForShipping extends ModelCollection<City> {
	private static final String CITY_JSON_URL = "/JsCities/getCitiesForShippingRestos";
	/**
	 * Created eagerly at class load, so getInstance never returns null and needs no locking.
	 */
	private static final CityCollectionForShipping INSTANCE = new CityCollectionForShipping();
	private ArrayList<City> cityList = null;
	private SparseArray<City> cityCollection = null;

	private final Lock listLock = new ReentrantLock();

	private CityCollectionForShipping() {
	}

	/**
	 * Getter for the CityCollectionForShipping instance.
	 * 
	 * @return The only instance of this class
	 */
	public static CityCollectionForShipping getInstance() {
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
		// Shares the lock with refreshInfo, so a lookup waits while a refresh, including its
		// network fetch, is running.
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
			// The lock only guards reading the field. Callers get the live list, and a later
			// refresh assigns a new list rather than changing this one.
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

			// On a failed fetch the list becomes null, but cityCollection keeps the cities from
			// earlier refreshes, so getCity can still find them.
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
			// cityCollection survives refreshes so that existing City objects are updated in
			// place. cityList is rebuilt on every refresh, in server order.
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
			double latitude;
			double longitude;
			try {
				idCity = Integer.valueOf(cityJSON.optString("idCity"));
			} catch (NumberFormatException e) {
				return;
			}
			cityName = cityJSON.optString("name");
			City cityToAdd = cityCollection.get(idCity);

			// If a coordinate fails to parse, a new city is neither stored nor listed. An existing
			// city keeps its new name but its old coordinates, because both values are parsed
			// before either setter runs.
			try {
				if (cityToAdd == null) {
					cityToAdd = new City(idCity, cityName);
longitude=parseCoordinate(cityJSON.optString("longitude"));
				
latitude=parseCoordinate(cityJSON.optString("latitude"));				

					cityToAdd.setLongitude(longitude);
					cityToAdd.setLatitude(latitude);
					cityCollection.put(idCity, cityToAdd);
				} else {
					cityToAdd.setCityName(cityName);
				
latitude=parseCoordinate(cityJSON.optString("latitude"));
longitude=parseCoordinate(cityJSON.optString("longitude"));
				
					cityToAdd.setLatitude(latitude);
					cityToAdd.setLongitude(longitude);
				}
			} catch (NumberFormatException e) {
				return;
			}
			// A city id repeated in one response is stored once but listed twice.
			cityList.add(cityToAdd);
		}
	}
	/**
	 * Maps the text "null" (what optString gives for a JSON null) and "" to 0.0. For example,
	 * "-16.5" gives -16.5, while "abc" throws NumberFormatException.
	 */
	public double parseCoordinate(String var){
		double variable;
		if (var.equals("null") || var.isEmpty()) {
			variable = 0D;
		} else {
			variable = Double.valueOf(var);
		}
		return variable;
	}
	@Override
	public int getEmptyListMessageID() {
		return R.string.empty_city_list;
	}
}
