/*
 * Abstract base for entries in the restaurant list, holding the JSON keys for the restaurant list
 * data and a public integer id. getType returns 0 unless a subclass overrides it.
 */
package com.ixrezo.RestaurantesBolivia.models;

/**
 * Esta clase representa un item en la lista de restaurantes
 */
public abstract class Item {

        public static String ITEM_LIST_JSON = "restaurants";
        public static String ITEM_JSON_ID = "id";
        public static String ITEM_JSON_PRODUCT_NAME = "name";
        public static String ITEM_JSON_RESTAURANTE_NAME = "restoName";
        public static String ITEM_TOTAL_PRODUCTS = "totalProducts";
        public static String ITEM_JSON_MIN_PRICE = "minPrice";
        public static String ITEM_JSON_MAX_PRICE = "maxPrice";
        public static String ITEM_JSON_HOUR_ATTENTION = "hourAttention";
        public static String ITEM_JSON_PRICE = "price";
        public static String ITEM_JSON_TYPE = "type";

    /**
     * Public and assigned directly, since this class has no setter or constructor for it.
     */
    public int id;

    public int getType() {
        return 0;
    }

    public int getId() {
        return id;
    }
}
