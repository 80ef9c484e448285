/*
 * Stores one delivery address: contact name and phone, street, number, zone, city, map
 * coordinates, extra notes, an id and a preferred flag, all through plain getters and setters. It
 * implements Serializable, so instances can be written with Java object serialization. The JSON_
 * constants name the keys for a JSON form of the address, but the class itself does not read or
 * write JSON.
 */
package com.ixrezo.RestaurantesBolivia.models;

import java.io.Serializable;

public class ShippingAddress implements Serializable{

    public static final String JSON_SHIPPING = "shipping";
    /**
     * Key names do not all match the field names: city is stored under cityName, zone under area
     * and idShippingAddress under idShipping.
     */
    public static final String JSON_SHIPPING_CITY = "cityName";
    public static final String JSON_SHIPPING_ADDRESS = "address";
    public static final String JSON_SHIPPING_NAME = "name";
    public static final String JSON_SHIPPING_NUMBER = "number";
    public static final String JSON_SHIPPING_PHONE = "phone";
    public static final String JSON_SHIPPING_LATITUDE = "latitude";
    public static final String JSON_SHIPPING_LONGITUDE = "longitude";
    /**
     * The key text must match the data exactly as it is spelled here, and the field and accessors
     * use the same spelling.
     */
    public static final String JSON_SHIPPING_ADITIONAL = "aditional";
    public static final String JSON_SHIPPING_ZONE = "area";
    public static final String JSON_PREFERRED = "preferred";
    public static final String JSON_ID_SHIPPING = "idShipping";
    /**
     * The capitalized keys Shipping and City are separate from the lowercase shipping key above;
     * the two shipping keys differ only in case.
     */
    public static final String JSON_SHIPPING_TAG = "Shipping";
    public static final String JSON_TAG_CITY = "City";
    private String name;
    private String address;
    private String zone;
    private String city;
    private int number;
    private String phone;
    private double latitude;
    private double longitude;
    private String aditional;
    private int idShippingAddress;
    /**
     * Stored as an int rather than a boolean, and this class sets no limit on its values.
     */
    private int preferred;

    /**
     * The argument order differs from the field order. Zone is the tenth argument, after
     * aditional, while city is the fourth, and both are Strings, so a call with the two swapped
     * still compiles.
     */
    public ShippingAddress( int idShippingAddress,String name, String address, String city, int number, String phone, double latitude, double longitude, String aditional , String zone, int preferred) {
        this.idShippingAddress = idShippingAddress;
        this.name = name;
        this.address = address;
        this.zone = zone;
        this.city = city;
        this.number = number;
        this.phone = phone;
        this.latitude = latitude;
        this.longitude = longitude;
        this.aditional = aditional;
        this.preferred = preferred;
    }


    public void setPreferred(int preferred){
        this.preferred = preferred;
    }
    public int getPreferred(){
        return this.preferred;
    }

    public void setIdShippingAddress(int idShipping){
        this.idShippingAddress = idShipping;
    }
    public int getIdShippingAddress(){
        return this.idShippingAddress;
    }

    /**
     * This sets the address's name, not the address field.
     */
    public void setName(String name){
        this.name = name;
    }
    public String getName(){
        return this.name;
    }

    public void setAddress(String address){
        this.address = address;
    }
    public String getAddress(){
        return this.address;
    }

    public void setZone(String zone){
        this.zone = zone;
    }
    public String getZone(){
        return this.zone;
    }

    public void setCity(String city){
        this.city = city;
    }
    public String getCity(){
        return this.city;
    }

    public void setNumber(int number){
        this.number = number;
    }
    public int getNumber(){
        return this.number;
    }

    public void setPhone(String phone){
        this.phone = phone;
    }
    public String getPhone(){
        return this.phone;
    }

    public void setLatitude(double latitude){
        this.latitude = latitude;
    }
    public double getLatitude(){
        return this.latitude;
    }

    public void setLongitude(double longitude){
        this.longitude = longitude;
    }
    public double getLongitude(){
        return this.longitude;
    }

    public void setAditional(String aditional){ this.aditional = aditional; }
    public String getAditional(){
        return this.aditional;
    }

}
