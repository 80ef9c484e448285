/*
 * Keeps the signed-in mobile user's purchase orders and current shopping cart, fetched as JSON
 * from the web service, behind one shared instance. refreshInfo reads the user id from shared
 * preferences and fetches either the open or the complete order list. It hands each element's
 * "PurchaseOrder" object to refreshPurchaseOrder, which parses it and stores it in both an ordered
 * list and an id-keyed lookup. listLock guards those two structures for getList, getPurchaseOrder
 * and refreshInfo; refreshShoppingCart and destroyList run without it. Only the two list paths and
 * the cart-contents path are used here; the rest are exposed as public constants.
 */
package com.ixrezo.RestaurantesBolivia.collections;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.SparseArray;

import com.ixrezo.RestaurantesBolivia.R;
import com.ixrezo.RestaurantesBolivia.models.OrderItem;
import com.ixrezo.RestaurantesBolivia.models.PurchaseOrder;
import com.ixrezo.RestaurantesBolivia.utils.Utils;

import java.util.ArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseOrderCollection extends ModelCollection<PurchaseOrder>
{
	private static final PurchaseOrderCollection INSTANCE = new PurchaseOrderCollection();

	public static final String
	PURCHASE_ORDER_LIST_URL = "/JsShoppingCart/purchaseOrderList/",
	PURCHASE_ORDER_LIST_COMPLETE_URL = "/JsShoppingCart/completePurchaseOrderList/",
	ADD_TO_SHOPPING_CART_URL = "/JsShoppingCart/addToCart/",
	PURCHASE_SHOPPING_CART_URL = "/JsShoppingCart/purchaseShoppingCart2/",
	SHOPPING_CART_JSON = "/JsShoppingCart/temporalPurchaseOrder/",
	EMPTY_SHOPPING_CART_URL = "/JsShoppingCart/emptyCart/",
	REMOVE_FROM_SHOPPING_CART_URL = "/JsShoppingCart/removeFromCart/",
	IS_IN_SHOPPING_CART_URL = "/JsShoppingCart/isProductInCart/";

	/**
	 * Static, so every caller shares one value; refreshInfo chooses its endpoint from
	 * Utils.getHistory(), not from this field.
	 */
	public static boolean history = false;
	
	/**
	 * Orders in server response order; a new list is built on each successful refresh, so a
	 * reference obtained earlier keeps the old contents.
	 */
	private ArrayList<PurchaseOrder> purchaseOrderList = null;
	/**
	 * Lookup by order id; created once and never cleared by refreshInfo, so ids from earlier
	 * refreshes stay retrievable until destroyList drops it.
	 */
	private SparseArray<PurchaseOrder> purchaseOrderCollection = null;
	private final Lock listLock = new ReentrantLock();
	/**
	 * Set only by refreshShoppingCart; null until that has run once with a usable response.
	 */
	private PurchaseOrder shoppingCart;

	private PurchaseOrderCollection()
	{
		// NOP
	}

	public static PurchaseOrderCollection getInstance()
	{
		return INSTANCE;
	}

	public void setHistory(boolean newHistory)
	{
		history = newHistory;
	}

	public static boolean getHistory()
	{
		return history;
	}

	/**
	 * Returns null before the first refresh that created the lookup, or when the id has no entry.
	 */
	public PurchaseOrder getPurchaseOrder(int purchaseOrderID)
	{
		listLock.lock();
		try
		{
			return purchaseOrderCollection == null ? null : purchaseOrderCollection.get(purchaseOrderID);
		}
		finally
		{
			listLock.unlock();
		}
	}

	@Override
	public ArrayList<PurchaseOrder> getList()
	{
		listLock.lock();
		try
		{
			// Hands out the live list itself; the lock only orders this read against a refresh
			// that is replacing the field.
			return purchaseOrderList;
		}
		finally
		{
			listLock.unlock();
		}
	}

	/**
	 * Drops both structures without taking listLock; getPurchaseOrder returns null until the next
	 * non-empty refresh recreates the lookup.
	 */
	public void destroyList() {
		purchaseOrderList = null;
		purchaseOrderCollection = null;
	}

	@Override
	public void refreshInfo()
	{
		listLock.lock();
		try
		{
			// The user id comes from private preferences named by a string resource; when no id is
			// stored, the fixed default string is appended to the URL instead.
			String prefsKey = Utils.appContext.getString(R.string.config_access_key);
			SharedPreferences prefs = Utils.appContext.getSharedPreferences(prefsKey, Context.MODE_PRIVATE);
			String idMobileUser = prefs.getString("ID_MOBILE_USER_KEY", "+");

			final JSONArray purchaseOrderJSONArray;
			// Both list endpoints take the user id as the last path segment; only the path
			// differs.
			if (!Utils.getHistory())
				purchaseOrderJSONArray = Utils.fetchJSONArrayFromWS("http://www.food-orders.example/admin" + PURCHASE_ORDER_LIST_URL + idMobileUser);
			else
				purchaseOrderJSONArray = Utils.fetchJSONArrayFromWS("http://www.food-orders.example/admin" + PURCHASE_ORDER_LIST_COMPLETE_URL + idMobileUser);

			// A failed fetch leaves the previous list and lookup exactly as they were.
			if(purchaseOrderJSONArray == null)
				return;

			// An empty response gives an empty list, but the lookup keeps any orders from earlier
			// refreshes.
			if(purchaseOrderJSONArray.length() == 0)
			{
				purchaseOrderList = new ArrayList<PurchaseOrder>();
				return;
			}

			if(purchaseOrderCollection == null)
				purchaseOrderCollection = new SparseArray<PurchaseOrder>();

			// A fresh list each time, so orders no longer returned drop out of it; elements
			// lacking a "PurchaseOrder" object are skipped.
			purchaseOrderList = new ArrayList<PurchaseOrder>();
			for (int purchaseOrderPos = 0; purchaseOrderPos < purchaseOrderJSONArray.length(); purchaseOrderPos ++)
			{
                final JSONObject purchaseOrderJSON;
                try
                {
                    purchaseOrderJSON = purchaseOrderJSONArray.getJSONObject(purchaseOrderPos).getJSONObject("PurchaseOrder");
                }
                catch (JSONException e)
                {
                    continue;
                }
                refreshPurchaseOrder(purchaseOrderJSON);
			}
		}
		catch (Exception e)
		{
			// Any other exception during the refresh is printed and swallowed, leaving whatever
			// was assigned before it was thrown.
			e.printStackTrace();
		}
		finally
		{
			listLock.unlock();
		}
	}

	/**
	 * Parses one order and appends it to both structures, so refreshInfo must have created them
	 * first. Numbers arrive as strings; optString gives an empty string for a missing key, which
	 * the valueOf calls reject, so an order missing any field is skipped whole. For example
	 * idPurchaseOrder "12", numProducts "3" and subtotal "40.5" build order 12 and replace any
	 * earlier entry at key 12.
	 */
	public void refreshPurchaseOrder(JSONObject purchaseOrderJSON)
	{
		if (purchaseOrderJSON == null)
		{
			return;
		}

        final int purchaseOrderID;
        final int numProducts;
        final int numRestaurants;
        final double subtotal;
        final double shippingSubtotal;
        final int orderStatus;

        try
        {
            purchaseOrderID = Integer.valueOf(purchaseOrderJSON.optString("idPurchaseOrder"));
            numProducts = Integer.valueOf(purchaseOrderJSON.optString("numProducts"));
            numRestaurants = Integer.valueOf(purchaseOrderJSON.optString("numRestaurants"));
            subtotal = Double.valueOf(purchaseOrderJSON.optString("subtotal"));
            shippingSubtotal = Double.valueOf(purchaseOrderJSON.optString("totalShipping"));
            orderStatus = Integer.valueOf(purchaseOrderJSON.optString("orderStatus"));
        }
        catch (NumberFormatException e)
        {
            return;
        }
        final String date = purchaseOrderJSON.optString("date");

        final PurchaseOrder purchaseOrderToRefresh = new PurchaseOrder(purchaseOrderID,
                date,
                numProducts,
                numRestaurants,
                subtotal,
                shippingSubtotal,
                orderStatus);

		purchaseOrderToRefresh.setShippingSubtotal(shippingSubtotal);
		purchaseOrderCollection.put(purchaseOrderID, purchaseOrderToRefresh);
		purchaseOrderList.add(purchaseOrderToRefresh);
	}

	public PurchaseOrder getShoppingCart()
	{
		return shoppingCart;
	}

	/**
	 * Fetches the cart with the same preference lookup as refreshInfo, outside listLock. A null
	 * response keeps the previous cart, a response without "PurchaseOrder" gives an empty
	 * PurchaseOrder, and a malformed id or count also keeps the previous cart.
	 */
	public void refreshShoppingCart()
	{
		String prefsKey = Utils.appContext.getString(R.string.config_access_key);
		SharedPreferences prefs = Utils.appContext.getSharedPreferences(prefsKey, Context.MODE_PRIVATE);
		String idMobileUser = prefs.getString("ID_MOBILE_USER_KEY", "+");
		JSONObject shoppingCartJSON = Utils.fetchJSONObjectFromWS("http://www.food-orders.example/admin" + SHOPPING_CART_JSON + idMobileUser);

		if (shoppingCartJSON != null)
		{
            final JSONObject shoppingCartJSONObject;
            try
            {
                shoppingCartJSONObject = shoppingCartJSON.getJSONObject("PurchaseOrder");
            }
            catch (JSONException e)
            {
                shoppingCart = new PurchaseOrder();
                return;
            }

            double subtotal = 0;
            double shippingSubtotal = 0;
            final int purchaseOrderID;
            final int numProducts;
            final int numRestaurants;
            final String date = shoppingCartJSONObject.optString("date");
            final String subtotalJSON = shoppingCartJSONObject.optString("subtotal");
            final String shippingSubtotalJSON = shoppingCartJSONObject.optString("totalShipping");

            try
            {
                purchaseOrderID = Integer.valueOf(shoppingCartJSONObject.optString("idPurchaseOrder"));
                numProducts = Integer.valueOf(shoppingCartJSONObject.optString("numProducts"));
                numRestaurants = Integer.valueOf(shoppingCartJSONObject.optString("numRestaurants"));

                // The totals may arrive as the literal text "null" and then stay 0 instead of
                // failing the parse; subtotal "null" with totalShipping "8" gives 0 and 8.
                if (!subtotalJSON.equals("null"))
                    subtotal = Double.valueOf(subtotalJSON);

                if (!shippingSubtotalJSON.equals("null"))
                    shippingSubtotal = Double.valueOf(shippingSubtotalJSON);
            }
            catch (NumberFormatException e)
            {
                return;
            }

            // The status is always set to the in-cart value rather than read from the response.
            shoppingCart = new PurchaseOrder(purchaseOrderID,
                    date,
                    numProducts,
                    numRestaurants,
                    subtotal,
                    shippingSubtotal,
                    OrderItem.ORDER_STATUS_IN_CART); 
		}
	}

	@Override
	public int getEmptyListMessageID()
	{
		return R.string.empty_purchase_order_list;
	}
}
