/*
 * Process-wide singleton that loads every city from the server and keeps them in a list plus a
 * SparseArray by id. refreshInfo holds listLock while it fetches and parses the reply. On failure
 * it sets cityList to null and calls doWhenFailedLoad. On success it calls doWhenLoadCities only
 * after the lock has been released. City objects are reused across refreshes by id, so existing
 * references see updated names. setFinishedLoadCities must be called before refreshInfo, since the
 * callbacks are invoked without a null check.
 */
package com.ixrezo.RestaurantesBolivia.collections;

import android.util.Log;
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

public class CityCollection extends ModelCollection<City> {

	/**
	 * Lista que contiene todas las ciudades.
	 */
	private ArrayList<City> cityList = null;
	
	/**
	 * Colección de ciudades.
	 */
	private SparseArray<City> cityCollection = null;
	
	/**
	 * Lock para controlar el acceso a la lista.
	 */
	private final Lock listLock = new ReentrantLock();
	
	/**
	 * Instancia única de la clase.
	 */
	private static final CityCollection INSTANCE = new CityCollection();
	
	/**
	 * Receives either the success or the failure callback from each refreshInfo.
	 */
	private FinishedLoadCities finishedLoadCities;
	
	/**
	 * Url a la cual podemos hacer el query de las ciudades.	 
	 */
	private static final String CITY_JSON_URL = "/JsCities/getAllCities";

	
	/**
	 * Constructor privado.
	 */
	private CityCollection(){};
	
	/**
	 * Obtiene la instancia de la colección.
	 * @return la instancia de CityCollection.
	 */
	public static CityCollection getInstance(){
		return CityCollection.INSTANCE;		
	}
	
	/**
	 * Retorna una ciudad a partir de su id.
	 * @param cityID el id de la ciudad.
	 * @return la ciudad, null si no existe.
	 */
	public City getCity(int cityID){
		
		// Shares the lock with refreshInfo, so a lookup waits for a running import.
		this.listLock.lock();
		try {
			
			// Returns null before the first successful load.
			if(this.cityCollection == null) return null;
			
			return this.cityCollection.get(cityID);	
		
		} finally{ listLock.unlock(); }
	}
	
	
	/**
	 * Retorna los nombres de las ciudades de la lista.
	 * @return arreglo con los nombres.
	 */
	public String[] getVector(){
		// Requires a successful load, because cityList is null before the first refreshInfo and
		// after a failed one; it runs without the lock. Names come out in the same order as
		// getList, so an index here matches the same city there.
		String[] res = new String[this.cityList.size()];
		int i=0;
		for(i=0;i<this.cityList.size();i++){
			res[i] = this.cityList.get(i).getCityName();
		}
		return res;
	}

	/**
	 * Retorna la lista de ciudades.
	 * @return la lista.
	 */
	public ArrayList<City> getList() {
		
		this.listLock.lock();
		try {
			
			// Returns the live list reference, which is null after a failed load.
			return this.cityList;
			
		} finally{ listLock.unlock(); }
	}

	/**
	 * @see com.ixrezo.RestaurantesBolivia.collections.ModelCollection#refreshInfo()
	 */	
	@Override
	public void refreshInfo() {
		
		this.listLock.lock();
		try {
			
			JSONObject cityListJSON = Utils.fetchJSONObjectFromWS("http://www.dining-guide.example/admin" + CITY_JSON_URL);
			Log.w("LIST CITIES", "http://www.dining-guide.example/admin"+CITY_JSON_URL);
			
			// The failure callback runs while the lock is still held. The finally block then
			// unlocks and skips the success callback, because cityList is null.
			if(cityListJSON == null){
				this.cityList = null;
				finishedLoadCities.doWhenFailedLoad();
				return;
			}
			
			JSONArray cities = null;
			
			try {				
				// A reply without a "cities" array is treated exactly like a failed fetch.
				cities = cityListJSON.getJSONArray("cities");
			} catch (JSONException e1) {
				this.cityList = null;
				finishedLoadCities.doWhenFailedLoad(); 
				return;
			}

			// Created once and never cleared, so City objects keep their identity across
			// refreshes.
			if(this.cityCollection == null) this.cityCollection= new SparseArray<City>();
			
			// A new list on each refresh, in the server's order; an empty "cities" array still
			// counts as success, with an empty list.
			this.cityList = new ArrayList<City>();
			
			//Importamos las ciudades.
			int cityNum = 0;
			while(cityNum<cities.length()){
				
				JSONObject cityJSON = null;
				
				try {
	
					//Obtenemos el objeto JSON.
					cityJSON = cities.getJSONObject(cityNum).getJSONObject("City");
	
				} catch (JSONException e) {
					cityNum++;
					continue;
				}
				
				refreshCity(cityJSON);	
				
				cityNum++;
			}
			
			
		} finally{ 
			// Unlocking before the success callback lets the listener use the collection from any
			// thread without waiting on this lock.
			listLock.unlock(); 
			// A non-null list here means neither failure path ran, so the two callbacks are never
			// both called for one refresh.
			if(this.cityList != null) finishedLoadCities.doWhenLoadCities();
		}//end try finally
			
	}
	
	/**
	 * Interface que nos informa cuando las ciudades ya han sido cargadas.
	 */
	public interface FinishedLoadCities{
		/**
		 * Se ejecuta cuando termina la carga de ciudades.
		 */
		public void doWhenLoadCities();
		
		/**
		 * Informa que la carga de ciudades ha fallado.
		 */
		public void doWhenFailedLoad();
	}
	
	/**
	 * Coloca el listener en city collection.
	 * @param finishedLoadCities
	 */
	public void setFinishedLoadCities(FinishedLoadCities  finishedLoadCities){
		this.finishedLoadCities = finishedLoadCities;
	}
	
	/**
	 * Actualiza city.
	 */
	public void refreshCity(JSONObject cityJSON){
		
		if(cityJSON != null){
			
			int idCity = 0;
			
			try{
				
				// A missing key yields "" from optString, which throws NumberFormatException, and
				// that city is skipped.
				idCity = Integer.valueOf(cityJSON.optString("idCity"));
				
			}catch(NumberFormatException e) {
				return;
			}
			
			
			City cityToAdd  = this.cityCollection.get(idCity);
			
			
			if(cityToAdd == null){
				
				cityToAdd = new City(idCity,cityJSON.optString("name"));
				this.cityCollection.put(idCity, cityToAdd);
				
			}else{
				
				// Renaming the existing object in place keeps references held elsewhere up to
				// date.
				cityToAdd.setCityName(cityJSON.optString("name"));
				
			}
			
			// Runs for both new and existing cities; an id repeated in one reply is listed twice.
			this.cityList.add(cityToAdd);
		}		
	}
	
	/**
	 * @see com.ixrezo.RestaurantesBolivia.collections.ModelCollection#getEmptyListMessageID()
	 */
	@Override
	public int getEmptyListMessageID() {
		// Message resource shown when the city list is empty.
		return R.string.empty_city_list;
	}
	
	

	
	

}
