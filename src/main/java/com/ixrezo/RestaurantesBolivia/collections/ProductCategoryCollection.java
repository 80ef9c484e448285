/*
 * Keeps one shared, lock-guarded set of product categories for the restaurant chosen with
 * setRestaurantID, loaded from a web service. refreshInfo fetches the JSON for that restaurant,
 * builds a new ordered list, and passes each entry to refreshProductCategory. That method reuses
 * or creates a ProductCategory kept by id in a SparseArray, so getProductCategory returns the same
 * object across refreshes. The restaurant id should be set before refreshInfo, and getList,
 * getNumCategories and getTotalProductNumber report the latest refresh.
 */
package com.ixrezo.RestaurantesBolivia.collections;

import android.util.SparseArray;

import com.ixrezo.RestaurantesBolivia.R;
import com.ixrezo.RestaurantesBolivia.models.ProductCategory;
import com.ixrezo.RestaurantesBolivia.utils.Utils;

import java.util.ArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Clase que representa las categorías asociado a un restaurant específico.
 */
public class ProductCategoryCollection extends ModelCollection <ProductCategory>
{
	/**
	 * The restaurant id is appended to this path, e.g. id 12 gives .../getProductCategories/12.
	 */
	private static final String PRODUCT_CATEGORY_JSON_URL = "/JsProductCategories/getProductCategories/";
	
	/**
	 * Single instance returned by every getInstance call, so its state carries over between
	 * callers and restaurants.
	 */
	private static final ProductCategoryCollection INSTANCE = new ProductCategoryCollection ();
	private ArrayList <ProductCategory> productCategoryList = null;
	/**
	 * Cache of categories by id that is never cleared, so a category loaded for one restaurant
	 * stays reachable through getProductCategory after switching restaurants.
	 */
	private SparseArray<ProductCategory> productCategoryCollection = null;
	private final Lock listLock = new ReentrantLock ();
	
	/**
	 * Restaurant id used in the request URL; it is 0 until setRestaurantID is called.
	 */
	private int fromRestaurant;
	
	//region Constructor
	private ProductCategoryCollection () {}

	/**
	 * Guarda el id del restaurant para el que se piden las categorías.
	 *
	 * @param restaurantID id del restaurant
     */
	public void setRestaurantID (int restaurantID)
	{
		this.fromRestaurant = restaurantID;
	}
	//endregion
	
	//region Singleton
	public static ProductCategoryCollection getInstance ()
	{
		return INSTANCE;
	}
	//endregion
	
	//region Stuff
	public ProductCategory getProductCategory (int productCategoryID)
	{
		ProductCategory requestedProductCategory = null;
		listLock.lock ();
		
		try
		{
			// Before the first successful refresh the map does not exist, so any id yields null;
			// an id absent from the map also yields null.
			if (productCategoryCollection == null)
				requestedProductCategory = null;
			else
			{
				requestedProductCategory = productCategoryCollection.get (productCategoryID); 
			}
		}
		finally
		{
			listLock.unlock ();
		}
		
		return requestedProductCategory;
	}
	//endregion
	
	//region Overrides
	@Override
	public ArrayList <ProductCategory> getList ()
	{
		// Returns the list from the latest refreshInfo: null before any refresh or after a failed
		// fetch, and possibly empty otherwise.
		listLock.lock ();
		
		try
		{
			return productCategoryList;
		}
		finally
		{
			listLock.unlock ();
		}
	}
	
	@Override
	public void refreshInfo ()
	{
		JSONObject productCategoryListJSON, productCategoryJSON;
		JSONArray productCategories;
		int productCategoryNum;
		
        // The lock is held through the network call and parsing, so other threads calling getList
        // or getProductCategory wait until the refresh ends.
        listLock.lock();
		try
		{
			productCategoryListJSON = Utils.fetchJSONObjectFromWS ("http://www.menu-service.example/admin" + PRODUCT_CATEGORY_JSON_URL + this.fromRestaurant);

			// A failed fetch leaves the list null, which callers can tell apart from an empty
			// list.
			if (productCategoryListJSON == null)
			{
				productCategoryList = null;
				return;
			}

			try
			{
				productCategories = productCategoryListJSON.getJSONArray ("categories");
			}
			catch (JSONException jsonException)
			{
				// A response without a categories array counts as zero categories, not as a
				// failure.
				productCategoryList = new ArrayList <ProductCategory> ();
				return;
			}

			if (productCategoryCollection == null)
				productCategoryCollection = new SparseArray <ProductCategory> ();
			
			// Each refresh builds a new list while the map keeps the existing objects; array
			// entries that are not JSON objects are skipped.
			productCategoryList = new ArrayList <ProductCategory> ();
			
			for (productCategoryNum = 0; productCategoryNum < productCategories.length (); productCategoryNum++)
			{
				try
				{
					productCategoryJSON = productCategories.getJSONObject (productCategoryNum);
				}
				catch (JSONException jsonException)
				{
					continue;
				}

				refreshProductCategory (productCategoryJSON);
			}
		}
		finally
		{
			listLock.unlock ();
		}
	}
	
	/**
	 * Expects the list and map to exist, because refreshInfo creates both before calling; each
	 * entry needs a ProductCategory object and a "0" object that holds totalProducts.
	 */
	public void refreshProductCategory (JSONObject productCategoryJSON)
	{
		int idProductCategory, numProducts;
		String productCategoryName;
		ProductCategory productCategoryToAdd;
		JSONObject productCategoryObjectJSON;
		JSONObject productCategoryExtraJSON;
		
		if (productCategoryJSON == null)
			return;
		
		try
		{
			productCategoryObjectJSON = productCategoryJSON.getJSONObject ("ProductCategory");
			productCategoryExtraJSON = productCategoryJSON.getJSONObject ("0");
			
			if (productCategoryExtraJSON == null || productCategoryObjectJSON == null)
				return;
		}
		catch (JSONException jsonException)
		{
			return;
		}
		
		try
		{
			// optString gives an empty string for a missing key, so a missing or non-numeric id or
			// totalProducts makes Integer.valueOf throw and the entry is skipped; the name may be
			// empty.
			idProductCategory = Integer.valueOf (productCategoryObjectJSON.optString ("idProductCategory"));
			productCategoryName = productCategoryObjectJSON.optString ("name");
			numProducts = Integer.valueOf (productCategoryExtraJSON.optString ("totalProducts")); 
		}
		catch (NumberFormatException conversionError)
		{
			return;
		}
		
		// An existing category is updated in place, so references held elsewhere see the new name
		// and count; an id repeated in one response adds the same object to the list twice.
		productCategoryToAdd = productCategoryCollection.get (idProductCategory);
		
		if (productCategoryToAdd == null)
		{
			productCategoryToAdd = new ProductCategory (idProductCategory, productCategoryName, numProducts);
			productCategoryCollection.put (idProductCategory, productCategoryToAdd);
		}
		else
		{
			productCategoryToAdd.setName (productCategoryName);
			productCategoryToAdd.setNumProducts (numProducts);
		}
		
		productCategoryList.add (productCategoryToAdd);
	}
	
	@Override
	public int getEmptyListMessageID ()
	{
		return R.string.empty_product_category_list;
	}
	//endregion

	//region Other stuff

	public int getNumCategories () {
		// Returns zero before any refresh or after a failed fetch.
		return this.productCategoryList == null ? 0 : this.productCategoryList.size();
	}

	/**
	 * Sums the product counts, e.g. categories with 3 and 4 products give 7; a category listed
	 * twice counts twice.
	 */
	public int getTotalProductNumber () {
		int result = 0;

		if (this.productCategoryList == null)
			return result;

		for (ProductCategory cat : this.productCategoryList) {
			result += cat.getNumProducts();
		}

		return result;
	}

	//endregion
}
