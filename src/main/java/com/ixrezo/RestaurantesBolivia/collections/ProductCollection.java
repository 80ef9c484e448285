/*
 * Keeps one shared, lock-guarded list of products loaded page by page from a web service, either
 * by category or by search. The listProduct flag picks the request. Category mode uses
 * productCategoryID, numPage and sizePage, and search mode uses the encoded criteria, currentCity
 * and idMobileUser, so the matching setters should run before refreshInfo. refreshInfo reads the
 * "products" array and hands each Product object to refreshProduct, which reuses or creates a
 * Product kept by id in a SparseArray and appends it to the list that getList returns.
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
public class ProductCollection extends ModelCollection <Product>
{
	/**
	 * Followed by category id, page and page size, e.g. .../getProductsPaginate/7/0/5.
	 */
	private static final String PRODUCTS_JSON_URL = "/JsProducts/getProductsPaginate/";
    /**
     * Followed by the encoded criteria, the city id and the mobile user id.
     */
    private static final String PRODUCTS_JSON_URL_SEARCH = "/JsRestaurants/searchRestos/";
	
	private static final ProductCollection INSTANCE = new ProductCollection ();
	private ArrayList <Product> productList = null;
	private SparseArray<Product> productCollection = null;
	private final Lock listLock = new ReentrantLock ();
	
	/**
	 * Page index shared by both modes: 0 starts a new list on refresh and any other value appends
	 * to the current one.
	 */
	private int numPage;
	private int productCategoryID;
    private int idMobileUser;
    private int currentCity;

	/**
	 * Products per page in category mode; 5 unless setSizePage changes it.
	 */
	private int sizePage = 5;
	
	private String criteria;
	/**
	 * true selects the category request and false selects the search request.
	 */
	private boolean listProduct=true;
	
	//region Constructor
	private ProductCollection () {}

	/**
	 * Writes the same page field as setNumPage and setSearchResultPage.
	 */
	public void setNumePage (int numberOfPage)
	{
		this.numPage = numberOfPage;
	}

    public void setIdMobileUser (int mobileUserID)
    {
        this.idMobileUser = mobileUserID;
    }

    public void setCurrentCity (int currentCity)
    {
        this.currentCity = currentCity;
    }
	//endregion
	
	//region Singleton
	public static ProductCollection getInstance ()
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
			// Trims the text, encodes it as UTF-8 and then as URL-safe Base64 without line breaks,
			// using - and _ in place of + and /, so it fits in one URL path segment; if encoding
			// throws, the previous criteria stay.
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
		JSONObject productListJSON, productJSON;
		JSONArray products;
		int productNum;
		
		// Held through the network call, so getList and getProduct on other threads wait.
		listLock.lock ();
		
		try
		{
			if (listProduct)
				productListJSON = Utils.fetchJSONObjectFromWS ("http://www.menu-service.example/admin" + PRODUCTS_JSON_URL + productCategoryID + "/" + numPage + "/" + sizePage);
			else
				productListJSON = Utils.fetchJSONObjectFromWS ("http://www.menu-service.example/admin" + PRODUCTS_JSON_URL_SEARCH + criteria + "/" + currentCity + "/" + idMobileUser);
			// A failed fetch drops the whole list, including pages already loaded.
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
				// A missing products array empties the list on page 0, but on a later page it
				// keeps the products loaded so far, so running past the last page does not erase
				// results.
				if (numPage == 0)
					productList = new ArrayList <Product> ();
				
				return;
			}
			
			if (productCollection == null)
				productCollection = new SparseArray <Product> ();
			
			// Page 0 starts a new list and other pages append, e.g. pages 0, 1 and 2 of size 5
			// give up to 15 products. A later page starts one too when the last refresh failed
			// and left no list.
			if (numPage == 0 || productList == null)
				productList = new ArrayList <Product> ();
			
			for (productNum = 0; productNum < products.length (); productNum++)
			{
				try
				{
					// Each element must wrap its fields in a Product object; elements that don't
					// are skipped.
					productJSON = products.getJSONObject (productNum).getJSONObject ("Product");
				}
				catch (JSONException jsonException)
				{
					continue;
				}
				
				refreshProduct (productJSON);
			}
		}
		finally
		{
			listLock.unlock ();
		}
	}
	
	/**
	 * Relies on the list and map that refreshInfo sets up before calling.
	 */
	public void refreshProduct (JSONObject productJSON)
	{
		int idProduct, restaurantID;
		String productName, productDescription, shippingPriceString, productPictureURL;
		double productPrice;
		Product productToAdd;
		
		if (productJSON == null)
			return;
		
		try
		{
			// A missing key reads as an empty string, so a missing or non-numeric id skips the
			// product.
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

        shippingPriceString = productJSON.optString ("shippingPrice");

        // An empty or literal "null" shipping price is stored as 0.0.
        if (shippingPriceString.equals("") || shippingPriceString.equals("null"))
            shippingPriceString = "0.0";
		
		try
		{
			// A missing or non-numeric price skips the product, even though the text fields were
			// already read; nothing is stored.
			productPrice = Double.valueOf (productJSON.optString ("price"));
		}
		catch (NumberFormatException conversionError)
		{
			return;
		}
		
		// An existing product is updated in place, so references held elsewhere stay current; if a
		// later page repeats a product, it is appended to the list again.
		productToAdd = productCollection.get (idProduct);
		
		if (productToAdd == null)
		{
			productToAdd = new Product (idProduct, restaurantID, productName, productDescription, productPictureURL, productPrice);
			productToAdd.setShippingPrice(Double.valueOf(shippingPriceString));
			productCollection.put (idProduct, productToAdd);
		}
		else
		{
			productToAdd.setRestaurantID (restaurantID);
			productToAdd.setName (productName);
			productToAdd.setDescription (productDescription);
			productToAdd.setPictureURL (productPictureURL);
			productToAdd.setPrice (productPrice);
			productToAdd.setShippingPrice (Double.valueOf (shippingPriceString));
		}
		
		productList.add (productToAdd);
	}
	
	@Override
	public int getEmptyListMessageID ()
	{
		return R.string.empty_product_list;
	}
	//endregion
}
