/*
 * Ad model with an ID and three URLs (a main URL, an image URL and a video URL) that reports type
 * code 2.
 */
package com.ixrezo.RestaurantesBolivia.models;

/**
 * This Add Model holds an ad with a header URL, an image URL and a video URL.
 */
public class AddCombo extends Add {
    private String url_image;
    private String url_video;
    private int id;
    /**
     * This field is separate from the inherited url. The overridden getUrl and setUrl use only
     * this field, while the Add field keeps the value passed to the constructor.
     */
    private String url;

    public static final int TYPE = 2;

    public AddCombo(int id, String url, String url_image, String url_video) {
        super(url);
        this.id = id;
        this.url = url;
        this.url_image = url_image;
        this.url_video = url_video;
    }

    public void setUrl_image(String url_image) {
        this.url_image = url_image;
    }

    public String getUrl_image() {
        return url_image;
    }

    public void setId(int id) {
        this.id = id;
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

    public void setUrl_video(String url_video) {
        this.url_video = url_video;
    }

    public String getUrl_video() {
        return url_video;
    }

    @Override
    public int getType() {
        return TYPE;
    }
}
