package com.instagram.reels;

import android.content.Context;

/** Test stand-in for the host's story options menu: builds its labels and handles a tap. */
public class StoryOptions {
    private final Context context;
    private final Object item;
    public String tapped;

    public StoryOptions(Context context, Object item) {
        this.context = context;
        this.item = item;
    }

    public CharSequence[] options() {
        return new CharSequence[]{"Report", "Mute"};
    }

    public void onOption(CharSequence label) {
        tapped = label.toString();
    }
}
