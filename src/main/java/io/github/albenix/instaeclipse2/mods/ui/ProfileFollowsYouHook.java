/*
 * Adds a coloured "follows you" or "not following you" label to the full-name header of the
 * profile screen through Xposed hooks. install finds the profile fragment's user-update callback
 * and a followed_by getter, from DexKitCache or a DexKit search, then hooks that callback and
 * Fragment.onResume. Both hooks record the fragment in lastFragment and call apply. apply reads
 * followed_by from the user held in the fragment's view model, falls back to RESULTS (filled by
 * onFollowResult), and retries once from RESULTS when neither has a value.
 */
package io.github.albenix.instaeclipse2.mods.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.TextView;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;

import io.github.albenix.instaeclipse2.R;
import io.github.albenix.instaeclipse2.utils.core.DexKitCache;
import io.github.albenix.instaeclipse2.utils.core.IgModels;
import io.github.albenix.instaeclipse2.utils.core.JitGuard;
import io.github.albenix.instaeclipse2.utils.feature.FeatureFlags;
import io.github.albenix.instaeclipse2.utils.feature.FeatureStatusTracker;
import io.github.albenix.instaeclipse2.utils.i18n.I18n;
import io.github.albenix.instaeclipse2.utils.log.ModuleLog;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.luckypray.dexkit.DexKitBridge;
import org.luckypray.dexkit.query.FindMethod;
import org.luckypray.dexkit.query.matchers.MethodMatcher;
import org.luckypray.dexkit.result.MethodData;

public class ProfileFollowsYouHook {

    private static final String FRAGMENT = "com.instagram.profile.fragment.UserDetailFragment";
    private static final String VIEW_MODEL = "com.instagram.profile.fragment.UserDetailViewModel";
    private static final String TAG = "(InstaEclipse | FollowsYou): ";
    private static final String MARK = " · ";

    /**
     * Follow results reported through onFollowResult, keyed by user pk. Entries are only added; a
     * later result for the same pk overwrites the earlier one.
     */
    private static final Map<String, Boolean> RESULTS = new ConcurrentHashMap<>();
    /**
     * Volatile because the hooks write it while onFollowResult may read it from another thread.
     * Weak so that a closed profile fragment can still be collected.
     */
    private static volatile WeakReference<Object> lastFragment;
    /**
     * A null value means followed_by is read through IgModels.read on the user instead of through
     * a getter.
     */
    private static Method followedByGetter;

    public void install(DexKitBridge bridge, ClassLoader loader) {
        try {
            IgModels.ensure(bridge, loader);
            // Cached methods are used only while the cache is valid. A null result from either
            // lookup runs the full search below.
            Method onUserUpdatedMethod = DexKitCache.isCacheValid() ? DexKitCache.loadMethod("FollowsYou_onUserUpdated", loader) : null;
            // Only a real getter is saved, at the save step below. When the hashed accessor is
            // used, this load returns null on every install, so the search runs each time.
            followedByGetter = DexKitCache.isCacheValid() ? DexKitCache.loadMethod("FollowsYou_followedBy", loader) : null;
            if (onUserUpdatedMethod == null || followedByGetter == null) {
                // Look up the onUserUpdated callback and a Boolean followed_by getter on the user model;
                // without such a getter, fall back to the hashed accessor when one is mapped.
                List<MethodData> onUserUpdated = bridge.findMethod(FindMethod.create()
                        .matcher(MethodMatcher.create()
                                .declaredClass(FRAGMENT)
                                .usingStrings("UserDetailFragment.onUserUpdated")));
                List<MethodData> followedBy = bridge.findMethod(FindMethod.create()
                        .matcher(MethodMatcher.create()
                                .declaredClass(IgModels.userClassName())
                                .paramCount(0)
                                .returnType("java.lang.Boolean")
                                .usingEqStrings(List.of("followed_by"))));
                Class<?> igUser = IgModels.userClass(loader);
                // Only true when the search found no getter at all and IgModels maps an accessor
                // for the user class.
                boolean hasFlattenedFlag = followedBy.isEmpty()
                        && igUser != null && IgModels.accessor(igUser) != null;
                // Aborts when the callback is missing or when the getter count is not exactly one
                // without a fallback. For example, two followed_by matches abort even if an
                // accessor exists, because hasFlattenedFlag requires an empty result.
                if (onUserUpdated.isEmpty() || (followedBy.size() != 1 && !hasFlattenedFlag)) { ModuleLog.line(TAG + "❌ onUserUpdated=" + onUserUpdated.size() + " followed_by=" + followedBy.size()); return; }
                // With several callback matches, the first is used.
                onUserUpdatedMethod = onUserUpdated.get(0).getMethodInstance(loader);
                followedByGetter = hasFlattenedFlag ? null : followedBy.get(0).getMethodInstance(loader);
                DexKitCache.saveMethod("FollowsYou_onUserUpdated", onUserUpdatedMethod);
                if (followedByGetter != null) DexKitCache.saveMethod("FollowsYou_followedBy", followedByGetter);
            }
            // The getter is invoked reflectively on user objects from another class, so access
            // checks are turned off once here.
            if (followedByGetter != null) followedByGetter.setAccessible(true);

            XposedBridge.hookMethod(onUserUpdatedMethod, new XC_MethodHook() {
                @Override protected void afterHookedMethod(MethodHookParam param) {
                    JitGuard.tick(param.method);
                    if (!FeatureFlags.profileFollowsYouLabel) return;
                    Object fragment = param.thisObject;
                    // For a static callback thisObject is null, so the fragment is taken from the
                    // arguments. If several match, the last one wins.
                    if (fragment == null) {
                        for (Object arg : param.args) {
                            if (arg != null && arg.getClass().getName().equals(FRAGMENT)) { fragment = arg; }
                        }
                    }
                    if (fragment == null) return;
                    // Remembered so that onFollowResult can relabel this profile later.
                    lastFragment = new WeakReference<>(fragment);
                    apply(fragment, null);
                }
            });
            Class<?> fragmentClass = loader.loadClass("androidx.fragment.app.Fragment");
            // The hook sits on the base Fragment class, so it fires for every fragment. The loop
            // below picks out the profile fragment and its subclasses by walking superclasses.
            XposedHelpers.findAndHookMethod(fragmentClass, "onResume", new XC_MethodHook() {
                @Override protected void afterHookedMethod(MethodHookParam param) {
                    JitGuard.tick(param.method);
                    if (!FeatureFlags.profileFollowsYouLabel) return;
                    Object fragment = param.thisObject;
                    for (Class<?> c = fragment.getClass(); c != null && c != Object.class; c = c.getSuperclass())
                        if (c.getName().equals(FRAGMENT)) {
                            lastFragment = new WeakReference<>(fragment);
                            try {
                                View content = (View) fragment.getClass().getMethod("getView").invoke(fragment);
                                // Runs apply on the view's thread 700 ms after resume. Without a
                                // view, nothing is scheduled.
                                if (content != null) content.postDelayed(() -> apply(fragment, null), 700L);
                            } catch (Throwable ignored) {}
                            break;
                        }
                }
            });
            ModuleLog.line(TAG + "✅ Hooked " + onUserUpdatedMethod.getName() + " / followed_by " + (followedByGetter != null ? followedByGetter.getName() : "via hashed accessor"));
            FeatureStatusTracker.setHooked("ProfileFollowsYou");
        } catch (Throwable t) { ModuleLog.line(TAG + "❌ " + t); }
    }

    /** Caches a follow result for the user and relabels the open profile if it shows that user. */
    public static void onFollowResult(String userPk, boolean followedBy) {
        // Results that arrive while the feature is off are dropped, not cached.
        if (!FeatureFlags.profileFollowsYouLabel || userPk == null) return;
        RESULTS.put(userPk, followedBy);
        final Object fragment = lastFragment != null ? lastFragment.get() : null;
        if (fragment == null) return;
        // Posted to the main looper because apply and label modify views.
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                Object vm = fieldOfType(fragment, VIEW_MODEL);
                Object user = vm != null ? fieldOfType(vm, IgModels.userClassName()) : null;
                // sameUser is lenient, so a user with no readable String field also gets the
                // forced value.
                if (user != null && sameUser(user, userPk)) apply(fragment, followedBy);
            } catch (Throwable t) { ModuleLog.line(TAG + "⚠️ follow result: " + t); }
        });
    }

    private static void apply(final Object fragment, Boolean forcedFollowedBy) {
        try {
            View content = (View) fragment.getClass().getMethod("getView").invoke(fragment);
            if (content == null) return;
            // Order of sources: the forced value, then the live model flag, then the cached
            // result.
            Boolean followedBy = forcedFollowedBy != null ? forcedFollowedBy : followedBy(fragment);
            if (followedBy == null) followedBy = cachedResult(fragment);
            if (followedBy == null) {
                // A single retry that consults only RESULTS. If it is still empty, the chain stops
                // until onFollowResult supplies a value.
                content.postDelayed(() -> {
                    Boolean later = cachedResult(fragment);
                    if (later != null) apply(fragment, later);
                }, 1_500L);
                return;
            }
            // Copied into an effectively final local so the layout listener below can capture it.
            boolean known = followedBy;
            Context ctx = content.getContext();
            // Append the label to a visible, non-empty full name; otherwise replace the first
            // full name view found with a standalone label.
            for (String idName : new String[] { "profile_header_full_name_above_vanity", "profile_header_full_name" }) {
                // getIdentifier returns 0 when the host package has no such id, and the lookup is
                // then skipped. The above_vanity id is tried first.
                int id = ctx.getResources().getIdentifier(idName, "id", ctx.getPackageName());
                View view = id != 0 ? content.findViewById(id) : null;
                if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).getText() != null && ((TextView) view).getText().length() != 0) {
                    label((TextView) view, known);
                    // Re-apply the label whenever the header is laid out again.
                    if (view.getTag(R.id.ie_follows_you_tag) == null) {
                        view.setTag(R.id.ie_follows_you_tag, Boolean.TRUE);
                        view.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) ->
                                v.post(() -> { if (FeatureFlags.profileFollowsYouLabel) label((TextView) v, known); }));
                    }
                    return;
                }
            }
            // Reached only when no visible, non-empty name exists. The first name TextView found,
            // even if hidden or empty, gets its text replaced and is made visible.
            for (String idName : new String[] { "profile_header_full_name_above_vanity", "profile_header_full_name" }) {
                int id = ctx.getResources().getIdentifier(idName, "id", ctx.getPackageName());
                View view = id != 0 ? content.findViewById(id) : null;
                if (view instanceof TextView) {
                    standalone((TextView) view, known);
                    return;
                }
            }
        } catch (Throwable t) {
            ModuleLog.line(TAG + "⚠️ apply: " + t);
        }
    }

    private static void standalone(TextView title, boolean followsYou) {
        String text = I18n.t(title.getContext(), followsYou ? R.string.ig_profile_follows_you : R.string.ig_profile_not_following_you);
        SpannableStringBuilder spannable = new SpannableStringBuilder(text);
        // Opaque ARGB green for follows and red for not following. The whole text is shown at 0.8
        // size.
        spannable.setSpan(new ForegroundColorSpan(followsYou ? 0xFF34C759 : 0xFFFF453A), 0, spannable.length(), SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new RelativeSizeSpan(0.8f), 0, spannable.length(), SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
        title.setText(spannable);
        title.setVisibility(View.VISIBLE);
    }

    private static Boolean cachedResult(Object fragment) {
        try {
            // Resolves the profile user the same way followedBy does, through the view-model
            // field.
            Object vm = fieldOfType(fragment, VIEW_MODEL);
            Object user = vm != null ? fieldOfType(vm, IgModels.userClassName()) : null;
            if (user == null) return null;
            // Linear scan over all cached results; the first entry in map iteration order whose pk
            // matches is returned.
            for (Map.Entry<String, Boolean> item : RESULTS.entrySet())
                if (sameUserStrict(user, item.getKey())) return item.getValue();
        } catch (Throwable ignored) {}
        return null;
    }

    /**
     * True only when some non-static String field on the user, or on any of its superclasses,
     * equals the pk. Null fields never match.
     */
    private static boolean sameUserStrict(Object user, String expectedPk) {
        for (Class<?> c = user.getClass(); c != null && c != Object.class; c = c.getSuperclass())
            for (Field f : c.getDeclaredFields()) {
                if (f.getType() != String.class || Modifier.isStatic(f.getModifiers())) continue;
                try { f.setAccessible(true); if (expectedPk.equals(f.get(user))) return true; } catch (Throwable ignored) {}
            }
        return false;
    }

    private static void label(TextView title, boolean followsYou) {
        CharSequence original = title.getText();
        if (original == null || original.length() == 0) return;
        String yes = I18n.t(title.getContext(), R.string.ig_profile_follows_you);
        String no = I18n.t(title.getContext(), R.string.ig_profile_not_following_you);
        String text = original.toString();
        // Text that already ends with either suffix is left unchanged. This makes repeated layout
        // callbacks harmless, and it also means an existing label is not switched to the other
        // value.
        if (text.endsWith(MARK + yes) || text.endsWith(MARK + no)) return;
        String suffix = MARK + (followsYou ? yes : no);
        SpannableStringBuilder spannable = new SpannableStringBuilder(original);
        // The span starts at the original length. With name "Ann" and suffix " · Y", the coloured
        // range is 3 to 7.
        int suffixStart = spannable.length();
        spannable.append(suffix);
        spannable.setSpan(new ForegroundColorSpan(followsYou ? 0xFF34C759 : 0xFFFF453A),
                suffixStart, spannable.length(), SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new RelativeSizeSpan(0.8f), suffixStart, spannable.length(),
                SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
        title.setText(spannable);
    }

    private static boolean sameUser(Object user, String expectedPk) {
        boolean sawString = false;
        for (Class<?> c = user.getClass(); c != null && c != Object.class; c = c.getSuperclass())
            for (Field f : c.getDeclaredFields()) {
                if (f.getType() != String.class || Modifier.isStatic(f.getModifiers())) continue;
                try { f.setAccessible(true); Object value = f.get(user); if (value == null) continue; sawString = true; if (expectedPk.equals(value)) return true; } catch (Throwable ignored) {}
            }
        // Returns true when the user has no non-null String field at all, treating a user that
        // cannot be identified as a match.
        return !sawString;
    }

    private static Boolean followedBy(Object fragment) throws Exception {
        Object vm = fieldOfType(fragment, VIEW_MODEL);
        Object user = vm != null ? fieldOfType(vm, IgModels.userClassName()) : null;
        if (user == null) return null;
        // The getter path and the accessor path are mutually exclusive, chosen by whether install
        // found a getter.
        Object value = followedByGetter != null ? followedByGetter.invoke(user) : IgModels.read(user, "followed_by");
        // Fall back to the followed_by flag inside friendship_status.
        if (value == null && followedByGetter == null) value = IgModels.read(IgModels.read(user, "friendship_status"), "followed_by");
        // Any non-Boolean value yields null, so apply moves on to the cache.
        return value instanceof Boolean ? (Boolean) value : null;
    }

    private static Object fieldOfType(Object target, String type) throws IllegalAccessException {
        // Returns the first non-null field whose declared type name matches exactly, searching the
        // subclass before its superclasses. Fields declared with a supertype are not matched.
        for (Class<?> c = target.getClass(); c != null && c != Object.class; c = c.getSuperclass())
            for (Field f : c.getDeclaredFields())
                if (f.getType().getName().equals(type)) { f.setAccessible(true); Object value = f.get(target); if (value != null) return value; }
        return null;
    }
}
