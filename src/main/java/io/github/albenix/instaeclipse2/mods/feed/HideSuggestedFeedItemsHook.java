package io.github.albenix.instaeclipse2.mods.feed;

import io.github.albenix.instaeclipse2.utils.core.IgModels;

/**
 * Feed-item checks shared with other hooks.
 */
public final class HideSuggestedFeedItemsHook {

    private HideSuggestedFeedItemsHook() {}

    /**
     * True when the host's Media reads as liked by the viewer. The host marks the model liked
     * before it sends the like, so a send for a liked Media is a like, not an unlike.
     */
    public static boolean isLiked(Object media) {
        return Boolean.TRUE.equals(IgModels.read(media, "has_liked"));
    }
}
