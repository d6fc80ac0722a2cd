package io.github.albenix.instaeclipse2.mods.ghost;

import android.os.Parcel;
import android.os.Parcelable;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;

import io.github.albenix.instaeclipse2.utils.core.JitGuard;
import io.github.albenix.instaeclipse2.utils.feature.FeatureFlags;
import io.github.albenix.instaeclipse2.utils.feature.FeatureStatusTracker;
import io.github.albenix.instaeclipse2.utils.log.ModuleLog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.luckypray.dexkit.DexKitBridge;
import org.luckypray.dexkit.query.FindMethod;
import org.luckypray.dexkit.query.matchers.MethodMatcher;
import org.luckypray.dexkit.result.MethodData;

/**
 * Records the previous text of a direct message whenever an edit is merged into it, and serves
 * those versions as {@code DirectMessageEditHistory} entries when the message's own history list
 * is empty.
 */
public class EditHistoryHook {

    private static final String TAG = "(IE|EditHistory) ";
    private static final String HISTORY = "com.instagram.direct.model.json.DirectMessageEditHistory";

    private static final Map<Object, List<Object[]>> RECORDED = Collections.synchronizedMap(new WeakHashMap<>());

    private static Parcelable.Creator<?> creator;
    private static final ThreadLocal<Map<Field, String>> BEFORE = new ThreadLocal<>();

    public void install(DexKitBridge bridge, ClassLoader cl) {
        try {
            // The enclosing message class is the real return type of this method.
            Class<?> messageClass = null;
            for (MethodData md : bridge.findMethod(FindMethod.create()
                    .matcher(MethodMatcher.create().usingStrings(": null_direct_message")))) {
                messageClass = md.getMethodInstance(cl).getReturnType();
                break;
            }

            Class<?> histCls = cl.loadClass(HISTORY);
            Field creatorField = histCls.getDeclaredField("CREATOR");
            creatorField.setAccessible(true);
            creator = (Parcelable.Creator<?>) creatorField.get(null);

            if (messageClass == null) {
                ModuleLog.line(TAG + "❌ message class not found");
                return;
            }

            // Find the List-returning getter among the methods invoked by readers of a history field.
            Method getter = null;
            for (Field f : histCls.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers())) continue;
                String desc = "L" + HISTORY.replace('.', '/') + ";->" + f.getName() + ":"
                        + (f.getType() == long.class ? "J" : "Ljava/lang/String;");
                search:
                for (MethodData reader : bridge.findMethod(FindMethod.create()
                        .matcher(MethodMatcher.create().addUsingField(desc)))) {
                    for (MethodData invoker : reader.getInvokes()) {
                        if (!invoker.isMethod() || invoker.getParamCount() != 0) continue;
                        try {
                            Method candidate = invoker.getMethodInstance(cl);
                            if (candidate.getReturnType() != List.class) continue;
                            if (!candidate.getDeclaringClass().isAssignableFrom(messageClass)) continue;
                            if (Modifier.isStatic(candidate.getModifiers())) continue;
                            getter = candidate;
                            break search;
                        } catch (Throwable ignored) { }
                    }
                }
                if (getter != null) break;
            }

            // The edit mutator: synchronized (UserSession, message, ...).
            Method merge = null;
            for (Method m : messageClass.getDeclaredMethods()) {
                Class<?>[] params = m.getParameterTypes();
                if (params.length != 3 || params[1] != messageClass) continue;
                if (!params[0].getName().equals("com.instagram.common.session.UserSession")) continue;
                if (!Modifier.isSynchronized(m.getModifiers()) || Modifier.isStatic(m.getModifiers())) continue;
                merge = m;
                break;
            }

            if (getter == null || merge == null) {
                ModuleLog.line(TAG + "❌ getter=" + getter + " merge=" + merge);
                return;
            }
            hook(creator, messageClass, merge, getter);
        } catch (Throwable t) {
            ModuleLog.line(TAG + "❌ " + t);
        }
    }

    /** Hooks the edit merge and the history getter found by install; the creator builds entries. */
    static void hook(Parcelable.Creator<?> historyCreator, Class<?> messageClass, Method merge, Method getter) {
            creator = historyCreator;
            final List<Field> stringFields = new ArrayList<>();
            for (Class<?> c = messageClass; c != null && c != Object.class; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    if (f.getType() != String.class || Modifier.isStatic(f.getModifiers())) continue;
                    f.setAccessible(true);
                    stringFields.add(f);
                }
            }

            XposedBridge.hookMethod(merge, new XC_MethodHook() {
                @Override protected void beforeHookedMethod(MethodHookParam p) {
                    JitGuard.tick(p.method);
                    if (!FeatureFlags.keepEditHistory) return;
                    Map<Field, String> snap = new HashMap<>();
                    for (Field f : stringFields) {
                        try { snap.put(f, (String) f.get(p.thisObject)); } catch (Throwable ignored) { }
                    }
                    BEFORE.set(snap);
                }

                @Override protected void afterHookedMethod(MethodHookParam p) {
                    JitGuard.tick(p.method);
                    Map<Field, String> snap = BEFORE.get();
                    BEFORE.remove();
                    if (snap == null) return;

                    String oldText = null;
                    int changed = 0;
                    for (Field f : stringFields) {
                        try {
                            String before = snap.get(f);
                            String after = (String) f.get(p.thisObject);
                            if (before == null || after == null) continue;
                            if (!before.equals(after) && !before.isEmpty() && !after.isEmpty()) {
                                changed++;
                                oldText = before;
                            }
                        } catch (Throwable ignored) { }
                    }
                    // Record only when exactly one non-empty string field changed.
                    if (changed != 1) return;

                    RECORDED.computeIfAbsent(p.thisObject, x -> Collections.synchronizedList(new ArrayList<>()))
                            .add(new Object[]{oldText, System.currentTimeMillis() * 1000L});
                    ModuleLog.line(TAG + "recorded a previous version (" + oldText.length() + " chars)");
                }
            });

            XposedBridge.hookMethod(getter, new XC_MethodHook() {
                @Override protected void afterHookedMethod(MethodHookParam p) {
                    JitGuard.tick(p.method);
                    if (!FeatureFlags.keepEditHistory) return;
                    Object result = p.getResult();
                    if (result instanceof List && !((List<?>) result).isEmpty()) return;
                    List<Object[]> recorded = RECORDED.get(p.thisObject);
                    if (recorded == null || recorded.isEmpty()) return;

                    List<Object> entries = new ArrayList<>();
                    synchronized (recorded) {
                        for (Object[] r : recorded) {
                            Object e = make((String) r[0], (Long) r[1]);
                            if (e != null) entries.add(e);
                        }
                    }
                    if (!entries.isEmpty()) p.setResult(entries);
                }
            });

            ModuleLog.line(TAG + "✅ merge " + merge.getName() + ", history getter " + getter.getName());
            FeatureStatusTracker.setHooked("EditHistory");
    }

    private static Object make(String text, long timestampUs) {
        Parcel p = Parcel.obtain();
        try {
            p.writeString(text);
            p.writeLong(timestampUs);
            p.setDataPosition(0);
            return creator.createFromParcel(p);
        } catch (Throwable t) {
            ModuleLog.line(TAG + "⚠️ make: " + t);
            return null;
        } finally {
            p.recycle();
        }
    }
}
