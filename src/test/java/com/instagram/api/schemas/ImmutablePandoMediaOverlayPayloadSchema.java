package com.instagram.api.schemas;

/** Test stand-in for the host's media overlay schema, whose notes getter the hook clears. */
public class ImmutablePandoMediaOverlayPayloadSchema {
    public Object notes() {
        return "community note";
    }
}
