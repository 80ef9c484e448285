/*
 * Base for advertisement models that hold one URL, plus the JSON keys used to read ads. getType
 * returns the static TYPE of 0. Static fields cannot be overridden, so each subclass redefines
 * getType to report its own TYPE.
 */
package com.ixrezo.RestaurantesBolivia.models;

/**
 * Esta clase representa de acuerdo con el contexto: Un Anuncio o "Comercial".
 */
public abstract class Add {
    public static final String ADD_JSON_LBL = "ads";
    public static final String ADD_OBJECT_JSON = "Advertising";
    public static final String ADD_ID_JSON = "idAdvertising";
    public static final String IMAGE_URL_JSON = "imageUrl";
    public static final String BIG_IMAGE_URL_JSON = "bigImageUrl";
    public static final String VIDEO_URL_JSON = "videoUrl";
    protected static final int TYPE = 0;

    protected String url;

    public Add(String url) {
        this.url = url;
    }

    public int getType() {
        return TYPE;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
