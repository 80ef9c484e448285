/*
 * Ad model with an ID, a main URL and a video URL, reporting type 2 through its overridden
 * getType.
 */
package com.ixrezo.RestaurantesBolivia.models;

/**
 * This Add Model holds a promotional video together with its URL.
 */
public class AddVideo extends Add{
    private String url_video;
    private int id;
    /**
     * This field shadows Add.url, so setUrl changes only this copy and the inherited field stays
     * as passed to the constructor.
     */
    private String url;
    public static final int TYPE = 2;

    public AddVideo(int id, String url, String video) {
        super(url);
        this.id = id;
        this.url = url;
        this.url_video = video;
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
