/*
 * Holds one cart line for a product in a restaurant: the JSON field keys, the status codes, the
 * prices and the quantity, plus two flags for local edits. OrderItemResto creates or updates these
 * objects from the OrderDetail objects in the server response, reading the keys defined here. Both
 * flags start false and are reset together only by clearChanges.
 */
package com.ixrezo.RestaurantesBolivia.models;

/**
 * Esta clase representa un Item en el carrito de compras, configurandose en base a las propiedades
 * del JSON recibido desde la URL del Carrito
 */
public class OrderItem {

    /**
     * OrderItemResto.refreshOrderItem reads these keys; this first one names the wrapper object
     * around each item's fields.
     */
    public static final String ORDER_ITEM_OBJECT_JSON = "OrderDetail";
    public static final String ORDER_ITEM_PRODUCT_ID_JSON = "idProduct";
    public static final String ORDER_ITEM_PRODUCT_NAME_JSON = "productName";
    public static final String ORDER_ITEM_PRODUCT_PRICE_JSON = "unitPrice";
    public static final String ORDER_ITEM_PRODUCT_SHIPPING_PRICE_JSON = "shippingPrice";
    public static final String ORDER_ITEM_PRODUCT_QUANTITY_JSON = "quantity";
    public static final String ORDER_ITEM_PREFERENCES_JSON = "preferences";
    public static final String ORDER_ITEM_ORDER_STATUS_JSON = "orderStatus";



    /**
     * Stored as plain ints; nothing in this class checks that orderStatus holds one of these
     * values.
     */
    public static final int ORDER_STATUS_IN_CART = 2;
    public static final int ORDER_STATUS_PENDING = 3;
    public static final int ORDER_STATUS_DELIVERED = 4;
    public static final int ORDER_STATUS_NOT_DELIVERED = 5;
    public static final int PENDING_CONFIRM = 1;
    /**
     * Local edit markers: setChanged and markForDeletion only ever set them to true, and
     * clearChanges is the only way back to false.
     */
    private boolean changed;
    private boolean markedForDeletion;

    private int restaurantID;
    private int productID;
    private int quantity;
    private double price;
    private double shippingPrice;
    private String preferences;
    private String productName;
    private int orderStatus;


    /**
     * The item JSON carries no restaurant ID, so the caller passes in the owning restaurant's ID.
     */
    public OrderItem(int restaurantID, int productID, int quantity, double price,
                     double shippingPrice, String productName, String preferences, int orderStatus) {
        this.restaurantID = restaurantID;
        this.productID = productID;
        this.quantity = quantity;
        this.price = price;
        this.shippingPrice = shippingPrice;
        this.productName = productName;
        this.preferences = preferences;
        this.orderStatus = orderStatus;
        this.changed = false;
        this.markedForDeletion = false;
    }

    public boolean isChanged() {
        return changed;
    }

    public boolean isMarkedForDeletion() {
        return markedForDeletion;
    }

    public void markForDeletion() {
        this.markedForDeletion = true;
    }

    public void setChanged() {
        this.changed = true;
    }

    /**
     * Clears both flags at once, so a pending deletion is forgotten along with any other change.
     */
    public void clearChanges() {
        this.changed = false;
        this.markedForDeletion = false;
    }

    public int getRestaurantID() {
        return restaurantID;
    }

    public void setRestaurantID(int restaurantID) {
        this.restaurantID = restaurantID;
    }

    public int getProductID() {
        return productID;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public void setProductID(int productID) {
        this.productID = productID;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public void setShippingPrice(double shippingPrice) {
        this.shippingPrice = shippingPrice;
    }

    public void setPreferences(String preferences) {
        this.preferences = preferences;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public int getOrderStatus() {
        return orderStatus;
    }

    public void setOrderStatus(int orderStatus) {
        this.orderStatus = orderStatus;
    }

    public double getUnitPrice() {
        return price;
    }

    /**
     * Unit price times quantity, without shipping: a price of 12.5 with quantity 3 gives 37.5, and
     * a quantity of 0 gives 0.
     */
    public double getTotalPrice() {
        return price * quantity;
    }

    public double getShippingPrice() {
        return shippingPrice;
    }

    public String getPreferences() {
        return preferences;
    }

    public String getProductName() {
        return productName;
    }
}
