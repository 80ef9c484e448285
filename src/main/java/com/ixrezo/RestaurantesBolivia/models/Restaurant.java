/*
 * Models one restaurant: the details passed to its constructor, a schedule string parsed into
 * display ranges, cached pictures, reservation areas and terms of service, plus the web-service
 * calls that refresh them. Construction parses the schedule and starts a background open check.
 * Its listener callback, doWhenLoad, then copies the result from Utils into openRestaurant.
 * Picture URLs are kept as server paths and get the admin host prefixed when fetched; bitmaps and
 * no-picture flags live in sparse arrays keyed by position and guarded by imageLock.
 * refreshPictureURLs and refreshRestaurantAreas must run before pictures beyond the first, or any
 * area, can be read.
 */
package com.ixrezo.RestaurantesBolivia.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseBooleanArray;

import com.google.android.gms.maps.model.LatLng;
import com.ixrezo.RestaurantesBolivia.R;
import com.ixrezo.RestaurantesBolivia.async.CheckOpen;
import com.ixrezo.RestaurantesBolivia.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The ObjectWithImage methods that take no position all act on picture 0, and doWhenLoad satisfies
 * the CheckerOpenListener callback.
 */
public class Restaurant extends ObjectRestoAImage implements ObjectWithImage, CheckOpen.CheckerOpenListener {
	public static final String RESTAURANT_LIST_JSON = "restaurants";

    public static final String RESTAURANT_TAG_RESTAURANT = "Restaurant";
    
	public static final String RESTAURANT_ID_JSON = "__idRestaurant";
	public static final String RESTAURANT_NAME_JSON = "__name";
    public static final String RESTAURANT_NAME_JSON_FINDER = "restoName";
	public static final String RESTAURANT_DESCRIPTION_JSON = "__description";
	public static final String RESTAURANT_ADDRESS_JSON = "__address";
    public static final String RESTAURANT_ADDRESS_JSON_RESTOS = "address";
    public static final String RESTAURANT_CELL_JSON = "__cellPhone";
    public static final String RESTAURANT_CELL_JSON_RESTO = "cellPhone";
	public static final String RESTAURANT_PHONE_JSON = "__phone";
    public static final String RESTAURANT_PHONE_JSON_RESTO = "restoPhone";
	public static final String RESTAURANT_LATITUDE_JSON = "__latitude";
	public static final String RESTAURANT_LONGITUDE_JSON = "__longitude";
	public static final String RESTAURANT_TOTAL_PRODUCTS_JSON = "__totalProducts";
	public static final String RESTAURANT_MIN_PRICE_JSON = "__minPrice";
	public static final String RESTAURANT_MAX_PRICE_JSON = "__maxPrice";
	public static final String RESTAURANT_SHIPPING_PRICE_JSON = "__shippingPrice";
	public static final String RESTAURANT_NUM_PRODUCTS_JSON = "__totalProducts";
    public static final String RESTAURANT_SUPPORTS_DELIVERY_JSON = "__supportsDelivery";
    public static final String RESTAURANT_SUPPORT_DELIVERY_JSON_FINDER = "supportsDelivery";
    public static final String RESTAURANT_HOUR_ATTENTION = "hourAttention";
    public static final String RESTAURANT_SUPPORTS_RESERVATIONS_JSON = "__supportsReservations";
	public static final String RESTAURANT_IS_FAVORITE_JSON = "__isFavorite";
	public static final String RESTAURANT_FIRST_IMAGE_URL_JSON = "__imageURL";
	public static final String RESTAURANT_WHO_WE_ARE_JSON = "__whoWeAre";
	public static final String RESTAURANT_SCHEDULE = "hourAttention";
	public static final String RESTAURANT_TERM_OF_SERVICE = "__termsOfService";

    /**
     * Picture list path, with the restaurant ID appended; each entry of the returned array wraps
     * an object under RESTAURANT_PICTURE_OBJECT_JSON that holds RESTAURANT_PICTURE_URL_JSON.
     */
    public static final String RESTAURANT_PICTURE_LIST_URL = "/JsRestaurants/getRestaurantPictures/";
    public static final String RESTAURANT_PICTURE_OBJECT_JSON = "RestaurantPictures";
    public static final String RESTAURANT_PICTURE_URL_JSON = "imageURL";

    public static final String FAVORITES_LIST_JSON = "favorites";
    public static final String FAVORITE_OBJECT_JSON = "Favorite";
    public static final String FAVORITE_RESTAURANT_ID_JSON = "idRestaurant";

    /**
     * Area list path and the keys refreshRestaurantAreas reads; the area ID is read as text and
     * parsed with Integer.valueOf.
     */
    private static final String RESTAURANT_AREA_LIST_URL = "/JsRestaurants/getRestaurantAreas/";
    private static final String RESTAURANT_AREA_OBJECT_JSON = "RestaurantArea";
    private static final String RESTAURANT_AREA_ID_JSON = "idRestaurantArea";
    private static final String RESTAURANT_AREA_NAME_JSON = "name";

    /**
     * placeReservation appends user, restaurant, area, party size, date, time, timestamp and
     * signature to this path as slash-separated segments.
     */
    private static final String PLACE_RESERVATION_URL = "/JsRestaurants/placeReservation/";

    private static final String RESTAURANT_TERMS_OF_SERVICE_URL = "/JsRestaurants/getTermsOfService/";

    /**
     * Result codes returned by placeReservation: zero for success, a distinct negative value for
     * each failure reply it recognises.
     */
    public static final int RESERVATION_SUCCESSFUL = 0;
    public static final int RESERVATION_FAILED = -1;
    public static final int RESERVATION_TOO_CLOSE = -2;
    public static final int RESERVATION_BAD_DATE_TIME = -3;
    public static final int RESERVATION_IN_THE_PAST = -4;
    public static final int RESERVATION_RESTAURANT_FULL = -5;

    /**
     * UI selection flag, changed only through setSelected.
     */
    private boolean selected;
	private String description;
	private String whoWeAre;
	private String address;
	private String phone;
    private String cell;
    private String hourAttention;
    private String termsOfService;
    /**
     * hourAttention parsed into one "HH:MM-HH:MM" entry per comma-separated range; rebuilt each
     * time the schedule string is set.
     */
    private ArrayList<String> hourAttentionList;
	private String name;
	private double latitude;
	private int restaurantID;
	private double longitude;
	private int numProducts;
	private double minPrice;
	private double maxPrice;
	private boolean supportsDelivery;
	private boolean supportsReservations;
	private double shippingPrice;	
	private boolean isFavorite;	
	private boolean markerAlreadyShown;
	/**
	 * Last value delivered through doWhenLoad; false until the first background check completes.
	 */
	private boolean openRestaurant;

    /**
     * Server-relative picture paths by position; index 0 is the first image.
     */
    private ArrayList<String> pictureURLs;    
    /**
     * Guards pictures and haveNoPictures; each accessor of those arrays locks around its read or
     * write.
     */
    private final Lock imageLock = new ReentrantLock();
    private SparseArray<Bitmap> pictures;
    /**
     * True at a position where setPicture stored null, so callers can tell "no picture" apart from
     * "not fetched yet".
     */
    private SparseBooleanArray haveNoPictures;
    
    /**
     * Null until refreshRestaurantAreas succeeds, and reset to null when a refresh fails.
     */
    private ArrayList<RestaurantArea> listOfAreas;
    /**
     * Seeds the picture list with firstImageURL at index 0, then parses the schedule and launches
     * the open check. hourAttentionList must exist before analizeString, because that method
     * clears it first. The check runs on its own thread, so the constructor returns before
     * openRestaurant is known.
     */
    public Restaurant (int restaurantID, String name, String description, String whoWeAre, String address, String phone, String cell, double latitude, double longitude, int numProducts, double minPrice, double maxPrice, boolean supportsDelivery, boolean supportsReservations, double shippingPrice, boolean isFavorite, String firstImageURL, String hourAttention, String termsOfService) {
		this.restaurantID = restaurantID;
		this.name = name;
		this.description = description;
		this.whoWeAre = whoWeAre;
		this.address = address;
		this.phone = phone;
        this.cell = cell;
		this.latitude = latitude;
		this.longitude = longitude;
		this.numProducts = numProducts;
		this.minPrice = minPrice;
		this.maxPrice = maxPrice;
		this.supportsDelivery = supportsDelivery;
        this.supportsReservations = supportsReservations;
		this.shippingPrice = shippingPrice;		
		this.pictureURLs = null;
		this.isFavorite = isFavorite;
        this.hourAttention = hourAttention;
		this.markerAlreadyShown = false;

        pictureURLs = new ArrayList<String>();
        pictureURLs.add(0, firstImageURL);
        hourAttentionList = new ArrayList<String>();
        this.termsOfService = termsOfService;
        analizeString(hourAttention);
        isOpen(String.valueOf(restaurantID));
	}

    /**
     * Formats the schedule as one line: "0900-1200,1500-2200" gives "09:00-12:00 | 15:00-22:00 |
     * ", with the separator after every range. The text "null" yields an empty string. A range
     * without a dash throws inside the try and is caught, and the text built so far is returned.
     */
    public String analizeStringR(String date){
        String [] hours;
        String times;
        StringBuilder sTimes = new StringBuilder();
        try {
            if (!date.equals("null")) {

                hours = date.split(",");

                for (int i = 0; i < hours.length; i++) {
                    times = hours[i];
                    String [] openTime = times.split("-");
                    sTimes.append(analizeTimesR(openTime[0]) + "-" + analizeTimesR(openTime[1]));
                    sTimes.append(" | ");
                }
                sTimes.toString();
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return sTimes.toString();
    }

    public void setTermsOfService(String string){
        termsOfService = string;
    }

    public String getRestaurantTermsOfService(){
        return termsOfService;
    }
    /**
     * Inserts a colon before the third character, so "0930" becomes "09:30"; strings of two
     * characters or fewer come back unchanged.
     */
    public String analizeTimesR(String times){
        String time = "";
        for (int j = 0; j < times.length(); j++){
            if (j == 2){
                time += ":";
            }
            time += times.charAt(j);
        }
        return time;
    }

    public void setSelected(boolean selected){
        this.selected = selected;
    }

    public boolean isSelected(){
        return selected;
    }

    /**
     * Callback from CheckOpen; it reads the open state held by Utils rather than receiving it as
     * an argument.
     */
    @Override
    public void doWhenLoad() {
        openRestaurant = Utils.getOpen();
    }

    /**
     * Starts a fresh check but returns at once with the value from the last completed one, since
     * the new check finishes on another thread.
     */
    public boolean getOpen(String idRestaurante){
        isOpen(idRestaurante);
        return openRestaurant;
    }
    /**
     * Runs CheckOpen on a new thread with this restaurant as listener; nothing waits for it to
     * finish.
     */
    public void isOpen (String idRestaurante){
        CheckOpen checkOpen = new CheckOpen(String.valueOf(idRestaurante));
        checkOpen.setListener(this);
        new Thread(checkOpen).start();
    }

    public void setCell(String cell){
        this.cell = cell;
    }

    public String getCell(){
        return cell;
    }

    /**
     * Keeps the raw string and rebuilds hourAttentionList, so getHour and getHourAttention
     * describe the same schedule.
     */
    public void setHourAttention (String hourAttention){
        this.hourAttention = hourAttention;
        analizeString(hourAttention);
    }

    public String getHour(){
        return hourAttention;
    }

    public ArrayList<String> getHourAttention (){
        return hourAttentionList;
    }

    public int getRestaurantID(){
		return restaurantID;
	}

	public String getRestaurantName(){
		return name;
	}

	public void setRestaurantName(String name){
		this.name = name;
	}
	
    public String getDescription() {
		return description;
	}
    
	public void setDescription(String description) {
		this.description = description;
	}       
	
    public String getAddress() {
		return address;
	}
    
	public void setAddress(String address) {
		this.address = address;
	}       
	
    public String getPhone() {
		return phone;
	}
	
    public void setPhone(String phone) {
		this.phone = phone;
	}
    
    public double getLatitude() {
		return latitude;
	}
    
	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}
	
	public double getLongitude() {
		return longitude;
	}
	
	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}
	
	public LatLng getLatLng (){
		return new LatLng(latitude, longitude);
	}
    
	public void setNumProducts(int numProducts){
		this.numProducts = numProducts;
	}

	public void setMinPrice(double minPrice){
		this.minPrice = minPrice;
	}

	public void setMaxPrice(double maxPrice){
		this.maxPrice = maxPrice;
	}
	
	public boolean supportsDelivery() {
		return supportsDelivery;
	}
	
    public void setSupportsDelivery(boolean supportsDelivery) {
		this.supportsDelivery = supportsDelivery;
	}
    
    public boolean supportsReservations() {
		return supportsReservations;
	}
    
    public void setSupportsReservations(boolean supportsReservations) {
    	this.supportsReservations = supportsReservations;
	}

    /**
     * Same split as analizeStringR, but with one list entry per range: "0900-1200,1500-2200" gives
     * "09:00-12:00" and "15:00-22:00". The list is cleared first, so the text "null" leaves it
     * empty. A null argument or a range without a dash is caught, and the entries added before the
     * failure are kept.
     */
    private void analizeString (String date){
		String [] hours;
        try{          
            hourAttentionList.clear();        	
            if (!date.equals("null")){
                
            	hours = date.split(",");            	
            	for (int i = 0; i < hours.length; i++){
            		String times = hours[i];
            		String [] openTime = times.split("-");
            		hourAttentionList.add(analizeTimes(openTime[0]) + "-" + analizeTimes(openTime[1]));
            	}               
            }
        }
        catch (Exception e){
        	e.printStackTrace();
        }
    }
    
    /**
     * Same colon insertion as analizeTimesR: "2200" becomes "22:00".
     */
    private String analizeTimes (String times){
		String time = "";			
		for (int j = 0; j < times.length(); j++){
			
			if (j == 2){
				time += ":";
			}
			
			time += times.charAt(j);
		}			
		return time;
	}
    
    public void setShippingPrice (double shippingPrice) {
		this.shippingPrice = shippingPrice;
	}
    
    public double getShippingPrice (){
		return shippingPrice;
	}
	
	/**
	 * Any price below 0.01, including zero or a negative value, shows the free-shipping label;
	 * 0.005 counts as free, while 0.01 is printed as currency.
	 */
	public String getPrintableShippingPrice() {
		String shippingPriceString;
		if (this.shippingPrice < 0.01) {
			shippingPriceString = Utils.appContext.getString(R.string.label_free_shipping);
		} else {
			shippingPriceString = Utils.printAsCurrency(shippingPrice);
		}
		return shippingPriceString;
	}
	
	public boolean isFavorite() {
		return isFavorite;
	}

	public void setFavorite(boolean isFavorite) {
		this.isFavorite = isFavorite;
	}
	
	public boolean isMarkerAlreadyShown() {
		return markerAlreadyShown;
	}

	public void setMarkerAlreadyShown(boolean markerAlreadyShown) {
		this.markerAlreadyShown = markerAlreadyShown;
	}

	public String getWhoWeAre() {
		return whoWeAre;
	}

	public void setWhoWeAre(String whoWeAre) {
		this.whoWeAre = whoWeAre;
	}

    /**
     * Counts picture URLs while holding imageLock; returns 0 when the list is null.
     */
    public int numPictures() {
        imageLock.lock();
        try {            
        	if (this.pictureURLs == null) {
                return 0;
            } else {
                return this.pictureURLs.size();
            }
        } finally {
            imageLock.unlock();
        }
    }
    
    /**
     * Inserts at the front, shifting existing URLs right instead of replacing the first one.
     */
    public void setFirstImageURL (String firstImageURL) {
        if (this.pictureURLs == null) {
            this.pictureURLs = new ArrayList<String>();
        }
        this.pictureURLs.add(0, firstImageURL);
    }

    /**
     * Replaces the whole URL list with the server's, including the first image set by the
     * constructor; on a null response the current list is kept. Entries without the wrapper object
     * are skipped. A missing URL field is stored as the empty string from optString, which
     * fetchPictureFromWS later records as no picture.
     */
    public void refreshPictureURLs() {
        JSONArray pictureObjectJSONArray = Utils.fetchJSONArrayFromWS(
                "http://www.dining-app.example/admin" + RESTAURANT_PICTURE_LIST_URL
                        + this.restaurantID);
        if (pictureObjectJSONArray != null) {
            int numPictures = pictureObjectJSONArray.length();
            this.pictureURLs = new ArrayList<String>(numPictures);

            for (int picturePos = 0; picturePos < numPictures; picturePos++) {
                String imageURL;
                try {
                    JSONObject pictureObjectJSON = pictureObjectJSONArray
                            .getJSONObject(picturePos);
                    JSONObject restaurantPictureObjectJSON = pictureObjectJSON
                            .getJSONObject(RESTAURANT_PICTURE_OBJECT_JSON);

                    imageURL = restaurantPictureObjectJSON
                            .optString(RESTAURANT_PICTURE_URL_JSON);
                } catch (JSONException e) {
                    continue;
                }

                this.pictureURLs.add(imageURL);
            }
        }
    }

    /**
     * Downloads the picture at a position on the calling thread and stores it, or records null
     * when the stored path is null or empty. The position must already exist in pictureURLs.
     */
    public void fetchPictureFromWS(int picturePos) {
        if (this.pictureURLs == null) {
            refreshPictureURLs();
        }

        String pictureURL = this.pictureURLs.get(picturePos);
        if ((pictureURL != null) && (!pictureURL.isEmpty())) {
            Bitmap picture = Utils.fetchImageFromURL("http://www.dining-app.example/admin"
                    + pictureURL);
            setPicture(picturePos, picture);
        } else {
            setPicture(picturePos, null);
        }
    }

    /**
     * The arrays are created lazily, using the URL count as initial capacity. Storing null both
     * clears the bitmap and sets the no-picture flag at that position.
     */
    public void setPicture(int pos, Bitmap picture) {
        this.imageLock.lock();
        try {
            if (this.haveNoPictures == null) {
                this.haveNoPictures = new SparseBooleanArray(this.pictureURLs
                        .size());
            }
            this.haveNoPictures.put(pos, (picture == null));

            if (this.pictures == null) {
                this.pictures = new SparseArray<Bitmap>(this.pictureURLs.size());
            }
            this.pictures.put(pos, picture);
        } finally {
            this.imageLock.unlock();
        }
    }

    /**
     * Returns null when nothing was stored. A recycled bitmap is dropped and its no-picture flag
     * cleared, so the slot reads as not fetched and can be loaded again.
     */
    public Bitmap getPicture(int pos) {
    	Bitmap bitmap = null;
        this.imageLock.lock();
        try {
            if (this.pictures == null) {
                return bitmap;
            } else {
                Bitmap picture;

                picture = this.pictures.get(pos);
                if ((picture != null) && (picture.isRecycled())) {
                    this.pictures.put(pos, null);
                    if (this.haveNoPictures != null) {
                        this.haveNoPictures.put(pos, false);
                    }
                }

                return this.pictures.get(pos);
            }
        } finally {
            this.imageLock.unlock();
        }
    }

    /**
     * True only after setPicture stored null at pos and nothing has cleared it since; false while
     * the flag array does not exist.
     */
    public boolean hasNoPicture(int pos) {
        this.imageLock.lock();
        try {
            if ((this.haveNoPictures != null) && (this.haveNoPictures.get(pos))) {
                return true;
            } else {
                return false;
            }
        } finally {
            this.imageLock.unlock();
        }
    }

    public String getPictureURL() {
        return getPictureURL(0);
    }

    public int getNumPictures() {
        return (this.pictureURLs == null) ? 0 : this.pictureURLs.size();
    }

    /**
     * Prefixes the admin host to the stored path; returns null when the list is null.
     */
    public String getPictureURL(int pos) {
        String s = null;
        try {
            s = (this.pictureURLs == null) ? null : ("http://www.dining-app.example/admin" + this.pictureURLs.get(pos));
        } catch (ArrayIndexOutOfBoundsException e) {
            // Do nothing.
        }
        return s;
    }

    @Override
    public Bitmap getPicture() {
        return getPicture(0);
    }

    @Override
    public void setPicture(Bitmap picture) {
        setPicture(0, picture);
    }

    @Override
    public void fetchPictureFromWS() {
        fetchPictureFromWS(0);
    }

    @Override
    public boolean hasNoPicture() {
        return hasNoPicture(0);
    }

    /**
     * Drops every cached bitmap and flag, so afterwards getPicture returns null and hasNoPicture
     * returns false at every position; the URLs are kept.
     */
    @Override
    public void deleteImage() {
        this.imageLock.lock();
        try {
            if (pictures != null) {
                pictures.clear();
                pictures = null;
            }
            if (haveNoPictures != null) {
                haveNoPictures.clear();
                haveNoPictures = null;
            }
        } finally {
            this.imageLock.unlock();
        }
    }
    
    /**
     * Builds the product-count line from numProducts and the prices, where -1 on either price
     * means no price is shown. Zero products gives "0", the range label, the stored currency and
     * 0.00 — 0.00. One product adds the rounded minimum when both prices are known. More products
     * show a single price when both round to the same value, otherwise a range: 12.4 and 30.6
     * print as 12.00 — 31.00.
     */
    public String getStockSummary() {
        
    	String stockSummary = null;

        switch (numProducts) {
        case 0:
        	Context applicationContext = Utils.appContext;
			String passKey = applicationContext.getString(R.string.config_access_key);
			// The currency comes from preferences. When it is empty, a background fetch is started
			// and this summary is built with the empty currency.
			SharedPreferences localSP = applicationContext.getSharedPreferences(passKey, Context.MODE_PRIVATE);
			String currency = localSP.getString("CURRENCY_KEY", "");
			if(currency.isEmpty()){
				Thread currencyThread = new Thread(new Runnable() {
					@Override
					public void run() {
						Utils.fetchServerCurrency();
					}
				});
				currencyThread.start();
			}
			stockSummary = "0" + "  " + applicationContext.getString(R.string.label_product_price_range) + " "
					+ currency + " " + String.format("%.2f",0.0) + " \u2014 " + String.format("%.2f",0.0);
        	break;

        case 1:
        	StringBuilder restaurantStockSummaryBuilder =  new StringBuilder();
        	restaurantStockSummaryBuilder
        		.append("1")
        		.append(" ")
        		.append(Utils.appContext.getString(R.string.label_product).toLowerCase());

	        // For a single product only the minimum is shown, rounded to whole units.
	        if ((minPrice != -1) && (maxPrice != -1)) {
	            restaurantStockSummaryBuilder
	                .append(" ")
	                .append(Utils.appContext.getString(R.string.label_price_for_product))
	                .append(" ")
	                .append(Utils.printAsCurrency(Math.round(minPrice)));
	        }
	        
	        stockSummary = restaurantStockSummaryBuilder.toString();
            break;

        default:
            StringBuilder constructor = new StringBuilder(35);
            constructor.append(numProducts).append(" ");
        	
            
	        if ((minPrice != -1) && (maxPrice != -1)) {
	        	// Math.round produces whole numbers, so 10.4 and 9.6 both become 10 and take the
	        	// single-price branch.
	        	double iMinPrice = Math.round(minPrice);
	        	double iMaxPrice = Math.round(maxPrice);

	        	if(iMinPrice == iMaxPrice){
		        	constructor.append(
		                    Utils.appContext.getString(R.string.label_products).toLowerCase())
		                .append(" ")
		                .append(Utils.appContext.getString(R.string.label_price_for_product))
		                .append(" ")
		                .append(Utils.printAsCurrency(iMaxPrice));
	        	}
	        	else{
	        		applicationContext = Utils.appContext;
	    			passKey = applicationContext.getString(R.string.config_access_key);
	    			localSP = applicationContext.getSharedPreferences(passKey, Context.MODE_PRIVATE);
	    			currency = localSP.getString("CURRENCY_KEY", "");
	    			if(currency.isEmpty()){
	    				Thread currencyThread = new Thread(new Runnable() {
	    					@Override
	    					public void run() {
	    						Utils.fetchServerCurrency();
	    					}
	    				});
	    				currencyThread.start();
	    			}
	    			constructor.append(applicationContext.getString(R.string.label_product_price_range))
	    				.append(" ")
	    				.append(" ")
	    				.append(currency)
	    				.append(" ")
	            		.append(String.format("%.2f",iMinPrice)).append(" \u2014 ").append(String.format("%.2f",iMaxPrice));
	        	}
	        } else {
	        	constructor.append(Utils.appContext.getString(R.string.label_products).toLowerCase());
	        }       
            stockSummary = constructor.toString();
        }
        
        return stockSummary;
    }
    

    /**
     * A null response sets listOfAreas to null, unlike an empty array, which yields an empty list.
     * Entries that lack the wrapper object are skipped, and so are entries whose ID does not parse
     * as an integer, including a missing ID read as empty text.
     */
    public void refreshRestaurantAreas() {
        JSONArray restaurantAreaListJSON = Utils
                .fetchJSONArrayFromWS("http://www.dining-app.example/admin"
                        + Restaurant.RESTAURANT_AREA_LIST_URL
                        + this.restaurantID);
        if (restaurantAreaListJSON == null) {
            this.listOfAreas = null;
        } else {
            // Get the list from the JSONArray
            this.listOfAreas = new ArrayList<RestaurantArea>();
            for (int i = 0; i < restaurantAreaListJSON.length(); i++) {
                JSONObject restaurantAreaObjectJSON;
                int idRestaurantArea;
                String areaName;
                try {
                    restaurantAreaObjectJSON = restaurantAreaListJSON
                            .getJSONObject(i).getJSONObject(
                                    Restaurant.RESTAURANT_AREA_OBJECT_JSON);
                } catch (JSONException e) {
                    continue;
                }
                try {
                    idRestaurantArea = Integer
                            .valueOf(restaurantAreaObjectJSON
                                    .optString(Restaurant.RESTAURANT_AREA_ID_JSON));
                } catch (NumberFormatException e) {
                    continue;
                }
                areaName = restaurantAreaObjectJSON
                        .optString(Restaurant.RESTAURANT_AREA_NAME_JSON);
                listOfAreas.add(new RestaurantArea(idRestaurantArea, areaName));
            }
        }
    }

    /**
     * Returns null when the areas are not loaded or position is at or past the end of the list.
     */
    public RestaurantArea getRestaurantArea(int position) {
        RestaurantArea restaurantArea = null;

        if ((listOfAreas != null) && (listOfAreas.size() > position)) {
            restaurantArea = listOfAreas.get(position);
        }

        return restaurantArea;
    }

    public ArrayList<RestaurantArea> getRestaurantAreas() {
        return this.listOfAreas;
    }

    
    /**
     * Rejects past times locally, before any request is made. Otherwise it builds a path of
     * slash-separated segments and signs that relative path with Utils.calculateHMACSignature. It
     * then appends the signature and puts the secure host in front. The server's reply text maps
     * to a result code; a null or unrecognised reply gives RESERVATION_FAILED.
     */
    public int placeReservation(int idRestaurantArea, int numPeople,
            Calendar reservationDateTime) {

        // Obtener idMobileUser
        String configKey = Utils.appContext
                .getString(R.string.config_access_key);
        SharedPreferences configPreferences = Utils.appContext
                .getSharedPreferences(configKey, Context.MODE_PRIVATE);
        // When no user ID is stored, "+" is placed in that path segment.
        String idMobileUser = configPreferences.getString(
                "ID_MOBILE_USER_KEY", "+");

        if (reservationDateTime.before(Calendar.getInstance())) {
            return RESERVATION_IN_THE_PAST;
        }

        int year = reservationDateTime.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, so January is sent as 1.
        int month = reservationDateTime.get(Calendar.MONTH) + 1;
        int dayOfMonth = reservationDateTime.get(Calendar.DATE);
        int hourOfDay = reservationDateTime.get(Calendar.HOUR_OF_DAY);
        int minute = reservationDateTime.get(Calendar.MINUTE);

        // assemble reservation URL
        StringBuilder reservationURLbuilder = new StringBuilder();
        reservationURLbuilder
                .append(Restaurant.PLACE_RESERVATION_URL)
                .append(idMobileUser)
                .append("/")
                .append(this.restaurantID)
                .append("/")
                .append(idRestaurantArea)
                .append("/")
                .append(numPeople)
                .append("/")
                .append(year)
                .append("/")
                .append(month)
                .append("/")
                .append(dayOfMonth)
                .append("/")
                .append(hourOfDay)
                .append("/")
                .append(minute)
                .append("/")
                .append(Utils.getCurrentServerTimestamp());

        // The signature covers the path and timestamp only; the signature itself and the host are
        // added after it is computed.
        String hmacSignature = Utils
                .calculateHMACSignature(reservationURLbuilder.toString());

        reservationURLbuilder.append("/").append(hmacSignature);
        reservationURLbuilder.insert(0, "https://www.dining-app.example/admin");

        String reservationResult = Utils
                .fetchStringFromWS(reservationURLbuilder.toString());
        int result;
        if (reservationResult == null) {
            result = RESERVATION_FAILED;
        } else if (reservationResult.equals("Reserved")) {
            result = RESERVATION_SUCCESSFUL;
        } else if (reservationResult.equals("BadDateOrTime")) {
            result = RESERVATION_BAD_DATE_TIME;
        } else if (reservationResult.equals("TooCloseToOtherReservation")) {
            result = RESERVATION_TOO_CLOSE;
        } else if (reservationResult.equals("RestaurantFull")) {
            result = RESERVATION_RESTAURANT_FULL;
        } else {
            result = RESERVATION_FAILED;
        }

        return result;
    }

    /**
     * Replaces termsOfService with whatever fetchRawStringFromWS returns for this restaurant's ID.
     */
    public void refreshTermsOfService() {
        this.termsOfService = Utils
                .fetchRawStringFromWS("http://www.dining-app.example/admin"
                        + Restaurant.RESTAURANT_TERMS_OF_SERVICE_URL
                        + this.restaurantID);
    }

    /**
     * Reads the same field as getRestaurantTermsOfService.
     */
    public String getTermsOfService() {
        return this.termsOfService;
    }

}
