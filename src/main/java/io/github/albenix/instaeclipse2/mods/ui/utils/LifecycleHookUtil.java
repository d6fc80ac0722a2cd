package io.github.albenix.instaeclipse2.mods.ui.utils;

import android.app.Activity;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;

import io.github.albenix.instaeclipse2.utils.core.JitGuard;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hooks Activity methods (after the original runs) via Xposed.
 * One shared XC_MethodHook per Method; each registered callback is run
 * only for instances of its own target class.
 *
 * <p>callback receives (Activity activity, MethodHookParam param):
 * <ul>
 *   <li>activity — the activity instance the method ran on</li>
 *   <li>param    — the Xposed hook parameters of the call</li>
 * </ul>
 */
public final class LifecycleHookUtil {

    /**
     * Plain HashMap, only touched inside synchronized hookAfter. Keyed by the resolved declaring
     * Method, so targets inheriting the same method share one hook.
     */
    private static final Map<Method, List<Entry>> DISPATCH = new HashMap<>();

    private LifecycleHookUtil() {}

    /** Called after the hooked method has run on a matching activity. */
    public interface AfterCallback {
        void after(Activity activity,
                   XC_MethodHook.MethodHookParam param) throws Throwable;
    }


    /**
     * Hooks method in targetClassName after the original implementation runs.
     *
     * If targetClassName doesn't declare this method, its superclasses are searched.
     * Throws if the class or method is missing, so the caller can log and continue.
     */
    public static synchronized String hookAfter(ClassLoader cl,
                                                String targetClassName,
                                                String method,
                                                AfterCallback callback,
                                                Class<?>... paramTypes)
            throws ClassNotFoundException, NoSuchMethodException {

        // Passing false loads the class without running its static initializers.
        final Class<?> target = Class.forName(targetClassName, false, cl);

        // Walk up superclasses until we find the method.
        Method found = null;
        // Matches the name and exact paramTypes; non-public methods count, and the nearest
        // declaration wins.
        for (Class<?> c = target; c != null; c = c.getSuperclass()) {
            try {
                found = c.getDeclaredMethod(method, paramTypes);
                break; // stop at the first class that owns it
            } catch (NoSuchMethodException ignored) {
                // go one level up
            }
        }
        // Reached only when no class in the chain, up to Object, declares it.
        if (found == null) throw new NoSuchMethodException(targetClassName + "#" + method);

        // Get the list of subscribers for this exact method, or create it.
        List<Entry> handlers = DISPATCH.get(found);
        if (handlers == null) {
            // Copy-on-write because the hook iterates without the lock while later hookAfter calls
            // may add entries.
            handlers = new CopyOnWriteArrayList<>();
            DISPATCH.put(found, handlers);

            // Install the single shared hook for this method the first time we see it.
            final List<Entry> capturedHandlers = handlers;
            // Installed once per Method; later calls for the same method only add an Entry.
            XposedBridge.hookMethod(found, new XC_MethodHook() {
                @Override
                protected void afterHookedMethod(XC_MethodHook.MethodHookParam param) {
                    JitGuard.tick(param.method);

                    // We only care about Activity instances.
                    if (!(param.thisObject instanceof Activity)) return;
                    Activity activity = (Activity) param.thisObject;

                    // Fan-out: call only the callbacks whose target class matches this instance.
                    for (Entry e : capturedHandlers) {
                        // isInstance also matches subclasses of the target, and registering the
                        // same callback twice runs it twice.
                        if (e.target.isInstance(param.thisObject)) {
                            // Catching per entry means one failing callback doesn't skip the rest.
                            try {
                                e.callback.after(activity, param);
                            } catch (Throwable ignored) {
                                // Never let a failing callback hurt the host app.
                            }
                        }
                    }
                }
            });
        }

        // Subscribe this callback for the specified target class.
        handlers.add(new Entry(target, callback));

        // Label for logs
        return found.getDeclaringClass().getName() + "#" + method;
    }

    /** Subscription record: which class we care about + what to call. */
    private static final record Entry(Class<?> target, AfterCallback callback) {}
}
