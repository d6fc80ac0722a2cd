/*
 * Finds, at install time, reflective getters for media properties on the host app's model classes,
 * using DexKit searches for each property name as a string or as its hash code, plus a few fixed
 * getter names, and keeps them in a per-property binding map. The installed adapter sits in a
 * volatile static, and capture and the find helpers do nothing useful until install has succeeded.
 * capture wraps the adapter in an Access: reads go to the bindings and the other calls go to the
 * download hooks, while the RAW flag is held set. The remaining static helpers walk fields
 * reflectively to find exactly one Media owned by a menu host, story callback or object graph, and
 * return null when none or several are found.
 */
package io.github.albenix.instaeclipse2.mods.media;

import android.content.Context;

import io.github.albenix.instaeclipse2.utils.core.IgModels;
import io.github.albenix.instaeclipse2.utils.log.ModuleLog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.luckypray.dexkit.DexKitBridge;
import org.luckypray.dexkit.query.FindMethod;
import org.luckypray.dexkit.query.matchers.MethodMatcher;
import org.luckypray.dexkit.result.MethodData;

final class SelectedMediaAdapter implements SelectedMediaSnapshot.Access {
    /**
     * Used both as the class to load and as the declared class for DexKit searches, so Media
     * getters are bound against this exact class.
     */
    private static final String MEDIA = "com.instagram.feed.media.Media";

    /**
     * Assigned only after every binding has been added, so a reader that sees it non-null sees a
     * complete adapter; volatile makes that hand-off visible to other threads.
     */
    private static volatile SelectedMediaAdapter installed;

    private final Class<?> mediaClass;
    /**
     * One property can map to getters from several classes, such as a concrete class and its
     * interfaces; read picks the getter whose declaring class fits the value.
     */
    private final Map<String, List<Method>> bindings = new HashMap<>();
    /**
     * Set together with reelItemClass only when the story search finds exactly one target; while
     * it is null, story lookups return null.
     */
    private Method reelItemMedia;
    private Class<?> reelItemClass;

    private SelectedMediaAdapter(Class<?> mediaClass) { this.mediaClass = mediaClass; }

    /**
     * An adapter built with the same loader is kept; a new loader triggers full re-resolution.
     * Each resolve and named call swallows its own errors, so a missing property leaves a gap
     * without aborting install; only a failure here, such as Media not loading, clears the
     * adapter.
     */
    static synchronized void install(DexKitBridge bridge, ClassLoader loader) {
        if (installed != null && installed.mediaClass.getClassLoader() == loader) return;
        try {
            SelectedMediaAdapter adapter = new SelectedMediaAdapter(
                    loader.loadClass(MEDIA));
            for (String property : new String[] {"video_dash_manifest", "video_versions", "image_versions2",
                    "carousel_media", "user", "has_audio", "media_type", "original_media_type",
                    "is_story_image_with_music"})
                adapter.resolve(bridge, loader, MEDIA, property);
            adapter.resolve(bridge, loader, IgModels.userClassName(), "username");
            // Each rendition property is tried on every class in both name lists, so one property
            // can end up with a getter bound on several version classes.
            for (String property : new String[] {"url", "width", "height", "frame_rate", "codecs", "bitrate"}) {
                for (String className : MediaClassNames.IMMUTABLE_PANDO_VIDEO_VERSION)
                    adapter.resolve(bridge, loader, className, property);
                for (String className : MediaClassNames.VIDEO_VERSION)
                    adapter.resolve(bridge, loader, className, property);
            }
            adapter.resolve(bridge, loader, "com.instagram.model.mediasize.ImmutablePandoImageInfo",
                    "candidates");
            // The known getter name is bound alongside any DexKit match for the same property; add
            // ignores a method it already holds.
            adapter.named(loader, MEDIA, "id", "getId");
            adapter.resolveStoryItem(bridge, loader);
            // Binds url, width and height by their public getter names on the image URL type and
            // on both video version interfaces, so values typed only by those interfaces can still
            // be read.
            for (String name : new String[] {"com.instagram.common.typedurl.ImageUrl",
                    MediaClassNames.VIDEO_VERSION_INTF[0], MediaClassNames.VIDEO_VERSION_INTF[1]}) {
                adapter.named(loader, name, "url", "getUrl");
                adapter.named(loader, name, "width", "getWidth");
                adapter.named(loader, name, "height", "getHeight");
            }
            installed = adapter;
            ModuleLog.line("(IE|MediaAdapter) resolved properties=" + adapter.bindings.size()
                    + " manifest=" + adapter.bindings.containsKey("video_dash_manifest")
                    + " direct=" + adapter.bindings.containsKey("video_versions")
                    + " story=" + (adapter.reelItemMedia != null)
                    + " hashed=" + (IgModels.accessor(adapter.mediaClass) != null));
        } catch (Throwable t) {
            // Clears any adapter from an earlier loader, so later captures fail fast instead of
            // using stale bindings.
            installed = null;
            ModuleLog.line("(IE|MediaAdapter) installation unavailable");
        }
    }

    /**
     * With no context, originalVideo and originalImage always return null, so the snapshot relies
     * on bound properties only.
     */
    static SelectedMediaSnapshot capture(Object media) throws Exception {
        return capture(null, media, "post");
    }

    /**
     * Throws unless install succeeded and the argument is an instance of the resolved Media class.
     * The type decides which hook serves original media: only "story" uses the story hook; any
     * other value uses the feed hook.
     */
    static SelectedMediaSnapshot capture(Context context, Object media, String type) throws Exception {
        SelectedMediaAdapter adapter = installed;
        if (adapter == null) throw new IllegalStateException("Media adapter unavailable for this Instagram build");
        if (!adapter.mediaClass.isInstance(media)) throw new IllegalStateException("Selected media is unresolved");
        boolean story = "story".equals(type);
        SelectedMediaSnapshot.Access access = new SelectedMediaSnapshot.Access() {
            @Override public SelectedMediaSnapshot.Value read(Object value, String property) throws Exception {
                return adapter.read(value, property);
            }
            // Original-media lookups need both a context and a Media value; other values, such as
            // carousel children of another type, get null.
            @Override public String originalVideo(Object value) {
                return context != null && adapter.mediaClass.isInstance(value)
                        ? story ? StoryDownloadHook.originalVideoFromSelected(value)
                                : FeedVideoDownloadHook.bestVideoUrlFromMedia(value)
                        : null;
            }
            @Override public OriginalMediaSelection.Plan originalPlan(Object value, String failure) {
                return FeedVideoDownloadHook.originalPlan(value, failure);
            }
            // The hook's result is read by position: a String, a Boolean, two Numbers widened to
            // long, and a Boolean; a null result passes through as no audio.
            @Override public OriginalMediaSelection.Audio audio(Object value, Object manifest) {
                Object[] source = FeedVideoDownloadHook.audioSource(value, manifest);
                return source == null ? null : new OriginalMediaSelection.Audio((String) source[0],
                        (Boolean) source[1], ((Number) source[2]).longValue(),
                        ((Number) source[3]).longValue(), (Boolean) source[4]);
            }
            @Override public String originalImage(Object value, boolean orientation) {
                return context != null && adapter.mediaClass.isInstance(value)
                        ? story ? StoryDownloadHook.originalImageFromSelected(context, value)
                        : FeedVideoDownloadHook.originalImageFromSelected(context, value, orientation)
                : null;
            }
        };
        // The per-thread flag is saved, held TRUE while the snapshot is built, then restored in
        // finally even if capture throws, so an outer caller's setting survives.
        Boolean previous = ForceReelQualityHook.RAW.get();
        ForceReelQualityHook.RAW.set(Boolean.TRUE);
        SelectedMediaSnapshot snapshot;
        try { snapshot = SelectedMediaSnapshot.capture(media, access); }
        finally {
            // Removing instead of setting null leaves the thread exactly as it was found when no
            // value was present.
            if (previous == null) ForceReelQualityHook.RAW.remove();
            else ForceReelQualityHook.RAW.set(previous);
        }
        ModuleLog.line("(IE|MediaAdapter) snapshot video=" + snapshot.video
                + " manifest=" + (snapshot.manifest != null)
                + " direct=" + snapshot.renditions.size()
                + " carousel=" + snapshot.children.size());
        return snapshot;
    }

    /**
     * Breadth-first search of up to four field hops from the root; null when the adapter is
     * missing, no Media is reached, or two distinct ones are.
     */
    static Object findSelectedMedia(Object root) {
        SelectedMediaAdapter adapter = installed;
        return adapter == null ? null : uniqueObject(root, adapter.mediaClass, 4);
    }

    static Object findSelectedMediaAcross(Object... roots) {
        SelectedMediaAdapter adapter = installed;
        return adapter == null ? null : uniqueAcross(roots, adapter.mediaClass, 4);
    }

    /** Resolves the Media bound to a media-options menu from its handler or the host itself. */
    static Object findPostMenuMedia(Object host, Class<?> handlerType) {
        SelectedMediaAdapter adapter = installed;
        return adapter == null ? null : menuMedia(host, handlerType, adapter.mediaClass);
    }

    /**
     * Tries the Media field of the host's single handler first. Then, for the host and then the
     * handler, it tries a static accessor, a direct field and an initialized lazy holder,
     * returning the first non-null hit.
     */
    static Object menuMedia(Object host, Class<?> handlerType, Class<?> mediaType) {
        Object direct = ownedMenuMedia(host, handlerType, mediaType);
        if (direct != null) return direct;
        for (Object source : new Object[] {host, handlerType == null ? null
                : uniqueDirectTypedField(host, handlerType)}) {
            if (source == null) continue;
            Object value = ownAccessorMedia(source, mediaType);
            if (value == null) value = uniqueDirectTypedField(source, mediaType);
            if (value == null) value = initializedLazyMedia(source, mediaType);
            if (value != null) return value;
        }
        return null;
    }

    /**
     * Looks for static methods that take exactly the class being scanned and return the media
     * type, and calls each with the source. Failing calls are skipped. Two accessors returning the
     * same instance yield it; two returning different instances yield null.
     */
    static Object ownAccessorMedia(Object source, Class<?> mediaType) {
        if (source == null || mediaType == null) return null;
        Object result = null;
        for (Class<?> type = source.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
            Method[] declared;
            try { declared = type.getDeclaredMethods(); }
            catch (Throwable ignored) { continue; }
            for (Method method : declared) {
                if (!Modifier.isStatic(method.getModifiers()) || method.getReturnType() != mediaType)
                    continue;
                Class<?>[] parameters = method.getParameterTypes();
                // The parameter must equal the class currently scanned, so a superclass's accessor
                // taking that superclass also qualifies as the walk climbs.
                if (parameters.length != 1 || parameters[0] != type) continue;
                try {
                    method.setAccessible(true);
                    Object value = method.invoke(null, source);
                    if (value == null) continue;
                    if (result != null && result != value) return null;
                    result = value;
                } catch (Throwable ignored) {
                }
            }
        }
        return result;
    }

    /**
     * Probes every interface-typed instance field as a possible lazy holder and keeps only values
     * that are already initialized and are of the media type. Distinct values in two fields make
     * the result ambiguous, and any reflective failure returns null.
     */
    static Object initializedLazyMedia(Object source, Class<?> mediaType) {
        if (source == null || mediaType == null) return null;
        try {
            Object result = null;
            for (Class<?> type = source.getClass();
                    type != null && type != Object.class;
                    type = type.getSuperclass()) {
                for (Field field : type.getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers()) || !field.getType().isInterface()) continue;
                    field.setAccessible(true);
                    Object holder = field.get(source);
                    Object candidate = holder == null ? null
                            : initializedLazyValue(field.getType(), holder);
                    if (!mediaType.isInstance(candidate)) continue;
                    if (result != null && result != candidate) return null;
                    result = candidate;
                }
            }
            return result;
        } catch (Throwable ignored) { return null; }
    }

    /**
     * The holder interface must expose a public no-argument getValue returning Object and exactly
     * one abstract no-argument boolean method. getValue is called only when that boolean returns
     * TRUE, so an uninitialized holder is never asked for its value. With two such boolean methods
     * the method cannot tell which one reports readiness and returns null.
     */
    static Object initializedLazyValue(Class<?> type, Object holder) {
        Method value = null;
        Method initialized = null;
        int initializedMethods = 0;
        for (Method method : type.getMethods()) {
            if (method.getParameterCount() != 0 || Modifier.isStatic(method.getModifiers())) continue;
            if ("getValue".equals(method.getName()) && method.getReturnType() == Object.class) value = method;
            else if (method.getReturnType() == boolean.class && Modifier.isAbstract(method.getModifiers())) {
                initializedMethods++;
                initialized = method;
            }
        }
        if (value == null || initializedMethods != 1) return null;
        try { return Boolean.TRUE.equals(initialized.invoke(holder)) ? value.invoke(holder) : null; }
        catch (Throwable ignored) { return null; }
    }

    /** Human-readable reason the menu media lookup found nothing. */
    static String describeMiss(Object host, Class<?> handlerType) {
        // Checks run in the order the lookup depends on them: adapter, then handler class, then
        // the handler instance.
        SelectedMediaAdapter adapter = installed;
        if (adapter == null) return "adapter not resolved";
        if (handlerType == null) return "menu creator class not resolved";
        Object handler = uniqueDirectTypedField(host, handlerType);
        // The accessor and lazy probes run against the handler, and the labels are added to every
        // miss reason.
        String probes = (ownAccessorMedia(handler, adapter.mediaClass) != null ? " handlerAccessor=yes" : "")
                + (initializedLazyMedia(handler, adapter.mediaClass) != null ? " handlerLazy=yes" : "");
        // When the handler is null, both probes get null and return null, so the probe labels are
        // empty here.
        if (handler == null) return "no unique creator field" + probes;
        // Counts non-null instance fields typed exactly as Media across the handler's class chain;
        // a reflective failure stops the count where it stands.
        int mediaFields = 0;
        try {
            for (Class<?> c = handler.getClass(); c != null && c != Object.class; c = c.getSuperclass())
                for (Field f : c.getDeclaredFields())
                    if (!Modifier.isStatic(f.getModifiers()) && f.getType() == adapter.mediaClass) {
                        f.setAccessible(true);
                        if (f.get(handler) != null) mediaFields++;
                    }
        } catch (Throwable ignored) { }
        // For example, two fields holding different Media instances give "2 Media fields on
        // creator", which is why uniqueDirectTypedField returned null for the handler.
        return (mediaFields == 0 ? "creator has no Media" : mediaFields + " Media fields on creator") + probes;
    }
    /**
     * Both steps require uniqueness: one handler field on the host, then one Media value on that
     * handler.
     */
    static Object ownedMenuMedia(Object host, Class<?> handlerType, Class<?> mediaType) {
        Object handler = uniqueDirectTypedField(host, handlerType);
        return handler == null ? null : uniqueDirectTypedField(handler, mediaType);
    }

    /**
     * The host itself must be of the handler type, not merely hold one in a field.
     */
    static Object findReelMenuMedia(Object host, Class<?> handlerType) {
        SelectedMediaAdapter adapter = installed;
        return adapter == null ? null : ownedDirectMedia(host, handlerType, adapter.mediaClass);
    }

    static Object ownedDirectMedia(Object host, Class<?> hostType, Class<?> mediaType) {
        if (host == null || hostType == null || !hostType.isInstance(host)) return null;
        return uniqueDirectTypedField(host, mediaType);
    }

    /**
     * Matches the declared field type exactly, so fields typed as a supertype or interface are
     * ignored. Null fields are skipped and one instance held in several fields counts once; two
     * distinct values, or any reflective error, give null.
     */
    private static Object uniqueDirectTypedField(Object owner, Class<?> type) {
        if (owner == null || type == null) return null;
        try {
            Object result = null;
            for (Class<?> current = owner.getClass(); current != null && current != Object.class;
                    current = current.getSuperclass()) {
                for (Field field : current.getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers()) || field.getType() != type) continue;
                    field.setAccessible(true);
                    Object value = field.get(owner);
                    if (value != null && result != null && result != value) return null;
                    if (value != null) result = value;
                }
            }
            return result;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /** Resolves Media through the ReelItem owned by the given story callback, if exactly one is found. */
    static Object findStoryMedia(Method method, Object receiver, Object[] args) throws Exception {
        // Works only when the story getter was resolved at install; an exception from invoking it
        // reaches the caller.
        SelectedMediaAdapter adapter = installed;
        if (adapter == null || adapter.reelItemMedia == null) return null;
        Object item = ownedStoryItem(method, receiver, args, adapter.reelItemClass);
        // Calls the resolved no-argument ReelItem getter on the single item found.
        return item == null ? null : adapter.reelItemMedia.invoke(item);
    }

    /** Collects the ReelItem passed directly to the method or held in a field of its receiver or
     *  owner-typed arguments; returns it only when that set holds exactly one item. */
    static Object ownedStoryItem(Method method, Object receiver, Object[] args, Class<?> reelItem) {
        // Arguments must line up one-to-one with the declared parameters, or nothing is returned.
        if (method == null || args == null || reelItem == null) return null;
        Class<?> owner = method.getDeclaringClass();
        Class<?>[] parameters = method.getParameterTypes();
        if (parameters.length != args.length) return null;
        // Identity sets keep distinct objects apart even if their equals methods treat them as
        // equal.
        Set<Object> owners = Collections.newSetFromMap(new IdentityHashMap<>());
        Set<Object> items = Collections.newSetFromMap(new IdentityHashMap<>());
        // For an instance method the receiver is always an owner and must match the declaring
        // class.
        if (!Modifier.isStatic(method.getModifiers())) {
            if (!owner.isInstance(receiver)) return null;
            owners.add(receiver);
        }
        for (int i = 0; i < args.length; i++) {
            // Parameters are matched by exact declared type; an argument that is not an instance
            // of that type stops the search with null.
            if (parameters[i] == owner && args[i] != null) {
                if (!owner.isInstance(args[i])) return null;
                owners.add(args[i]);
            } else if (parameters[i] == reelItem && args[i] != null) {
                if (!reelItem.isInstance(args[i])) return null;
                items.add(args[i]);
            }
        }
        // More than one owner or more than one directly passed item is treated as ambiguous.
        if (owners.size() > 1 || items.size() > 1) return null;
        try {
            // Fields are scanned from the declaring class upward, not from the candidate's runtime
            // subclass. Items share one set, so a field holding the item already passed as an
            // argument leaves the count at one, while a field holding a different item raises it
            // to two and yields null.
            for (Object candidate : owners)
                for (Class<?> type = owner; type != null && type != Object.class; type = type.getSuperclass())
                    for (Field field : type.getDeclaredFields()) {
                        if (Modifier.isStatic(field.getModifiers()) || field.getType() != reelItem) continue;
                        field.setAccessible(true);
                        Object value = field.get(candidate);
                        if (value != null) items.add(value);
                    }
        } catch (Throwable ignored) {
            return null;
        }
        return items.size() == 1 ? items.iterator().next() : null;
    }

    /**
     * DexKit must find exactly one instance method on ReelItem with no parameters that returns
     * Media and uses the given string; otherwise story lookups stay disabled.
     */
    private void resolveStoryItem(DexKitBridge bridge, ClassLoader loader) {
        try {
            Set<Method> targets = new LinkedHashSet<>();
            for (MethodData data : bridge.findMethod(FindMethod.create().matcher(MethodMatcher.create()
                    .declaredClass("com.instagram.model.reels.ReelItem").paramCount(0)
                    .returnType(MEDIA).usingEqStrings(List.of("Required value was null."))))) {
                Method method = data.getMethodInstance(loader);
                if (!Modifier.isStatic(method.getModifiers())) targets.add(method);
            }
            if (targets.size() != 1) return;
            reelItemClass = loader.loadClass("com.instagram.model.reels.ReelItem");
            reelItemMedia = targets.iterator().next();
            reelItemMedia.setAccessible(true);
        } catch (Throwable ignored) {
        }
    }
    static Object uniqueObject(Object root, Class<?> type, int depth) {
        return uniqueAcross(new Object[] {root}, type, depth);
    }

    /**
     * Breadth-first walk over instance fields with an identity visited set, so cycles end. A match
     * is collected but not expanded. Nodes at depth zero are type-checked but not expanded, so
     * with depth 4, objects four hops away can still match. Any second match returns null.
     */
    static Object uniqueAcross(Object[] roots, Class<?> type, int depth) {
        Set<Object> visited = Collections.newSetFromMap(new IdentityHashMap<>());
        Set<Object> matches = Collections.newSetFromMap(new IdentityHashMap<>());
        ArrayDeque<Node> queue = new ArrayDeque<>();
        for (Object root : roots) if (root != null) queue.add(new Node(root, depth));
        while (!queue.isEmpty()) {
            Node node = queue.removeFirst();
            Object value = node.value;
            if (!visited.add(value)) continue;
            // The limit counts every distinct object taken from the queue, roots included; past it
            // the search gives up rather than report a partial answer.
            if (visited.size() >= 128) return null;
            if (type.isInstance(value)) {
                matches.add(value);
                if (matches.size() > 1) return null;
                continue;
            }
            if (node.depth == 0) continue;
            String name = value.getClass().getName();
            // Platform and library objects are not expanded, though one of them can still match
            // the type above.
            if (name.startsWith("java.") || name.startsWith("android.") || name.startsWith("androidx.")) continue;
            for (Class<?> current = value.getClass(); current != null && current != Object.class; current = current.getSuperclass()) {
                for (Field field : current.getDeclaredFields()) {
                    // Primitive fields cannot hold the target and are skipped; fields that fail to
                    // read are skipped too.
                    if (Modifier.isStatic(field.getModifiers()) || field.getType().isPrimitive()) continue;
                    try {
                        field.setAccessible(true);
                        Object child = field.get(value);
                        if (child != null) queue.addLast(new Node(child, node.depth - 1));
                    } catch (Throwable ignored) {
                    }
                }
            }
        }
        return matches.size() == 1 ? matches.iterator().next() : null;
    }

    /**
     * Pairs an object with the hops still allowed below it.
     */
    private static final class Node {
        final Object value;
        final int depth;
        Node(Object value, int depth) { this.value = value; this.depth = depth; }
    }

    /**
     * getMethod finds public methods only, including inherited ones; a class or method that is not
     * found leaves the property unbound here.
     */
    private void named(ClassLoader loader, String className, String name, String methodName) {
        try {
            Method method = loader.loadClass(className).getMethod(methodName);
            if (method.getParameterCount() == 0 && !Modifier.isStatic(method.getModifiers()))
                add(name, method);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Runs the string pass and then the hash pass into one ordered set, so a getter found by both
     * counts once. Any error or any count other than one leaves the property unbound. For example,
     * m1 found by both passes is bound; m1 by string and m2 by hash gives two matches and nothing
     * is bound.
     */
    private void resolve(DexKitBridge bridge, ClassLoader loader, String className, String property) {
        Resolution resolution = new Resolution();
        collectCandidates(bridge, loader, className, property, false, resolution);
        collectCandidates(bridge, loader, className, property, true, resolution);
        if (resolution.errors != 0 || resolution.matches.size() != 1) return;
        try {
            Method method = resolution.matches.iterator().next();
            add(property, method);
            // Also bind the same-named getter on each interface of the declaring class.
            for (Class<?> interfaceType : method.getDeclaringClass().getInterfaces()) {
                try {
                    // Binds only a public, parameterless interface method with the same name;
                    // interfaces without one are skipped.
                    add(property, interfaceType.getMethod(method.getName()));
                } catch (Throwable ignored) {
                }
            }
        }
        catch (Throwable ignored) {}
    }

    /** Finds zero-argument getters in the class that use the property name either as a string
     *  or, when {@code number} is set, as its hash code. */
    private void collectCandidates(DexKitBridge bridge, ClassLoader loader, String className,
                                   String property, boolean number, Resolution resolution) {
        try {
            MethodMatcher matcher = MethodMatcher.create().declaredClass(className).paramCount(0);
            // The hash is String.hashCode of the property, for example "url" gives 117·961 +
            // 114·31 + 108 = 116079.
            if (number) matcher.usingNumbers(property.hashCode());
            else matcher.usingEqStrings(List.of(property));
            // A failure on any single method counts as an error, so resolve refuses to bind from
            // an incomplete set of candidates.
            for (MethodData data : bridge.findMethod(FindMethod.create().matcher(matcher))) {
                try {
                    Method method = getterCandidate(property, data.getName(), data.getReturnTypeName(),
                            data.getParamCount(), data.getModifiers(), () -> data.getMethodInstance(loader));
                    if (method != null) resolution.matches.add(method);
                } catch (Throwable ignored) { resolution.errors++; }
            }
        } catch (Throwable ignored) {
            resolution.errors++;
        }
    }

    /**
     * Checks the return type against the kind each property name needs: lists, strings, numbers or
     * booleans. Any property not listed, such as "user", must return a reference type. Static and
     * void methods are always rejected.
     */
    private static boolean acceptable(String property, Method method) {
        if (Modifier.isStatic(method.getModifiers()) || method.getReturnType() == void.class) return false;
        Class<?> type = method.getReturnType();
        switch (property) {
            case "candidates", "video_versions", "carousel_media" ->
                    { return List.class.isAssignableFrom(type); }
            case "url", "video_dash_manifest", "username", "codecs" ->
                    { return type == String.class; }
            // Arrow cases do not fall through; a numeric type that passes this check reaches the
            // final return true.
            case "width", "height", "bitrate", "frame_rate", "media_type",
                    "original_media_type" ->
                    { if (!(Number.class.isAssignableFrom(type) || type == int.class
                        || type == long.class || type == float.class
                        || type == double.class)) return false; }
            case "has_audio", "is_story_image_with_music" ->
                    { if (type != Boolean.class && type != boolean.class) return false; }
            default -> { if (type.isPrimitive()) return false; }
        }
        return true;
    }

    /**
     * Filters on DexKit metadata first, so the reflective Method is loaded only for plausible
     * getters; names starting with "<" are constructors and static initializers.
     */
    static Method getterCandidate(String property, String name, String returnType, int params,
                                  int modifiers, MethodLookup lookup) throws Throwable {
        if (name == null || name.startsWith("<") || "void".equals(returnType)
                || params != 0 || Modifier.isStatic(modifiers)) return null;
        // Failures from loading the method propagate, and collectCandidates counts them as errors.
        Method value = lookup.get();
        return acceptable(property, value) ? value : null;
    }

    /**
     * Defers method loading and lets it throw checked exceptions.
     */
    @FunctionalInterface
    interface MethodLookup {
        Method get() throws Throwable;
    }

    /**
     * Shared by both search passes of one property, so an error in either pass blocks the binding.
     */
    private static final class Resolution {
        int errors;
        final Set<Method> matches = new LinkedHashSet<>();
    }

    /**
     * Access is opened once at bind time so read can invoke private getters; contains relies on
     * Method equality to drop repeats.
     */
    private void add(String property, Method method) {
        method.setAccessible(true);
        List<Method> candidates = bindings.computeIfAbsent(property, ignored -> new ArrayList<>());
        if (!candidates.contains(method)) candidates.add(method);
    }

    @Override
    public SelectedMediaSnapshot.Value read(Object media, String property) throws Exception {
        if (media == null) return SelectedMediaSnapshot.Value.missing();
        List<Method> candidates = bindings.get(property);
        // No getter bound for this property: fall back to the hashed model accessor.
        if (candidates == null) return hashed(media, property);
        Method match = null;
        for (Method candidate : candidates) {
            if (!candidate.getDeclaringClass().isInstance(media)) continue;
            if (match != null && !match.getName().equals(candidate.getName())) {
                throw new IllegalStateException("Ambiguous media property: " + property);
            }
            match = candidate;
        }
        if (match == null) return hashed(media, property);
        // A failing getter is reported as an IllegalStateException naming the property.
        try { return SelectedMediaSnapshot.Value.of(match.invoke(media)); }
        catch (Throwable throwable) { throw new IllegalStateException("Media property read failed: " + property); }
    }

    /** Reads the property through {@link IgModels} for readable models; otherwise reports it missing. */
    static SelectedMediaSnapshot.Value hashed(Object media, String property) {
        // Values that IgModels cannot read are reported missing, not as errors.
        if (!IgModels.readable(media)) return SelectedMediaSnapshot.Value.missing();
        return SelectedMediaSnapshot.Value.of(IgModels.read(media, property));
    }

}
