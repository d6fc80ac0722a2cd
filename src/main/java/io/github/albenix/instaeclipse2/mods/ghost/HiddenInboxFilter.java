/*
 * Hooks the host app's inbox-building methods, found with DexKit through a string they use, and
 * replaces their list result with one that leaves out rows whose thread id is hidden for the
 * store's account. Each hooked build records its store in a weak map keyed by account id; once
 * installRefresh has succeeded, each construction of the store class does the same. refreshAccount
 * uses that map to call the store's one enum-taking void method once per enum constant, forcing a
 * local rebuild. A pending-request map ties each refresh to the next observed build for that
 * account, which is logged. Row identity comes from threadIdOfRow, which accepts a row only when
 * it yields exactly one distinct thread id.
 */
package io.github.albenix.instaeclipse2.mods.ghost;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;

import io.github.albenix.instaeclipse2.utils.core.DexKitCache;
import io.github.albenix.instaeclipse2.utils.feature.FeatureFlags;
import io.github.albenix.instaeclipse2.utils.feature.FeatureStatusTracker;
import io.github.albenix.instaeclipse2.utils.ghost.CurrentConversation;
import io.github.albenix.instaeclipse2.utils.ghost.HiddenThreads;
import io.github.albenix.instaeclipse2.utils.ghost.InboxListFilter;
import io.github.albenix.instaeclipse2.utils.log.ModuleLog;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.luckypray.dexkit.DexKitBridge;
import org.luckypray.dexkit.query.FindMethod;
import org.luckypray.dexkit.query.matchers.MethodMatcher;
import org.luckypray.dexkit.result.MethodData;

final class HiddenInboxFilter {
    /**
     * Methods that reference this string are the inbox builders that install hooks.
     */
    private static final String ANCHOR = "DirectThreadStoreImpl.getSortedCopyOfThreadSummaries";
    private static final String KEY = "com.instagram.model.direct.DirectThreadKey";
    /**
     * Key under which DexKitCache stores the discovered builder methods, so later starts can skip
     * the search while the cache is valid.
     */
    private static final String CACHE = "HideChats_inbox_account_v3";
    /**
     * These four flags each make their log message appear only the first time that case occurs;
     * none of them is ever reset.
     */
    private static boolean observed;
    private static boolean filtered;
    private static boolean unknownAccount;
    private static boolean unknownRow;
    /**
     * Maps account id to the last store seen for it, held weakly; once a store is collected,
     * refreshAccount finds null and returns false.
     */
    private static final Map<String, WeakReference<Object>> inboxStores =
            new ConcurrentHashMap<>();
    /**
     * Increasing id for refresh requests; it serves only to match refresh and rebuild lines in the
     * log.
     */
    private static final AtomicInteger refreshRequests = new AtomicInteger();
    /**
     * Account id to the id of a refresh not yet matched by a build. A newer request for the same
     * account overwrites the older id; an entry is removed by the next build for that account or
     * by a failed refresh.
     */
    private static final Map<String, Integer> pendingRefresh =
            new ConcurrentHashMap<>();
    /**
     * Set together, only by installRefresh after it finds exactly one candidate; while null,
     * rememberInboxStore and refreshAccount do nothing.
     */
    private static Class<?> inboxStoreClass;
    private static Method refreshMethod;

    public void install(DexKitBridge bridge, ClassLoader classLoader) {
        CurrentConversation.install(bridge, classLoader);
        installRefresh(bridge, classLoader);
        // Cached methods are used only if the list is non-empty and every entry still passes
        // validMethod; otherwise a fresh DexKit search runs.
        List<Method> methods = DexKitCache.isCacheValid()
                ? DexKitCache.loadMethods(CACHE, classLoader) : null;
        if (methods == null || methods.isEmpty() || methods.stream()
                .anyMatch(method -> !validMethod(method))) {
            methods = new ArrayList<>();
            try {
                List<MethodData> found = bridge.findMethod(FindMethod.create()
                        .matcher(MethodMatcher.create().usingStrings(ANCHOR)));
                for (MethodData data : found) {
                    Method method = data.getMethodInstance(classLoader);
                    if (validMethod(method)) methods.add(method);
                }
                // Saved even when empty; an empty cached list counts as a miss on the next start,
                // so the search repeats.
                DexKitCache.saveMethods(CACHE, methods);
            } catch (Throwable error) {
                // Methods added to the list before the throw are still hooked below.
                ModuleLog.line("(IE|HideChats) inbox discovery failed");
            }
        }
        int resolved = 0;
        for (Method method : methods) {
            try {
                XposedBridge.hookMethod(method, new XC_MethodHook() {
                    @Override protected void afterHookedMethod(MethodHookParam param) {
                        // Results of a call that threw are left untouched.
                        if (param.hasThrowable()) return;
                        // The store is recorded before the feature flag check, so refresh targets
                        // are known even while hiding is off.
                        rememberInboxStore(param.thisObject);
                        String refreshedAccount =
                                CurrentConversation.accountIdOf(param.thisObject);
                        // Removing the entry consumes the pending refresh; a build with no pending
                        // request for its account logs nothing here.
                        Integer requestId = refreshedAccount == null ? null
                                : pendingRefresh.remove(refreshedAccount);
                        if (requestId != null) {
                            ModuleLog.line("(IE|HideChats) local inbox rebuild"
                                    + " observed, request=" + requestId);
                        }
                        if (!observed) {
                            observed = true;
                            ModuleLog.line(
                                    "(IE|HideChats) inbox builder executed");
                        }
                        // With hiding off nothing changes; only non-empty List results are
                        // filtered, and other Collection or Iterable results pass through.
                        if (!FeatureFlags.hideSpecificChats) return;
                        Object result = param.getResult();
                        if (!(result instanceof List) || ((List<?>) result).isEmpty())
                            return;
                        try {
                            String accountId = CurrentConversation.accountIdOf(
                                    param.thisObject);
                            // Hidden threads are kept per account, so without an account id no
                            // hidden set can be chosen and the result stays as it is.
                            if (accountId == null) {
                                if (!unknownAccount) {
                                    unknownAccount = true;
                                    ModuleLog.line("(IE|HideChats) store account"
                                            + " unresolved; no rows changed");
                                }
                                return;
                            }
                            // An account with no hidden threads skips the per-row work.
                            if (HiddenThreads.all(accountId).isEmpty()) return;
                            // The predicate is true only when a row's thread id resolves and is
                            // hidden for this account; rows whose id cannot be resolved are kept.
                            Object replacement = InboxListFilter.filtered(
                                    (List<?>) result,
                                    method.getReturnType(),
                                    item -> {
                                        String threadId = threadIdOfRow(item);
                                        if (threadId == null && !unknownRow) {
                                            unknownRow = true;
                                            ModuleLog.line("(IE|HideChats) row"
                                                    + " identity unresolved;"
                                                    + " row retained");
                                        }
                                        return threadId != null
                                                && HiddenThreads.isHidden(
                                                accountId, threadId);
                                    });
                            // The result is replaced only when InboxListFilter hands back a
                            // different object from the one it was given.
                            if (replacement != result) {
                                param.setResult(replacement);
                                if (!filtered) {
                                    filtered = true;
                                    ModuleLog.line("(IE|HideChats) account-scoped"
                                            + " inbox result filtered");
                                }
                            }
                        } catch (Throwable error) {
                            // Any failure while filtering leaves the original result in place.
                            ModuleLog.line("(IE|HideChats) filter declined"
                                    + " incompatible data");
                        }
                    }
                });
                // Counts only methods whose hookMethod call did not throw; a failing hook is
                // skipped silently.
                resolved++;
            } catch (Throwable ignored) {}
        }
        if (resolved > 0) {
            FeatureStatusTracker.setHooked("HideSpecificChats");
        }
        ModuleLog.line("(IE|HideChats) inbox methods resolved=" + resolved
                + "; execution requires a real inbox");
    }

    // Resolves the store's single instance method taking one enum argument,
    // used to force a local inbox rebuild.
    private static void installRefresh(DexKitBridge bridge,
                                       ClassLoader classLoader) {
        try {
            // A LinkedHashSet collapses several matching methods that share one declaring class
            // into a single owner.
            Set<Class<?>> owners = new LinkedHashSet<>();
            for (MethodData data : bridge.findMethod(FindMethod.create()
                    .matcher(MethodMatcher.create().usingStrings(
                            "DirectThreadStoreImpl.notifyFolderChange")))) {
                owners.add(data.getMethodInstance(classLoader)
                        .getDeclaringClass());
            }
            // No owner class or more than one is ambiguous, so the method returns and
            // refreshMethod stays null.
            if (owners.size() != 1) return;
            Class<?> storeClass = owners.iterator().next();
            List<Method> candidates = new ArrayList<>();
            // getDeclaredMethods looks only at the store class itself, not at inherited methods.
            for (Method method : storeClass.getDeclaredMethods()) {
                Class<?>[] parameters = method.getParameterTypes();
                if (!Modifier.isStatic(method.getModifiers())
                        && method.getReturnType() == void.class
                        && parameters.length == 1 && parameters[0].isEnum()) {
                    candidates.add(method);
                }
            }
            // Zero or several void, single-enum-argument instance methods leave the target
            // ambiguous, so nothing is installed.
            if (candidates.size() != 1) return;
            Method refresh = candidates.get(0);
            Object[] reasons = refresh.getParameterTypes()[0].getEnumConstants();
            // refreshAccount calls the method once per constant, so an enum with no constants or
            // with more than 32 is rejected.
            if (reasons == null || reasons.length == 0 || reasons.length > 32)
                return;
            refresh.setAccessible(true);
            inboxStoreClass = storeClass;
            refreshMethod = refresh;
            // Hooking the constructors registers stores as soon as they are created, before any
            // inbox build has run.
            XposedBridge.hookAllConstructors(storeClass, new XC_MethodHook() {
                @Override protected void afterHookedMethod(MethodHookParam param) {
                    if (!param.hasThrowable()) rememberInboxStore(param.thisObject);
                }
            });
            ModuleLog.line(
                    "(IE|HideChats) local inbox refresh method resolved");
        } catch (Throwable error) {
            ModuleLog.line("(IE|HideChats) local refresh unavailable");
        }
    }

    /**
     * The value is either a store or an object that holds one in a field of its own class; the
     * store is then recorded under its account id.
     */
    private static void rememberInboxStore(Object value) {
        if (value == null || inboxStoreClass == null) return;
        try {
            Object store = inboxStoreClass.isInstance(value)
                    ? value : null;
            if (store == null) {
                // Accept only an unambiguous store reference held by the owner.
                Object discovered = null;
                // Only fields declared on the value's own class whose type is exactly the store
                // class are checked; two fields holding different stores make the choice ambiguous
                // and nothing is recorded, while one store in two fields is accepted.
                for (Field field : value.getClass().getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers())
                            || field.getType() != inboxStoreClass) continue;
                    field.setAccessible(true);
                    Object nested = field.get(value);
                    if (nested == null) continue;
                    if (discovered != null && discovered != nested) return;
                    discovered = nested;
                }
                store = discovered;
            }
            String accountId = CurrentConversation.accountIdOf(store);
            // A newer store for the same account replaces the earlier reference.
            if (accountId != null) {
                inboxStores.put(accountId, new WeakReference<>(store));
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Returns false for a null id, no remembered store, a collected store, no resolved refresh
     * method, or a store whose account no longer equals the key.
     */
    public static boolean refreshAccount(String accountId) {
        WeakReference<Object> reference = accountId == null
                ? null : inboxStores.get(accountId);
        Object store = reference == null ? null : reference.get();
        if (refreshMethod == null || store == null
                || !accountId.equals(CurrentConversation.accountIdOf(store))) {
            return false;
        }
        int requestId = refreshRequests.incrementAndGet();
        // The pending entry is set before the calls so that a build they trigger can find it.
        pendingRefresh.put(accountId, requestId);
        try {
            Object[] reasons = refreshMethod.getParameterTypes()[0]
                    .getEnumConstants();
            // One call per enum constant in declaration order; for example, a three-constant enum
            // gives three calls on the same store.
            for (Object reason : reasons) {
                refreshMethod.invoke(store, reason);
            }
            ModuleLog.line("(IE|HideChats) local inbox refresh scheduled,"
                    + " request=" + requestId);
            return true;
        } catch (Throwable error) {
            // If any call throws, the pending entry is dropped, but calls made before the throw
            // have already run.
            pendingRefresh.remove(accountId);
            ModuleLog.line("(IE|HideChats) local inbox refresh failed");
            return false;
        }
    }

    public static int refreshKnownAccounts() {
        int scheduled = 0;
        // Iterates a snapshot of the keys and counts the accounts whose refresh was scheduled.
        for (String accountId : new ArrayList<>(inboxStores.keySet())) {
            if (refreshAccount(accountId)) scheduled++;
        }
        return scheduled;
    }

    /**
     * Accepts instance methods whose declared return type is exactly one of these five types; the
     * check compares classes, so a subclass such as a custom list type fails it.
     */
    private static boolean validMethod(Method method) {
        if (method == null || Modifier.isStatic(method.getModifiers())) return false;
        Class<?> type = method.getReturnType();
        return type == List.class || type == ArrayList.class
                || type == LinkedList.class || type == Collection.class
                || type == Iterable.class;
    }

    // Returns the thread id only when the row carries exactly one distinct key.
    public static String threadIdOfRow(Object row) {
        if (row == null) return null;
        // A row that is itself a key is read directly.
        if (row.getClass().getName().equals(KEY)) {
            return CurrentConversation.threadIdOfKey(row);
        }
        Set<String> identities = new LinkedHashSet<>();
        try {
            // Walks the class and its superclasses, collecting non-null fields whose type name
            // equals KEY.
            for (Class<?> type = row.getClass(); type != null
                    && type != Object.class; type = type.getSuperclass()) {
                for (Field field : type.getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers())
                            || !field.getType().getName().equals(KEY)) continue;
                    field.setAccessible(true);
                    Object key = field.get(row);
                    if (key == null) continue;
                    String id = CurrentConversation.threadIdOfKey(key);
                    // A key whose thread id cannot be read makes the whole row unresolved rather
                    // than partly known.
                    if (id == null) return null;
                    identities.add(id);
                }
            }
            if (identities.isEmpty()) {
                // Getters are tried only when no key field was found; getMethods covers public
                // methods, inherited ones included.
                for (Method method : row.getClass().getMethods()) {
                    if (Modifier.isStatic(method.getModifiers())
                            || method.getParameterCount() != 0
                            || !method.getReturnType().getName().equals(KEY)) {
                        continue;
                    }
                    Object key = method.invoke(row);
                    if (key == null) continue;
                    String id = CurrentConversation.threadIdOfKey(key);
                    if (id == null) return null;
                    identities.add(id);
                }
            }
        } catch (Throwable ignored) {
            // Any reflection failure makes the row unresolved, so the filter keeps it.
            return null;
        }
        // For example, two keys that both give thread "a" return "a"; keys giving "a" and "b", or
        // no key at all, return null.
        return identities.size() == 1
                ? identities.iterator().next() : null;
    }

}
