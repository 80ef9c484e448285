/*
 * Wraps an Add so it can sit in collections typed as ObjectRestoAImage.
 */
package com.ixrezo.RestaurantesBolivia.models;

public class ObjectImage extends ObjectRestoAImage{
    private Add add;
    private String urlImage;

    public ObjectImage(Add add) {
        this.add = add;
    }

    public void setAdd(Add add) {
        this.add = add;
    }

    public Add getAdd() {
        return add;
    }
}
