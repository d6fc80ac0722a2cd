package io.github.albenix.instaeclipse2.mods.media;

/** Reel-quality forcing state shared with the selected-media capture. */
final class ForceReelQualityHook {

    /**
     * TRUE on a thread while a selected-media snapshot is read: any reel-quality forcing must then
     * leave the Media's real renditions untouched, so the snapshot sees the true values.
     */
    static final ThreadLocal<Boolean> RAW = new ThreadLocal<>();

    private ForceReelQualityHook() {}
}
