/*
 * Process-wide singleton that holds the ads shown inside lists. Each refreshInfo empties the
 * previous content, requests howMany ads for the current user and city, and rebuilds the list from
 * scratch. If the reply has no "ads" array, the list is filled with howMany placeholder AddImage
 * entries whose URLs are "void". The finally block always calls finishedLoading before releasing
 * listLock, so a listener must be set. getAdd() then hands the loaded ads out one at a time, in a
 * cycle.
 */
package com.ixrezo.RestaurantesBolivia.collections;

import android.util.SparseArray;

import com.ixrezo.RestaurantesBolivia.R;
import com.ixrezo.RestaurantesBolivia.models.Add;
import com.ixrezo.RestaurantesBolivia.models.AddCombo;
import com.ixrezo.RestaurantesBolivia.models.AddImage;
import com.ixrezo.RestaurantesBolivia.models.AddVideo;
import com.ixrezo.RestaurantesBolivia.utils.Utils;

import java.util.ArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdsCollectionList extends ModelCollection<Add> {

	/**
	 * Lista que contiene todas las publicidades.
	 */
	private ArrayList<Add> addList = null;
	
	/**
	 * Colección de publicidades.
	 */
	private SparseArray<Add> addCollection = null;
	
	/**
	 * Lock para controlar el acceso a la lista.
	 */
	private final Lock listLock = new ReentrantLock();
	
	/**
	 * Url a la cual podemos hacer el query de las publicidades.	 
	 */
	private static final String ADD_JSON_URL = "/JsAdvertising/getAdsForList/";
	
	/**
	 * Instancia única de la clase.
	 */
	private static final AdsCollectionList INSTANCE = new AdsCollectionList();
	
	/**
	 * Instancia de Dowhenfinishedload
	 */
	public DoWhenFinishedLoad finishedLoading;
	
	/**
	 * La ciudad donde se esta usando la aplicacion.
	 */
	private int currentCity;
	
	/**
	 * Índice de la última publicidad entregada por getAdd.
	 */
	private int selector = -1;
	
	/**
	 * Entrega un Ads a partir de la lista contenida
	 * de forma cíclica; null si la lista no tiene ninguno.
	 */
	public Add getAdd(){
		// Runs without listLock; it reads whatever list the last refresh left behind.
		if(this.addList == null || this.addList.isEmpty()) return null;
		selector++;
		Add ad;
		// Worked example: with 3 ads, successive calls return indexes 0, 1, 2, 0, 1. If the list
		// has shrunk since the last call, an index past the end also wraps to 0.
		if(selector< this.addList.size()){
			ad = this.addList.get(selector);
		}
		else{
			selector=0;
			ad = this.addList.get(selector);
			
		}
		
		return ad;
		
	}
	
	/**
	 * Define el numero de ads a pedir del server.
	 */
	private int howMany;
	
		
	/**
	 * The value is used both as the last URL segment and as the number of placeholders created
	 * when the reply lacks "ads".
	 */
	public void setHowMany(int howMany){
		this.howMany = howMany;
	}
	
	/**
	 * User id sent as a URL segment; it stays 0 until setIdMobileUser is called.
	 */
	private int idMobileUser;
	
	/**
	 * Constructor privado.
	 */
	private AdsCollectionList(){};
	
	/**
	 * Coloca el id de la ciudad actual.
	 * @param city el id de la ciudad seleccionada.
	 */
	public void setCurrentCity(int city){
		this.currentCity = city;
	}
	
	/**
	 * Coloca el id del usuario. 
	 * @param idMobileUser el id del usuario en Mobile User.
	 */
	public void setIdMobileUser(int idMobileUser){
		this.idMobileUser = idMobileUser;
	}
	
	/**
	 * Obtener el id del usuario.
	 * @return el id del usuario.
	 */
	public int getIdMobileUser(){
		return idMobileUser;
	}
	
	/**
	 * Obtiene la instancia de la colección.
	 * @return la instancia de AdsCollectionList.
	 */
	public static AdsCollectionList getInstance(){
		return AdsCollectionList.INSTANCE;		
	}
	
	/**
	 * Retorna una publicidad a partir de su id.
	 * @param addID el id de la publicidad.
	 * @return la publicidad, null si no existe.
	 */
	public Add getAdd(int addID){
		
		// Takes the same lock as refreshInfo, so a lookup waits for a running import.
		this.listLock.lock();
		try {
			
			if(this.addCollection == null) return null;
			
			return this.addCollection.get(addID);	
		
		} finally{ listLock.unlock(); }
	}
	
	/**
	 * Coloca el DoWhenFinishedLoad listener
	 * @param finishedLoad la clase implementando el DoWhenFinishedLoad.
	 */
	public void setFinishedLoading(DoWhenFinishedLoad finishedLoad){
		this.finishedLoading = finishedLoad;
	}
	
	/**
	 * Destruye las listas y las colecciones.
	 */
	public void destroyCollections(){
		
		// Clearing both makes getAdd() and getAdd(int) return null until the next refresh.
		this.addCollection = null;
		this.addList = null;
		
	
	}
  

	/**
	 * Retorna la lista de publicidades.
	 * @return la lista.
	 */
	public ArrayList<Add> getList() {
		
		this.listLock.lock();
		try {
			
			// Returns the live list reference; later refreshes replace it with a new list.
			return this.addList;
			
		} finally{ listLock.unlock(); }
	}

	/**
	 * @see com.ixrezo.RestaurantesBolivia.collections.ModelCollection#refreshInfo()
	 */	
	@Override
	public void refreshInfo() {
		
		// The lock taken here is released only by the finally of the second try block below; this
		// first try has a catch but no finally.
		this.listLock.lock();
		try {
			// Empties the previous results before fetching, so a failed fetch leaves empty
			// structures rather than old ads. Any exception here is ignored.
			if(addCollection != null){
				this.addCollection.clear();
				this.addList.clear();
			}
		}catch(Exception e){}
		
		try {
			// The URL ends in user, city and count; for example, user 7, city 2 and howMany 5 give
			// ".../getAdsForList/7/2/5".
			JSONObject addListJson = Utils.fetchJSONObjectFromWS("http://www.dining-guide.example/admin" + ADD_JSON_URL+this.idMobileUser+"/"+this.currentCity+"/"+this.howMany);
			
			if(addListJson == null){
				
				// Returning from here still runs the finally block, so the listener is notified
				// and the lock is released.
				return;
			}
			
			JSONArray adds = null;
			
			try {				
				adds = addListJson.getJSONArray("ads");
			} catch (JSONException e1) {
				
					// The map is keyed by the loop indexes 0 to howMany-1. The list receives
					// separate AddImage instances, each with its own random id from generateId.
					if(this.addCollection == null) this.addCollection= new SparseArray<Add>();
					
					this.addList = new ArrayList<Add>();
					
					//Cargar addds vacios.
					int addNum = 0;
					// With howMany 3, the list ends up with 3 placeholders; with howMany 0 or
					// less, it stays empty.
					while(addNum < this.howMany){
						
						this.addCollection.put(addNum, new AddImage(generateId(),"void","void"));
						this.addList.add(new AddImage(generateId(),"void","void"));
						addNum++;
						
					}
				
				return; 
			}
			// The map is replaced on every successful reply, so refreshAdd creates new objects.
			// Its update branch is reached only when the same id appears twice in one reply.
			this.addCollection = null;
			if(this.addCollection == null) this.addCollection= new SparseArray<Add>();
			
			this.addList = new ArrayList<Add>();
			
			//Importamos las publicidades.
			int addNum = 0;
			while(addNum < adds.length() ){
				
				JSONObject addJSON = null;
				
				try {
	
					//Obtenemos el objeto JSON.
					addJSON = adds.getJSONObject(addNum).getJSONObject("Advertising");
	
				} catch (JSONException e) {
					addNum++;
					continue;
				}
				
				this.refreshAdd(addJSON);				
				
				addNum++;
			}

		} finally{ 
			// Called on every path, including the early returns, and while the lock is still held.
			// The ReentrantLock lets a listener on this same thread call getList or getAdd(int)
			// without blocking.
			finishedLoading.finishedLoad();
			listLock.unlock(); 
		}//end try finally
			
	}
	private void autoComplete(){
		int number = this.howMany - this.addList.size()+1;
		for(int i=0;i<number;i++){
			this.addList.add(new AddImage(generateId(),"void","void"));
		}
		
	}
	/**
	 * Genera un id de publicidad.
	 * @return el id que se requiere generar.
	 */
	private int generateId(){
		
		// Math.random() is in [0, 1), so the cast yields 0 to 3999999, and the result falls
		// between 20000 and 4019999 inclusive.
		return 20000 + (int)(Math.random() * 4000000);
		
	}
	/**
	 * Actualiza publicidad.
	 */
	public void refreshAdd(JSONObject addJson){
		
		if(addJson != null){
			
			int idAdd = 0;
			
			try{
				// A missing key yields "" from optString, which throws NumberFormatException, so
				// the ad is skipped.
				idAdd = Integer.valueOf(addJson.optString("idAdvertising"));
			}catch(NumberFormatException e) {
				return;
			}
			
			String imageUrl = addJson.optString("imageUrl");
			String bigImageUrl = addJson.optString("bigImageUrl");
			String videoUrl = addJson.optString("videoUrl");
			
			Add addToAdd = this.addCollection.get(idAdd);
			
			if(addToAdd == null){
				
				//Tipo de publicidad.
				if(bigImageUrl.equals("null") || bigImageUrl.equals("")){
					
					addToAdd = new AddVideo(idAdd,imageUrl,videoUrl);
					this.addCollection.put(idAdd, addToAdd);
					this.addList.add(addToAdd);				
				
				}else if(videoUrl.equals("null") || videoUrl.equals("")){
						
					//Creamos la publicidad.
					addToAdd = new AddImage(idAdd,imageUrl,bigImageUrl);
					this.addCollection.put(idAdd, addToAdd);
					this.addList.add(addToAdd);
					
				}else{
					
					//Creamos la publicidad.
					addToAdd = new AddCombo(idAdd,imageUrl,bigImageUrl,videoUrl);
					this.addCollection.put(idAdd, addToAdd);
					this.addList.add(addToAdd);
					
				}
				
			}else{
				
				//Actualizamos la publicidad.
				if(addToAdd instanceof AddVideo){
					
					AddVideo addVideo = (AddVideo)addToAdd;					
					addVideo.setUrl(imageUrl);					
					addVideo.setUrl_video(videoUrl);
					this.addList.add(addVideo);
					
				}else if(addToAdd instanceof AddImage){
					
					AddImage addImage = (AddImage)addToAdd;					
					addImage.setUrl(imageUrl);					
					addImage.setUrl_image(bigImageUrl);				
					this.addList.add(addImage);
					
				}else{
					
					AddCombo addCombo = (AddCombo)addToAdd;					
					addCombo.setUrl(imageUrl);					
					addCombo.setUrl_image(bigImageUrl);					
					addCombo.setUrl_video(videoUrl);
					this.addList.add(addCombo);
					
				}
			}
		}		
	}
	
	/**
	 * @see com.ixrezo.RestaurantesBolivia.collections.ModelCollection#getEmptyListMessageID()
	 */
	@Override
	public int getEmptyListMessageID() {
		// The empty-list message shared with the product list.
		return R.string.empty_product_list;
	}
	
	
	/**
	 * Interface que sirve para identificar cuando ya se han cargado las publicidades.
	 */
	public interface DoWhenFinishedLoad {
		
		/**
		 * Se ejecuta cuando termina la carga.
		 */
		public void finishedLoad();
		
		
	}
	
	
	

}
