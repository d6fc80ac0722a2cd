/*
 * Adds a story-option entry for link stickers and handles taps on it. install first resolves
 * List-returning getters on Media tied to the sticker keys, or falls back to an IgModels accessor.
 * It then hooks the story-option builders to append a label when the story's media holds links,
 * and the click dispatchers to intercept taps whose title matches that label. linksOf reads the
 * sticker lists and collectUrls walks each object to a bounded depth, unwrapping redirect links
 * and dropping fbclid, deduplicated in first-seen order. A tap copies a single link or opens a
 * dialog listing every link. The static getters list and hashed flag are filled before either hook
 * is installed, and both hooks read them.
 */
package io.github.albenix.instaeclipse2.mods.misc;

import android.app.AndroidAppHelper;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.widget.TextView;
import android.widget.Toast;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;

import io.github.albenix.instaeclipse2.R;
import io.github.albenix.instaeclipse2.mods.media.StoryDownloadHook;
import io.github.albenix.instaeclipse2.mods.ui.UIHookManager;
import io.github.albenix.instaeclipse2.utils.core.DexKitCache;
import io.github.albenix.instaeclipse2.utils.core.IgModels;
import io.github.albenix.instaeclipse2.utils.dialog.IeDialog;
import io.github.albenix.instaeclipse2.utils.feature.FeatureFlags;
import io.github.albenix.instaeclipse2.utils.i18n.I18n;
import io.github.albenix.instaeclipse2.utils.log.ModuleLog;
import io.github.albenix.instaeclipse2.utils.toast.IeToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.luckypray.dexkit.DexKitBridge;
import org.luckypray.dexkit.query.FindMethod;
import org.luckypray.dexkit.query.matchers.MethodMatcher;
import org.luckypray.dexkit.result.MethodData;
import org.luckypray.dexkit.result.MethodDataList;

public class StoryLinksHook {


    // List-returning getters on com.instagram.feed.media.Media
    private static final String[] KEYS = {"story_link_stickers", "story_cta"};
    /**
     * Filled by resolveGetters with at most one getter per key, and read by linksOf on every
     * builder call and tap.
     */
    private static final List<Method> getters = new ArrayList<>();

    /**
     * Property names tried through IgModels on each node collectUrls visits.
     */
    private static final String[] URL_KEYS = {"story_link", "url", "display_url", "link", "web_uri", "cta_url",};
    /**
     * Set only when no getter was found and Media has an IgModels accessor; linksOf then reads the
     * key lists through IgModels instead.
     */
    private static volatile boolean hashed = false;

    /**
     * Getters are resolved before either hook is installed; with neither getters nor the accessor
     * no hook is installed at all.
     */
    public void install(DexKitBridge dexKit, ClassLoader cl) {
        resolveGetters(dexKit, cl);
        if (getters.isEmpty()) {
            // Loads Media without initializing it, just to ask IgModels for an accessor.
            try { hashed = IgModels.accessor(Class.forName("com.instagram.feed.media.Media", false, cl)) != null; } catch (Throwable ignored) {}
            if (!hashed) { ModuleLog.line("(IE|StoryLinks) ❌ link getters not found"); return; }
            ModuleLog.line("(IE|StoryLinks) ✅ link stickers via hashed accessor");
        }
        installButtonHook(dexKit, cl);
        installClickHook(dexKit, cl);
        io.github.albenix.instaeclipse2.utils.feature.FeatureStatusTracker.setHooked("StoryLinks");
    }

    private static void resolveGetters(DexKitBridge dexKit, ClassLoader cl) {
        if (DexKitCache.isCacheValid()) {
            List<Method> cached = DexKitCache.loadMethods("StoryLinkGetters", cl);
            if (cached != null && !cached.isEmpty()) {
                // setAccessible is applied again because cached methods come back as fresh
                // reflection objects.
                for (Method m : cached) m.setAccessible(true);
                getters.addAll(cached);
                return;
            }
        }
        // For each key, keeps the first zero-argument Media method that uses the string and
        // returns a List.
        for (String key : KEYS) {
            try {
                for (MethodData md : dexKit.findMethod(FindMethod.create()
                        .matcher(MethodMatcher.create()
                                .declaredClass("com.instagram.feed.media.Media")
                                .paramCount(0)
                                .usingEqStrings(List.of(key))))) {
                    // The static initializer can reference the key too but cannot be called as a
                    // getter.
                    if (md.getName().equals("<clinit>")) continue;
                    Method m = md.getMethodInstance(cl);
                    if (!List.class.isAssignableFrom(m.getReturnType())) continue;
                    m.setAccessible(true);
                    getters.add(m);
                    break;
                }
            } catch (Throwable t) { ModuleLog.line("(IE|StoryLinks) getter " + key + ": " + t); }
        }
        // Only a non-empty result is cached, so an empty one is searched again next launch.
        if (!getters.isEmpty()) DexKitCache.saveMethods("StoryLinkGetters", getters);
    }

    // Adds a link button to the story options only when the story has links
    private void installButtonHook(DexKitBridge dexKit, ClassLoader cl) {
        // Reads and writes the "MentionButtons" cache key, so any builder list already stored
        // under it is reused.
        List<Method> builders = null;
        if (DexKitCache.isCacheValid())
            builders = DexKitCache.loadMethods("MentionButtons", cl);
        if (builders == null || builders.isEmpty()) {
            try {
                MethodDataList anchors = dexKit.findMethod(FindMethod.create()
                        .matcher(MethodMatcher.create().usingStrings("[INTERNAL] Pause Playback")));
                // Builders are derived by StoryDownloadHook.storyOptionBuilders from methods
                // referencing the pause-playback debug string.
                builders = new ArrayList<>(StoryDownloadHook.storyOptionBuilders(anchors, cl));
                if (!builders.isEmpty()) DexKitCache.saveMethods("MentionButtons", builders);
            } catch (Throwable t) { ModuleLog.line("(IE|StoryLinks) ❌ builder DexKit: " + t); }
        }
        if (builders == null || builders.isEmpty()) { ModuleLog.line("(IE|StoryLinks) ❌ builder not found"); return; }
        XC_MethodHook h = new XC_MethodHook() {
            @Override
            @SuppressWarnings("unchecked")
            protected void afterHookedMethod(MethodHookParam p) {
                io.github.albenix.instaeclipse2.utils.core.JitGuard.tick(p.method);
                try {
                    if (!FeatureFlags.storyLinks) return;
                    // The builder result is treated as the option labels; another type throws and
                    // is only logged below.
                    CharSequence[] opts = (CharSequence[]) p.getResult();
                    if (opts == null) return;
                    Object media = findMedia(p);
                    List<String> links = media != null ? linksOf(media) : Collections.emptyList();
                    if (links.isEmpty()) return;
                    // The label depends on the link count: one link gives the copy-link text,
                    // three give the title text plus " (3)".
                    String label = label(links.size());
                    // Skips appending when the label is already present, for example when the
                    // builder result already holds it.
                    for (CharSequence o : opts) if (label.contentEquals(o)) return;
                    // Grows the array by one and puts the link entry last.
                    CharSequence[] grown = new CharSequence[opts.length + 1];
                    System.arraycopy(opts, 0, grown, 0, opts.length);
                    grown[opts.length] = label;
                    p.setResult(grown);
                } catch (Throwable t) { ModuleLog.line("(IE|StoryLinks) builder: " + t); }
            }
        };
        int n = 0;
        // Each builder is hooked on its own, so one failing does not block the rest; n counts only
        // successes.
        for (Method b : builders) { try { XposedBridge.hookMethod(b, h); n++; } catch (Throwable ignored) {} }
        ModuleLog.line("(IE|StoryLinks) ✅ button hook on " + n + " builder(s)");
    }

    // Handles a tap on the link button
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private void installClickHook(DexKitBridge dexKit, ClassLoader cl) {
        List<Method> onClick = StoryDownloadHook.storyClickDispatchers(dexKit, cl);
        if (onClick.isEmpty()) { ModuleLog.line("(IE|StoryLinks) ❌ click handler not found"); return; }
        try {
            XC_MethodHook click = new XC_MethodHook() {
                @Override
                protected void beforeHookedMethod(MethodHookParam p) {
                    io.github.albenix.instaeclipse2.utils.core.JitGuard.tick(p.method);
                    try {
                        if (!FeatureFlags.storyLinks) return;
                        CharSequence title = null;
                        // The first CharSequence argument is taken as the tapped option's title.
                        for (Object a : p.args) if (a instanceof CharSequence) { title = (CharSequence) a; break; }
                        if (title == null) return;
                        String text = title.toString();
                        Application app = AndroidAppHelper.currentApplication();
                        // Cheap text filter before the costly media search: an exact copy-link
                        // title or anything starting with the links title.
                        if (!text.equals(I18n.t(app, R.string.ig_btn_copy_story_link)) && !text.startsWith(I18n.t(app, R.string.ig_story_links_title))) return;

                        // Resolve the media and a Context from the handler, its arguments or the current activity
                        Object media = findMedia(p);
                        // Looks for a Context on the handler, then on each argument in turn, then
                        // takes the current activity.
                        Context ctx = StoryMentionHook.findContext(p.thisObject);
                        for (Object a : p.args) if (ctx == null) ctx = StoryMentionHook.findContext(a);
                        if (ctx == null) ctx = UIHookManager.getCurrentActivity();

                        if (media == null || ctx == null) return;
                        List<String> links = linksOf(media);
                        if (links.isEmpty()) return;
                        // Requires an exact match with the label for the current count, so a title
                        // reading "(2)" while the media now has 3 links is left alone.
                        if (!text.equals(label(links.size()))) return; // not the link button
                        // Consumes the tap so the host never handles this option itself.
                        p.setResult(null); // consume the click
                        final Context c = ctx;
                        // Posted to the main thread because it shows a toast or a dialog.
                        mainHandler.post(() -> {
                            if (links.size() == 1) copy(c, links.get(0), I18n.t(c, R.string.ig_toast_link_copied));
                            else showLinks(c, links);
                        });
                    } catch (Throwable th) { ModuleLog.line("(IE|StoryLinks) click: " + th); }
                }
            };
            for (Method m : onClick) XposedBridge.hookMethod(m, click);
            ModuleLog.line("(IE|StoryLinks) ✅ click hook installed");
        } catch (Throwable t) { ModuleLog.line("(IE|StoryLinks) ❌ click hook: " + t); }
    }

    // Finder
    private static Object findMedia(XC_MethodHook.MethodHookParam p) {
        // An identity set shared across all roots, so each object is searched once even if it
        // overrides equals.
        Set<Object> visited = Collections.newSetFromMap(new IdentityHashMap<>());
        Object m = p.thisObject != null ? StoryMentionHook.findMediaInGraph(p.thisObject, 0, visited) : null;
        // Arguments are searched only until a Media has been found.
        for (Object a : p.args) { if (m != null) break; if (a != null) m = StoryMentionHook.findMediaInGraph(a, 0, visited); }
        return m;
    }

    // Links
    static List<String> linksOf(Object media) {
        // LinkedHashSet drops duplicate links while keeping first-seen order.
        LinkedHashSet<String> links = new LinkedHashSet<>();
        for (Method g : getters) {
            try {
                Object v = g.invoke(media);
                if (!(v instanceof List)) continue;
                // Each sticker gets a fresh visited set, so an object shared by two stickers is
                // walked for both.
                for (Object s : (List<?>) v) collectUrls(s, 0, links, Collections.newSetFromMap(new IdentityHashMap<>()));
            } catch (Throwable ignored) {}
        }
        // hashed-state fallback
        if (getters.isEmpty() && hashed)
            for (String key : KEYS) {
                // Reads the same key lists through IgModels when no reflective getter exists.
                List<?> l = IgModels.readList(media, key);
                if (l != null) for (Object s : l) collectUrls(s, 0, links, Collections.newSetFromMap(new IdentityHashMap<>()));
            }
        return new ArrayList<>(links);
    }

    private static void collectUrls(Object node, int depth, Set<String> out, Set<Object> visited) {
        // The root sticker is depth 0, so at most five levels are walked.
        if (node == null || depth > 4) return;
        // Strings are the leaves; only ones that unwrap returns, http(s) and not CDN, are kept.
        if (node instanceof CharSequence) { String u = unwrap(node.toString().trim()); if (u != null) out.add(u); return; }
        // Boxed scalars and enums cannot hold links and are not walked.
        if (node instanceof Number || node instanceof Boolean || node.getClass().isPrimitive() || node.getClass().isEnum()) return;
        // The cycle guard comes after the scalar checks, so only objects that will be walked enter
        // the set.
        if (!visited.add(node)) return;
        // Reads the URL properties first, then still walks maps, collections or fields below.
        if (IgModels.readable(node))
            for (String property : URL_KEYS) collectUrls(IgModels.read(node, property), depth + 1, out, visited);
        if (node instanceof Map) {
            for (Object x : ((Map<?, ?>) node).values()) collectUrls(x, depth + 1, out, visited);
            return;
        }
        if (node instanceof Collection) {
            for (Object c : (Collection<?>) node) collectUrls(c, depth + 1, out, visited);
            return;
        }
        // Walk only Instagram/Facebook model objects (com.instagram.*, X.*, com.facebook.*), never framework internals
        String cn = node.getClass().getName();
        // Only these package prefixes are walked field by field, which keeps the walk out of
        // framework classes.
        if (!(cn.startsWith("com.instagram.") || cn.startsWith("X.") || cn.startsWith("com.facebook."))) return;
        // Walks the declared fields of each class up the hierarchy, stopping before Object.
        for (Class<?> c = node.getClass(); c != null && c != Object.class; c = c.getSuperclass())
            for (Field f : c.getDeclaredFields()) {
                // Primitive fields cannot hold a link, and static fields are not part of this
                // object's state.
                if (f.getType().isPrimitive() || Modifier.isStatic(f.getModifiers())) continue;
                try { f.setAccessible(true); collectUrls(f.get(node), depth + 1, out, visited); } catch (Throwable ignored) {}
            }
    }

    // l.instagram.com/?u= -> real link
    private static String unwrap(String u) {
        // Non-http strings such as plain text or ids are not links.
        if (!u.startsWith("http://") && !u.startsWith("https://")) return null;
        try {
            Uri uri = Uri.parse(u);
            String host = uri.getHost();
            if (host != null && host.endsWith("l.instagram.com")) {
                String real = uri.getQueryParameter("u");
                if (real != null && real.startsWith("http")) return stripFbclid(real);
            }
            // Hosts containing these CDN names serve media files, not sticker links, so they are
            // dropped.
            if (host != null && (host.contains("cdninstagram.com") || host.contains("fbcdn.net"))) return null;
        } catch (Throwable ignored) {}
        // A parse failure falls through to the fbclid stripping of the original string.
        return stripFbclid(u);
    }

    // Drop the fbclid tracking parameter
    private static String stripFbclid(String url) {
        try {
            Uri u = Uri.parse(url);
            // A URL without fbclid is returned as the very same string.
            if (u.getQueryParameter("fbclid") == null) return url;
            // Rebuilds the query without fbclid, grouping repeated names: ?a=1&fbclid=x&b=2&a=3
            // becomes ?a=1&a=3&b=2.
            Uri.Builder b = u.buildUpon().clearQuery();
            for (String name : u.getQueryParameterNames())
                if (!name.equals("fbclid"))
                    for (String value : u.getQueryParameters(name)) b.appendQueryParameter(name, value);
            return b.build().toString();
        } catch (Throwable ignored) { return url; }
    }

    // UI
    private static String label(int n) {
        // Uses the application context so the builder hook and the click hook compare against the
        // same localized text.
        Application a = AndroidAppHelper.currentApplication();
        return n == 1
                ? I18n.t(a, R.string.ig_btn_copy_story_link)
                : I18n.t(a, R.string.ig_story_links_title) + " (" + n + ")";
    }

    private static void copy(Context ctx, String link, String toast) {
        // Without a clipboard service nothing is copied and no toast is shown.
        ClipboardManager cm = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm == null) return;
        cm.setPrimaryClip(ClipData.newPlainText("link", link));
        IeToast.makeText(ctx, toast, Toast.LENGTH_SHORT).show();
    }

    private static void showLinks(Context ctx, List<String> links) {
        try {
            // One row per link, then a primary button that copies them all.
            IeDialog dialog = new IeDialog(ctx)
                    .title(I18n.t(ctx, R.string.ig_story_links_title))
                    .message(I18n.t(ctx, R.string.ig_story_links_hint));
            for (String link : links) {
                TextView row = new TextView(ctx);
                row.setText(link);
                row.setTextColor(dialog.text);
                row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                row.setMaxLines(3);
                row.setEllipsize(TextUtils.TruncateAt.END);
                row.setPadding(dialog.dp(16), dialog.dp(13), dialog.dp(14), dialog.dp(13));
                row.setBackground(dialog.cardBg());
                // A tap copies the row's link; a long press opens it.
                row.setOnClickListener(v -> copy(ctx, link, I18n.t(ctx, R.string.ig_toast_link_copied)));
                row.setOnLongClickListener(v -> {
                    try {
                        // NEW_TASK is added because ctx may be a non-activity Context; a missing
                        // handler for the link is ignored.
                        ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    } catch (Throwable ignored) {}
                    return true;
                });
                dialog.view(row);
            }
            // Copy-all joins the links with newlines in the same order as the rows.
            dialog.primary(I18n.t(ctx, R.string.ig_mention_copy_all), () ->
                    copy(ctx, String.join("\n", links), I18n.t(ctx, R.string.ig_toast_links_copied)));
            dialog.show();
        } catch (Throwable t) { ModuleLog.line("(IE|StoryLinks) dialog: " + t); }
    }
}
