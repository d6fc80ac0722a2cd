/*
 * Adds a download entry to the story viewer's options menu and, when it is tapped, opens the
 * download dialog for the story item on screen. install sets up SelectedMediaAdapter, then gathers
 * the menu's builder methods and click dispatchers, each from the cache or a DexKit search for
 * methods using the anchor label, and hooks both lists. The builder hook changes the options array
 * after the host builds it, and the click hook runs before the host's dispatcher. Both find the
 * item through storyMedia, which tries the story lookup first and then a search across the hook's
 * roots.
 */
package io.github.albenix.instaeclipse2.mods.media;

import android.app.Activity;
import android.content.Context;

import de.robv.android.xposed.XC_MethodHook;

import io.github.albenix.instaeclipse2.utils.core.DexKitCache;
import io.github.albenix.instaeclipse2.utils.core.JitGuard;
import io.github.albenix.instaeclipse2.utils.log.ModuleLog;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.luckypray.dexkit.DexKitBridge;
import org.luckypray.dexkit.query.FindMethod;
import org.luckypray.dexkit.query.matchers.MethodMatcher;
import org.luckypray.dexkit.result.MethodData;
import org.luckypray.dexkit.result.MethodDataList;

/**
 * Story downloads: a "Download" row in the story viewer's options menu opens the download menu of
 * the story item on screen. Also finds that menu's builders and click handlers for the other
 * story rows (StoryLinksHook) — (IE|StoryDL).
 */
public final class StoryDownloadHook {

    private static final String TAG = "(IE|StoryDL) ";
    /** An internal entry of the story options menu; its builder and click handler use the label. */
    static final String ANCHOR = "[INTERNAL] Pause Playback";

    private StoryDownloadHook() {}

    public static void install(DexKitBridge dexKit, ClassLoader cl) {
        // The adapter is installed before either search, so it is set up even when no story menu
        // method is found.
        SelectedMediaAdapter.install(dexKit, cl);
        List<Method> builders = new ArrayList<>();
        try {
            // The saved builder list is used only when the cache is valid; when it is missing or
            // empty, and DexKit is present, a fresh search runs and its result is saved, even an
            // empty one.
            if (DexKitCache.isCacheValid()) {
                List<Method> saved = DexKitCache.loadMethods("StoryMenuBuilders", cl);
                if (saved != null) builders.addAll(saved);
            }
            if (builders.isEmpty() && dexKit != null) {
                builders.addAll(storyOptionBuilders(dexKit.findMethod(FindMethod.create()
                        .matcher(MethodMatcher.create().usingStrings(ANCHOR))), cl));
                DexKitCache.saveMethods("StoryMenuBuilders", builders);
            }
        } catch (Throwable t) {
            // A failure here leaves the builders found so far, and the click search below still
            // runs.
            ModuleLog.line(TAG + "builders: " + t);
        }
        // The click search has its own cache key and handles its own failures, so it runs even
        // when the builder lookup threw.
        List<Method> clicks = storyClickDispatchers(dexKit, cl);
        // The two counts are summed, so the check mark appears when at least one hook from either
        // list was installed.
        int hooked = FeedVideoDownloadHook.hookAll(builders, builderHook())
                + FeedVideoDownloadHook.hookAll(clicks, clickHook());
        ModuleLog.line(TAG + (hooked > 0 ? "\u2705" : "\u274c") + " builders=" + builders.size()
                + " clicks=" + clicks.size());
    }

    /** Adds the Download label to the options of a story item. */
    static XC_MethodHook builderHook() {
        return new XC_MethodHook() {
            @Override protected void afterHookedMethod(MethodHookParam p) {
                JitGuard.tick(p.method);
                try {
                    // The label is added only when the result is an options array and a story item
                    // is in reach, so menus with no media are returned unchanged.
                    if (!(p.getResult() instanceof CharSequence[] options) || storyMedia(p) == null) return;
                    p.setResult(FeedVideoDownloadHook.withLabel(options, FeedVideoDownloadHook.menuLabel()));
                } catch (Throwable t) {
                    ModuleLog.line(TAG + "menu: " + t);
                }
            }
        };
    }

    static XC_MethodHook clickHook() {
        return new XC_MethodHook() {
            @Override protected void beforeHookedMethod(MethodHookParam p) {
                JitGuard.tick(p.method);
                try {
                    // Taps on any other row return here and reach the host's handler untouched.
                    if (!FeedVideoDownloadHook.tapped(p.args, FeedVideoDownloadHook.menuLabel())) return;
                    Object media = storyMedia(p);
                    Activity activity = FeedVideoDownloadHook.activityOf(FeedVideoDownloadHook.roots(p));
                    // consume is called only when both the item and an activity are found;
                    // otherwise the tap is logged and nothing else is done.
                    if (media == null || activity == null) {
                        ModuleLog.line(TAG + "tap: media=" + (media != null) + " activity=" + (activity != null));
                        return;
                    }
                    FeedVideoDownloadHook.consume(p);
                    // The capture and dialog run later on the main handler's thread rather than
                    // inside the hooked call.
                    FeedVideoDownloadHook.mainHandler.post(() ->
                            SelectedMediaDownloads.captureAndShowPost(activity, media, "story"));
                } catch (Throwable t) {
                    ModuleLog.line(TAG + "tap: " + t);
                }
            }
        };
    }

    /** The story item the menu belongs to: through its ReelItem, else the one Media in reach. */
    private static Object storyMedia(XC_MethodHook.MethodHookParam p) {
        Object media = null;
        try {
            // The story lookup needs a Method, so for any other member it is skipped, and its
            // failures are swallowed so the roots search is still tried.
            if (p.method instanceof Method) {
                media = SelectedMediaAdapter.findStoryMedia((Method) p.method, p.thisObject, p.args);
            }
        } catch (Throwable ignored) {
        }
        return media != null ? media : SelectedMediaAdapter.findSelectedMediaAcross(FeedVideoDownloadHook.roots(p));
    }

    /** The largest image as {url, pixel area}, the area an Integer. */
    static Object[] largestImage(Object media) {
        FeedVideoDownloadHook.Asset best = FeedVideoDownloadHook.Files.of(media).largestImage(0, 0);
        // The area is capped before the cast, so a value above Integer.MAX_VALUE becomes
        // Integer.MAX_VALUE instead of wrapping.
        return best == null ? null : new Object[] {best.url, (int) Math.min(Integer.MAX_VALUE, best.area())};
    }

    /** A story video's own file (it carries the sound), else the best original. */
    static String originalVideoFromSelected(Object media) {
        FeedVideoDownloadHook.Asset video = FeedVideoDownloadHook.Files.of(media).largestVideo();
        return video != null ? video.url : FeedVideoDownloadHook.bestVideoUrlFromMedia(media);
    }

    static String originalImageFromSelected(Context ctx, Object media) {
        return FeedVideoDownloadHook.originalImageFromSelected(ctx, media, true);
    }

    /** From the methods using the menu's anchor label: those returning the labels, or their class's. */
    public static Collection<? extends Method> storyOptionBuilders(MethodDataList anchors, ClassLoader cl) {
        // A LinkedHashSet keeps discovery order and keeps a method only once, even when two anchor
        // users share a declaring class.
        Set<Method> builders = new LinkedHashSet<>();
        if (anchors == null) return builders;
        for (MethodData md : anchors) {
            try {
                if (!md.isMethod()) continue;
                Method m = md.getMethodInstance(cl);
                // An anchor user returning the label array is taken itself; otherwise every
                // non-abstract label-array method of its class is taken.
                if (m.getReturnType() == CharSequence[].class) {
                    builders.add(m);
                    continue;
                }
                for (Method other : m.getDeclaringClass().getDeclaredMethods()) {
                    if (other.getReturnType() == CharSequence[].class
                            && !Modifier.isAbstract(other.getModifiers())) builders.add(other);
                }
            } catch (Throwable ignored) {
            }
        }
        return builders;
    }

    /** The methods using the anchor label that take the tapped label; empty when none are found. */
    public static List<Method> storyClickDispatchers(DexKitBridge dexKit, ClassLoader cl) {
        List<Method> clicks = new ArrayList<>();
        try {
            if (DexKitCache.isCacheValid()) {
                List<Method> saved = DexKitCache.loadMethods("StoryMenuClicks", cl);
                // Unlike the builders, a saved list is used only when it is non-empty; an empty
                // one triggers a new search.
                if (saved != null && !saved.isEmpty()) return new ArrayList<>(saved);
            }
            // Without DexKit and without a usable cache, the result is an empty list.
            if (dexKit == null) return clicks;
            List<Method> found = new ArrayList<>();
            for (MethodData md : dexKit.findMethod(FindMethod.create()
                    .matcher(MethodMatcher.create().usingStrings(ANCHOR)))) {
                try { if (md.isMethod()) found.add(md.getMethodInstance(cl)); } catch (Throwable ignored) {}
            }
            // split divides the found methods into two lists; only the second is kept as click
            // handlers, and it is saved even when empty.
            FeedVideoDownloadHook.split(found, new ArrayList<>(), clicks);
            DexKitCache.saveMethods("StoryMenuClicks", clicks);
        } catch (Throwable t) {
            ModuleLog.line(TAG + "click handlers: " + t);
        }
        return clicks;
    }
}
