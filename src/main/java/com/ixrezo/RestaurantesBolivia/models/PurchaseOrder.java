/*
 * Models one purchase order and its breakdown by restaurant. Summary fields come from the
 * constructor, while refreshInfo downloads this order's restaurant list and hands each entry to
 * refreshOrderRestaurant. That method reuses or creates an OrderItemResto keyed by restaurant ID
 * in a SparseArray and appends it to a freshly built list. listLock guards reads and rebuilds of
 * both collections, and the label helpers turn counts, totals and dates into display text using
 * app string resources.
 */
package com.ixrezo.RestaurantesBolivia.models;

import android.util.SparseArray;

import com.ixrezo.RestaurantesBolivia.R;
import com.ixrezo.RestaurantesBolivia.collections.ModelCollection;
import com.ixrezo.RestaurantesBolivia.utils.Utils;

import java.util.ArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseOrder extends ModelCollection<OrderItemResto>
{
	/**
	 * Path on the admin host that refreshInfo queries, followed by the order ID.
	 */
	private static final String ORDER_RESTAURANT_LIST_JSON_URL = "/JsShoppingCart/getPurchaseOrderRestaurantList/";
	public static final String PURCHASE_ORDER_SUBTOTAL_JSON = "subtotal";
	public static final String PURCHASE_ORDER_SHIPPING_SUBTOTAL = "totalShipping";
	public static final String PURCHASE_ORDER_NUM_PRODUCTS_JSON = "numProducts";
	public static final String PURCHASE_ORDER_NUM_RESTAURANTS_JSON = "numRestaurants";
	public static final String PURCHASE_ORDER_OBJECT_JSON = "PurchaseOrder";
	public static final String PURCHASE_ORDER_ID_JSON = "idPurchaseOrder";
	public static final String PURCHASE_ORDER_DATE_JSON = "date";
	public static final String PURCHASE_ORDER_ORDER_STATUS = "orderStatus";
	
	/**
	 * False only for orders built with the no-argument constructor, which leaves every other field
	 * at its default.
	 */
	private boolean exists;
	private String date;
	private int numProducts;
	private int numRestaurants;
	private double subtotal;
	private double shippingSubtotal;
	private int orderStatus;
	private int purchaseOrderID;
	
	/**
	 * Lookup by restaurant ID that is kept across refreshes, so each restaurant keeps the same
	 * OrderItemResto object; orderRestos holds the latest refresh's entries in server order.
	 */
	private SparseArray<OrderItemResto> orderRestoCollection;
	private ArrayList<OrderItemResto> orderRestos;
	/**
	 * Guards both collections; getList holds it only while reading the reference, so callers use
	 * the returned list without the lock.
	 */
	private final Lock listLock = new ReentrantLock();
	
	/**
	 * Constructor de una orden que aún no existe
	 */
	public PurchaseOrder()
	{
		exists = false;
	}
	
	/**
	 * Constructor de una orden existente con sus campos
	 */
	public PurchaseOrder(
			int purchaseOrderID,
			String date,
			int numProducts,
			int numRestaurants,
			double subtotal,
			double shippingSubtotal,
			int orderStatus
			)
	{
		this.purchaseOrderID = purchaseOrderID;
		this.date = date;
		this.numProducts = numProducts;
		this.numRestaurants = numRestaurants;
		this.subtotal = subtotal;
		this.shippingSubtotal = shippingSubtotal;
		this.orderStatus = orderStatus;
		exists = true;
	}
	
	/**
	 * @return the purchaseOrderID
	 */
	public int getPurchaseOrderID() {
		return purchaseOrderID;
	}
	
	/**
	 * Indica si la orden existe
	 */
	public boolean exists()
	{
		return exists;
	}
	
	/**
	 * Obtiene el nombre de la orden basado en su identificador de orden de compra
	 */
	public String getName()
	{
		// The prefix resource is joined to a six-digit zero-padded format, so order 42 prints as
		// the prefix followed by 000042; longer IDs print in full.
		return String.format(
				Utils.appContext.getString(R.string.purchase_order_prefix) + "%06d",
				purchaseOrderID
				);
	}
	
	/**
	 * Obtiene la fecha del carrito
	 */
	public String getDate()
	{
		// Swaps the first and third digit groups and joins all three with '/', turning yyyy-MM-dd
		// into dd/MM/yyyy; text without that pattern comes back unchanged.
		return date.replaceFirst("(\\d+)[^\\d](\\d+)[^\\d](\\d+)", "$3/$2/$1");
	}
	
	/**
	 * Especifica la fecha del carrito (formato esperado: yyyy-MM-dd)
	 */
	public void setDate(String date)
	{
		this.date = date;
	}
	
	/**
	 * Obtiene subTotal del carrito
	 */
	public double getSubtotal()
	{
		return subtotal;
	}
	
	/**
	 * Obtiene subTotal del carrito formateado como moneda
	 */
	public String getPrintableSubtotal()
	{
		return Utils.printAsCurrency(subtotal);
	}
	
	/**
	 * Obtiene el subtotal de los cargos de envío
	 */
	public double getShippingSubtotal()
	{
		return shippingSubtotal;
	}
	
	/**
	 * Especifica el subtotal de los cargos de envío
	 */
	public void setShippingSubtotal(double shippingSubtotal)
	{
		this.shippingSubtotal = shippingSubtotal;
	}
	
	/**
	 * Obtiene el número de productos en el carrito
	 */
	public int getNumProducts()
	{
		return numProducts;
	}
	
	/**
	 * Obtiene una versión en cadena del número de productos en el carrito
	 */
	public String getProductQuantity()
	{
		StringBuilder labelBuilder = new StringBuilder();
		// With numProducts 3 this gives " (3 " plus the lowercased plural label and ")"; only
		// exactly 1 takes the singular, so 0 uses the plural.
		labelBuilder.append(" (").append(numProducts).append(" ");
		if (numProducts == 1)
		{
			labelBuilder.append(Utils.appContext.getString(R.string.label_product).toLowerCase());
		}
		else
		{
			labelBuilder.append(Utils.appContext.getString(R.string.label_products).toLowerCase());
		}
		labelBuilder.append(")");
		return labelBuilder.toString();
	}
	
	/**
	 * Obtiene el número de restaurantes en el carrito
	 */
	public int getNumRestaurants()
	{
		return numRestaurants;
	}
	
	/**
	 * Obtiene una versión en cadena del número de restaurantes en el carrito
	 */
	public String getRestaurantsQuantity()
	{
		StringBuilder labelBuilder = new StringBuilder();
		labelBuilder.append(" (").append(numRestaurants).append(" ");
		if (numRestaurants == 1)
		{
			// Only the singular label has its first ':' removed before it is appended.
			labelBuilder.append(
					Utils.appContext
					.getString(R.string.label_restaurant)
					.toLowerCase()
					.replaceFirst(":", "")
					);
		}
		else
		{
			labelBuilder.append(Utils.appContext.getString(R.string.label_restaurants).toLowerCase());
		}
		labelBuilder.append(")");
		return labelBuilder.toString();
	}
	
	/**
	 * @return the orderStatus
	 */
	public int getOrderStatus()
	{
		return orderStatus;
	}
	
	/**
	 * @param orderStatus the orderStatus to set
	 */
	public void setOrderStatus(int orderStatus)
	{
		this.orderStatus = orderStatus;
	}
	
	@Override
	public ArrayList<OrderItemResto> getList()
	{
		listLock.lock();
		try
		{
			return orderRestos;
		}
		finally
		{
			listLock.unlock();
		}
	}
	
	@Override
	public void refreshInfo()
	{
		listLock.lock();
		try
		{
			JSONArray orderRestosListJSON = Utils.fetchJSONArrayFromWS("https://www.menu-service.example/admin"
					+ PurchaseOrder.ORDER_RESTAURANT_LIST_JSON_URL + PurchaseOrder.this.purchaseOrderID);
			// A failed fetch sets the list to null, so getList returns null rather than entries
			// from an earlier refresh.
			if (orderRestosListJSON == null)
			{
				orderRestos = null;
				return;
			}
			
			// The map is created once and kept, while the list is rebuilt on every successful
			// fetch.
			if (orderRestoCollection == null)
			{
				orderRestoCollection = new SparseArray<OrderItemResto>();
			}
			orderRestos = new ArrayList<OrderItemResto>();
			for (int orderRestoPos = 0; orderRestoPos < orderRestosListJSON.length(); orderRestoPos++)
			{
				try
				{
					// Each element must wrap its data in a Restaurant object; elements without it
					// are skipped.
					JSONObject orderItemRestoJSON = orderRestosListJSON.getJSONObject(orderRestoPos)
					.getJSONObject("Restaurant");
					refreshOrderRestaurant(orderItemRestoJSON);
				}
				catch (JSONException ex1)
				{
					continue;
				}
			}
		}
		finally
		{
			listLock.unlock();
		}
	}
	
	public OrderItemResto getOrderRestaurantByPosition(int position)
	{
		listLock.lock();
		try
		{
			// Throws when the list is null or position is outside its size, so position should
			// come from the current getList().
			return orderRestos.get(position);
		}
		finally
		{
			listLock.unlock();
		}
	}
	
	
	/**
	 * Obtiene el pedido de un restaurante por su identificador
	 */
	public OrderItemResto getOrderRestaurant(int restaurantID)
	{
		listLock.lock();
		try
		{
			if (orderRestoCollection == null)
			{
				return null;
			}
			return orderRestoCollection.get(restaurantID);
		}
		finally
		{
			listLock.unlock();
		}
	}
	
	/**
	 * Crea o actualiza el pedido de un restaurante a partir de su JSON y lo agrega a la lista
	 */
	public void refreshOrderRestaurant(JSONObject orderItemRestoJSON)
	{
		// Requires refreshInfo to have created orderRestoCollection and orderRestos; if called
		// before that, the map lookup throws.
		int restaurantID,
		quantity,
		numProducts,
		orderStatus;
		double subtotal,
		shippingPrice;
		String restaurantName,
		pictureURL;
		
		try
		{
			// optString yields "" for a missing key, which makes valueOf throw, so an entry with
			// any missing or non-numeric numeric field is dropped entirely.
			restaurantID = Integer.valueOf(orderItemRestoJSON.optString("idRestaurant"));
			quantity = Integer.valueOf(orderItemRestoJSON.optString("quantity"));
			subtotal = Double.valueOf(orderItemRestoJSON.optString("subtotal"));
			shippingPrice = Double.valueOf(orderItemRestoJSON
					.optString("shippingPrice"));
			numProducts = Integer.valueOf(orderItemRestoJSON.optString("numProducts"));
			orderStatus = Integer.valueOf(orderItemRestoJSON.optString("orderStatus"));
		}
		catch (NumberFormatException multiEx)
		{
			return;
		}
		
		restaurantName = orderItemRestoJSON.optString("restaurantName");
		pictureURL = orderItemRestoJSON.optString("imageURL");
		// Reuses the object already held for this restaurant, so references kept from earlier
		// refreshes see the updated values.
		OrderItemResto orderItemResto = orderRestoCollection.get(restaurantID);
		
		if (orderItemResto == null)
		{
			orderItemResto = new OrderItemResto(
					purchaseOrderID,
					restaurantID,
					restaurantName,
					numProducts,
					quantity,
					subtotal,
					shippingPrice,
					pictureURL,
					orderStatus
					);
			orderRestoCollection.put(restaurantID, orderItemResto);
		}
		else
		{
			orderItemResto.setPurchaseOrderID(purchaseOrderID);
			orderItemResto.setRestaurantID(restaurantID);
			orderItemResto.setRestaurantName(restaurantName);
			orderItemResto.setNumProducts(numProducts);
			orderItemResto.setQuantity(quantity);
			orderItemResto.setSubtotal(subtotal);
			orderItemResto.setShippingPrice(shippingPrice);
			orderItemResto.setPictureURL(pictureURL);
			orderItemResto.setOrderStatus(orderStatus);
		}
		// Appended even when reused, so a restaurant listed twice in one response appears twice in
		// the list.
		orderRestos.add(orderItemResto);
	}
	
	@Override
	public int getEmptyListMessageID()
	{
		// String resource shown when the order has no restaurant entries.
		return R.string.empty_order_item;
	}
	
}
