package com.instagram.user.model;

import com.instagram.common.HostModel;

/** Test stand-in for the host's user model. */
public class User extends HostModel {
    public static User named(String username) {
        User u = new User();
        u.put("username", username);
        return u;
    }
}
