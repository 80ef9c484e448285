/*
 * A display row of type 1 that carries a product's ID, names, price and schedule as strings, plus
 * a restaurant-open flag. isOpen starts a CheckOpen run on a new thread with this row as listener,
 * and doWhenLoad copies Utils.getOpen() into the flag that getOpenRestaurant reads. The
 * constructor starts no check, so the flag stays false until that path runs.
 */
package com.ixrezo.RestaurantesBolivia.models;

import com.ixrezo.RestaurantesBolivia.async.CheckOpen;
import com.ixrezo.RestaurantesBolivia.utils.Utils;

public class ProductSection extends Item implements CheckOpen.CheckerOpenListener {
	/**
	 * Returned by getType for every instance.
	 */
	public static final int type = 1;
	private String nameProduct;
	private String nameRestaurant;
	private String price;
	private String schedule;
	private boolean openRestaurant;
	private int id;
	
	public ProductSection(int id,String nameRestaurant, String nameProduct, String price, String schedule){
		this.nameProduct = nameProduct;
		this.nameRestaurant = nameRestaurant;
		this.price = price;
		this.schedule = schedule;
		this.id = id;
	}
		
	public void doWhenLoad() {
		openRestaurant = Utils.getOpen();		
	}
	
	public boolean getOpenRestaurant(){
		return openRestaurant;
	}
	
	public void isOpen(String idRestaurante){
		CheckOpen check = new CheckOpen(String.valueOf(idRestaurante));
		check.setListener(this);
		new Thread(check).start();
	}
	
	/**
	 * Same range formatting as Product.analizeString, except that the literal "null" yields a
	 * message that there is no service today instead of an empty string.
	 */
	public String analizeStringR(String date){
		String[] sch, arr;
		StringBuilder text = new StringBuilder();
		try {
			if(!date.equals("null")){
				sch = date.split(",");
				for(int i= 0 ; i<sch.length; i++){
					arr = sch[i].split("-");
					text.append(analizeTimesR(arr[0])+"-"+analizeTimesR(arr[1]));
					text.append(" | ");
				}
				text.toString();
			} else text.append("El día de hoy no hay atención.");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return text.toString();
	}
	
	public String analizeTimesR(String t){		
		String a="";
		for(int j=0; j<t.length();j++){
			if(j == 2) a+=":";
			a+=t.charAt(j);
		}
		return a;	
	}
	
	public void setNameRestaurant(String nameRestaurant){
		this.nameRestaurant = nameRestaurant;
	}
	
	public void setNameProduct(String nameProduct){
		this.nameProduct = nameProduct;
	}
	
	public String getNameProduct(){
		return nameProduct;
	}
	
	public String getNameRestaurant(){
		return nameRestaurant;
	}
	
	public void setPrice(String price){
		this.price = price;
	}
	
	public String getPrice(){
		return price;
	}
	
	public void setSchedule(String schedule){
		this.schedule = schedule;
	}
	
	public String getSchedule(){
		return schedule;
	}
	
	@Override
	public int getId() {
		return id;
	}
	
	@Override
	public int getType() {
		return type;
	}
}
