package com.instagram.profile.fragment;

import android.view.View;

import com.instagram.user.model.User;

/** Test stand-in for the host's profile screen. */
public class UserDetailFragment {
    public final UserDetailViewModel model = new UserDetailViewModel();
    private final View view;

    public UserDetailFragment(View view, User user) {
        this.view = view;
        model.user = user;
    }

    public View getView() {
        return view;
    }

    public void onUserUpdated() {}
}
