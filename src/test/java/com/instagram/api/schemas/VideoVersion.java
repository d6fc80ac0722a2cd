package com.instagram.api.schemas;

/** Test stand-in: one progressive video file. */
public class VideoVersion implements VideoVersionIntf {
    private final String url;
    private final int width, height;

    public VideoVersion(String url, int width, int height) {
        this.url = url;
        this.width = width;
        this.height = height;
    }

    @Override public String getUrl() { return url; }

    @Override public int getWidth() { return width; }

    @Override public int getHeight() { return height; }
}
