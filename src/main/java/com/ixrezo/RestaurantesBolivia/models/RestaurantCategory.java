/*
 * Holds a restaurant category's ID, display name and restaurant count; the ID is fixed at
 * construction, while the name and count can be changed. The constants name the JSON keys of a
 * category list: the list key, the key of the wrapper object in each entry, and the ID, name and
 * total-restaurants fields inside it.
 */
package com.ixrezo.RestaurantesBolivia.models;

public class RestaurantCategory {
	public static final String RESTAURANT_CATEGORY_LIST_JSON = "categories";
	
	public static final String RESTAURANT_CATEGORY_OBJECT_JSON = "RestaurantCategory";
	public static final String RESTAURANT_CATEGORY_EXTRA_JSON = "0";
	public static final String RESTAURANT_CATEGORY_ID_JSON = "idRestaurantCategory";
	public static final String RESTAURANT_CATEGORY_NAME_JSON = "name";
	public static final String RESTAURANT_CATEGORY_TOTAL_RESTAURANTS_JSON = "totalRestaurants";

    private int restaurantCategoryID;
	private String name;
	private int numRestaurants;
	
	public RestaurantCategory (int restaurantCategoryID, String name, int numRestaurants) {
		this.restaurantCategoryID = restaurantCategoryID;
		this.name = name;		
		this.numRestaurants = numRestaurants;
	}
	
	public int getRestaurantCategoryID() {
		return this.restaurantCategoryID;
	}

    public String getName () {
        return this.name;
    }

    public void setName (String name) {
        this.name = name;
    }

    public int getNumRestaurants () {
        return this.numRestaurants;
    }

    public void setNumRestaurants (int numRestaurants) {
        this.numRestaurants = numRestaurants;
    }	
}
