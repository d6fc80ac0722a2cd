/*
 * Starts the module inside a supported host process. handleLoadPackage keeps only the main process
 * of a package in CommonUtils.SUPPORTED_PACKAGES and records the host class loader. It then calls
 * start, either at once when an Application already exists or from a hook that runs before
 * Instrumentation.callApplicationOnCreate. start runs each setup action through step, so an action
 * that throws is logged and the following ones still run. Settings load first, then one DexKit
 * bridge is shared by the hook installs and closed before the companion sync, legacy check and
 * control receiver are set up.
 */
package io.github.albenix.instaeclipse2.Xposed;

import android.app.Activity;
import android.app.AndroidAppHelper;
import android.app.Application;
import android.app.Instrumentation;
import android.content.Context;

import de.robv.android.xposed.IXposedHookLoadPackage;
import de.robv.android.xposed.IXposedHookZygoteInit;
import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import io.github.albenix.instaeclipse2.mods.extras.AirplaneModeHook;
import io.github.albenix.instaeclipse2.mods.feed.ExpandCaptionsHook;
import io.github.albenix.instaeclipse2.mods.feed.HideCommunityNotesHook;
import io.github.albenix.instaeclipse2.mods.ghost.EditHistoryHook;
import io.github.albenix.instaeclipse2.mods.ghost.HideChatsHook;
import io.github.albenix.instaeclipse2.mods.ghost.ReadReceiptChatHook;
import io.github.albenix.instaeclipse2.mods.ghost.UnsentKeeper;
import io.github.albenix.instaeclipse2.mods.media.CommentMedia;
import io.github.albenix.instaeclipse2.mods.media.FeedVideoDownloadHook;
import io.github.albenix.instaeclipse2.mods.media.InstantUploadHook;
import io.github.albenix.instaeclipse2.mods.media.MaxUploadQualityHook;
import io.github.albenix.instaeclipse2.mods.media.StoryDownloadHook;
import io.github.albenix.instaeclipse2.mods.media.VoiceMessageDownloadHook;
import io.github.albenix.instaeclipse2.mods.misc.ExactTimestampHook;
import io.github.albenix.instaeclipse2.mods.misc.ExternalBrowserHook;
import io.github.albenix.instaeclipse2.mods.misc.FollowListExportHook;
import io.github.albenix.instaeclipse2.mods.misc.LikeUndoHook;
import io.github.albenix.instaeclipse2.mods.misc.StoryLinksHook;
import io.github.albenix.instaeclipse2.mods.ui.FancyBioFontHook;
import io.github.albenix.instaeclipse2.mods.ui.HideHeaderButtonsHook;
import io.github.albenix.instaeclipse2.mods.ui.HideNotesTrayHook;
import io.github.albenix.instaeclipse2.mods.ui.ProfileFollowsYouHook;
import io.github.albenix.instaeclipse2.mods.ui.SavedOnProfileHook;
import io.github.albenix.instaeclipse2.mods.ui.ShareSheetCleanupHook;
import io.github.albenix.instaeclipse2.mods.ui.StoryViewerSearchHook;
import io.github.albenix.instaeclipse2.mods.ui.theme.IgThemeEngine;
import io.github.albenix.instaeclipse2.mods.ui.utils.LifecycleHookUtil;
import io.github.albenix.instaeclipse2.mods.ui.UIHookManager;
import io.github.albenix.instaeclipse2.utils.core.CommonUtils;
import io.github.albenix.instaeclipse2.utils.core.CompanionSync;
import io.github.albenix.instaeclipse2.utils.core.DexKitCache;
import io.github.albenix.instaeclipse2.utils.core.IgModels;
import io.github.albenix.instaeclipse2.utils.core.SettingsManager;
import io.github.albenix.instaeclipse2.utils.core.StringTables;
import io.github.albenix.instaeclipse2.utils.feature.FeatureManager;
import io.github.albenix.instaeclipse2.utils.feature.FeatureStatusTracker;
import io.github.albenix.instaeclipse2.utils.ipc.ControlReceiver;
import io.github.albenix.instaeclipse2.utils.log.ModuleLog;

import org.luckypray.dexkit.DexKitBridge;

import java.util.Map;

/**
 * The module's entry, named in assets/xposed_init. In a supported host package it loads the
 * settings, starts the sync with the companion and installs the hooks once the host has a Context.
 */
public class Module implements IXposedHookLoadPackage, IXposedHookZygoteInit {

    /** The host's class loader, for hooks whose install takes none. */
    public static ClassLoader hostClassLoader;
    /** Path of the module APK, for its resources when the companion's package cannot be read. */
    public static String moduleSourceDir;

    /** A step of the start-up; one that fails is logged and the others still run. */
    private interface Step {
        /**
         * Declared to throw Throwable so a lambda can call code with checked exceptions; step
         * catches everything it throws.
         */
        void run() throws Throwable;
    }

    @Override
    public void initZygote(StartupParam startupParam) {
        // Xposed calls this during zygote start-up, before any handleLoadPackage, so the module
        // path is already set when a host's start runs.
        moduleSourceDir = startupParam.modulePath;
    }

    @Override
    public void handleLoadPackage(XC_LoadPackage.LoadPackageParam lp) {
        // Any other package returns here with no static field touched.
        if (!CommonUtils.SUPPORTED_PACKAGES.contains(lp.packageName)) return;
        // Secondary processes of the host (":push" and the like) are left alone.
        if (lp.processName != null && !lp.processName.equals(lp.packageName)) return;
        // Stored before start so that installs which take no class loader, and code run later from
        // hooks, can reach the host's classes.
        hostClassLoader = lp.classLoader;
        ModuleLog.attachHost(lp.packageName);
        StringTables.init(lp.appInfo.sourceDir);

        // When the Application already exists, start runs at once and the return below keeps the
        // Instrumentation hook from being placed as well.
        Application app = AndroidAppHelper.currentApplication();
        if (app != null) {
            start(app, lp);
            return;
        }
        // Usually the host's Application does not exist yet: start once it is created.
        XposedHelpers.findAndHookMethod(Instrumentation.class, "callApplicationOnCreate",
                Application.class, new XC_MethodHook() {
                    @Override
                    protected void beforeHookedMethod(MethodHookParam param) {
                        // Runs before the host's Application.onCreate, so the hooks are installed
                        // before the host's own start-up code runs.
                        start((Application) param.args[0], lp);
                    }
                });
    }

    /**
     * Synchronized so two callers cannot interleave their installs; nothing here records that
     * start already ran.
     */
    private static synchronized void start(Context context, XC_LoadPackage.LoadPackageParam lp) {
        ModuleLog.line("(IE) Module started in " + lp.packageName);
        // Flags and feature status load before every later step, so the installs below see the
        // stored settings.
        step("settings", () -> {
            SettingsManager.loadAllFlags(context);
            FeatureManager.refreshFeatureStatus();
        });
        step("DexKit cache", () -> DexKitCache.init(context));

        // One bridge serves every install below; null when the native library or APK cannot be
        // opened, and then the steps guarded by bridge != null are skipped while the others
        // receive null.
        final DexKitBridge bridge = openBridge(lp.appInfo.sourceDir);
        // IgModels.ensure gets the bridge and the host class loader, and runs only when the bridge
        // exists.
        if (bridge != null) step("host models", () -> IgModels.ensure(bridge, lp.classLoader));
        step("UI tracking", () -> UIHookManager.startTracking(lp.classLoader));

        step("AirplaneMode", AirplaneModeHook::install);
        // Chats: each hook reads its setting per call; the inbox filter and the unsent keeper also
        // work from the DexKit cache when the bridge is unavailable.
        step("HideChats", () -> HideChatsHook.install(bridge, lp.classLoader));
        // EditHistory, CommentMedia and VoiceDownload are skipped outright without a bridge; every
        // other install is called with a bridge that may be null.
        if (bridge != null) step("EditHistory", () -> new EditHistoryHook().install(bridge, lp.classLoader));
        step("ReadReceiptChats", () -> new ReadReceiptChatHook().install(lp.classLoader));
        step("UnsentKeeper", () -> UnsentKeeper.install(bridge, lp.classLoader));
        step("FeedDownload", () -> FeedVideoDownloadHook.install(bridge, lp.classLoader));
        step("StoryDownload", () -> StoryDownloadHook.install(bridge, lp.classLoader));
        if (bridge != null) step("CommentMedia", () -> CommentMedia.trackCommentSheet(bridge, lp.classLoader));
        if (bridge != null) step("VoiceDownload", () -> new VoiceMessageDownloadHook().install(bridge, lp.classLoader));
        step("UploadInstants", () -> new InstantUploadHook().install(lp.classLoader));
        step("MaxUploadQuality", () -> new MaxUploadQualityHook().install(bridge, lp.classLoader));

        step("ExactTimestamps", () -> new ExactTimestampHook().install(bridge));
        step("OpenLinksExternally", () -> new ExternalBrowserHook().install());
        step("LikeUndo", () -> new LikeUndoHook().install(bridge));
        step("StoryLinks", () -> new StoryLinksHook().install(bridge, lp.classLoader));
        step("FollowListExport", () -> new FollowListExportHook().install(bridge, lp.classLoader));
        step("ExpandCaptions", () -> new ExpandCaptionsHook().install(bridge));
        step("HideCommunityNotes", () -> new HideCommunityNotesHook().install(bridge, lp.classLoader));
        step("StoryViewerSearch", () -> new StoryViewerSearchHook().install(bridge, lp.classLoader));
        step("ProfileFollowsYou", () -> new ProfileFollowsYouHook().install(bridge, lp.classLoader));
        step("HideShareCreateGroup", () -> new ShareSheetCleanupHook().install(lp.classLoader));
        step("HideNotesTray", () -> new HideNotesTrayHook().install(bridge));
        step("HideHeaderButtons", () -> new HideHeaderButtonsHook().install(lp.classLoader));
        step("SavedOnProfile", () -> new SavedOnProfileHook().install(bridge, lp.classLoader));
        step("Theme", () -> IgThemeEngine.install(context, lp.classLoader));
        step("FancyBioFont", () -> LifecycleHookUtil.hookAfter(lp.classLoader, Activity.class.getName(),
                "onResume", (activity, param) -> FancyBioFontHook.watchActivity(activity)));

        // The bridge is closed after the last install that receives it, so those installs must
        // finish their DexKit searches while install runs.
        if (bridge != null) bridge.close();
        // The companion sync, legacy check and control receiver come after all hooks are
        // installed.
        step("sync", () -> CompanionSync.pullAsync(context));
        step("legacy check", () -> LegacyModuleCheck.schedule(context));
        step("control receiver", () -> ControlReceiver.register(context));
        // Logged last, after every step has run, so the log shows which enabled features got their
        // hooks.
        logStatus();
    }

    /** DexKit over the host APK, or null where its native library does not load (as off-device). */
    private static DexKitBridge openBridge(String apkPath) {
        try {
            // The native library must load before DexKitBridge.create; an UnsatisfiedLinkError is
            // a Throwable, so it is caught below and the method returns null.
            System.loadLibrary("dexkit");
            return DexKitBridge.create(apkPath);
        } catch (Throwable t) {
            ModuleLog.line("(IE) ⚠️ DexKit bridge unavailable: hooks that must search the host's"
                    + " code (no cached result) cannot install: " + t);
            return null;
        }
    }

    /**
     * Because Throwable is caught, both errors and exceptions from one action are logged under its
     * name and never end start.
     */
    private static void step(String name, Step step) {
        try {
            step.run();
        } catch (Throwable t) {
            ModuleLog.line("(IE) ❌ " + name + " failed: " + t);
        }
    }

    /** One line per feature the settings enable, with whether its hooks are in place. */
    private static void logStatus() {
        // For example, two entries with one true give the line "(IE) Features enabled: 2" followed
        // by one "✅ hooked" line and one "⚠️ not hooked" line.
        Map<String, Boolean> status = FeatureStatusTracker.getStatus();
        StringBuilder sb = new StringBuilder("(IE) Features enabled: ").append(status.size());
        // The entries are read while holding the map's monitor; the size in the first line is read
        // before that lock is taken.
        synchronized (status) {
            for (Map.Entry<String, Boolean> e : status.entrySet()) {
                sb.append("\n  ").append(e.getKey()).append(e.getValue() ? " ✅ hooked" : " ⚠️ not hooked");
            }
        }
        ModuleLog.line(sb.toString());
    }
}
