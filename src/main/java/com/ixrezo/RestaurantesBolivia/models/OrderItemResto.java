/*
 * Models one restaurant's section of the shopping cart: header figures passed to the constructor,
 * a per-product list of OrderItem objects loaded by refreshInfo, and a picture downloaded on
 * demand. refreshInfo fetches the detail array for this order and restaurant and hands each entry
 * to refreshOrderItem. That method updates or creates the item in a map keyed by product ID and
 * appends it to a freshly built list. Three locks guard separate state: listLock for the list and
 * map, imageLock for the picture fields, and imageSyncLock to allow one download at a time.
 */
package com.ixrezo.RestaurantesBolivia.models;

import android.graphics.Bitmap;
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

/**
 * Esta clase, representa la sección de un Resto específico del Carrito de Compras
 * Contiene los datos como la URL de su imagen o su Nombre o su subtotal así como
 * un listado de Items en el restaurante
 */
public class OrderItemResto extends ModelCollection<OrderItem> implements ObjectWithImage {

    public static final String ORDER_ITEM_RESTAURANT_OBJECT = "Restaurant";
    public static final String ORDER_ITEM_RESTAURANT_ID = "idRestaurant";
    public static final String ORDER_ITEM_PICTURE_URL = "imageURL";
    public static final String ORDER_ITEM_RESTAURANT_NAME = "restaurantName";
    public static final String ORDER_ITEM_RESTAURANT_NUM_PRODUCTS = "numProducts";
    public static final String ORDER_ITEM_RESTAURANT_PRODUCT_QUANTITY = "quantity";
    public static final String ORDER_ITEM_RESTAURANT_SUBTOTAL = "subtotal";
    public static final String ORDER_ITEM_RESTAURANT_SHIPPING_PRICE = "shippingPrice";
    public static final String ORDER_ITEM_ORDER_STATUS = "orderStatus";


    /**
     * This path is appended to the admin base address, and refreshInfo follows it with
     * purchaseOrderID and restoID, so order 15 and restaurant 7 give
     * getOrderDetailsForRestaurant/15/7.
     */
    public static final String ORDER_ITEMS_IN_RESTAURANT_URL = "/JsShoppingCart/getOrderDetailsForRestaurant/";

    /**
     * Rebuilt from scratch on every successful refreshInfo, in the server's order; it is null
     * before the first refresh and after a fetch that returned null.
     */
    private ArrayList<OrderItem> orderItemsForThisRestaurant;
    /**
     * Maps product ID to OrderItem; it is created once and kept across refreshes so the same
     * OrderItem objects are updated in place. Products missing from a later response stay in this
     * map even though they drop out of the list.
     */
    private SparseArray<OrderItem> orderItemCollection;

    /**
     * Guards both orderItemsForThisRestaurant and orderItemCollection, and is held through the
     * whole network fetch and parse in refreshInfo.
     */
    private final Lock listLock = new ReentrantLock();
    /**
     * Guards picture and noPicture so the flag and the bitmap change together.
     */
    private final Lock imageLock = new ReentrantLock();
    /**
     * Held only during a download; fetchPictureFromWS takes it with tryLock, so an overlapping
     * call skips instead of queuing a second request.
     */
    private final Lock imageSyncLock = new ReentrantLock();


    //Propiedades que determinan los atributos de un objeto OrderItemResto
    private int purchaseOrderID;
    private int restoID;
    private String restoName;
    private int numItemsResto;
    private int itemQuantity;
    private double subTotal;
    private double shippingPrice;
    private String pictureURL;
    private int orderStatus;

    //Propiedades para asignar o manejar la imagen de la lista
    private Bitmap picture;
    /**
     * Becomes true only when setPicture receives null, meaning a fetch found no image; getPicture
     * and deleteImage reset it to false so the picture can be fetched again.
     */
    private boolean noPicture;
     
    
    /**
     * Only the header figures are set here; the list and map stay null until refreshInfo runs, so
     * getList and getOrderItem return null until then.
     */
    public OrderItemResto(int orderID, int restoID, String restoName, int numItemsResto,
                          int itemQuantity, double subTotal, double shippingPrice, String pictureURL, int orderStatus) {
        this.purchaseOrderID = orderID;
        this.restoID = restoID;
        this.restoName = restoName;
        this.numItemsResto = numItemsResto;
        this.itemQuantity = itemQuantity;
        this.subTotal = subTotal;
        this.shippingPrice = shippingPrice;
        this.pictureURL = pictureURL;
        this.orderStatus = orderStatus;
    }

    public void setPurchaseOrderID(int purchaseOrderID) {
        this.purchaseOrderID = purchaseOrderID;
    }

    public int getRestaurantID() {
        return restoID;
    }

    public void setRestaurantID(int restoID) {
        this.restoID = restoID;
    }

    public String getRestaurantName() {
        return restoName;
    }

    public void setRestaurantName(String restoName) {
        this.restoName = restoName;
    }

    public int getNumProducts() {
        return numItemsResto;
    }

    public void setNumProducts(int numItemsResto) {
        this.numItemsResto = numItemsResto;
    }

    public int getQuantity() {
        return itemQuantity;
    }

    public void setQuantity(int itemQuantity) {
        this.itemQuantity = itemQuantity;
    }

    public double getSubtotal() {
        return subTotal;
    }

    public void setSubtotal(double subtotal) {
        this.subTotal = subtotal;
    }

    public double getShippingPrice() {
        return shippingPrice;
    }

    public void setShippingPrice(double shippingPrice) {
        this.shippingPrice = shippingPrice;
    }

    public void setPictureURL(String pictureURL) {
        this.pictureURL = pictureURL;
    }

    public int getOrderStatus() {
        return orderStatus;
    }

    public void setOrderStatus(int orderStatus) {
        this.orderStatus = orderStatus;
    }

    /**
     * Builds two lines from localized labels: for example, 3 products and quantity 5 give the
     * products label, ": 3", a newline, then the quantity label, a space and 5.
     */
    public String getDescription() {
        StringBuilder descriptionBuilder = new StringBuilder();
        descriptionBuilder.append(Utils.appContext.getString(R.string.label_products)).
                append(": ").append(numItemsResto).append("\n").
                append(Utils.appContext.getString(R.string.label_quantity)).
                append(" ").append(itemQuantity);
        return descriptionBuilder.toString();
    }
     
    @Override
    public int getEmptyListMessageID() {
        return R.string.empty_shopping_cart;
    }

    @Override
    public ArrayList<OrderItem> getList() {
        // The lock only orders this read against refreshInfo replacing the field; callers receive
        // the live list itself, with no lock held while they iterate it.
        listLock.lock();

        try {
            return orderItemsForThisRestaurant;
        } finally {
            listLock.unlock();
        }
    }

    public OrderItem getOrderItem(int productID) {
        listLock.lock();
        try {
            // The map is null until the first refreshInfo creates it; after that, a product ID
            // with no entry also returns null.
            if (orderItemCollection == null) {
                return null;
            }
            return orderItemCollection.get(productID);
        } finally {
            listLock.unlock();
        }
    }

    @Override
    public void refreshInfo() {

        // The lock is held across the network call, so getList and getOrderItem block until the
        // whole refresh finishes.
        listLock.lock();

        try {
            JSONArray orderItemsListJSON = Utils.
                    fetchJSONArrayFromWS("https://www.food-portal.example/admin" + ORDER_ITEMS_IN_RESTAURANT_URL +
                            purchaseOrderID + "/" + restoID);

            // A failed fetch clears the list but keeps the map, so getOrderItem still returns
            // items from the previous refresh.
            if (orderItemsListJSON == null) {
                orderItemsForThisRestaurant = null;
                return;
            }
            if (orderItemCollection == null)
                orderItemCollection = new SparseArray<>();

            // A new list on each refresh, so products no longer in the response drop out of it,
            // while existing OrderItem objects are reused through the map.
            orderItemsForThisRestaurant = new ArrayList<>();
            JSONObject orderItemJSON = null;
            for (int orderItemPos = 0; orderItemPos < orderItemsListJSON.length(); orderItemPos++) {
                try {
                    // Each array element wraps its fields in an OrderDetail object. An element
                    // without one throws JSONException and is skipped silently, and the rest of
                    // the refresh carries on.
                    orderItemJSON = orderItemsListJSON.getJSONObject(orderItemPos).
                            getJSONObject(OrderItem.ORDER_ITEM_OBJECT_JSON);
                    refreshOrderItem(orderItemJSON);
                } catch (JSONException e) {
                }
            }
        }finally{
            listLock.unlock();
        }
    }

    /**
     * Prefixes the admin base address to the stored path, giving the same address that
     * fetchPictureFromWS downloads from.
     */
    public String getPictureURL() {
        return "https://www.food-portal.example/admin" + pictureURL;
    }

    @Override
    public boolean hasNoPicture() {
        imageLock.lock();
        try{
            return noPicture;
        } finally {
            imageLock.unlock();
        }
    }

    @Override
    public void fetchPictureFromWS() {
        // If another thread is already downloading, this call returns at once without touching the
        // picture.
        if (imageSyncLock.tryLock()) {
            try {
                // An empty path counts as no picture: setPicture(null) sets noPicture to true
                // without any network call.
                if (pictureURL.isEmpty()) {
                    setPicture(null);
                } else {
                    // The download runs outside imageLock, so hasNoPicture and getPicture still
                    // respond meanwhile; a null result also sets noPicture.
                    Bitmap picture = Utils.fetchImageFromURL("https://www.food-portal.example/admin" + pictureURL);
                    setPicture(picture);
                }
            } finally {
                imageSyncLock.unlock();
            }
        }
    }

    @Override
    public void setPicture(Bitmap picture) {
        imageLock.lock();
        try {
            noPicture = (picture == null);
            this.picture = picture;
        } finally {
            imageLock.unlock();
        }
    }

    @Override
    public Bitmap getPicture() {
        imageLock.lock();
        try {
            if (picture == null) {
                return null;
            }
            // A recycled bitmap can no longer be drawn, so it is dropped and noPicture is cleared,
            // letting the caller start a new fetch; the method then returns null.
            if (picture.isRecycled()) {
                picture = null;
                noPicture = false;
            }
            return picture;
        } finally {
            imageLock.unlock();
        }
    }

    @Override
    public void deleteImage() {
        imageLock.lock();
        try {
            // Resets to the not-yet-fetched state rather than the no-picture state, so
            // hasNoPicture reports false afterwards.
            picture = null;
            noPicture = false;
        } finally {
            imageLock.unlock();
        }
    }


    /**
     * refreshInfo calls this while holding listLock. It takes no lock of its own and relies on the
     * map and list that refreshInfo has just created.
     */
    public void refreshOrderItem(JSONObject orderItemJSON) {
        int productID, quantity, orderStatus;
        double price, shippingPrice;
        OrderItem orderItem;
        String productName, preferences;

        try {
            // optString returns an empty string for a missing key, which Integer.valueOf rejects.
            // So a missing or non-numeric ID, quantity, price, shipping price or status drops the
            // whole item, and so does a decimal such as "2.0" in an integer field.
            productID = Integer.valueOf(orderItemJSON.optString(OrderItem.ORDER_ITEM_PRODUCT_ID_JSON));
            quantity = Integer.valueOf(orderItemJSON.optString(OrderItem.ORDER_ITEM_PRODUCT_QUANTITY_JSON));
            price = Double.valueOf(orderItemJSON.optString(OrderItem.ORDER_ITEM_PRODUCT_PRICE_JSON));
            shippingPrice = Double.valueOf(orderItemJSON.optString(OrderItem.ORDER_ITEM_PRODUCT_SHIPPING_PRICE_JSON));
            orderStatus = Integer.valueOf(orderItemJSON.optString(OrderItem.ORDER_ITEM_ORDER_STATUS_JSON));
        } catch (NumberFormatException nbe) {
            // If these values aren't numeric, the item is skipped.
            return;
        }


        // Text fields are not validated; a missing name or preferences value becomes an empty
        // string.
        productName = orderItemJSON.optString(OrderItem.ORDER_ITEM_PRODUCT_NAME_JSON);
        preferences = orderItemJSON.optString(OrderItem.ORDER_ITEM_PREFERENCES_JSON);

        orderItem = orderItemCollection.get(productID);


        // A new product gets a fresh OrderItem. A known one is overwritten field by field, so
        // references held elsewhere see the new values, and its changed and deletion flags are
        // left untouched.
        if (orderItem == null) {
            orderItem = new OrderItem(restoID, productID, quantity, price, shippingPrice, productName, preferences, orderStatus);
            orderItemCollection.put(productID, orderItem);
        } else {
            orderItem.setRestaurantID(restoID);
            orderItem.setProductID(productID);
            orderItem.setQuantity(quantity);
            orderItem.setPrice(price);
            orderItem.setShippingPrice(shippingPrice);
            orderItem.setProductName(productName);
            orderItem.setPreferences(preferences);
            orderItem.setOrderStatus(orderStatus);
        }

        // If the response lists the same product twice, the same object is appended twice and
        // holds the values from the later entry.
        orderItemsForThisRestaurant.add(orderItem);

    }
}
