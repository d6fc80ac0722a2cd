package com.instagram.comments;

/** Test stand-in for a comment: its author and its attached photo. */
public class TestComment {
    public Object user;
    public Object media;

    public TestComment(Object user, Object media) {
        this.user = user;
        this.media = media;
    }
}
