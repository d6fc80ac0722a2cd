/*
 * Stand-in for the Xposed API's XposedBridge (the hooking framework provides the real class on a
 * device, where it patches the method itself). Here each hook is kept in a table, and
 * callHooked runs a method through its callbacks the way the framework does when the host calls it.
 */
package de.robv.android.xposed;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class XposedBridge {

    private static final Map<Member, List<XC_MethodHook>> HOOKS = new ConcurrentHashMap<>();

    private XposedBridge() {
    }

    public static XC_MethodHook.Unhook hookMethod(Member hookMethod, XC_MethodHook callback) {
        if (!(hookMethod instanceof Method) && !(hookMethod instanceof Constructor)) {
            throw new IllegalArgumentException("Only methods and constructors can be hooked: " + hookMethod);
        }
        if (hookMethod instanceof Method && Modifier.isAbstract(hookMethod.getModifiers())) {
            throw new IllegalArgumentException("Cannot hook abstract methods: " + hookMethod);
        }
        HOOKS.computeIfAbsent(hookMethod, m -> new CopyOnWriteArrayList<>()).add(callback);
        return callback.new Unhook();
    }

    public static Set<XC_MethodHook.Unhook> hookAllMethods(Class<?> hookClass, String methodName,
            XC_MethodHook callback) {
        Set<XC_MethodHook.Unhook> unhooks = new HashSet<>();
        for (Method m : hookClass.getDeclaredMethods()) {
            if (m.getName().equals(methodName) && !Modifier.isAbstract(m.getModifiers())) {
                unhooks.add(hookMethod(m, callback));
            }
        }
        return unhooks;
    }

    public static Set<XC_MethodHook.Unhook> hookAllConstructors(Class<?> hookClass, XC_MethodHook callback) {
        Set<XC_MethodHook.Unhook> unhooks = new HashSet<>();
        for (Constructor<?> c : hookClass.getDeclaredConstructors()) {
            unhooks.add(hookMethod(c, callback));
        }
        return unhooks;
    }

    /** Calls the method without its hooks. */
    public static Object invokeOriginalMethod(Member method, Object thisObject, Object[] args)
            throws NullPointerException, IllegalAccessException, IllegalArgumentException,
            InvocationTargetException {
        if (args == null) args = new Object[0];
        if (method instanceof Method) {
            Method m = (Method) method;
            m.setAccessible(true);
            return m.invoke(thisObject, args);
        }
        if (method instanceof Constructor) {
            Constructor<?> c = (Constructor<?>) method;
            c.setAccessible(true);
            try {
                return c.newInstance(args);
            } catch (InstantiationException e) {
                throw new IllegalArgumentException(e);
            }
        }
        throw new IllegalArgumentException("Not a method or constructor: " + method);
    }

    /** The callbacks registered for a method, in registration order (empty when none). */
    public static List<XC_MethodHook> hooksOf(Member method) {
        List<XC_MethodHook> list = HOOKS.get(method);
        return list == null ? new ArrayList<>() : new ArrayList<>(list);
    }

    /**
     * Runs a call of {@code method} as the framework does: every before callback (one that sets a
     * result or throwable skips the original), the original, then the after callbacks in reverse
     * order. Returns the result or throws the throwable the call ends with.
     */
    public static Object callHooked(Member method, Object thisObject, Object... args) throws Throwable {
        List<XC_MethodHook> hooks = hooksOf(method);
        XC_MethodHook.MethodHookParam param = new XC_MethodHook.MethodHookParam();
        param.method = method;
        param.thisObject = thisObject;
        param.args = args == null ? new Object[0] : args;
        int ran = 0;
        for (XC_MethodHook hook : hooks) {
            try {
                hook.beforeHookedMethod(param);
            } catch (Throwable t) {
                // The framework logs a throwing callback and goes on as if it had not run.
                param.returnEarly = false;
            }
            ran++;
            if (param.returnEarly) break;
        }
        if (!param.returnEarly) {
            try {
                Object result = invokeOriginalMethod(method, thisObject, param.args);
                param.setResult(result);
            } catch (InvocationTargetException e) {
                param.setThrowable(e.getCause());
            }
        }
        for (int i = ran - 1; i >= 0; i--) {
            Object lastResult = param.getResult();
            Throwable lastThrowable = param.getThrowable();
            try {
                hooks.get(i).afterHookedMethod(param);
            } catch (Throwable t) {
                if (lastThrowable == null) param.setResult(lastResult);
                else param.setThrowable(lastThrowable);
            }
        }
        if (param.hasThrowable()) throw param.getThrowable();
        return param.getResult();
    }
}
