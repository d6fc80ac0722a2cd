package com.instagram.profile.fragment;

import com.instagram.user.model.User;

/** Test stand-in for the profile screen's model, which holds the shown user. */
public class UserDetailViewModel {
    public User user;
}
