package com.Renrivo.android.chayns.api.models;

/**
 * An image of the site design (logo) with its size; timestamp is its version, kept to tell a
 * newer image from the cached one.
 */
public class Image {
    private String url;
    private int width;
    private int height;
    private int timestamp;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(int timestamp) {
        this.timestamp = timestamp;
    }
}
