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
 * Singleton that holds the shipping addresses of one mobile user. It keeps them twice: addressList in
 * server order, and addressCollection keyed by idShipping so each address object is reused across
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
    private ArrayList<ShippingAddress> addressList 			= null;
    /**
     * Created once and never cleared. An address the server stops sending stays here, so getAddress
     * can still return it after it has left addressList.
     */
    private SparseArray<ShippingAddress> addressCollection 	= null;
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
	 * Guards addressList and addressCollection in getAddress, getList and refreshInfo.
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
    
    public ShippingAddress getAddress(int addressID) {
        // Returns null until the first refresh has read a "shipping" array, and for any unknown
        // id.
        this.listLock.lock();
        try {
            if (this.addressCollection == null) {
                return null;
            }
            return this.addressCollection.get(addressID);
        } 
        finally {
        	this.listLock.unlock();
        }
    }

    /*****************************************************************************************/
    /**
     * Remove an specific object
     * @param shippingAddress the address to remove
     */
    public void removeObject(ShippingAddress shippingAddress) {
    	this.listLock.lock();
    	try {
			if (!this.addressList.isEmpty()) {
				this.addressList.remove(shippingAddress);
				this.addressCollection.remove(shippingAddress.getIdShippingAddress());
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
            return this.addressList;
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
        String addressesURL;
        JSONObject addressListJSON;
        // The lock is held for the whole fetch and parse, so getAddress and getList wait until the
        // refresh ends.
        this.listLock.lock();
        try {
        	containList = false;
            // For example, user id "42" gives ".../admin/JsShipping2/shippingList/42".
            addressesURL = "https://www.shop-service.example/admin" + SHIPPING_ADDRESS_LIST +this.idMobileUser;
            addressListJSON = Utils.fetchJSONObjectFromWS(addressesURL);
            if (addressListJSON == null) {
                // Null rather than empty, so getList returns null after this failure.
                this.addressList = null;
                loadShippingAddress.doWhenFailedLoadAddress();
                return;
            }
            JSONArray addresses;
            try {
            	addresses = addressListJSON.getJSONArray("shipping");
            } 
            catch (JSONException e) {
            	loadShippingAddress.doWhenFailedLoadAddress();
            	// Unlike a null response, a missing "shipping" array leaves an empty list.
            	this.addressList = new ArrayList<ShippingAddress>();
                return;
            }
            if (this.addressCollection == null) {
                this.addressCollection = new SparseArray<ShippingAddress>();
            }
            this.addressList = new ArrayList<ShippingAddress>();
            for (int addressNum = 0; addressNum < addresses.length(); addressNum++) {
            	JSONObject addressJSON;
            	JSONObject tagCityJSON;
                try {
                	// Each element needs both a "Shipping" and a "City" object. If either is
                	// missing, that element is skipped without any callback.
                	addressJSON = addresses.getJSONObject(addressNum).getJSONObject("Shipping");
                    tagCityJSON = addresses.getJSONObject(addressNum).getJSONObject("City");
                }
                catch (JSONException e) {
                    continue;
                }
                this.refreshAddress(addressJSON,tagCityJSON);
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
     * @param addressJSON the address data
     * @param tagCity the city data of the address
     */
    public void refreshAddress(JSONObject addressJSON,JSONObject tagCity) {
        // Relies on refreshInfo having created addressCollection and addressList. optString gives "" for
        // a missing key, so a missing numeric field throws NumberFormatException. The address is
        // then not added to the list. An existing address keeps the fields already set before the
        // failing one.
        String idShipping;
        ShippingAddress addressToAdd;
        if (addressJSON != null) {
        	try {
                idShipping = addressJSON.optString("idShipping");
                addressToAdd = this.addressCollection.get(Integer.valueOf(idShipping));
                // If the city does not exist, we create it and add it to the collection
                if (addressToAdd == null) {
                	addressToAdd = new ShippingAddress(Integer.valueOf(idShipping), addressJSON.optString("name"), addressJSON.optString("address"),
                			tagCity.optString("cityName"), Integer.valueOf(addressJSON.optString("number")),
                			addressJSON.optString("phone"), Double.valueOf(addressJSON.optString("latitude")),
                			Double.parseDouble(addressJSON.optString("longitude")), addressJSON.optString("aditional"),
                			addressJSON.optString("area"), Integer.valueOf(addressJSON.optString("preferred")));
                	
                	//If it's the preferred option, set it as default
					if(addressToAdd.getPreferred() == 1){
						// If several addresses are marked preferred, the last one in server order
						// ends up as the default.
						Utils.setShippingAddress(addressToAdd);
						SharedPreferences pref = Utils.appContext.getSharedPreferences(Utils.appContext.getString(R.string.config_access_key), Context.MODE_PRIVATE);
						SharedPreferences.Editor userPreferencesEditor = pref.edit();
						userPreferencesEditor.putString("ID_SHIPPING_ADDRESS", String.valueOf(addressToAdd.getIdShippingAddress()));
						userPreferencesEditor.commit();
					}
                	// Only new addresses are inserted. An existing one is updated in place, so
                	// other references to it see the new values.
                	this.addressCollection.put(Integer.valueOf(idShipping), addressToAdd);
                }
                // If the address exists, we refresh its info
                else {
                	addressToAdd.setAddress(addressJSON.optString("address"));
                	addressToAdd.setName(addressJSON.optString("name"));
                	addressToAdd.setZone(addressJSON.optString("area"));
                	addressToAdd.setCity(tagCity.optString("cityName"));
                	addressToAdd.setNumber(Integer.valueOf(addressJSON.optString("number")));
                	addressToAdd.setPhone(addressJSON.optString("phone"));
                	addressToAdd.setLatitude(Double.valueOf(addressJSON.optString("latitude")));
                	addressToAdd.setLongitude(Double.valueOf(addressJSON.optString("longitude")));
                	addressToAdd.setAditional(addressJSON.optString("aditional"));
                	addressToAdd.setPreferred(Integer.valueOf(addressJSON.optString("preferred")));
                	
                	//If it's the preferred option, set it as default
					if(addressToAdd.getPreferred() == 1){
						Utils.setShippingAddress(addressToAdd);
						SharedPreferences pref = Utils.appContext.getSharedPreferences(Utils.appContext.getString(R.string.config_access_key), Context.MODE_PRIVATE);
						SharedPreferences.Editor userPreferencesEditor = pref.edit();
						userPreferencesEditor.putString("ID_SHIPPING_ADDRESS", String.valueOf(addressToAdd.getIdShippingAddress()));
						userPreferencesEditor.commit();
					}
                }
                // Reached only when every numeric field parsed.
                this.addressList.add(addressToAdd);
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
