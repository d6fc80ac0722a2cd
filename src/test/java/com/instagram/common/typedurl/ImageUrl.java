package com.instagram.common.typedurl;

/** Test stand-in for the host's image-URL type. */
public interface ImageUrl {
    String getUrl();

    int getWidth();

    int getHeight();
}
