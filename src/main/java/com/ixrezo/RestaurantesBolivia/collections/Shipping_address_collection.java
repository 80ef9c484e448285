package com.ixrezo.RestaurantesBolivia.collections;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.SparseArray;

import com.ixrezo.RestaurantesBolivia.R;
import com.ixrezo.RestaurantesBolivia.models.ShippingAddress;
import com.ixrezo.RestaurantesBolivia.utils.Utils;

import java.util.ArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton that holds the shipping addresses of one mobile user. It keeps them twice: cityList in
 * server order, and cityCollection keyed by idShipping so each address object is reused across
 * refreshes.
 */
public class Shipping_address_collection extends ModelCollection<ShippingAddress> {

    // Path of the service for shipping addresses. The user id is appended to it.
    private static final String SHIPPING_ADDRESS_LIST = "/JsShipping2/shippingList/";

    /*****************************************COLLECTION*****************************************/
    /*------------------------------------------------------------------------------------------
     * 
     * This class will manage addresses. It will offer a single point of access to addresses.
     * 
     *-----------------------------------------------------------------------------------------*/
	private static final Shipping_address_collection INSTANCE = new Shipping_address_collection();
    
    /*****************************************MEMBERS*****************************************/
    /*------------------------------------------------------------------------------------------
     * 
     * The Collections of addresses. The ArrayList is the main one, and we provide an SparseArray
     * for random access.
     * 
     *-----------------------------------------------------------------------------------------*/
    private ArrayList<ShippingAddress> cityList 			= null;
    /**
     * Created once and never cleared. An address the server stops sending stays here, so getCity
     * can still return it after it has left cityList.
     */
    private SparseArray<ShippingAddress> cityCollection 	= null;
    /**
     * False while a refresh runs and after a failed one. It becomes true only after the whole
     * array has been parsed.
     */
    private boolean containList								= false;
    /**
     * Every outcome of refreshInfo calls this listener, so it must be set before the first
     * refresh.
     */
    private LoadShippingAddress loadShippingAddress;
    /**
     * Appended to the service path. It must be set before refreshInfo.
     */
    private String idMobileUser;
    
    /**
     * Add addresses in order to the list.
     */
    public void setIdMobileUser(String idMobileUser) {
		this.idMobileUser = idMobileUser;
	}

	/**
	 * Guards cityList and cityCollection in getCity, getList and refreshInfo.
	 */
	private final Lock listLock	= new ReentrantLock();


    /*****************************************CONSTRUCTOR*****************************************/
    /*------------------------------------------------------------------------------------------
     * 
     * Because we use the Singleton pattern, it has a private constructor.
     * 
     *-----------------------------------------------------------------------------------------*/
    private Shipping_address_collection() {
    }
    
    /**
	 * @return the single instance of this collection
	 */
	public static Shipping_address_collection getInstance() {
		return INSTANCE;
	}


    /*****************************************UTILS*****************************************/
    /*------------------------------------------------------------------------------------------
     * 
     * Get a city from the collection, given its idcity.
     * 
     *-----------------------------------------------------------------------------------------*/
    
    public ShippingAddress getCity(int cityID) {
        // Returns null until the first refresh has read a "shipping" array, and for any unknown
        // id.
        this.listLock.lock();
        try {
            if (this.cityCollection == null) {
                return null;
            }
            return this.cityCollection.get(cityID);
        } 
        finally {
        	this.listLock.unlock();
        }
    }

    /*****************************************************************************************/
    /**
     * Remove an specific object
     * @param idShippingAddress the address to remove
     */
    public void removeObject(ShippingAddress idShippingAddress) {
    	this.listLock.lock();
    	try {
			if (!this.cityList.isEmpty()) {
				this.cityList.remove(idShippingAddress);
				this.cityCollection.remove(idShippingAddress.getIdShippingAddress());
			}
		} 
    	catch (Exception e) {
		}  
    	finally {
    		this.listLock.unlock();
    	}
	}
    
    /*****************************************************************************************/
    /**
     * Gets the flag to know if the list is populated.
     */
	public boolean getContainList(){
		return this.containList;
	}
	
	/*****************************************************************************************/
	 /**
     * Return the list of addresses to this collection.
     * AT THIS MOMENT, the list is not filtered.
     * @return the list of addresses
     */
    @Override
	public ArrayList<ShippingAddress> getList() {
        this.listLock.lock();
        try {
            // The lock only covers reading the reference. Callers get the live list. A later
            // refresh swaps in a new list rather than changing this one, and the list is null
            // after an empty response.
            return this.cityList;
        }
        finally {
        	this.listLock.unlock();
        }
    }

	/*****************************************************************************************/
    /**
     * Method used to get the addresses from the server and refresh the collection.
     */
    @Override
    public void refreshInfo() {
        String citiesURL;
        JSONObject cityListJSON;
        // The lock is held for the whole fetch and parse, so getCity and getList wait until the
        // refresh ends.
        this.listLock.lock();
        try {
        	containList = false;
            // For example, user id "42" gives ".../admin/JsShipping2/shippingList/42".
            citiesURL = "https://www.shop-service.example/admin" + SHIPPING_ADDRESS_LIST +this.idMobileUser;
            cityListJSON = Utils.fetchJSONObjectFromWS(citiesURL);
            if (cityListJSON == null) {
                // Null rather than empty, so getList returns null after this failure.
                this.cityList = null;
                loadShippingAddress.doWhenFailedLoadAddress();
                return;
            }
            JSONArray cities;
            try {
            	cities = cityListJSON.getJSONArray("shipping");
            } 
            catch (JSONException e) {
            	loadShippingAddress.doWhenFailedLoadAddress();
            	// Unlike a null response, a missing "shipping" array leaves an empty list.
            	this.cityList = new ArrayList<ShippingAddress>();
                return;
            }
            if (this.cityCollection == null) {
                this.cityCollection = new SparseArray<ShippingAddress>();
            }
            this.cityList = new ArrayList<ShippingAddress>();
            for (int cityNum = 0; cityNum < cities.length(); cityNum++) {
            	JSONObject cityJSON;
            	JSONObject tagCityJSON;
                try {
                	// Each element needs both a "Shipping" and a "City" object. If either is
                	// missing, that element is skipped without any callback.
                	cityJSON = cities.getJSONObject(cityNum).getJSONObject("Shipping");
                    tagCityJSON = cities.getJSONObject(cityNum).getJSONObject("City");
                }
                catch (JSONException e) {
                    continue;
                }
                this.refreshCity(cityJSON,tagCityJSON);
            }
            containList = true;
            // Runs on the refreshing thread while the lock is still held.
            loadShippingAddress.doWhenFinishedLoadAddress();
        }
        finally {
        	this.listLock.unlock();
        }
    }
    
    /*****************************************************************************************/
    /**
     * @param loadShippingAddress the loadShippingAddress to set
     */
    public void setLoadShippingAddress(LoadShippingAddress loadShippingAddress) {
		this.loadShippingAddress = loadShippingAddress;
	}
    
    /**
     * Each refreshInfo call ends in exactly one of these two callbacks.
     */
    public interface LoadShippingAddress {
    	void doWhenFinishedLoadAddress();
    	void doWhenFailedLoadAddress();
    }

	/*****************************************************************************************/
    /**
     * Refresh info for a given address. If it does not exist, create it
     * @param cityJSON the address data
     * @param tagCity the city data of the address
     */
    public void refreshCity(JSONObject cityJSON,JSONObject tagCity) {
        // Relies on refreshInfo having created cityCollection and cityList. optString gives "" for
        // a missing key, so a missing numeric field throws NumberFormatException. The address is
        // then not added to the list. An existing address keeps the fields already set before the
        // failing one.
        String idCity;
        ShippingAddress cityToAdd;
        if (cityJSON != null) {
        	try {
                idCity = cityJSON.optString("idShipping");
                cityToAdd = this.cityCollection.get(Integer.valueOf(idCity));
                // If the city does not exist, we create it and add it to the collection
                if (cityToAdd == null) {
                	cityToAdd = new ShippingAddress(Integer.valueOf(idCity), cityJSON.optString("name"), cityJSON.optString("address"),
                			tagCity.optString("cityName"), Integer.valueOf(cityJSON.optString("number")),
                			cityJSON.optString("phone"), Double.valueOf(cityJSON.optString("latitude")),
                			Double.parseDouble(cityJSON.optString("longitude")), cityJSON.optString("aditional"),
                			cityJSON.optString("area"), Integer.valueOf(cityJSON.optString("preferred")));
                	
                	//If it's the preferred option, set it as default
					if(cityToAdd.getPreferred() == 1){
						// If several addresses are marked preferred, the last one in server order
						// ends up as the default.
						Utils.setShippingAddress(cityToAdd);
						SharedPreferences pref = Utils.appContext.getSharedPreferences(Utils.appContext.getString(R.string.config_access_key), Context.MODE_PRIVATE);
						SharedPreferences.Editor userPreferencesEditor = pref.edit();
						userPreferencesEditor.putString("ID_SHIPPING_ADDRESS", String.valueOf(cityToAdd.getIdShippingAddress()));
						userPreferencesEditor.commit();
					}
                	// Only new addresses are inserted. An existing one is updated in place, so
                	// other references to it see the new values.
                	this.cityCollection.put(Integer.valueOf(idCity), cityToAdd);
                }
                // If the address exists, we refresh its info
                else {
                	cityToAdd.setAddress(cityJSON.optString("address"));
                	cityToAdd.setName(cityJSON.optString("name"));
                	cityToAdd.setZone(cityJSON.optString("area"));
                	cityToAdd.setCity(tagCity.optString("cityName"));
                	cityToAdd.setNumber(Integer.valueOf(cityJSON.optString("number")));
                	cityToAdd.setPhone(cityJSON.optString("phone"));
                	cityToAdd.setLatitude(Double.valueOf(cityJSON.optString("latitude")));
                	cityToAdd.setLongitude(Double.valueOf(cityJSON.optString("longitude")));
                	cityToAdd.setAditional(cityJSON.optString("aditional"));
                	cityToAdd.setPreferred(Integer.valueOf(cityJSON.optString("preferred")));
                	
                	//If it's the preferred option, set it as default
					if(cityToAdd.getPreferred() == 1){
						Utils.setShippingAddress(cityToAdd);
						SharedPreferences pref = Utils.appContext.getSharedPreferences(Utils.appContext.getString(R.string.config_access_key), Context.MODE_PRIVATE);
						SharedPreferences.Editor userPreferencesEditor = pref.edit();
						userPreferencesEditor.putString("ID_SHIPPING_ADDRESS", String.valueOf(cityToAdd.getIdShippingAddress()));
						userPreferencesEditor.commit();
					}
                }
                // Reached only when every numeric field parsed.
                this.cityList.add(cityToAdd);
            }
        	catch (NumberFormatException e) {
        		e.printStackTrace();
        	}
        }
    }

	@Override
	public int getEmptyListMessageID() {
		return R.string.empty_shipping_address_list;
	}
}
