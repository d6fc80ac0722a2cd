package io.github.albenix.instaeclipse2.mods.media;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;

import io.github.albenix.instaeclipse2.R;
import io.github.albenix.instaeclipse2.utils.core.IgModels;
import io.github.albenix.instaeclipse2.utils.core.JitGuard;
import io.github.albenix.instaeclipse2.utils.i18n.I18n;
import io.github.albenix.instaeclipse2.utils.log.ModuleLog;
import io.github.albenix.instaeclipse2.utils.toast.IeToast;
import io.github.albenix.instaeclipse2.utils.users.UserUtils;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.luckypray.dexkit.DexKitBridge;
import org.luckypray.dexkit.query.FindMethod;
import org.luckypray.dexkit.query.matchers.MethodMatcher;

/**
 * Media attached to a comment: finds its download urls by walking IG's model objects, works out the
 * post author from IG's media cache or the open comment sheet, and saves the files.
 */
public final class CommentMedia {

    /**
     * Static helpers only; never instantiated.
     */
    private CommentMedia() {
    }

    /**
     * Matched against getClass().getName() exactly, so a subclass of either type does not count as
     * a match.
     */
    private static final String MEDIA = "com.instagram.feed.media.Media";
    private static final String SESSION = "com.instagram.common.session.UserSession";

    /**
     * The comment sheet's post (weakly held) and the media id from its arguments, both set when the
     * sheet's view is created. Accessed off arbitrary threads, so each one is volatile.
     */
    private static volatile String sheetMediaId;
    /**
     * Starts out empty so get() returns null before any comment sheet has been opened.
     */
    private static volatile WeakReference<Object> sheetMedia = new WeakReference<>(null);

    /** The download urls for a comment's media; empty when none are found. */
    public static List<String> urls(Context ctx, Object media) {
        List<String> out = new ArrayList<>();
        if (media == null) return out;
        try {
            // Walk the IG graph generically. Field names are obfuscated so we can't hard-code
            // them; we instead look for an object whose class is com.instagram.feed.media.Media
            // (or a giphy schema object). Depth-limited BFS over fields *and* getters.
            java.util.Set<Object> pathSeen = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<Object, Boolean>());
            java.util.ArrayDeque<Object[]> q = new java.util.ArrayDeque<>();
            q.add(new Object[]{media, 0});
            int visited = 0;
            // At most 400 distinct non-null objects are examined; null or repeated entries are
            // dropped before the count.
            while (!q.isEmpty() && visited < 400) {
                Object[] pair = q.poll();
                Object cur = pair[0]; int d = (int) pair[1];
                if (cur == null || !pathSeen.add(cur)) continue;
                visited++;
                Class<?> cls = cur.getClass();
                String cn = cls.getName();
                // Found the Media itself.
                if (cn.equals(MEDIA)) {
                    // The first Media with at least one url wins. A Media without urls is not
                    // descended into; the walk moves on to other queued objects.
                    List<String> all = FeedVideoDownloadHook.extractAllUrlsFromMedia(ctx, cur);
                    if (all != null && !all.isEmpty()) return all;
                    continue;
                }
                // A giphy can surface as its own schema object carrying the url directly;
                // this check runs before the depth limit.
                if (cn.toLowerCase(Locale.ROOT).contains("giphy")) {
                    String u = giphyUrl(cur);
                    if (u != null) { out.add(u); return out; }
                }
                // Objects at depth 5 are still tested above but never expanded, so nothing deeper
                // than 5 is reached.
                if (d >= 5) continue;
                // Only descend into IG/X classes, never into framework objects.
                // Framework and java.* objects are leaves: they are matched above but their fields
                // and getters are never read.
                if (!(cn.startsWith("X.") || cn.startsWith("com.instagram."))) continue;
                // Traverse plain object fields (skip statics, primitives and Strings).
                for (Class<?> dc = cls; dc != null && dc != Object.class; dc = dc.getSuperclass()) {
                    for (Field f : dc.getDeclaredFields()) {
                        if (Modifier.isStatic(f.getModifiers())) continue;
                        Class<?> ft = f.getType();
                        if (ft.isPrimitive() || ft == String.class) continue;
                        // Null field values are queued too and are discarded when polled.
                        try { f.setAccessible(true); q.add(new Object[]{f.get(cur), d + 1}); }
                        catch (Throwable ignored) {}
                    }
                }
                // Invoke zero-arg getters likely to return a Media/schema object.
                for (Method m : cls.getMethods()) {
                    if (m.getParameterCount() != 0 || Modifier.isStatic(m.getModifiers())) continue;
                    String rn = m.getReturnType().getName();
                    // Only getters typed as Media or as a schemas class with Comment, Giphy or
                    // MediaInfo in its name are followed.
                    if (!rn.equals(MEDIA)
                            && !(rn.startsWith("com.instagram.api.schemas.")
                                 && (rn.contains("Comment") || rn.contains("Giphy") || rn.contains("MediaInfo")))) continue;
                    try { q.add(new Object[]{m.invoke(cur), d + 1}); } catch (Throwable ignored) {}
                }
            }
        } catch (Throwable t) {
            ModuleLog.line("(IE|CommentMedia) ⚠️ " + t);
        }
        // Reaching this point always means nothing was found, so the list is empty.
        return out;
    }

    /**
     * Url of a giphy schema instance: an http url from its own getUrl(), otherwise from the getUrl()
     * of an object returned by one of its schema-typed getters.
     */
    private static String giphyUrl(Object o) {
        // Any reflection failure yields null rather than propagating.
        try {
            // An exact getUrl() on this node.
            for (Method m : o.getClass().getMethods()) {
                if (m.getParameterCount() != 0 || Modifier.isStatic(m.getModifiers())) continue;
                if (m.getReturnType() != String.class) continue;
                if (!m.getName().equals("getUrl")) continue;
                Object v = m.invoke(o);
                if (!(v instanceof String s)) continue;
                // Accepts both http and https; other schemes are skipped.
                if (!s.startsWith("http")) continue;
                return s;
            }
            // Descend one level: the url may be wrapped in another schemas node.
            for (Method m : o.getClass().getMethods()) {
                if (m.getParameterCount() != 0 || Modifier.isStatic(m.getModifiers())) continue;
                String rn = m.getReturnType().getName();
                if (!rn.startsWith("com.instagram.api.schemas.")) continue;
                Object sub = m.invoke(o);
                // A getter returning the node itself is skipped, so the node is not read a second
                // time as its own child.
                if (sub == null || sub == o) continue;
                for (Method sm : sub.getClass().getMethods()) {
                    if (sm.getParameterCount() != 0 || sm.getReturnType() != String.class) continue;
                    if (!sm.getName().equals("getUrl")) continue;
                    Object v = sm.invoke(sub);
                    if (v instanceof String s && s.startsWith("http")) return s;
                }
            }
        } catch (Throwable ignored) {}
        return null;
    }

    /**
     * The media id from the fragment's arguments Bundle, or null when the field, the Bundle or a
     * matching value is missing.
     */
    private static String mediaIdFromArgs(Object fragment) {
        // Best-effort: scan the fragment's arguments Bundle for string values that
        // look like an IG media id (digits with optional `_userId`). A value under a
        // "media_id" key wins; otherwise the first long id-shaped value is taken.
        try {
            java.lang.reflect.Field f = null;
            // mArguments may be declared on any superclass, so climb until it is found.
            for (Class<?> c = fragment.getClass(); c != null && f == null; c = c.getSuperclass()) {
                try { f = c.getDeclaredField("mArguments"); } catch (NoSuchFieldException ignored) {}
            }
            if (f == null) return null;
            f.setAccessible(true);
            Bundle b = (Bundle) f.get(fragment);
            if (b == null) return null;
            String any = null;
            for (String k : b.keySet()) {
                Object v = b.get(k);
                if (!(v instanceof String s)) continue;
                // A media_id key accepts digits with an optional suffix, e.g. "3141592653" or
                // "3141592653_42".
                if (k.toLowerCase(Locale.ROOT).contains("media_id") && s.matches("[0-9]+(_[0-9]+)?")) return s;
                // Without such a key, the value needs at least 6 digits and a suffix, e.g.
                // "123456_7". The first match in keySet order is kept.
                if (any == null && s.matches("[0-9]{6,}_[0-9]+")) any = s;
            }
            return any;
        } catch (Throwable ignored) { return null; }
    }

    /**
     * Track the comment sheet: when its view is created, remember (weakly) the Media it holds and
     * the media id from its arguments.
     */
    public static void trackCommentSheet(DexKitBridge dk, ClassLoader cl) {
        // Failures are logged and leave the sheet untracked; names() then falls back to its other
        // sources.
        try {
            FindMethod fm = FindMethod.create().matcher(MethodMatcher.create()
                    .usingStrings("Failed to ingest comments close signal"));
            var hits = dk.findMethod(fm);
            // No class contains the marker string: no hook is installed and nothing is logged.
            if (hits.isEmpty()) return;
            // Only the first DexKit hit is used.
            Class<?> host = cl.loadClass(hits.iterator().next().getClassName());
            // getDeclaredMethod requires the host itself to declare onViewCreated(View, Bundle);
            // otherwise the exception is caught and logged below.
            Method onViewCreated = host.getDeclaredMethod("onViewCreated", View.class, Bundle.class);
            XposedBridge.hookMethod(onViewCreated, new XC_MethodHook() {
                @Override protected void afterHookedMethod(MethodHookParam p) {
                    JitGuard.tick(p.method);
                    Object media = firstOfType(p.thisObject, MEDIA, 3, null);
                    // Overwritten on every sheet open, even with null, so a stale post never
                    // outlives the next sheet.
                    sheetMedia = new WeakReference<>(media);
                    sheetMediaId = mediaIdFromArgs(p.thisObject);
                    ModuleLog.line("(IE|CommentMedia) sheet media=" + (media != null)
                            + " id=" + sheetMediaId);
                }
            });
        } catch (Throwable t) { ModuleLog.line("(IE|CommentMedia) sheet hook: " + t); }
    }

    /**
     * Returns {username of the first user reachable from the drawer, post author's username}. The
     * author is looked up in IG's MediaCache by media id, then in a Media reachable from the sources
     * whose id matches, then in the comment sheet's media. Either entry may be null.
     */
    public static String[] names(Object commentDrawer, String mediaId, Object... sources) {
        // With no id given, the id from the last opened comment sheet is used, which may itself be
        // null.
        if (mediaId == null) mediaId = sheetMediaId;
        String user = null, author = null;
        try {
            // Depth 2 from the drawer; the first user object reached is taken, whoever it belongs
            // to.
            Object igUser = firstOfType(commentDrawer, IgModels.userClassName(), 2, null);
            if (igUser != null) user = UserUtils.callUsernameGetter(igUser);
            // The part before the first underscore, e.g. "3141_42" gives "3141". An id without an
            // underscore is its own prefix.
            String prefix = mediaId != null ? mediaId.split("_")[0] : null;
            Object session = null;
            // The session comes from the first source that reaches one within depth 3.
            for (Object s : sources) if (session == null && s != null)
                session = firstOfType(s, SESSION, 3, null);
            // IG's own media cache: look up the Media by full id, then by its id prefix.
            if (session != null && mediaId != null) {
                // Loaded through the session's class loader, since IG classes are not visible from
                // the module's loader.
                Class<?> mediaCache = session.getClass().getClassLoader().loadClass(
                        "com.instagram.feed.media.MediaCache");
                Object cache = mediaCache.getMethod("getInstance", session.getClass()).invoke(null, session);
                Method get = mediaCache.getMethod("get", String.class);
                Object media = get.invoke(cache, mediaId);
                // The prefix lookup is skipped when the id has no suffix, because it would repeat
                // the same key.
                if (media == null && !mediaId.equals(prefix))
                    media = get.invoke(cache, prefix);
                if (media != null) author = FeedVideoDownloadHook.extractUsernameFromMediaObject(media);
            }
            // Otherwise reach the post through the sources' fields: a Media holding a string
            // that starts with the id prefix.
            for (Object s : sources) {
                // The scan stops at the first source that yields an author. It also stops at a
                // null source or a null prefix.
                if (author != null || s == null || prefix == null) break;
                // Depth 4, and the Media must hold a String field that starts with the prefix, so
                // another post's Media is not picked.
                Object media = firstOfType(s, MEDIA, 4, prefix);
                if (media != null) author = FeedVideoDownloadHook.extractUsernameFromMediaObject(media);
            }
            if (author == null && sheetMedia.get() != null) author = FeedVideoDownloadHook.extractUsernameFromMediaObject(sheetMedia.get());
            if (author == null) ModuleLog.line("(IE|CommentMedia) post author not found for "
                    + mediaId + " session=" + (session != null));
        } catch (Throwable t) { ModuleLog.line("(IE|CommentMedia) names: " + t); }
        // Always length 2; either entry may be null.
        return new String[]{user, author};
    }

    /** Bounded BFS for the first object of the given class, optionally matching a Media id prefix. */
    private static Object firstOfType(Object root, String className, int maxDepth, String mediaIdPrefix) {
        java.util.Set<Object> seen = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<Object, Boolean>());
        java.util.ArrayDeque<Object[]> q = new java.util.ArrayDeque<>();
        q.add(new Object[]{root, 0});
        int visited = 0;
        // Up to 3000 distinct non-null objects per search.
        while (!q.isEmpty() && visited < 3000) {
            Object[] pair = q.poll();
            Object cur = pair[0]; int d = (int) pair[1];
            if (cur == null || !seen.add(cur)) continue;
            visited++;
            // The class test runs before the depth check, so objects at maxDepth can still match.
            // A Media whose id prefix does not match is not expanded.
            if (cur.getClass().getName().equals(className)) {
                if (mediaIdPrefix != null && !hasStringPrefix(cur, mediaIdPrefix)) continue;
                return cur;
            }
            // List elements are queued whatever the list's package, since java.util lists would
            // fail the namespace check below.
            if (cur instanceof java.util.List<?> l) { if (d < maxDepth) for (Object it : l) q.add(new Object[]{it, d + 1}); continue; }
            if (d >= maxDepth) continue;
            String cn = cur.getClass().getName();
            if (!(cn.startsWith("X.") || cn.startsWith("com.instagram."))) continue;
            for (Class<?> dc = cur.getClass(); dc != null && dc != Object.class; dc = dc.getSuperclass())
                for (Field f : dc.getDeclaredFields()) {
                    if (Modifier.isStatic(f.getModifiers())) continue;
                    Class<?> ft = f.getType();
                    if (ft.isPrimitive() || ft == String.class) continue;
                    // Context and View fields are skipped so the walk does not wander into the UI
                    // tree.
                    if (android.content.Context.class.isAssignableFrom(ft)) continue;
                    if (android.view.View.class.isAssignableFrom(ft)) continue;
                    try { f.setAccessible(true); q.add(new Object[]{f.get(cur), d + 1}); } catch (Throwable ignored) {}
                }
        }
        return null;
    }

    /**
     * True when any instance String field, inherited ones included, starts with the prefix.
     * Unreadable fields count as no match.
     */
    private static boolean hasStringPrefix(Object o, String prefix) {
        for (Class<?> dc = o.getClass(); dc != null && dc != Object.class; dc = dc.getSuperclass())
            for (Field f : dc.getDeclaredFields()) {
                if (f.getType() != String.class || Modifier.isStatic(f.getModifiers())) continue;
                try {
                    f.setAccessible(true);
                    Object v = f.get(o);
                    if (v instanceof String s && s.startsWith(prefix)) return true;
                } catch (Throwable ignored) {}
            }
        return false;
    }

    /** Download a single url on a background thread after a "downloading" toast, or show the
     *  picker dialog when there are several. A null mediaId is saved as "0". */
    public static void download(Context ctx, List<String> urls, String mediaId, String author, String mediaCode) {
        String id = (mediaId != null) ? mediaId : "0";
        // Exactly one url downloads directly. Any other count, zero included, goes to the picker.
        if (urls.size() == 1) {
        String url = urls.get(0);
        boolean gif = isGif(url);
        // <author>_comment_<gif|photo>_<mediaCode>_<id>_<timestamp>.<ext>
        String ext = gif ? ".gif" : ".jpg";
        // A null author or mediaCode becomes "unknown" in the name.
        String fn = (author != null ? author : "unknown") + "_comment_" + (gif ? "gif" : "photo") + "_"
                + (mediaCode != null ? mediaCode : "unknown") + "_" + id + "_"
                + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ext;
        IeToast.makeText(ctx, I18n.t(ctx, R.string.ig_comment_gif_downloading), Toast.LENGTH_SHORT).show();
        // The download runs off the calling thread; failures are only logged, with no toast.
        new Thread(() -> {
            try { FeedVideoDownloadHook.downloadAndSave(ctx, url, fn, false, "comment"); }
            catch (Throwable t) { ModuleLog.line("(IE|CommentMedia) download: " + t); }
        }).start(); return; }

        // Several entries go straight to the per-entry picker.
        FeedVideoDownloadHook.showPostDownloadDialog(ctx, urls, /*kind*/"comment", id, 0); }

    private static boolean isGif(String url) {
        String u = url.toLowerCase(Locale.ROOT);
        int q = u.indexOf('?');
        // The query is dropped before the extension test, so "a.gif?x=1" counts as a GIF.
        String path = (q >= 0) ? u.substring(0, q) : u;
        // Any giphy.com url counts as a GIF, as does a path ending in .gif.
        return u.contains("giphy.com") || path.endsWith(".gif");
    }
}
