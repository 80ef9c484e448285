/*
 * Carries the same data as SectionItemProduct: an id, a section name and a count kept as text. Its
 * getType reports 0 instead of 3, so a list can treat the two kinds of entry differently.
 */
package com.ixrezo.RestaurantesBolivia.models;

public class SectionItemRestaurant extends Item{
	public final static int type=0;
	private String nameSection;
	private String numberItem;
	private int id;
	
	public SectionItemRestaurant(int id,String nameSection,String numberItem){
		this.id=id;
		this.nameSection=nameSection;
		this.numberItem=numberItem;
	}
	public String getNameSection() {
		return nameSection;
	}
	public void setNameSection(String nameSection) {
		this.nameSection = nameSection;
	}
	public String getNumberItem() {
		return numberItem;
	}
	public void setNumberItem(String numberItem) {
		this.numberItem = numberItem;
	}
	@Override
	public int getType() {
		return type;
	}
	@Override
	public int getId() {
		return id;
	}

}
