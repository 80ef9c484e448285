package com.ixrezo.RestaurantesBolivia.models;

/**
 * A city served by the app, with the coordinates its map is centred on.
 */
public class City {
	private int cityID;
	private String name;
	private double latitude;
	private double longitude;

	public City(int cityID, String name) {
		this.cityID = cityID;
		this.name = name;
	}

	public int getCityID() {
		return this.cityID;
	}

	public String getCityName() {
		return this.name;
	}

	public void setCityName(String name) {
		this.name = name;
	}

	public double getLatitude() {
		return this.latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return this.longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}
}
