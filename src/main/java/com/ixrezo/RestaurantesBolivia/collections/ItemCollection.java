/*
 * Runs a text search within one city and builds a sectioned list of matching restaurants and
 * products. setSearchCriteria, setIdCity and setIdMobileUser supply the parts of the request path.
 * refreshInfo fetches the results and walks them under listLock, and refreshProduct turns each
 * entry into a RestaurantSection or a ProductSection, placing a section header before the first
 * item of each type. Items and headers share itemCollections: items are keyed by server id and
 * headers by the running counter. After the walk, the header counts are filled in from
 * counterRestaurants and counterProducts.
 */
package com.ixrezo.RestaurantesBolivia.collections;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.SparseArray;

import com.ixrezo.RestaurantesBolivia.R;
import com.ixrezo.RestaurantesBolivia.models.Item;
import com.ixrezo.RestaurantesBolivia.models.ProductSection;
import com.ixrezo.RestaurantesBolivia.models.RestaurantSection;
import com.ixrezo.RestaurantesBolivia.models.SectionItemProduct;
import com.ixrezo.RestaurantesBolivia.models.SectionItemRestaurant;
import com.ixrezo.RestaurantesBolivia.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemCollection extends ModelCollection<Item>{
       private static final String ITEMS_JSON_URL = "/JsRestaurants/searchForAndroid/";


    private ArrayList<Item> itemList = null;
    private SparseArray<Item> itemCollections = null;
    private final Lock listLock = new ReentrantLock();
    /**
     * Current product header, created by refreshProduct at the first product. refreshInfo writes
     * the product count into it after each walk.
     */
    SectionItemProduct sectionItemProduct;
    SectionItemRestaurant sectionItemRestaurant;
    /**
     * Keeps each header from being added twice within one walk; refreshInfo resets both flags.
     */
    private boolean restaurantHeaderInserted = false;
    private boolean productHeaderInserted;
    private String criteria;
    private String idMobileUser;
    private int idCity;
    private boolean listProduct = true;
    /**
     * Key for the next header, also advanced after every new item. refreshInfo leaves it
     * unchanged, so header keys keep growing across searches.
     */
    private int counter;
    /**
     * This counter and counterRestaurants count the new items of each type in the current walk and
     * feed the header counts. Items appended again are not counted.
     */
    private int counterProducts;
    private int counterRestaurants;


    private static final ItemCollection INSTANCE = new ItemCollection();;

    public void setIdMobileUser(String idMobileUser){
        this.idMobileUser = idMobileUser;
    }

    public void setIdCity(int city){
        idCity = city;
    }

    public static ItemCollection getInstance() {
        return INSTANCE;
    }

    private ItemCollection() {

    }

    /**
     * Lookup by key under the lock; it can also return a header whose counter key matches.
     */
    public Item getProduct(int productID){
        listLock.lock();
        try{
            if( itemCollections==null ){
                return null;
            }
            return itemCollections.get(productID);
        }
        finally{
            listLock.unlock();
        }
    }

    public void setListProduct(boolean value){
        listProduct = value;
    }

    public boolean getListProduct(){
        return listProduct;
    }

    public ArrayList<Item> getList() {
        listLock.lock();
        try {
            return itemList;
        }
        finally {
            listLock.unlock();
        }
    }

    public void setSearchCriteria(String criteria) {
        try {
            // Trims the text, encodes it as UTF-8 and then as URL-safe Base64 without line breaks,
            // so it fits in one path segment; "  soup " is encoded as "soup". UTF-8 is always
            // supported, so the catch does not run in practice.
            this.criteria = Base64.encodeToString(criteria.trim().getBytes("UTF-8"),  Base64.URL_SAFE | Base64.NO_WRAP);
        } catch (UnsupportedEncodingException ignored) {

        }
    }

    public void refreshInfo() {
        counterProducts = 0;
        counterRestaurants = 0;

        // Cleared before the lock is taken, so getList and getProduct return null while the
        // request is in flight.
        itemList = null;
        itemCollections = null;
        listLock.lock();
        restaurantHeaderInserted = false;
        productHeaderInserted =false;
        try {
            // The path is criteria, then city, then user id. If the criteria were never set, the
            // literal "null" is sent.
            JSONObject itemListJson = Utils.fetchJSONObjectFromWS(
                    "http://www.restaurants.example/admin" + ITEMS_JSON_URL+criteria+"/"+idCity+"/"+idMobileUser
            );

            // Returns with the list still null; the header count updates at the end of the method
            // are not reached.
            if (itemListJson == null) {
                itemList = null;
                return;
            } else {

                JSONArray productListJsonArray;
                try {
                    productListJsonArray = itemListJson.getJSONArray( Item.ITEM_LIST_JSON);
                } catch (JSONException e) {
                    // Without an item array, two headers with count "0" are stored under the fixed
                    // keys 0 and 1, products first. They are locals, so the header fields keep
                    // their earlier values.
                    itemList = new ArrayList<Item>();
                    itemCollections = new SparseArray<Item>();
                    if (itemList.isEmpty()) {
                        SectionItemProduct sip = new SectionItemProduct(0, "Productos con su criterio de búsqueda:", "0");
                        SectionItemRestaurant sir = new SectionItemRestaurant(0, "Restaurantes con su criterio de búsqueda:", "0");
                        itemList.add(sip);
                        itemList.add(sir);
                        itemCollections.put(0, sip);
                        itemCollections.put(1, sir);
                    }

                    //no item list was sent by the server: only the empty section headers are shown.
                    return;
                }

                if (itemCollections == null) {
                    itemCollections = new SparseArray<Item>();
                }


                itemList = new ArrayList<>();

                // Each entry is an inner array that is passed whole to refreshProduct; an entry
                // that is not an array is skipped.
                for (int productNum = 0; productNum <= productListJsonArray.length(); productNum++) {
                    JSONArray productJSON;
                    try {
                        productJSON = productListJsonArray.getJSONArray(productNum);
                    } catch (JSONException e) {
                        //this is probably the last element of the array
                        continue;
                    }
                    refreshProduct(productJSON);
                }
            }
        } finally {
            listLock.unlock();
        }
        // A header field is still null if no item of that type has arrived in any walk so far; the
        // exception that follows is ignored. The counts are stored as strings.
        try{
            sectionItemRestaurant.setNumberItem(String.valueOf(counterRestaurants));
        }catch (Exception e){
        }
        try{
            sectionItemProduct.setNumberItem(String.valueOf(counterProducts));
        }catch (Exception e){
        }
    }

    /**
     * Reads the first object of one entry. optString gives "" for a missing id, which fails to
     * parse and drops the entry. The type field picks the kind: 1 means restaurant, 2 means
     * product, and any other number is ignored.
     */
    public void refreshProduct(JSONArray productJSON) {


        if (productJSON == null) {
            return;
        }
        JSONObject restaurantJson = null;
        try {
            restaurantJson = productJSON.getJSONObject(0);
        } catch (JSONException e) {

        }

        int idProduct;
        try {
            idProduct = Integer.valueOf(restaurantJson.optString( Item.ITEM_JSON_ID));

        }catch (NumberFormatException e){

            return;
        }

        String productName = restaurantJson.optString( Item.ITEM_JSON_PRODUCT_NAME );
        String totalProducts = restaurantJson.optString( Item.ITEM_TOTAL_PRODUCTS );
        String restauranteName = restaurantJson.optString( Item.ITEM_JSON_RESTAURANTE_NAME );
        String minPrice = restaurantJson.optString( Item.ITEM_JSON_MIN_PRICE );
        String maxPrice = restaurantJson.optString( Item.ITEM_JSON_MAX_PRICE );
        String hourAttention = restaurantJson.optString( Item.ITEM_JSON_HOUR_ATTENTION );
        String price = restaurantJson.optString( Item.ITEM_JSON_PRICE );
        String type = restaurantJson.optString( Item.ITEM_JSON_TYPE );


        Item itemToAdd = itemCollections.get(idProduct);
        // a section header or an item of the other type may hold the same key: it is not this item
        if (!(Integer.valueOf(type)==1 ? itemToAdd instanceof RestaurantSection : itemToAdd instanceof ProductSection)) {
            itemToAdd = null;
        }

        // A JSON null read through optString arrives as the text "null". It is replaced here so
        // that the number parsing below works.
        if(minPrice.equals("null")){
            minPrice = "0.00";
        }
        if(maxPrice.equals("null")){
            maxPrice = "0.00";
        }


        if(totalProducts.equals("null")){
            totalProducts = "0";
        }

        //gets the Currency from shared preferences related to the actual user's city
        String config_key = Utils.appContext.getString(R.string.config_access_key);
        SharedPreferences preference =  Utils.appContext.getSharedPreferences(config_key, Context.MODE_PRIVATE);
        String currency = preference.getString("CURRENCY_KEY", "");

        // Example: 12 products, prices "15" and "40" and no stored currency give "12 Productos
        // 15.00 — 40.00", with a double space before the currency. The decimal format follows the
        // default locale.
        StringBuilder restaurantStockSummaryBuilder = new StringBuilder(35);
        restaurantStockSummaryBuilder.append(totalProducts).append(" ").append("Productos").append(" ")
                .append(" ").append(currency).append(String.format("%.2f", Double.parseDouble(minPrice))).append(" — ")
                .append(String.format("%.2f", Double.parseDouble(maxPrice)));


        // For a new key, the header is added first if this is the first item of its type, then the
        // item. Both go into the list and the map, and counter advances.
        if(itemToAdd == null){

            //VIENE UN PRODUCTO DE UN RESTAURANTE PERO SIN EL MISMO ENTONCES LO AÑADO

            if (Integer.valueOf(type)==1){



                // The header takes the current counter as its key, which may equal an item id; the
                // type check above keeps such a header from being treated as that item.
                if (!restaurantHeaderInserted){
                    restaurantHeaderInserted = true;
                    sectionItemRestaurant = new SectionItemRestaurant(counter, "Restaurantes con su criterio de búsqueda:", "0");

                    itemCollections.put(counter, sectionItemRestaurant);
                    itemList.add(sectionItemRestaurant);
                    restaurantHeaderInserted = true;
                    counter++;



                }

                // A product count that is not an integer makes parseInt throw. The exception is
                // printed, and the restaurant is left out of both collections and the count.
                try{
                    RestaurantSection restaurantSection = new RestaurantSection(idProduct, restauranteName, restaurantStockSummaryBuilder.toString(), hourAttention);
                    restaurantSection.setMinPrice(Double.parseDouble(minPrice));
                    restaurantSection.setMaxPrice(Double.parseDouble(maxPrice));
                    restaurantSection.setNumProducts(Integer.parseInt(totalProducts));

                    if (restauranteName.equals("dar")) {

                    }

                    itemCollections.put(idProduct, restaurantSection);
                    itemList.add(restaurantSection);
                    counter++;
                    counterRestaurants++;
                }catch (Exception e){
                    e.printStackTrace();
                }



            }else if (Integer.valueOf(type)==2){

                if (!productHeaderInserted){
                    sectionItemProduct = new SectionItemProduct(counter, "Productos con su criterio de búsqueda:", "0");
                    itemCollections.put(counter, sectionItemProduct);
                    itemList.add(sectionItemProduct);
                    productHeaderInserted = true;
                    counter++;
                }
                // Product price and schedule are kept as the server's strings, without number
                // parsing.
                ProductSection productSection = new ProductSection(idProduct,restauranteName,productName,price, hourAttention);
                itemCollections.put(idProduct, productSection);
                itemList.add(productSection);
                counterProducts++;
                counter++;
            }


        }else{
            //the item is already known: update it and add it to the list again


            if (Integer.valueOf(type)==1){

                if (!restaurantHeaderInserted){
                    restaurantHeaderInserted = true;
                    sectionItemRestaurant = new SectionItemRestaurant(counter, "Restaurantes con su criterio de búsqueda:", "0");
                    itemCollections.put(counter, sectionItemRestaurant);
                    itemList.add(sectionItemRestaurant);
                    restaurantHeaderInserted = true;
                    counter++;

                }

                // A repeated restaurant key is updated in place and appended again without raising
                // counterRestaurants. Its name is taken from the product-name field and its range
                // from the price field.
                if(itemToAdd instanceof RestaurantSection){
                    // updates the name, price range and opening hours
                    RestaurantSection restaurantSection = (RestaurantSection) itemToAdd;
                    restaurantSection.setNameRestaurant(productName);
                    restaurantSection.setRangePrice(price);
                    restaurantSection.setSchedule(hourAttention);
                    itemList.add(restaurantSection);
                }


            }else if (Integer.valueOf(type)==2){
                if (!productHeaderInserted){
                    sectionItemProduct = new SectionItemProduct(counter, "Productos con su criterio de búsqueda:", "0");
                    itemCollections.put(counter, sectionItemProduct);
                    itemList.add(sectionItemProduct);
                    productHeaderInserted = true;
                    counter++;
                }

                //if para ver si actualiza los datos del producto o no
                if(itemToAdd instanceof ProductSection){
                    ProductSection productSection = (ProductSection) itemToAdd;
                    productSection.setNameProduct(productName);
                    productSection.setNameRestaurant(restauranteName);
                    productSection.setPrice(price);
                    productSection.setSchedule(hourAttention);
                    itemList.add(productSection);
                }
            }

        }
    }


    @Override
    public int getEmptyListMessageID() {
        return R.string.empty_product_list;
    }
}
