package com.instagram.quicksnap.camera.domain;

import android.content.Context;
import android.graphics.Bitmap;

import com.instagram.common.HostModel;

/** Test stand-in for the Instants camera's view model. */
public class QuickSnapCameraViewModel {
    public void onCameraShown() {
    }

    /** The photo hand-off; returns the picture it was given, so a test sees which one arrived. */
    public static Object handOff(Context context, Bitmap photo, HostModel draft, QuickSnapCameraViewModel vm) {
        return photo;
    }
}
