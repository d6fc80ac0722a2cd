package com.instagram.api.schemas;

/** Test stand-in for the host's video-version type. */
public interface VideoVersionIntf {
    String getUrl();

    int getWidth();

    int getHeight();
}
