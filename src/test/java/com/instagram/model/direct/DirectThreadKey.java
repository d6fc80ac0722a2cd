/*
 * Test stand-in named like the host's thread key class (HiddenInboxFilter and CurrentConversation
 * recognise keys by this name); toString gives the host's key description.
 */
package com.instagram.model.direct;

public final class DirectThreadKey {
    public final String id;

    public DirectThreadKey(String id) {
        this.id = id;
    }

    @Override public String toString() {
        return "DirectThreadKey{mThreadId='" + id + "', mThreadV2Id='" + id + "'}";
    }
}
