/*
 * Runnable holding a FeaturesFragment and a latitude and longitude; running it passes all three to a
 * static FeaturesFragment method, and it does nothing else.
 */
package io.github.albenix.instaeclipse2.fragments;

public final class ApplyLocation implements Runnable {
    public final FeaturesFragment fragment;
    public final double lat;
    public final double lng;

    public ApplyLocation(FeaturesFragment fragment, double lat, double lng) {
        this.fragment = fragment;
        this.lat = lat;
        this.lng = lng;
    }

    @Override
    public final void run() {
        FeaturesFragment.applyLocation(this.fragment, this.lat, this.lng);
    }
}
