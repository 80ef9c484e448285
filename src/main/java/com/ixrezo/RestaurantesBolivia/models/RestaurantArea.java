/*
 * Fixed pair of a reservation area's numeric ID and name, built by
 * Restaurant.refreshRestaurantAreas from the server's area list.
 */
package com.ixrezo.RestaurantesBolivia.models;

public class RestaurantArea {
    private int restaurantAreaID;
    private String name;

    public RestaurantArea(int restaurantAreaID, String name) {
        this.restaurantAreaID = restaurantAreaID;
        this.name = name;
    }

    public int getRestaurantAreaID() {
        return this.restaurantAreaID;
    }

    public String getName() {
        return this.name;
    }

}
