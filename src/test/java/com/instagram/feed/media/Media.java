package com.instagram.feed.media;

import com.instagram.common.HostModel;

/** Test stand-in for the host's media model (post, reel, story item or carousel item). */
public class Media extends HostModel {
    /** Files the model holds outside its property store, found by their types. */
    public Object extra;

    public String getId() {
        return (String) value("id".hashCode());
    }
}
