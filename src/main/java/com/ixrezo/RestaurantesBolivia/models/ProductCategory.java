package com.ixrezo.RestaurantesBolivia.models;

/**
 * A category of a restaurant's menu, with the number of products in it.
 */
public class ProductCategory {
	private int productCategoryID;
	private String name;
	private int numProducts;

	public ProductCategory(int productCategoryID, String name, int numProducts) {
		this.productCategoryID = productCategoryID;
		this.name = name;
		this.numProducts = numProducts;
	}

	public int getProductCategoryID() {
		return this.productCategoryID;
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getNumProducts() {
		return this.numProducts;
	}

	public void setNumProducts(int numProducts) {
		this.numProducts = numProducts;
	}
}
