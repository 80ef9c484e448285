package com.ixrezo.RestaurantesBolivia.models;

import android.graphics.Bitmap;

/**
 * Esta interfaz representa un objeto tipo Model que obtiene una imagen de la red y la almacena.
 */
public interface ObjectWithImage {
    /**
     * True when the last fetch yielded no image, not merely when none is cached.
     */
    boolean hasNoPicture();

    void fetchPictureFromWS();

    void setPicture(Bitmap picture);

    Bitmap getPicture();

    void deleteImage();
}
