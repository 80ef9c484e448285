package com.ixrezo.RestaurantesBolivia.models;

/**
 * Clase base común para los objetos que se muestran en la lista, como ObjectImage.
 */
public class ObjectRestoAImage {
}
