package io.github.albenix.instaeclipse2.utils.feature;

/**
 * The module's settings. The field name is the settings key in both processes, so every setting
 * is a public static, non-final boolean, int or String (SettingsManager, ModuleReplies and
 * ExtrasFeatures find them by reflection). Strings are never null: "" means unset.
 */
public final class FeatureFlags {
    private FeatureFlags() {}

    // Chats
    public static boolean hideSpecificChats = false;
    public static boolean showHideChatButton = false;
    public static boolean keepUnsentMessages = false;
    public static boolean showDeletedMessagesButton = false;
    public static boolean keepEditHistory = false;
    public static boolean readReceiptChats = false;
    public static boolean bulkUnsend = false;
    public static boolean translateMessages = false;

    // Downloads
    public static boolean enableVoiceDownload = false;
    public static boolean enableDmMediaDownload = false;
    public static boolean offerAudioDownload = false;
    public static boolean downloaderUseOriginal = false;
    public static boolean downloaderCompatibility = false;
    public static boolean downloaderAllowFallback = false;
    public static boolean downloaderUsernameFolder = false;
    /** Longest allowed short side of a downloaded video in pixels; 0 = no cap. */
    public static int downloaderQualityMaxShortSide = 0;
    public static String downloaderCustomPath = "";
    public static boolean uploadInstants = false;
    public static boolean maxUploadQuality = false;

    // Feed, profiles and stories
    public static boolean exactTimestamps = false;
    /** SimpleDateFormat pattern of the exact timestamps. */
    public static String exactTimestampFormat = "yyyy-MM-dd HH:mm";
    public static boolean expandCaptions = false;
    public static boolean hideCommunityNotes = false;
    public static boolean fancyBioFont = false;
    public static boolean followListExport = false;
    public static boolean followersHistory = false;
    public static boolean likeUndo = false;
    public static boolean openLinksExternally = false;
    public static boolean profileFollowsYouLabel = false;
    public static boolean savedOnProfile = false;
    public static boolean storyLinks = false;
    public static boolean storyViewerSearch = false;
    public static boolean hideNotesTray = false;
    public static boolean hideShareCreateGroup = false;
    public static boolean hideThreadsButton = false;
    public static boolean hideDmBlend = false;

    // Theme
    /** Host colour theme: a ThemePresets id (base = dark, +100 = light); 0 = no theme. */
    public static int themePresetId = 0;

    // Extras (ExtrasFeatures.ALL)
    public static boolean disableSwipeToCamera = false;
    public static boolean reelsAutoScroll = false;
    public static boolean reelsLockScroll = false;
    public static boolean unlimitedAccounts = false;
    public static boolean airplaneMode = false;
    public static boolean highResolutionImages = false;
    public static boolean hideOnboardingPrompts = false;
    public static boolean fixNotificationRegistration = false;
    public static boolean hideStoriesTray = false;
}
