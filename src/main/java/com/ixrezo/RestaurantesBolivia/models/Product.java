/*
 * Holds one menu product's data from the web service plus local display state: favorite flag,
 * restaurant details, a lazily fetched bitmap and a restaurant-open flag. Each constructor, and
 * setSchedule, starts a CheckOpen task on a new thread with this object as its listener, and
 * doWhenLoad copies Utils.getOpen() into openRestaurant. Pictures come in two stages:
 * refreshPictureURLs fills the gallery path list, which getPictureURL(int) turns into full
 * addresses on the admin host. fetchPictureFromWS downloads the main picture into the
 * picture/noPicture pair, and imageLock guards that pair.
 */
package com.ixrezo.RestaurantesBolivia.models;

import android.graphics.Bitmap;
import android.util.Log;

import com.ixrezo.RestaurantesBolivia.async.CheckOpen;
import com.ixrezo.RestaurantesBolivia.utils.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;

public class Product implements ObjectWithImage, CheckOpen.CheckerOpenListener, Serializable
{	
	// JSON Keys
	public static final String PRODUCT_LIST_JSON = "products";
	public static final String PRODUCT_OBJECT_JSON = "Product";
	public static final String PRODUCT_ID_JSON = "idProduct";
	public static final String RESTAURANT_ID_JSON = "idRestaurant";
	public static final String PRODUCT_NAME_JSON = "name";
	public static final String PRODUCT_NAME_JSON_SEARCH = "productName";
	public static final String PRODUCT_PRICE_JSON = "price";
	public static final String PRODUCT_SHIPPING_PRICE_JSON = "shippingPrice";
	public static final String PRODUCT_DESCRIPTION_JSON = "description";
	public static final String PRODUCT_IMAGE_URL_JSON = "imageUrl";
	public static final String PRODUCT_PICTURE_URL_JSON = "picture";
	public static final String PRODUCT_PICTURE_OBJECT_JSON = "ProductPictures";
	public static final String ZERO_JSON = "0";
	
	/**
	 * Path on the admin host that refreshPictureURLs queries, followed by the product ID, to get
	 * the gallery list.
	 */
	public static final String PRODUCT_PICTURE_LIST_URL = "/JsProducts/getProductPictures/";
	
	//JSON Fields
	private int productID;
	private int restaurantID;
	private String name;	
	private double price;
	private double shippingPrice;
	private String description;
	private String pictureURL;
	/**
	 * Relative gallery paths; null until refreshPictureURLs first gets a response, which
	 * getPictureURL and getNumPictures treat as having no pictures.
	 */
	private ArrayList<String> pictureURLs;
	private String cell;
	private String phone;
	private boolean supportDelivery;
	
	//Local Fields
	private boolean isFavorite;
	/**
	 * Transient, so a deserialized Product has no bitmap and getPicture returns null until the
	 * picture is fetched again.
	 */
	private transient Bitmap picture;
	private String schedule;
	private String restaurantName;
	
	private String address;
	
	/**
	 * Set to true only by setPicture(null), marking that a fetch found no image; getPicture and
	 * deleteImage clear it so another fetch can be tried.
	 */
	private boolean noPicture;
	/**
	 * imageLock guards picture and noPicture, while imageSyncLock only keeps a second
	 * fetchPictureFromWS from running at the same time on this product.
	 */
	private final Lock imageLock = new ReentrantLock();
	private final Lock imageSyncLock = new ReentrantLock();
	
	private boolean openRestaurant;
	
	/**
	 * Sets only the basic catalogue fields; shipping price, delivery, contact and schedule keep
	 * their defaults (0, false, null).
	 */
	public Product(int productID, int restaurantID, String name, String description, String pictureURL, double price)
	{
		this.productID = productID;
		this.restaurantID = restaurantID;
		this.name = name;
		this.description = description;
		this.pictureURL = pictureURL;
		this.price = price;
		
		noPicture = false;
		// Launches the open check at once; openRestaurant stays false until doWhenLoad or
		// setOpenRestaurant sets it.
		isOpen(String.valueOf(restaurantID));
	}
	
	/**
	 * Full form: sets every field except the gallery list, favorite flag and bitmap.
	 */
	public Product(int productID, int restaurantID, String name,String restaurantName, String description, String pictureURL,
			double price, double shippingPrice, String phone, String cell, String address,boolean supportDelivery, String schedule)
	{
		this.productID = productID;
		this.restaurantID = restaurantID;
		this.name = name;
		this.description = description;
		this.pictureURL = pictureURL;
		this.price = price;
		this.shippingPrice = shippingPrice;
		this.supportDelivery = supportDelivery;
		this.restaurantName = restaurantName;
		this.phone = phone;
		this.cell = cell;
		this.address = address;
		this.schedule = schedule;
		
		noPicture = false;
		isOpen(String.valueOf(restaurantID));
	}
	
	/**
	 * Same as the full form but without phone, cell and address, which stay null; schedule comes
	 * before description here and shippingPrice comes last.
	 */
	public Product(int productID, int restaurantID, String name,String restaurantName, String schedule, String description, String pictureURL,
			double price, boolean supportDelivery, double shippingPrice)
	{
		this.productID = productID;
		this.restaurantID = restaurantID;
		this.name = name;
		this.description = description;
		this.pictureURL = pictureURL;
		this.price = price;
		this.shippingPrice = shippingPrice;
		this.supportDelivery = supportDelivery;
		this.restaurantName = restaurantName;
		this.schedule = schedule;
		
		noPicture = false;
		isOpen(String.valueOf(restaurantID));
	}
	
	public void setPhone(String phone){
		this.phone = phone;
	}
	
	public String getPhone(){
		return this.phone;
	}
	
	public String getHour(){
		return this.schedule;
	}
	
	public void setCell(String cell){
		this.cell = cell;
	}
	
	public void setAddress(String address){
		this.address = address;
	}
	
	public String getAddress(){
		return this.address;
	}
	
	public String getCell(){
		return this.cell;
	}
	
	/**
	 * Utils.getOpen() takes no arguments, so the value stored here is not chosen by this product's
	 * restaurant ID.
	 */
	public void doWhenLoad() {
		openRestaurant = Utils.getOpen();
		
	}
	
	/**
	 * Starts a new background check and returns immediately with the current flag, so the result
	 * reflects an earlier update, not the check just launched.
	 */
	public boolean getOpen(String idRestaurante){
		isOpen(idRestaurante);
		return openRestaurant;
	}
	
	public void setOpenRestaurant(boolean openRestaurant){
		this.openRestaurant = openRestaurant;
	}
	
	/**
	 * Returns nothing: it builds a CheckOpen for the given ID, registers this product as listener
	 * and runs it on a fresh thread, one thread per call.
	 */
	public void isOpen(String idRestaurante){
		CheckOpen check = new CheckOpen(String.valueOf(idRestaurante));
		check.setListener(this);
		new Thread(check).start();
	}
	
	public String getFirstPicture(){
		return getPictureURL(0);
	}
	
	/**
	 * Returns null when the list is unset or pos is outside it, including negative values; for
	 * example pos 2 on a two-entry list gives null.
	 */
	public String getPictureURL(int pos) {
		String url;
		try {
			url = pictureURLs == null ? null: "http://www.menu-service.example/admin" + pictureURLs.get(pos);
		} catch (IndexOutOfBoundsException ex) {
			url = null;
		}
		return url;
	}
	
	public int getNumPictures() {
		return pictureURLs == null ? 0: pictureURLs.size();
	}
	
	public double getShippingPrice() {
		return shippingPrice;
	}
	
	public void setShippingPrice(double shippingPrice) {
		this.shippingPrice = shippingPrice;
	}
	
	public boolean getSupportDelivery() {
		return supportDelivery;
	}
	
	public void setSupportDelivery(boolean supportDelivery) {
		this.supportDelivery = supportDelivery;
	}
	
	/**
	 * Formats comma-separated HHMM-HHMM ranges: "0800-1200,1400-1800" becomes "08:00-12:00 |
	 * 14:00-18:00 | ", with each range followed by the separator. The literal "null" yields "",
	 * and any exception, such as a null argument or a range without '-', is printed and the text
	 * built so far is returned.
	 */
	public String analizeString(String date){
		String[] sch, arr;
		StringBuilder text = new StringBuilder();
		try {
			if(!date.equals("null")){
				sch = date.split(",");
				for(int i= 0 ; i<sch.length; i++){
					arr = sch[i].split("-");
					text.append(analizeTimes(arr[0])+"-"+analizeTimes(arr[1]));
					text.append(" | ");
				}
			    text.toString();
		}

		} catch (Exception e) {
			e.printStackTrace();
		}	
		return text.toString();
	}
	
	/**
	 * Inserts ':' before the third character, so "0830" becomes "08:30"; inputs of two characters
	 * or fewer come back unchanged.
	 */
	private String analizeTimes(String t){
		
		String a="";
		for(int j=0; j<t.length();j++){
			if(j == 2) a+=":";
			a+=t.charAt(j);
		}

		return a;	
	}
	
	public void setRestaurantName(String name){
		this.restaurantName = name;
	}
	
	public String getRestaurantName(){
		return this.restaurantName;
	}
	
	public void setSchedule(String sch){
		// Starts a fresh open check for the current restaurant ID before the new schedule is
		// stored.
		isOpen(String.valueOf(getRestaurantID()));
		this.schedule = sch;
	}
	
	public String getSchedule(){
		return this.schedule;
	}
	
	public int getProductID()
	{
		return productID;
	}
	
	public int getRestaurantID()
	{
		return restaurantID;
	}
	
	public void setRestaurantID(int restaurantID)
	{
		this.restaurantID = restaurantID;
	}
	
	public String getName()
	{
		return name;
	}
	
	public void setName(String name)
	{
		this.name = name;
	}
	
	public String getDescription()
	{
		return description;
	}
	
	public void setDescription(String description)
	{
		this.description = description;
	}
	
	public void setPictureURL(String pictureURL)
	{
		this.pictureURL = pictureURL;
	}
	
	public double getPrice()
	{
		return price;
	}
	
	public void setPrice(double price)
	{
		this.price = price;
	}
	
	public void setFavorite(boolean isFavorite) {
		this.isFavorite = isFavorite;	
	}
	
	public boolean isFavorite() {
		return isFavorite;
	}
	
	public String getPictureURL()
	{
		// Unlike getPictureURL(int) this never returns null; an empty or null path still yields a
		// host-prefixed string.
		return "http://www.menu-service.example/admin" + pictureURL;
	}
	
	public Bitmap getPicture() {
		imageLock.lock();
		try
		{
			// A bitmap recycled elsewhere is dropped and the no-picture mark cleared, so callers
			// get null and can fetch again instead of drawing it.
			if (picture != null && picture.isRecycled() ) {
				picture = null;
				noPicture = false;
			}
			return picture;
		}
		finally
		{
			imageLock.unlock();
		}
	}

	public void setPicture(Bitmap picture) {
		imageLock.lock();
		try
		{
			// Null records that no image exists and a bitmap clears that mark; both fields change
			// under one lock, so readers never see them disagree.
			noPicture = (picture == null);
			this.picture = picture;
		}
		finally
		{
			imageLock.unlock();
		}
	}
	
	public boolean hasNoPicture() {
		imageLock.lock();
		try
		{
			return noPicture;			
		}
		finally
		{
			imageLock.unlock();
		}
	}

	public void fetchPictureFromWS() {
		// tryLock makes a concurrent call return at once without fetching, instead of waiting and
		// downloading the same image twice.
		boolean gotLock = imageSyncLock.tryLock();
		if (gotLock) {
			try {
				// An empty path stores null, so hasNoPicture turns true without a network call.
				if (pictureURL.isEmpty()) {
					setPicture(null);
					return;
				}
				Bitmap bitmap = Utils.fetchImageFromURL("http://www.menu-service.example/admin" + pictureURL);
				setPicture(bitmap);
			} finally {
				imageSyncLock.unlock();
			}
		}
	}

	/**
	 * Returns the product to its not-yet-fetched state by forgetting both the bitmap and the
	 * no-picture mark.
	 */
	public void deleteImage() {
		imageLock.lock();
		try
		{
			picture = null;
			noPicture = false;			
		}
		finally
		{
			imageLock.unlock();
		}
	}
	
	
	/**
	 * Rebuilds the list from the picture field of each element's ProductPictures object and skips
	 * elements without that object. A missing picture field adds "" because optString defaults to
	 * it, and a null response keeps the previous list.
	 */
	public void refreshPictureURLs() {
		JSONArray pictureObjectJSONArray = Utils.fetchJSONArrayFromWS(
				"http://www.menu-service.example/admin" + Product.PRODUCT_PICTURE_LIST_URL + productID);
		Log.w("url de las imagenes", "http://www.menu-service.example/admin" + Product.PRODUCT_PICTURE_LIST_URL + productID);
		if (pictureObjectJSONArray != null) {
			int numPictures = pictureObjectJSONArray.length();
			pictureURLs = new ArrayList<String>(numPictures);
			for (int picturePos = 0; picturePos < numPictures; picturePos++) {
				String imageURL;
				try {
					imageURL = pictureObjectJSONArray.getJSONObject(picturePos)
							.getJSONObject(PRODUCT_PICTURE_OBJECT_JSON)
							.optString(PRODUCT_PICTURE_URL_JSON);
					Log.w("imagen que guarda",""+imageURL);
					pictureURLs.add(imageURL);
				} catch (JSONException ex) {
					continue;
				}
			}
		}
	}
}
