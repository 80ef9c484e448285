/*
 * Holds a list entry of type 3 with an id, a section name and a count kept as text. getType and
 * getId are what Item requires, and the type value lets a mixed list tell these entries from those
 * of type 0 and type 2.
 */
package com.ixrezo.RestaurantesBolivia.models;

public class SectionItemProduct extends Item{
    public final static int type=3;
    private String nameSection;
    private String numberItem;
    private int id;

    public SectionItemProduct(int id, String nameSection, String numberItem){
        this.id= id;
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
