package io.github.albenix.instaeclipse2.mods.ghost;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;

import io.github.albenix.instaeclipse2.utils.core.DexKitCache;
import io.github.albenix.instaeclipse2.utils.core.JitGuard;
import io.github.albenix.instaeclipse2.utils.feature.FeatureFlags;
import io.github.albenix.instaeclipse2.utils.ghost.ConversationIdentity;
import io.github.albenix.instaeclipse2.utils.ghost.CurrentConversation;
import io.github.albenix.instaeclipse2.utils.ghost.UnsentRetentionState;
import io.github.albenix.instaeclipse2.utils.log.ModuleLog;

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
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.luckypray.dexkit.DexKitBridge;
import org.luckypray.dexkit.query.FindMethod;
import org.luckypray.dexkit.query.enums.StringMatchType;
import org.luckypray.dexkit.query.matchers.MethodMatcher;
import org.luckypray.dexkit.result.MethodData;

/**
 * Keeps the messages the other side of a chat unsends. The host's thread store removes a message
 * when its sender unsends it; just before that removal runs, the message is copied into one shared
 * {@link UnsentRetentionState}, one entry per chat, which the chat's "deleted messages" dialog
 * reads. The user's own messages are never kept (the state refuses them).
 */
public final class UnsentKeeper {
    private static final String TAG = "(IE|UnsentKeeper) ";
    /** The store names its methods in strings like the anchors HiddenInboxFilter uses. */
    private static final String STORE_PREFIX = "DirectThreadStoreImpl.";
    private static final String KEY = "com.instagram.model.direct.DirectThreadKey";
    private static final String CACHE_METHODS = "UnsentKeeper_remove";
    private static final String CACHE_MESSAGE = "UnsentKeeper_message";
    /** Objects visited when a removed message is looked up by id inside the store. */
    private static final int SEARCH_LIMIT = 5000;

    private static final UnsentRetentionState KEPT = new UnsentRetentionState();
    /** One entry object per thread id: the state matches entries by identity. */
    private static final Map<String, Object> ENTRIES = new ConcurrentHashMap<>();
    private static volatile Class<?> messageClass;
    private static boolean installed;

    private UnsentKeeper() {}

    public static synchronized void install(DexKitBridge bridge, ClassLoader cl) {
        if (installed) return;
        try {
            messageClass = findMessageClass(bridge, cl);
            if (messageClass == null) {
                ModuleLog.line(TAG + "❌ message class not found");
                return;
            }
            int hooked = 0;
            for (Method method : findRemovals(bridge, cl)) {
                try {
                    XposedBridge.hookMethod(method, new XC_MethodHook() {
                        @Override protected void beforeHookedMethod(MethodHookParam param) {
                            JitGuard.tick(param.method);
                            if (!FeatureFlags.keepUnsentMessages) return;
                            try {
                                keep(param.thisObject, param.args);
                            } catch (Throwable t) {
                                ModuleLog.line(TAG + "⚠️ keep: " + t);
                            }
                        }
                    });
                    hooked++;
                } catch (Throwable t) {
                    ModuleLog.line(TAG + "⚠️ hook " + method.getName() + ": " + t);
                }
            }
            // Only a working install is final; one that found nothing may be tried again.
            installed = hooked > 0;
            ModuleLog.line(TAG + (hooked > 0 ? "✅" : "❌") + " removal hooks=" + hooked);
        } catch (Throwable t) {
            ModuleLog.line(TAG + "❌ " + t);
        }
    }

    /** The kept messages of a chat, newest first. */
    public static List<UnsentRetentionState.Record> kept(String threadId) {
        Object entry = threadId == null ? null : ENTRIES.get(threadId);
        if (entry == null) return Collections.emptyList();
        List<UnsentRetentionState.Record> records = new ArrayList<>(KEPT.snapshot(entry));
        // Records are kept in the order the messages were removed.
        Collections.reverse(records);
        return records;
    }

    /** Drops one kept message; false when it was no longer kept. */
    public static boolean forget(String threadId, String messageId) {
        Object entry = threadId == null ? null : ENTRIES.get(threadId);
        if (entry == null) return false;
        int before = KEPT.size();
        KEPT.forget(entry, messageId);
        return KEPT.size() < before;
    }

    /** Drops every kept message of a chat; returns how many there were. */
    public static int clear(String threadId) {
        Object entry = threadId == null ? null : ENTRIES.get(threadId);
        if (entry == null) return 0;
        int count = KEPT.snapshot(entry).size();
        KEPT.clearOwner(entry);
        return count;
    }

    /** The text of a message: its longest string that reads like text, or null. */
    public static String preview(Object message) {
        String best = null;
        for (Field field : stringFields(message.getClass())) {
            String value = read(field, message);
            // Ids (numeric, "mid." or UUID-shaped) and links are not the text.
            if (value == null || value.trim().isEmpty() || value.startsWith("mid.") || value.startsWith("http")
                    || value.matches("[0-9]+") || value.matches("[0-9a-fA-F]{8}(-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}")) continue;
            if (best == null || value.length() > best.length()) best = value;
        }
        return best;
    }

    static void keep(Object store, Object[] args) {
        Class<?> type = messageClass;
        if (store == null || type == null) return;
        String threadId = null;
        List<String> ids = new ArrayList<>();
        List<Object> messages = new ArrayList<>();
        for (Object arg : args) {
            String thread = CurrentConversation.threadIdOfKey(arg);
            if (thread != null) threadId = thread;
            else collect(arg, type, ids, messages);
        }
        if (threadId == null || (ids.isEmpty() && messages.isEmpty())) return;
        String account = CurrentConversation.accountIdOf(store);
        if (account == null) return;
        for (String id : ids) {
            boolean given = false;
            for (Object message : messages) given |= holds(message, id);
            if (!given) {
                Object found = findMessage(store, type, id);
                if (found != null) messages.add(found);
            }
        }
        Object entry = ENTRIES.computeIfAbsent(threadId, id -> new Object());
        int kept = 0;
        for (Object message : messages) {
            String id = null;
            for (String candidate : ids) if (holds(message, candidate)) id = candidate;
            // Without an id in the call, the message object itself names the record.
            if (id == null) id = "#" + Integer.toHexString(System.identityHashCode(message));
            String sender = senderOf(message, id, threadId);
            if (KEPT.protect(entry, store, account, threadId, id, sender, message)) kept++;
        }
        if (kept > 0) ModuleLog.line(TAG + "kept " + kept + " unsent message(s)");
    }

    private static void collect(Object arg, Class<?> type, List<String> ids, List<Object> messages) {
        if (arg instanceof String) {
            if (!((String) arg).isEmpty()) ids.add((String) arg);
        } else if (type.isInstance(arg)) {
            messages.add(arg);
        } else if (arg instanceof Collection) {
            for (Object item : (Collection<?>) arg) {
                if (item instanceof String || type.isInstance(item)) collect(item, type, ids, messages);
            }
        }
    }

    /** The first user id the message holds that is not its own id or the chat's: its sender. */
    private static String senderOf(Object message, String id, String threadId) {
        for (Field field : stringFields(message.getClass())) {
            String value = read(field, message);
            if (ConversationIdentity.validId(value) && !value.equals(id) && !value.equals(threadId)) return value;
        }
        return null;
    }

    /** Whether a String field of the message holds this value (a message of an account holds its id). */
    static boolean holds(Object message, String value) {
        for (Field field : stringFields(message.getClass())) {
            if (value.equals(read(field, message))) return true;
        }
        return false;
    }

    /** Breadth-first through the store's objects, lists and maps for the message with this id. */
    private static Object findMessage(Object store, Class<?> type, String id) {
        Set<Object> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        ArrayDeque<Object> queue = new ArrayDeque<>();
        queue.add(store);
        while (!queue.isEmpty() && seen.size() < SEARCH_LIMIT) {
            Object current = queue.poll();
            if (current == null || !seen.add(current)) continue;
            if (type.isInstance(current)) {
                if (holds(current, id)) return current;
                continue;
            }
            try {
                if (current instanceof Collection) {
                    queue.addAll((Collection<?>) current);
                } else if (current instanceof Map) {
                    queue.addAll(((Map<?, ?>) current).values());
                } else if (current instanceof Object[]) {
                    for (int i = 0; i < Array.getLength(current); i++) queue.add(Array.get(current, i));
                } else if (hostObject(current)) {
                    for (Class<?> c = current.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
                        for (Field field : c.getDeclaredFields()) {
                            if (Modifier.isStatic(field.getModifiers()) || field.getType().isPrimitive()
                                    || field.getType() == String.class) continue;
                            field.setAccessible(true);
                            queue.add(field.get(current));
                        }
                    }
                }
            } catch (Throwable ignored) {
                // A collection changed under us or a field could not be read: skip that object.
            }
        }
        return null;
    }

    private static boolean hostObject(Object value) {
        String name = value.getClass().getName();
        return !name.startsWith("java.") && !name.startsWith("android.") && !name.startsWith("kotlin.");
    }

    static List<Field> stringFields(Class<?> type) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) || field.getType() != String.class) continue;
                field.setAccessible(true);
                fields.add(field);
            }
        }
        return fields;
    }

    private static String read(Field field, Object owner) {
        try {
            return (String) field.get(owner);
        } catch (Throwable t) {
            return null;
        }
    }

    /** The host's DM message model: the return type of its "null direct message" lookups. */
    private static Class<?> findMessageClass(DexKitBridge bridge, ClassLoader cl) {
        String cached = DexKitCache.isCacheValid() ? DexKitCache.loadString(CACHE_MESSAGE) : null;
        if (cached != null) {
            try {
                return Class.forName(cached, false, cl);
            } catch (Throwable ignored) {
                // Searched again below.
            }
        }
        try {
            for (MethodData data : bridge.findMethod(FindMethod.create()
                    .matcher(MethodMatcher.create().usingStrings(": null_direct_message")))) {
                Class<?> type = data.getMethodInstance(cl).getReturnType();
                DexKitCache.saveString(CACHE_MESSAGE, type.getName());
                return type;
            }
        } catch (Throwable t) {
            ModuleLog.line(TAG + "message search failed: " + t);
        }
        return null;
    }

    /** Store methods that take a thread key and name a removal or deletion in their strings. */
    private static List<Method> findRemovals(DexKitBridge bridge, ClassLoader cl) {
        List<Method> methods = DexKitCache.isCacheValid() ? DexKitCache.loadMethods(CACHE_METHODS, cl) : null;
        if (methods != null && !methods.isEmpty()) return methods;
        methods = new ArrayList<>();
        try {
            for (MethodData data : bridge.findMethod(FindMethod.create().matcher(MethodMatcher.create()
                    .usingStrings(Collections.singletonList(STORE_PREFIX), StringMatchType.StartsWith, false)))) {
                boolean removal = false;
                for (String used : data.getUsingStrings()) {
                    String name = used.toLowerCase(Locale.ROOT);
                    removal |= used.startsWith(STORE_PREFIX) && (name.contains("remove") || name.contains("delete"));
                }
                if (!removal || !data.isMethod() || !data.getParamTypeNames().contains(KEY)) continue;
                Method method = data.getMethodInstance(cl);
                if (!Modifier.isStatic(method.getModifiers())) methods.add(method);
            }
            DexKitCache.saveMethods(CACHE_METHODS, methods);
        } catch (Throwable t) {
            ModuleLog.line(TAG + "removal search failed: " + t);
        }
        return methods;
    }
}
