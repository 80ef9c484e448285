/*
 * Keeps one shared, lock-guarded list of products together with their restaurant details. It
 * fetches either one category page or a single product by id. listProduct chooses the request, and
 * refreshInfo reads each element's Product, "0" and Restaurant objects and passes them to
 * refreshProduct. refreshProduct reuses or creates a Product by id in a SparseArray and appends it
 * to the list. When a refresh gets through the products array, refreshInfo then calls the listener
 * from setFinishedLoadingListener, so one should be set before refreshing.
 */
package com.ixrezo.RestaurantesBolivia.collections;

import android.util.Base64;
import android.util.SparseArray;

import com.ixrezo.RestaurantesBolivia.R;
import com.ixrezo.RestaurantesBolivia.models.Product;
import com.ixrezo.RestaurantesBolivia.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Clase que representa los productos asociados a una categoria
 */
public class ProductFinderCollection  extends ModelCollection <Product>
{
	private static final String PRODUCTS_JSON_URL = "/JsProducts/getProductsPaginate/";
    /**
     * The product id from setIdProduct is appended, e.g. .../getSpecificProduct/42.
     */
    private static final String PRODUCTS_JSON_URL_SEARCH = "/JsProducts/getSpecificProduct/";
	
	private static final ProductFinderCollection INSTANCE = new ProductFinderCollection ();
	private ArrayList <Product> productList = null;
	private SparseArray<Product> productCollection = null;
	private final Lock listLock = new ReentrantLock ();
	
	private int numPage;
	private int productCategoryID;
    private String idMobileUser;
    private int idCity;
	private int idProduct;

    public int getIdCity() {
        return idCity;
    }

    public OnFinishedLoadingListener finishedLoadingListener;

	/**
	 * Products per page in the category request; 5 unless setSizePage changes it.
	 */
	private int sizePage = 5;
	
	private String criteria;
	/**
	 * true selects the paged category request and false selects the single-product request by
	 * idProduct.
	 */
	private boolean listProduct=true;
	//region Constructor
	private ProductFinderCollection () {}
	
	
	//endregion
	
	//region Singleton
	public static ProductFinderCollection getInstance ()
	{
		return INSTANCE;
	}
	//endregion
	
	//region Stuff
	public void setProductCategoryID (int productCategoryID)
	{
		this.productCategoryID = productCategoryID;
	}

	public void setNumPage (int numPage)
	{
		this.numPage = numPage;
	}

	public void setSizePage (int sizePage)
	{
		this.sizePage = sizePage;
	}

    public void setIdCity(int city) {
        this.idCity = city;
    }

    public void setIdMobileUser(String mobileUserID)
    {
        this.idMobileUser = mobileUserID;
    }

    public void setFinishedLoadingListener(OnFinishedLoadingListener finished)
    {
        this.finishedLoadingListener = finished;
    }

    public void setIdProduct(int idProduct)
    {
        this.idProduct = idProduct;
    }
	public Product getProduct (int productID)
	{
		Product requestedProduct = null;
		listLock.lock ();
		
		try
		{
			if (productCollection == null)
				requestedProduct = null;
			else
			{
				requestedProduct = productCollection.get (productID); 
			}
		}
		finally
		{
			listLock.unlock ();
		}
		
		return requestedProduct;
	}

	public void setListProduct (boolean value)
	{
		this.listProduct = value;
	}

	public boolean getListProduct ()
	{
		return this.listProduct;
	}
	//endregion
	
	//region Overrides
	@Override
	public ArrayList <Product> getList ()
	{
		listLock.lock ();
		
		try
		{
			return productList;
		}
		finally
		{
			listLock.unlock ();
		}
	}
	
	public void setSearchCriteria (String criteria)
	{
		try
		{
			// Trims the text, encodes it as UTF-8 and then as URL-safe Base64 without line breaks;
			// if encoding throws, the previous criteria stay.
			this.criteria = Base64.encodeToString(criteria.trim().getBytes ("UTF-8"), Base64.URL_SAFE | Base64.NO_WRAP);
		}
		catch (UnsupportedEncodingException uee) {}
	}
	
	public void setSearchResultPage (int page)
	{
		this.numPage = page;
	}
	
	@Override
	public void refreshInfo ()
	{
        JSONObject productListJSON, productJSON, zero, restaurant;
		JSONArray products;
		int productNum;
		
		// Held through the network call, so other threads calling getList or getProduct wait.
		listLock.lock ();
		
		try
		{
			if (listProduct)
				productListJSON = Utils.fetchJSONObjectFromWS ("http://www.menu-service.example/admin" + PRODUCTS_JSON_URL + productCategoryID + "/" + numPage + "/" + sizePage);
			else
				productListJSON = Utils.fetchJSONObjectFromWS ("http://www.menu-service.example/admin" + PRODUCTS_JSON_URL_SEARCH + idProduct);
			// A failed fetch leaves the list null and returns before the listener is called.
			if (productListJSON == null)
			{
				productList = null;
				return;
			}
			
			try
			{
				products = productListJSON.getJSONArray ("products");
			}
			catch (JSONException jsonException)
			{
				// numPage decides this even in by-id mode: 0 empties the list and other values
				// keep the earlier list; in both cases the listener is not called.
				if (numPage == 0)
					productList = new ArrayList <Product> ();
				
				return;
			}
			
			if (productCollection == null)
				productCollection = new SparseArray <Product> ();
			
			// In by-id mode with numPage above 0, the fetched product is appended to the earlier
			// results instead of replacing them.
			if (numPage == 0 || productList == null)
				productList = new ArrayList <Product> ();
			
			for (productNum = 0; productNum < products.length (); productNum++)
			{
				try
				{
                    // An element missing any of Product, "0" or Restaurant is logged and skipped.
                    JSONObject fullProductJSON = products.getJSONObject(productNum);

                    productJSON = fullProductJSON.getJSONObject("Product");
                    zero = fullProductJSON.getJSONObject("0");
                    restaurant = fullProductJSON.getJSONObject("Restaurant");

				}
				catch (JSONException jsonException)
				{
                    jsonException.printStackTrace();
					continue;
				}
				refreshProduct (productJSON, zero, restaurant);

			}
		}
		finally
		{
			listLock.unlock ();
		}

        // Reached only after the loop completes; it runs after the lock is released, on the thread
        // that called refreshInfo.
        this.finishedLoadingListener.onFinished();
	}
	
	/**
	 * Only productJSON is checked for null; zero and restaurant are used directly, and the list
	 * and map must already exist from refreshInfo.
	 */
	public void refreshProduct (JSONObject productJSON, JSONObject zero, JSONObject restaurant)
	{
		int idProduct, restaurantID;
		String productName, productDescription, productPictureURL, restaurantName, supportsDelivery, schedule, phone, cell, address;
		double productPrice, shippingPrice;
		Product productToAdd;
		
		if (productJSON == null)
			return;
		
		try
		{
			idProduct = Integer.valueOf (productJSON.optString ("idProduct"));
			restaurantID = Integer.valueOf (productJSON.optString ("idRestaurant"));
		}
		catch (NumberFormatException conversionError)
		{
			return;
		}
		
		productName = productJSON.optString ("name");
		productDescription = productJSON.optString ("description");
		productPictureURL = productJSON.optString ("imageUrl");

		// Name, phones, address and the delivery flag come from Restaurant and the schedule comes
		// from "0"; missing keys read as empty strings.
		restaurantName = restaurant.optString ("restoName");
		schedule = zero.optString ("hourAttention");
		supportsDelivery = restaurant.optString ("supportsDelivery");
		phone = restaurant.optString ("restoPhone");
		cell = restaurant.optString ("cellPhone");
		address = restaurant.optString ("address");

		// Only the text "1" means delivery: "1" becomes "true" and parses as true, while "0", an
		// empty value or any other text becomes false.
		if (supportsDelivery.equals("1")) {
			supportsDelivery = "true";
		}else {
			supportsDelivery = "false";
		}

		try
		{
			productPrice = Double.valueOf (productJSON.optString ("price"));
		}
		catch (NumberFormatException conversionError)
		{
			return;
		}
		try
		{
			// The shipping price has to be numeric; an empty or non-numeric value skips the whole
			// product.
			shippingPrice = Double.valueOf (zero.optString ("shippingPrice"));
		}
		catch (NumberFormatException conversionError)
		{
			return;
		}
		// An existing product has every field overwritten in place, so references held elsewhere
		// see the new restaurant details.
		productToAdd = productCollection.get (idProduct);
		
		if (productToAdd == null)
		{
			productToAdd = new Product (idProduct, restaurantID, productName, restaurantName, productDescription, productPictureURL, productPrice, shippingPrice, phone, cell, address, Boolean.parseBoolean(supportsDelivery), schedule);
			productCollection.put (idProduct, productToAdd);
		}
		else
		{
			productToAdd.setRestaurantID (restaurantID);
			productToAdd.setName (productName);
			productToAdd.setRestaurantName (restaurantName);
			productToAdd.setSchedule (schedule);
			productToAdd.setDescription (productDescription);
			productToAdd.setPictureURL (productPictureURL);
			productToAdd.setPrice (productPrice);
			productToAdd.setCell(cell);
			productToAdd.setPhone(phone);
			productToAdd.setAddress(address);
			productToAdd.setShippingPrice (shippingPrice);
			productToAdd.setSupportDelivery(Boolean.parseBoolean(supportsDelivery));
		}
		// Appended even when the same product is already in the list from an earlier page.
		productList.add (productToAdd);

	}
	
	@Override
	public int getEmptyListMessageID ()
	{
		return R.string.empty_product_list_finder;
	}
	//endregion

    public interface OnFinishedLoadingListener {
        /**
         * Takes no data; the callback reads the result through getList.
         */
        public void onFinished();
    }

}
