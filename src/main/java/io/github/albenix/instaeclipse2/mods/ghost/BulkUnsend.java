/*
 * The host's unsend methods are looked up through DexKit, from the cache first, and each one that
 * has a parameter able to hold a message is hooked. The latest real unsend is then stored in
 * learned. install must run before anything else. onLookup keeps a weak reference to the holder of
 * the open chat's messages. show walks that holder breadth-first to collect the account's
 * messages, trims them to a window around the anchor, and offers them in a checkbox dialog whose
 * confirm button replays the learned call once for each checked message. These static volatile
 * fields are written from hook callbacks and read when the picker opens.
 */
package io.github.albenix.instaeclipse2.mods.ghost;

import android.app.Activity;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;

import io.github.albenix.instaeclipse2.R;
import io.github.albenix.instaeclipse2.utils.core.DexKitCache;
import io.github.albenix.instaeclipse2.utils.core.JitGuard;
import io.github.albenix.instaeclipse2.utils.dialog.IeDialog;
import io.github.albenix.instaeclipse2.utils.ghost.CurrentConversation;
import io.github.albenix.instaeclipse2.utils.i18n.I18n;
import io.github.albenix.instaeclipse2.utils.log.ModuleLog;
import io.github.albenix.instaeclipse2.utils.toast.IeToast;

import java.lang.ref.WeakReference;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.luckypray.dexkit.DexKitBridge;
import org.luckypray.dexkit.query.FindMethod;
import org.luckypray.dexkit.query.enums.StringMatchType;
import org.luckypray.dexkit.query.matchers.MethodMatcher;
import org.luckypray.dexkit.result.MethodData;

/**
 * "Unsend multiple": a picker of the user's own messages around the long-pressed one, which
 * unsends the checked ones. The host's unsend methods (found by their strings, taking a message)
 * are hooked to learn one real unsend call; each checked message is unsent by repeating that call
 * with the message, and the values read from it, swapped in.
 */
public final class BulkUnsend {
    private static final String TAG = "(IE|BulkUnsend) ";
    private static final String CACHE = "BulkUnsend_unsend";
    /** Own messages listed on each side of the anchor. */
    private static final int AROUND = 15;
    /**
     * Caps the number of distinct objects the walk in ownMessages visits; the loop stops once the
     * seen set reaches this size.
     */
    private static final int SEARCH_LIMIT = 3000;

    /**
     * Set only by a successful install; while it is null, ready() is false and show only toasts.
     */
    private static volatile Class<?> messageClass;
    /**
     * Number of unsend methods hooked at install; ready() needs at least one.
     */
    private static volatile int unsendPaths;
    /** The latest non-string argument of a message lookup: the holder of the open chat's messages. */
    private static volatile WeakReference<Object> lastKey = new WeakReference<>(null);
    /**
     * Null until the user unsends one message the host's way; each later host unsend replaces it.
     */
    private static volatile Call learned;
    /**
     * Set on the replaying thread only while invoke runs, so the hook does not record the module's
     * own replays as the learned call.
     */
    private static final ThreadLocal<Boolean> REPLAYING = new ThreadLocal<>();
    private static boolean installed;

    private BulkUnsend() {}

    /** One unsend call of the host, with the message it unsent. */
    private static final class Call {
        final Method method;
        /**
         * Weak, so a stored call does not keep the host's receiver alive.
         */
        final WeakReference<Object> target;
        final Object[] args;
        final int messageIndex;

        Call(Method method, Object target, Object[] args, int messageIndex) {
            this.method = method;
            this.target = new WeakReference<>(target);
            // Cloned so that later changes to the hook's argument array cannot alter the stored
            // call.
            this.args = args.clone();
            this.messageIndex = messageIndex;
        }

        /** The same call for another message: string arguments read from the message follow it. */
        void repeat(Object message) throws Exception {
            Object original = args[messageIndex];
            Object[] next = args.clone();
            next[messageIndex] = message;
            // Each String argument that equals a string field of the original message is replaced
            // with that field's value on the new message, and the first matching field wins. For
            // example, if one argument equals the original's value of some field f, the replay
            // passes f read from the new message. Strings that match no field, and all
            // non-strings, pass through unchanged.
            List<Field> fields = UnsentKeeper.stringFields(original.getClass());
            for (int i = 0; i < next.length; i++) {
                if (!(next[i] instanceof String)) continue;
                for (Field field : fields) {
                    if (next[i].equals(field.get(original))) {
                        next[i] = field.get(message);
                        break;
                    }
                }
            }
            Object receiver = target.get();
            // Static methods need no receiver. For an instance method whose receiver has been
            // collected, this throws; the picker logs the error and leaves that message out of its
            // count.
            if (receiver == null && !Modifier.isStatic(method.getModifiers())) {
                throw new IllegalStateException("unsend target is gone");
            }
            // Cleared in finally, so a throwing invoke cannot leave the hook muted on this thread.
            REPLAYING.set(Boolean.TRUE);
            try {
                method.setAccessible(true);
                method.invoke(receiver, next);
            } finally {
                REPLAYING.remove();
            }
        }
    }

    public static synchronized void install(DexKitBridge dx, ClassLoader cl, Class<?> messageClass) {
        // installed is set only after the null check, so a call with no message class can be
        // retried later.
        if (installed) return;
        if (messageClass == null) {
            ModuleLog.line(TAG + "❌ no message class");
            return;
        }
        installed = true;
        BulkUnsend.messageClass = messageClass;
        int hooked = 0;
        for (Method method : findUnsend(dx, cl, messageClass)) {
            int index = -1;
            Class<?>[] types = method.getParameterTypes();
            // Keeps the last parameter whose type can hold a message; methods with none are
            // skipped unhooked.
            for (int i = 0; i < types.length; i++) if (types[i].isAssignableFrom(messageClass)) index = i;
            if (index < 0) continue;
            final int messageIndex = index;
            try {
                XposedBridge.hookMethod(method, new XC_MethodHook() {
                    @Override protected void beforeHookedMethod(MethodHookParam param) {
                        JitGuard.tick(param.method);
                        if (REPLAYING.get() != null) return;
                        Object message = param.args[messageIndex];
                        // The parameter may be a supertype of the message class, so only real
                        // messages are learned.
                        if (message != null && BulkUnsend.messageClass.isInstance(message)) {
                            learned = new Call((Method) param.method, param.thisObject, param.args, messageIndex);
                        }
                    }
                });
                hooked++;
            } catch (Throwable t) {
                ModuleLog.line(TAG + "⚠️ hook " + method.getName() + ": " + t);
            }
        }
        unsendPaths = hooked;
        ModuleLog.line(TAG + (hooked > 0 ? "✅" : "❌") + " unsend paths=" + hooked);
    }

    public static void onLookup(Object key) {
        // Replaces the reference only for a different non-null object, compared by identity.
        if (key != null && lastKey.get() != key) lastKey = new WeakReference<>(key);
    }

    public static boolean ready() {
        return messageClass != null && unsendPaths > 0;
    }

    public static void show(Activity activity, Object anchorMessage) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;
        try {
            Call call = learned;
            // Until the user has unsent one message the host's way, there is no call to repeat.
            if (call == null || messageClass == null) {
                toast(activity, I18n.t(activity, R.string.ig_bulk_unsend_unavailable));
                return;
            }
            Object holder = lastKey.get();
            CurrentConversation.Snapshot snapshot = CurrentConversation.resolve(activity);
            // The resolved conversation's account is preferred; otherwise it is read from the
            // holder, which may be null.
            String account = snapshot != null ? snapshot.accountId : CurrentConversation.accountIdOf(holder);
            if (account == null) {
                toast(activity, I18n.t(activity, R.string.ie_chat_account_unresolved));
                return;
            }
            List<Object> own = around(ownMessages(holder, anchorMessage, account), anchorMessage);
            if (own.isEmpty()) {
                toast(activity, I18n.t(activity, R.string.ig_bulk_unsend_unavailable));
                return;
            }
            picker(activity, own, anchorMessage, call);
        } catch (Throwable t) {
            ModuleLog.line(TAG + "⚠️ show: " + t);
        }
    }

    private static void picker(Activity activity, List<Object> messages, Object anchor, Call call) {
        IeDialog dialog = new IeDialog(activity).title(I18n.t(activity, R.string.ig_bulk_unsend_row));
        LinearLayout list = new LinearLayout(dialog.ctx);
        list.setOrientation(LinearLayout.VERTICAL);
        List<CheckBox> boxes = new ArrayList<>();
        for (Object message : messages) {
            CheckBox box = new CheckBox(dialog.ctx);
            String text = UnsentKeeper.preview(message);
            box.setText(text != null ? text : "…");
            box.setTextColor(dialog.text);
            // Only the long-pressed message, matched by identity, starts checked.
            box.setChecked(message == anchor);
            box.setPadding(dialog.dp(4), dialog.dp(6), dialog.dp(4), dialog.dp(6));
            list.addView(box);
            boxes.add(box);
        }
        ScrollView scroll = new ScrollView(dialog.ctx);
        scroll.addView(list);
        // Height is one 44dp row per message, capped at 360dp. For example, 5 messages give 220dp,
        // while 31 messages would give 1364dp and are capped at 360dp.
        scroll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                Math.min(dialog.dp(360), dialog.dp(44) * messages.size())));
        dialog.view(scroll);
        dialog.primary(I18n.t(activity, R.string.ig_bulk_unsend_go), () -> {
            int done = 0;
            // boxes and messages share indices, so box i unsends message i. Failures are logged
            // and not counted in the toast.
            for (int i = 0; i < boxes.size(); i++) {
                if (!boxes.get(i).isChecked()) continue;
                try {
                    call.repeat(messages.get(i));
                    done++;
                } catch (Throwable t) {
                    ModuleLog.line(TAG + "⚠️ unsend: " + t);
                }
            }
            ModuleLog.line(TAG + "unsent " + done + " message(s)");
            toast(activity, I18n.t(activity, R.string.ig_bulk_unsend_done, done));
        });
        dialog.secondary(activity.getString(android.R.string.cancel), null);
        dialog.show();
    }

    /** The user's messages reachable from the lookup holder, in the holder's order, plus the anchor. */
    private static List<Object> ownMessages(Object holder, Object anchor, String account) {
        List<Object> all = new ArrayList<>();
        Set<Object> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        ArrayDeque<Object[]> queue = new ArrayDeque<>();
        queue.add(new Object[] {holder, 0});
        // The walk ends when the queue empties or when the limit is reached, whichever comes
        // first.
        while (!queue.isEmpty() && seen.size() < SEARCH_LIMIT) {
            Object[] next = queue.poll();
            Object current = next[0];
            int depth = (int) next[1];
            // An identity set skips nulls, cycles, and objects reached twice, even when they are
            // equal by equals().
            if (current == null || !seen.add(current)) continue;
            // Messages are collected as leaves and are not searched further.
            if (messageClass.isInstance(current)) {
                all.add(current);
                continue;
            }
            // The holder is at depth 0. Objects at depth 4 are still checked for being messages,
            // but they are not expanded.
            if (depth >= 4) continue;
            try {
                if (current instanceof Collection) {
                    for (Object item : (Collection<?>) current) queue.add(new Object[] {item, depth + 1});
                } else if (current instanceof Map) {
                    for (Object item : ((Map<?, ?>) current).values()) queue.add(new Object[] {item, depth + 1});
                } else if (current instanceof Object[]) {
                    for (int i = 0; i < Array.getLength(current); i++) {
                        queue.add(new Object[] {Array.get(current, i), depth + 1});
                    }
                } else if (!current.getClass().getName().startsWith("java.")
                        && !current.getClass().getName().startsWith("android.")) {
                    for (Class<?> c = current.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
                        for (Field field : c.getDeclaredFields()) {
                            if (Modifier.isStatic(field.getModifiers()) || field.getType().isPrimitive()
                                    || field.getType() == String.class) continue;
                            field.setAccessible(true);
                            queue.add(new Object[] {field.get(current), depth + 1});
                        }
                    }
                }
            } catch (Throwable ignored) {
                // Skip what cannot be read.
            }
        }
        // If the walk never reached the anchor, it is appended at the end so it can still be
        // listed.
        if (anchor != null && messageClass.isInstance(anchor) && !seen.contains(anchor)) all.add(anchor);
        List<Object> own = new ArrayList<>();
        // Only messages that UnsentKeeper.holds accepts for the account are kept.
        for (Object message : all) if (UnsentKeeper.holds(message, account)) own.add(message);
        return own;
    }

    private static List<Object> around(List<Object> own, Object anchor) {
        // Takes up to 15 messages on each side, 31 in all. For example, with 50 messages and the
        // anchor at 40, this gives subList(25, 50), which is 25 items. A missing anchor centres
        // the window on the last message. An empty list gives subList(0, 0), which is empty.
        int at = own.indexOf(anchor);
        if (at < 0) at = own.size() - 1;
        return new ArrayList<>(own.subList(Math.max(0, at - AROUND), Math.min(own.size(), at + AROUND + 1)));
    }

    /** Methods that mention unsending in their strings and take a message. */
    private static List<Method> findUnsend(DexKitBridge dx, ClassLoader cl, Class<?> messageClass) {
        // A valid but empty cache falls through to a fresh search.
        List<Method> methods = DexKitCache.isCacheValid() ? DexKitCache.loadMethods(CACHE, cl) : null;
        if (methods != null && !methods.isEmpty()) return methods;
        methods = new ArrayList<>();
        try {
            for (MethodData data : dx.findMethod(FindMethod.create().matcher(MethodMatcher.create()
                    .usingStrings(Collections.singletonList("unsend"), StringMatchType.Contains, true)))) {
                // Matches the exact message class name, so methods declared with a supertype
                // parameter are not found here.
                if (!data.isMethod() || !data.getParamTypeNames().contains(messageClass.getName())) continue;
                Method method = data.getMethodInstance(cl);
                // Abstract methods are dropped here.
                if (!Modifier.isAbstract(method.getModifiers())) methods.add(method);
            }
            // Reached only when the search completes; a failed search saves nothing to the cache.
            DexKitCache.saveMethods(CACHE, methods);
        } catch (Throwable t) {
            ModuleLog.line(TAG + "unsend search failed: " + t);
        }
        return methods;
    }

    private static void toast(Activity activity, String text) {
        IeToast.makeText(activity, text, Toast.LENGTH_SHORT).show();
    }
}
