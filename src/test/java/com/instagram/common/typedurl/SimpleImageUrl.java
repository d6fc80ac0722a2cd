package com.instagram.common.typedurl;

/** Test stand-in: one image candidate. */
public class SimpleImageUrl implements ImageUrl {
    private final String url;
    private final int width, height;

    public SimpleImageUrl(String url, int width, int height) {
        this.url = url;
        this.width = width;
        this.height = height;
    }

    @Override public String getUrl() { return url; }

    @Override public int getWidth() { return width; }

    @Override public int getHeight() { return height; }
}
