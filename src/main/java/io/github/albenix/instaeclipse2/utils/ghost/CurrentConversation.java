package io.github.albenix.instaeclipse2.utils.ghost;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;

import de.robv.android.xposed.XposedHelpers;

import io.github.albenix.instaeclipse2.utils.log.ModuleLog;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import org.luckypray.dexkit.DexKitBridge;

/**
 * The direct thread open in an activity, found from its header view: the owner of the header (the
 * screen object the host tags its views with) holds the thread key and the account's session.
 * Each result is bound in one {@link ConversationState}, so an action picked later can check that
 * the same chat is still open.
 */
public final class CurrentConversation {
    static final String HEADER_ID = "direct_thread_header";
    private static final String KEY_CLASS = "com.instagram.model.direct.DirectThreadKey";
    private static final String SESSION_CLASS = "com.instagram.common.session.UserSession";

    private static final ConversationState STATE = new ConversationState();
    private static volatile Class<?> keyClass;
    private static volatile Class<?> sessionClass;
    private static volatile int headerId;
    /** The account of the latest session read, for owners that hold the key but not the session. */
    private static volatile String lastAccountId;
    /** Per class, its fields whose declared type is the session (fixed by the class, so cached). */
    private static final Map<Class<?>, Field[]> SESSION_FIELDS = new ConcurrentHashMap<>();
    private static final Map<Object, String> SESSION_IDS = Collections.synchronizedMap(new WeakHashMap<>());
    private static boolean installed;

    private CurrentConversation() {}

    public static final class Snapshot {
        public final String accountId;
        public final String threadId;
        private final ConversationState.Token token;

        private Snapshot(ConversationState.Token token) {
            this.token = token;
            this.accountId = token.accountId;
            this.threadId = token.threadId;
        }
    }

    /** A thread key found for a header, with the account when the owner holds a session. */
    static final class Found {
        final Object key;
        final String threadId;
        final String accountId;

        Found(Object key, String threadId, String accountId) {
            this.key = key;
            this.threadId = threadId;
            this.accountId = accountId;
        }
    }

    public static synchronized void install(DexKitBridge bridge, ClassLoader cl) {
        if (installed) return;
        installed = true;
        try {
            // The key and session are found by type; no search of the host's code is needed.
            useClassLoader(cl);
            CurrentThreadTracker.install(cl);
            ModuleLog.line("(IE|Conversation) key class " + (keyClass != null)
                    + ", session class " + (sessionClass != null));
        } catch (Throwable t) {
            ModuleLog.line("(IE|Conversation) ⚠️ install: " + t);
        }
    }

    /** The open DM thread of the activity, or null when none is open or its ids are not valid. */
    public static Snapshot resolve(Activity activity) {
        try {
            View header = header(activity);
            if (header == null) return null;
            Found found = find(header);
            String account = found != null && found.accountId != null ? found.accountId : lastAccountId;
            ConversationState.Token token = STATE.bind(activity, header,
                    account, found == null ? null : found.threadId);
            return token == null ? null : new Snapshot(token);
        } catch (Throwable t) {
            return null;
        }
    }

    /** True only while the snapshot's account and thread are still the ones open in the activity. */
    public static boolean revalidate(Activity activity, Snapshot snapshot) {
        if (activity == null || snapshot == null) return false;
        // resolve keeps the same token while nothing changed and retires it otherwise.
        return resolve(activity) != null && STATE.matches(snapshot.token);
    }

    /** The account user id of an inbox builder, a thread store or a session, or null. */
    public static String accountIdOf(Object storeOrOwner) {
        if (storeOrOwner == null) return null;
        try {
            Object session = isSession(storeOrOwner) ? storeOrOwner : sessionIn(storeOrOwner);
            String id = session == null ? null : sessionId(session);
            if (id != null) lastAccountId = id;
            return id;
        } catch (Throwable t) {
            return null;
        }
    }

    /** The thread id of a DirectThreadKey, read from the description its toString gives. */
    public static String threadIdOfKey(Object directThreadKey) {
        if (directThreadKey == null) return null;
        try {
            return ConversationIdentity.fromKeyDescription(String.valueOf(directThreadKey));
        } catch (Throwable t) {
            return null;
        }
    }

    static void useClassLoader(ClassLoader cl) {
        if (cl == null) return;
        if (keyClass == null) keyClass = load(cl, KEY_CLASS);
        if (sessionClass == null) sessionClass = load(cl, SESSION_CLASS);
    }

    /** The shown thread header of the activity, or null. */
    static View header(Activity activity) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()
                || activity.getWindow() == null) return null;
        int id = headerId;
        if (id == 0) {
            id = activity.getResources().getIdentifier(HEADER_ID, "id", activity.getPackageName());
            headerId = id;
        }
        View header = id == 0 ? null : activity.findViewById(id);
        return header != null && header.isShown() ? header : null;
    }

    /** The key held by the nearest tagged owner of the header or of one of its parents. */
    static Found find(View header) {
        for (View view = header; view != null;
                view = view.getParent() instanceof View ? (View) view.getParent() : null) {
            for (Object owner : tags(view)) {
                Found found = fromOwner(owner);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static List<Object> tags(View view) {
        List<Object> tags = new ArrayList<>();
        if (view.getTag() != null) tags.add(view.getTag());
        try {
            Object keyed = XposedHelpers.getObjectField(view, "mKeyedTags");
            if (keyed instanceof SparseArray) {
                SparseArray<?> array = (SparseArray<?>) keyed;
                for (int i = 0; i < array.size(); i++) {
                    if (array.valueAt(i) != null) tags.add(array.valueAt(i));
                }
            }
        } catch (Throwable ignored) {
            // Without the keyed tags only the plain tag is looked at.
        }
        return tags;
    }

    private static Found fromOwner(Object owner) {
        if (!hostObject(owner)) return null;
        Scan scan = new Scan();
        scan.object(owner, 0);
        // Only when the owner itself holds no key, the objects it holds are looked into once.
        if (scan.keys.isEmpty()) scan.object(owner, 1);
        // Keys of two different threads (a list, a forward target...) do not name the open chat.
        if (scan.keys.size() != 1) return null;
        Map.Entry<String, Object> key = scan.keys.entrySet().iterator().next();
        return new Found(key.getValue(), key.getKey(),
                scan.session == null ? null : accountIdOf(scan.session));
    }

    private static final class Scan {
        final Map<String, Object> keys = new LinkedHashMap<>();
        Object session;

        void object(Object owner, int depth) {
            for (Class<?> type = owner.getClass(); type != null && type != Object.class;
                    type = type.getSuperclass()) {
                for (Field field : type.getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers()) || field.getType().isPrimitive()) continue;
                    Object value;
                    try {
                        field.setAccessible(true);
                        value = field.get(owner);
                    } catch (Throwable t) {
                        continue;
                    }
                    if (value == null) continue;
                    if (depth > 0) {
                        if (hostObject(value)) object(value, depth - 1);
                    } else {
                        value(value);
                    }
                }
            }
        }

        void value(Object value) {
            if (isKey(value)) {
                String id = threadIdOfKey(value);
                if (id != null) keys.putIfAbsent(id, value);
            } else if (isSession(value)) {
                if (session == null) session = value;
            } else if (value instanceof Bundle) {
                Bundle bundle = (Bundle) value;
                try {
                    for (String name : bundle.keySet()) {
                        Object item = bundle.get(name);
                        if (item != null && isKey(item)) value(item);
                    }
                } catch (RuntimeException ignored) {
                    // A bundle that cannot be unparcelled here holds nothing usable.
                }
            }
        }
    }

    /** Objects of the host's own classes: not views, contexts or platform/library values. */
    private static boolean hostObject(Object value) {
        if (value == null || value instanceof View || value instanceof Context) return false;
        String name = value.getClass().getName();
        return !value.getClass().isArray() && !name.startsWith("java.") && !name.startsWith("javax.")
                && !name.startsWith("android.") && !name.startsWith("kotlin.")
                && !name.startsWith("dalvik.");
    }

    private static boolean isKey(Object value) {
        Class<?> type = keyClass;
        return type != null ? type.isInstance(value)
                : "DirectThreadKey".equals(value.getClass().getSimpleName());
    }

    private static boolean isSession(Object value) {
        return isSessionType(value.getClass());
    }

    private static boolean isSessionType(Class<?> type) {
        Class<?> session = sessionClass;
        return session != null ? session.isAssignableFrom(type) : "UserSession".equals(type.getSimpleName());
    }

    private static Object sessionIn(Object owner) throws IllegalAccessException {
        Field[] fields = SESSION_FIELDS.computeIfAbsent(owner.getClass(), CurrentConversation::sessionFields);
        for (Field field : fields) {
            Object value = field.get(owner);
            if (value != null) return value;
        }
        return null;
    }

    private static Field[] sessionFields(Class<?> owner) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> type = owner; type != null && type != Object.class; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) || !isSessionType(field.getType())) continue;
                field.setAccessible(true);
                fields.add(field);
            }
        }
        return fields.toArray(new Field[0]);
    }

    /** The one user id a session holds in its own string fields, else in the objects it holds. */
    private static String sessionId(Object session) {
        String cached = SESSION_IDS.get(session);
        if (cached != null) return cached;
        String id = onlyId(session, 0);
        if (id == null) id = onlyId(session, 1);
        // An unresolved session is not remembered: its fields may still be filled in later.
        if (id != null) SESSION_IDS.put(session, id);
        return id;
    }

    private static String onlyId(Object owner, int depth) {
        String found = null;
        for (Class<?> type = owner.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) || field.getType().isPrimitive()) continue;
                Object value;
                try {
                    field.setAccessible(true);
                    value = field.get(owner);
                } catch (Throwable t) {
                    continue;
                }
                String id = null;
                if (depth == 0 && value instanceof String && ConversationIdentity.validId((String) value)) {
                    id = (String) value;
                } else if (depth > 0 && hostObject(value) && !isSession(value)) {
                    id = onlyId(value, depth - 1);
                }
                if (id == null) continue;
                // Two different ids leave the account unknown rather than guessed.
                if (found != null && !found.equals(id)) return null;
                found = id;
            }
        }
        return found;
    }

    private static Class<?> load(ClassLoader cl, String name) {
        try {
            return Class.forName(name, false, cl);
        } catch (Throwable t) {
            return null;
        }
    }
}
