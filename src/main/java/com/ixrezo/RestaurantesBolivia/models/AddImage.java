package com.ixrezo.RestaurantesBolivia.models;

/**
 * This Add Model holds an image ad: a header (thumbnail) URL and the URL of the big image. The
 * URLs "void" mark a placeholder ad.
 */
public class AddImage extends Add {
	private String url_image;
	private int id;
	/**
	 * This class keeps its own URL. The overriding getUrl and setUrl use this field, not the base
	 * class field.
	 */
	private String url;

	public static final int TYPE = 1;

	public AddImage(int id, String url, String url_image) {
		super(url);
		this.id = id;
		this.url = url;
		this.url_image = url_image;
	}

	public void setUrl_image(String url_image) {
		this.url_image = url_image;
	}

	public String getUrl_image() {
		return url_image;
	}

	public int getId() {
		return id;
	}

	@Override
	public void setUrl(String url) {
		this.url = url;
	}

	@Override
	public String getUrl() {
		return url;
	}

	/**
	 * Callers holding an Add reference get this class's TYPE, 1, here instead of the base 0.
	 */
	@Override
	public int getType() {
		return TYPE;
	}
}
