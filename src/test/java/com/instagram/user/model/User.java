package com.instagram.user.model;

import com.instagram.common.HostModel;

/** Test stand-in for the host's user model. */
public class User extends HostModel {
    /** The numeric id, a plain final field as in the host's model. */
    public final String pk;

    public User() {
        this(null);
    }

    public User(String pk) {
        this.pk = pk;
    }

    public static User named(String username) {
        User u = new User();
        u.put("username", username);
        return u;
    }

    /** A plain getter, the shape some host builds have for followed_by. */
    public Boolean followedBy() {
        return (Boolean) value("followed_by".hashCode());
    }
}
