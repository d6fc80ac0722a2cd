/*
 * Copies the current values of 24 FeatureFlags settings into FeatureStatusTracker, each under a
 * fixed status name with a string resource as its label. The flags are read only when
 * refreshFeatureStatus runs, so the tracker reflects them as of the latest call. Settings not
 * listed here, such as the Extras or keepUnsentMessages, get no status from this method.
 */
package io.github.albenix.instaeclipse2.utils.feature;

import io.github.albenix.instaeclipse2.R;

/**
 * Marks each feature enabled (with its label) or disabled in {@link FeatureStatusTracker} from its
 * setting, under the status name its hook reports with setHooked.
 */
public final class FeatureManager {
    private FeatureManager() {}

    /**
     * Every call writes all 24 entries again, one way or the other, so a flag switched off since
     * the last call goes through setDisabled.
     */
    public static void refreshFeatureStatus() {
        status("StoryViewerSearch", FeatureFlags.storyViewerSearch, R.string.ig_feat_viewer_search);
        // Status names do not follow the field names: for example, profileFollowsYouLabel reports
        // as "ProfileFollowsYou" and translateMessages as "ChatTranslate", so renaming a field
        // leaves its status name unchanged.
        status("ProfileFollowsYou", FeatureFlags.profileFollowsYouLabel, R.string.ig_dialog_misc_profile_follows_label);
        status("HideShareCreateGroup", FeatureFlags.hideShareCreateGroup, R.string.ig_dialog_misc_hide_share_create_group);
        status("HideNotesTray", FeatureFlags.hideNotesTray, R.string.ig_feat_hide_notes);
        status("FancyBioFont", FeatureFlags.fancyBioFont, R.string.ig_dialog_fancy_bio_font);
        status("HideThreadsButton", FeatureFlags.hideThreadsButton, R.string.ig_feat_hide_threads);
        status("HideDmBlend", FeatureFlags.hideDmBlend, R.string.ig_feat_hide_blend);
        status("SavedOnProfile", FeatureFlags.savedOnProfile, R.string.ig_feat_saved_on_profile);
        status("VoiceDownload", FeatureFlags.enableVoiceDownload, R.string.ig_feat_voice_download);
        status("DmMediaDownload", FeatureFlags.enableDmMediaDownload, R.string.ig_dialog_downloader_dm_media);
        status("ChatTranslate", FeatureFlags.translateMessages, R.string.ig_dialog_translate_messages);
        status("UploadInstants", FeatureFlags.uploadInstants, R.string.ig_dialog_misc_upload_instants);
        status("MaxUploadQuality", FeatureFlags.maxUploadQuality, R.string.ig_feat_max_upload_quality);
        status("EditHistory", FeatureFlags.keepEditHistory, R.string.ig_feat_edit_history);
        status("HideSpecificChats", FeatureFlags.hideSpecificChats, R.string.ig_dialog_misc_hide_chats);
        status("ReadReceiptChats", FeatureFlags.readReceiptChats, R.string.ig_feat_read_receipt_chats);
        status("OpenLinksExternally", FeatureFlags.openLinksExternally, R.string.ig_dialog_open_links_externally);
        status("ExactTimestamps", FeatureFlags.exactTimestamps, R.string.ig_dialog_misc_exact_timestamps);
        status("LikeUndo", FeatureFlags.likeUndo, R.string.ig_dialog_misc_like_undo);
        status("StoryLinks", FeatureFlags.storyLinks, R.string.ig_feat_story_links);
        status("FollowListExport", FeatureFlags.followListExport, R.string.ig_feat_follow_export);
        status("FollowersHistory", FeatureFlags.followersHistory, R.string.ig_feat_followers_history);
        status("HideCommunityNotes", FeatureFlags.hideCommunityNotes, R.string.ig_dialog_clean_feed_hide_community_notes);
        status("ExpandCaptions", FeatureFlags.expandCaptions, R.string.ig_dialog_clean_feed_expand_captions);
    }

    /**
     * The label is passed only on the enabled path; a disabled feature is recorded by its name
     * alone.
     */
    private static void status(String name, boolean on, int label) {
        if (on) FeatureStatusTracker.setEnabled(name, label);
        else FeatureStatusTracker.setDisabled(name);
    }
}
