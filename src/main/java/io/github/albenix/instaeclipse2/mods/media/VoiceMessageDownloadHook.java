package io.github.albenix.instaeclipse2.mods.media;

import android.app.Activity;
import android.app.AndroidAppHelper;
import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;

import io.github.albenix.instaeclipse2.R;
import io.github.albenix.instaeclipse2.mods.ghost.BulkUnsend;
import io.github.albenix.instaeclipse2.mods.ui.UIHookManager;
import io.github.albenix.instaeclipse2.utils.core.JitGuard;
import io.github.albenix.instaeclipse2.utils.core.TextTranslator;
import io.github.albenix.instaeclipse2.utils.feature.FeatureFlags;
import io.github.albenix.instaeclipse2.utils.feature.FeatureStatusTracker;
import io.github.albenix.instaeclipse2.utils.ghost.CurrentThreadTracker;
import io.github.albenix.instaeclipse2.utils.ghost.ThreadNames;
import io.github.albenix.instaeclipse2.utils.i18n.I18n;
import io.github.albenix.instaeclipse2.utils.log.ModuleLog;
import io.github.albenix.instaeclipse2.utils.toast.IeToast;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.luckypray.dexkit.DexKitBridge;
import org.luckypray.dexkit.query.FindMethod;
import org.luckypray.dexkit.query.matchers.MethodMatcher;
import org.luckypray.dexkit.result.MethodData;

/**
 * DM message menu hooks: voice download, DM photo/video download, translate
 * and bulk-unsend rows — (IE|VoiceDL).
 */
public class VoiceMessageDownloadHook {

    private static final String TAG = "(IE|VoiceDL) ";
    private static final String AUDIO_INFO = "com.instagram.api.schemas.AudioInfoIntf";
    private static final String MEDIA = "com.instagram.feed.media.Media";
    private static final String VIEW_MODEL = "com.instagram.direct.messagethread.messageactions.model.MessageActionsViewModel";
    private static final String ACTION_DATA = "com.instagram.direct.messagethread.interaction.longpressaction.LongPressActionData";

    private static Method audioMapper;
    private static Class<?> audioInfoClass;
    private static Class<?> messageClass;
    private static volatile long lastDownloadAt;

    private static volatile long lastMessageAt;
    private static volatile long lastTranslateAt;
    private static volatile Object lastMessage;
    /** How long a looked-up message stays the menu's message. */
    private static final long RECENT_MS = 3000;

    /**
     * The last looked-up message while it is fresh, else null. The window is short: a stale voice
     * message must not take over the "Copy text" of a message opened later.
     */
    private static Object recentMessage() {
        Object message = lastMessage;
        return message != null && System.currentTimeMillis() - lastMessageAt <= RECENT_MS ? message : null;
    }

    public void install(DexKitBridge dx, ClassLoader cl) {
        try {
            audioInfoClass = cl.loadClass(AUDIO_INFO);
            Iterable<MethodData> maps = dx.findMethod(FindMethod.create()
                    .matcher(MethodMatcher.create()
                            .usingStrings("audio_src_expiration_timestamp_us", "waveform_sampling_frequency_hz")
                            .returnType("java.util.Map")));
            for (MethodData md : maps) {
                Method m = md.getMethodInstance(cl);
                if (Modifier.isStatic(m.getModifiers()) && m.getParameterCount() == 1
                        && m.getParameterTypes()[0] == audioInfoClass) { audioMapper = m; break; }
            }

            int lookups = 0;
            Iterator<MethodData> lookupFactories = dx.findMethod(FindMethod.create()
                    .matcher(MethodMatcher.create().usingStrings(": null_direct_message"))).iterator();
            if (lookupFactories.hasNext()) {
                MethodData md = lookupFactories.next();
                Method anyMethod = md.getMethodInstance(cl);
                Class<?> lookupClass = anyMethod.getDeclaringClass();
                messageClass = anyMethod.getReturnType();
                for (Method lookup : lookupClass.getDeclaredMethods()) {
                    if (Modifier.isStatic(lookup.getModifiers()) && lookup.getReturnType() == messageClass) {
                        XposedBridge.hookMethod(lookup, new XC_MethodHook() {
                            @Override protected void afterHookedMethod(MethodHookParam param) {
                                JitGuard.tick(param.method);
                                if (param.getResult() != null) { lastMessage = param.getResult(); lastMessageAt = System.currentTimeMillis(); if (param.args.length > 0 && !(param.args[0] instanceof String)) BulkUnsend.onLookup(param.args[0]); }
                            }
                        });
                        lookups++;
                    }
                }
            }

            Class<?> vmClass = cl.loadClass(VIEW_MODEL);
            Class<?> dataClass = cl.loadClass(ACTION_DATA);
            Constructor<?> rowCtor = null;
            for (Constructor<?> c : dataClass.getDeclaredConstructors()) if (c.getParameterCount() == 11) rowCtor = c;
            if (rowCtor != null) {
                for (Object v : rowCtor.getParameterTypes()[2].getEnumConstants()) if ("COPY_TEXT".equals(((Enum<?>) v).name())) copyTextAction = v;
            }
            int factories = 0;
            for (Method factory : vmClass.getDeclaredMethods()) {
                if (!Modifier.isStatic(factory.getModifiers()) || factory.getReturnType() != vmClass) continue;
                final Constructor<?> ctor = rowCtor;
                XposedBridge.hookMethod(factory, new XC_MethodHook() {
                    @Override protected void beforeHookedMethod(MethodHookParam param) {
                        JitGuard.tick(param.method);
                        if (!FeatureFlags.enableVoiceDownload && !FeatureFlags.translateMessages && !FeatureFlags.bulkUnsend || ctor == null) return;
                        Object msg = recentMessage();
                        String voice = FeatureFlags.enableVoiceDownload && msg != null ? audioUrl(msg) : null;
                        String text = FeatureFlags.translateMessages && voice == null && msg != null ? messageText(msg) : null;
                        ModuleLog.line(TAG + "menu: message=" + (msg != null) + " voice=" + (voice != null) + " text=" + (text != null));
                        for (int i = 0; i < param.args.length; i++) {
                            Object arg = param.args[i];
                            if (!(arg instanceof List<?> rows) || rows.isEmpty() || !dataClass.isInstance(rows.get(0))) continue;
                            boolean bulk = FeatureFlags.bulkUnsend && BulkUnsend.ready() && hasRow(rows, "UNSEND");
                            if (voice == null && text == null && !bulk) { if (msg != null && FeatureFlags.enableVoiceDownload) dumpTypes(msg); return; }
                            Object anchor = rows.get(0);
                            for (Object r : rows) { if ("FORWARD".equals(actionName(r)) || "REPLY".equals(actionName(r)) || "PIN".equals(actionName(r)) || "UNPIN".equals(actionName(r))) { anchor = r; break; } }
                            Object ctxArg = param.args[0];
                            Context ctx = ctxArg instanceof Context ? (Context) ctxArg : null;
                            List<Object> copy = new ArrayList<>(rows);
                            if (voice != null || text != null) {
                                Object row = voice != null
                                        ? buildRow(ctor, anchor, ctx, downloadLabel(), "instagram_download_outline_24", "COPY_TEXT")
                                        : buildRow(ctor, anchor, ctx, translateLabel(), "instagram_translate_pano_outline_24", "DEBUG");
                                if (row != null) {
                                    copy.add(row);
                                    if (voice != null) wireRowWhenShown(downloadLabel(), act -> startDownload(act, voice));
                                    else { pendingText = text; wireRowWhenShown(translateLabel(), act -> translate(act)); }
                                }
                            }
                            if (bulk) {
                                for (Object r : rows) if ("UNSEND".equals(actionName(r))) anchor = r;
                                Object bulkRow = buildRow(ctor, anchor, ctx, bulkLabel(), "", "REPORT_BUG_FOR_VISUAL_MEDIA");
                                if (bulkRow != null) { copy.add(bulkRow); pendingBulk = msg; wireRowWhenShown(bulkLabel(), act -> bulkUnsend(act)); }
                            }
                            if (copy.size() > rows.size()) param.args[i] = copy;
                            return;
                        }
                    }
                });
                factories++;
            }

            int dispatchers = 0;
            for (MethodData md : dx.findMethod(FindMethod.create().matcher(MethodMatcher.create()
                    .usingStrings("DirectReportDailyPromptInteractor.reportDailyPrompt")))) {
                XposedBridge.hookMethod(md.getMethodInstance(cl), new XC_MethodHook() {
                    @Override protected void beforeHookedMethod(MethodHookParam param) {
                        JitGuard.tick(param.method);
                        if (FeatureFlags.bulkUnsend && hasAction(param.args, "REPORT_BUG_FOR_VISUAL_MEDIA")) {
                            Activity act = null;
                            for (Object arg : param.args) if (arg instanceof Activity) act = (Activity) arg;
                            param.setResult(null); bulkUnsend(act); return;
                        }
                        if (FeatureFlags.translateMessages && hasAction(param.args, "DEBUG")) {
                            Activity act = null;
                            for (Object arg : param.args) if (arg instanceof Activity) act = (Activity) arg;
                            ModuleLog.line(TAG + "dispatch: translate"); param.setResult(null); translate(act); return;
                        }
                        // DM photo/video save: take over SAVE_MEDIA when the message
                        // holds a Media and an Activity is at hand.
                        if (FeatureFlags.enableDmMediaDownload && hasAction(param.args, "SAVE_MEDIA")) {
                            Object msg = null;
                            Activity act = null;
                            for (Object arg : param.args) {
                                if (arg != null && messageClass != null && messageClass.isInstance(arg)) {
                                    msg = mediaOf(arg); // the Media sits somewhere inside the message
                                } else if (arg instanceof Activity) {
                                    act = (Activity) arg;
                                }
                            }
                            if (msg != null && act != null) {
                                param.setResult(null);
                                downloadDmMedia(act, msg);
                                return;
                            }
                        }
                        if (!FeatureFlags.enableVoiceDownload) return;
                        Object action = null, msg = null;
                        Activity act = null;
                        for (Object arg : param.args) {
                            if (arg instanceof Enum && "COPY_TEXT".equals(((Enum<?>) arg).name())) action = arg;
                            else if (arg != null && messageClass != null && messageClass.isInstance(arg)) msg = arg;
                            else if (arg instanceof Activity) act = (Activity) arg;
                        }
                        if (action == null) return; // only take over our COPY_TEXT dispatch
                        if (msg == null) msg = recentMessage();
                        String url = msg != null ? audioUrl(msg) : null;
                        if (url == null) return; // not a voice dispatch — leave stock behavior
                        param.setResult(null);
                        startDownload(act, url);
                    }
                });
                dispatchers++;
            }

            // Row dispatch: static methods taking (LongPressActionData, ?, String).
            // Our rows are recognized by their label and action name.
            for (MethodData md : dx.findMethod(FindMethod.create().matcher(MethodMatcher.create()
                    .paramTypes(ACTION_DATA, null, "java.lang.String")))) {
                Method select = md.getMethodInstance(cl);
                if (!Modifier.isStatic(select.getModifiers())) continue;
                XposedBridge.hookMethod(select, new XC_MethodHook() {
                    @Override protected void beforeHookedMethod(MethodHookParam param) {
                        JitGuard.tick(param.method);
                        if (!FeatureFlags.enableVoiceDownload && !FeatureFlags.translateMessages && !FeatureFlags.bulkUnsend) return;
                        Object data = null;
                        for (Object arg : param.args) if (dataClass.isInstance(arg)) data = arg;
                        if (data == null) return;
                        if (isOurRow(data, bulkLabel(), "REPORT_BUG_FOR_VISUAL_MEDIA")) {
                            param.setResult(null); bulkUnsend(null); return;
                        }
                        if (isOurRow(data, translateLabel(), "DEBUG")) {
                            ModuleLog.line(TAG + "row tap: translate"); param.setResult(null); translate(null); return;
                        }
                        if (FeatureFlags.enableVoiceDownload && isCopyTextRow(data)) {
                            Object msg = recentMessage();
                            String url = msg != null ? audioUrl(msg) : null;
                            ModuleLog.line(TAG + "row tap: voice=" + (url != null));
                            if (url == null) return;
                            startDownload(null, url);
                        }
                    }
                });
                dispatchers++;
            }

            // Action dispatchers: instance methods taking (action enum, String)
            // and returning void. The enum value picks the feature.
            if (rowCtor != null) {
                Class<?> enumParam = rowCtor.getParameterTypes()[2];
                for (MethodData md : dx.findMethod(FindMethod.create().matcher(MethodMatcher.create()
                        .paramTypes(enumParam.getName(), "java.lang.String").returnType("void")))) {
                    Method direct;
                    try { direct = md.getMethodInstance(cl); } catch (Throwable ignored) { continue; }
                    if (Modifier.isStatic(direct.getModifiers()) || Modifier.isAbstract(direct.getModifiers())) continue;
                    XposedBridge.hookMethod(direct, new XC_MethodHook() {
                        @Override protected void beforeHookedMethod(MethodHookParam param) {
                            JitGuard.tick(param.method);
                            if (FeatureFlags.bulkUnsend && param.args[0] instanceof Enum
                                    && "REPORT_BUG_FOR_VISUAL_MEDIA".equals(((Enum<?>) param.args[0]).name())) {
                                param.setResult(null); bulkUnsend(null); return;
                            }
                            if (FeatureFlags.translateMessages && param.args[0] instanceof Enum
                                    && "DEBUG".equals(((Enum<?>) param.args[0]).name())) {
                                ModuleLog.line(TAG + "action selected: translate");
                                param.setResult(null); translate(null); return;
                            }
                            if (!FeatureFlags.enableVoiceDownload) return;
                            if (!(param.args[0] instanceof Enum)) return;
                            if (!"COPY_TEXT".equals(((Enum<?>) param.args[0]).name())) return;
                            Object msg = recentMessage();
                            String url = msg != null ? audioUrl(msg) : null;
                            ModuleLog.line(TAG + "action selected via " + param.method.getDeclaringClass().getName() + ": voice=" + (url != null));
                            if (url == null) return;
                            param.setResult(null);
                            startDownload(null, url);
                        }
                    });
                    dispatchers++;
                }
            }

            // Compose menu rows: methods that read LongPressActionData's label
            // field and take a Function1 click callback. The callback is wrapped
            // so taps on our rows (matched by label) run here.
            int composeRowHooks = 0;
            try {
                java.lang.reflect.Field labelField = null;
                for (java.lang.reflect.Field f : dataClass.getDeclaredFields()) {
                    if (f.getType() != String.class || Modifier.isStatic(f.getModifiers())) continue;
                    Class<?>[] pt = rowCtor.getParameterTypes();
                    Object probeSurface = pt[1].isEnum() ? pt[1].getEnumConstants()[0] : null;
                    Object probeAction = pt[2].getEnumConstants()[0];
                    rowCtor.setAccessible(true);
                    Object probe = rowCtor.newInstance(null, probeSurface, probeAction, null, null, null, null, "\u0001ie", null, null, null);
                    f.setAccessible(true);
                    if ("\u0001ie".equals(f.get(probe))) { labelField = f; break; }
                }
                if (labelField != null) {
                    labelFieldRef = labelField;
                    String labelSig = "L" + ACTION_DATA.replace('.', '/') + ";->" + labelField.getName() + ":Ljava/lang/String;";
                    Class<?> function1 = cl.loadClass("kotlin.jvm.functions.Function1");
                    for (MethodData md : dx.findMethod(FindMethod.create().matcher(
                            MethodMatcher.create().addUsingField(labelSig)))) {
                        if (!md.isMethod()) continue;
                        Method m;
                        try { m = md.getMethodInstance(cl); } catch (Throwable t) { continue; }
                        boolean isBuilder = false;
                        for (Class<?> p : m.getParameterTypes()) if (p == function1) isBuilder = true;
                        if (!isBuilder) continue;
                        XposedBridge.hookMethod(m, new XC_MethodHook() {
                            @Override protected void beforeHookedMethod(MethodHookParam param) {
                                JitGuard.tick(param.method);
                                if (!FeatureFlags.enableVoiceDownload && !FeatureFlags.translateMessages && !FeatureFlags.bulkUnsend) return;
                                for (int i = 0; i < param.args.length; i++) {
                                    Object fn = param.args[i];
                                    if (!function1.isInstance(fn) || Proxy.isProxyClass(fn.getClass())) continue;
                                    final Object orig = fn;
                                    param.args[i] = Proxy.newProxyInstance(cl, new Class<?>[]{function1}, (proxy, method, args) -> {
                                        if (method.getName().equals("invoke") && args != null && args.length == 1
                                                && dataClass.isInstance(args[0]) && isOurRow(args[0], bulkLabel(), "REPORT_BUG_FOR_VISUAL_MEDIA")) {
                                            dismissMenu(); bulkUnsend(null); return null;
                                        }
                                        if (method.getName().equals("invoke") && args != null && args.length == 1
                                                && dataClass.isInstance(args[0]) && isOurRow(args[0], translateLabel(), "DEBUG")) {
                                            ModuleLog.line(TAG + "compose row tap: translate");
                                            dismissMenu(); translate(null); return null;
                                        }
                                        if (method.getName().equals("invoke") && args != null && args.length == 1
                                                && dataClass.isInstance(args[0]) && isOurRow(args[0], downloadLabel(), "COPY_TEXT")) {
                                            Object msg = recentMessage();
                                            String url = msg != null ? audioUrl(msg) : null;
                                            ModuleLog.line(TAG + "compose row tap: voice=" + (url != null));
                                            if (url != null) { startDownload(null, url); dismissMenu(); return null; }
                                        }
                                        if (method.getDeclaringClass() == Object.class) {
                                            if (method.getName().equals("equals")) return proxy == args[0];
                                            if (method.getName().equals("hashCode")) return System.identityHashCode(proxy);
                                            if (method.getName().equals("toString")) return "IEWrappedClick";
                                        }
                                        return method.invoke(orig, args);
                                    });
                                }
                            }
                        });
                        composeRowHooks++;
                    }
                }
            } catch (Throwable t) {
                ModuleLog.line(TAG + "\u26a0\ufe0f compose rows: " + t + " / " + t.getCause());
            }
            ModuleLog.line(TAG + "compose row hooks=" + composeRowHooks + " (label field " + (labelFieldRef != null ? "ok" : "missing") + ")");

            ModuleLog.line(TAG + "\u2705 lookups=" + lookups + " factories=" + factories + " dispatchers=" + dispatchers + " mapper=" + (audioMapper != null) + " message=" + (messageClass != null ? messageClass.getName() : "?"));
            if (factories > 0 && dispatchers > 0) { FeatureStatusTracker.setHooked("VoiceDownload"); FeatureStatusTracker.setHooked("DmMediaDownload"); }
            if (factories > 0 && labelFieldRef != null) FeatureStatusTracker.setHooked("ChatTranslate");
            BulkUnsend.install(dx, cl, messageClass);
        } catch (Throwable t) {
            ModuleLog.line(TAG + "\u274c " + t);
        }
    }

    private static Object copyTextAction;
    /** The String field of LongPressActionData that holds the row label. */
    private static volatile java.lang.reflect.Field labelFieldRef;

    /** True if any non-static enum field of the row data is COPY_TEXT. */
    private static boolean isCopyTextRow(Object eventData) {
        for (java.lang.reflect.Field f : eventData.getClass().getDeclaredFields()) {
            if (Modifier.isStatic(f.getModifiers()) || !f.getType().isEnum()) continue;
            try {
                f.setAccessible(true);
                Object v = f.get(eventData);
                if (v instanceof Enum && "COPY_TEXT".equals(((Enum<?>) v).name())) return true;
            } catch (Throwable ignored) {}
        }
        return false;
    }

    /** Diagnostic: logs the message model's non-trivial field types. */
    private static void dumpTypes(Object msg) {
        try {
            StringBuilder sb = new StringBuilder();
            for (Class<?> c = msg.getClass(); c != null && c != Object.class; c = c.getSuperclass())
                for (java.lang.reflect.Field f : c.getDeclaredFields()) {
                    if (Modifier.isStatic(f.getModifiers()) || f.getType().isPrimitive()) continue;
                    f.setAccessible(true);
                    Object v = f.get(msg);
                    if (v == null || v instanceof String || v instanceof Number || v instanceof Boolean) continue;
                    sb.append(f.getName()).append('=').append(v.getClass().getName()).append(' ');
                }
            ModuleLog.line(TAG + "message fields: " + sb);
        } catch (Throwable t) { ModuleLog.line(TAG + "dump: " + t); }
    }

    private static boolean hasAction(Object[] args, String action) {
        for (Object a : args) if (a instanceof Enum && action.equals(((Enum<?>) a).name())) return true;
        return false;
    }

    private static volatile String pendingText;

    private static String downloadLabel() {
        Application app = AndroidAppHelper.currentApplication();
        return app != null ? I18n.t(app, R.string.ig_dl_title) : "Download";
    }

    private static volatile Object pendingBulk;
    private static volatile long lastBulkAt;
    private static String translateLabel() {
        Application app = AndroidAppHelper.currentApplication();
        return app != null ? I18n.t(app, R.string.ig_chat_translate_row) : "Translate with app";
    }
    private static String bulkLabel() {
        Application app = AndroidAppHelper.currentApplication();
        return app != null ? I18n.t(app, R.string.ig_bulk_unsend_row) : "Unsend multiple";
    }
    private static void bulkUnsend(Activity act) {
        if (System.currentTimeMillis() - lastBulkAt < 1500) return;
        lastBulkAt = System.currentTimeMillis();
        Object anchor = pendingBulk != null ? pendingBulk : recentMessage();
        if (act == null) act = UIHookManager.getCurrentActivity();
        if (act == null) return;
        final Activity activity = act;
        // Open the picker after a short delay.
        new android.os.Handler(android.os.Looper.getMainLooper())
                .postDelayed(() -> BulkUnsend.show(activity, anchor), 250);
    }

    private static boolean hasRow(List<?> rows, String action) {
        for (Object r : rows) if (action.equals(actionName(r))) return true;
        return false;
    }

    private static void translate(Context ctx) {
        if (System.currentTimeMillis() - lastTranslateAt < 1500) return;
        lastTranslateAt = System.currentTimeMillis();
        String tapped = pendingText;
        if (tapped == null) { Object msg = recentMessage(); if (msg != null) tapped = messageText(msg); }
        if (tapped == null) return;
        if (ctx == null) ctx = UIHookManager.getCurrentActivity();
        Context usable = ctx != null ? ctx : AndroidAppHelper.currentApplication();
        final String text = tapped;
        // Posted to the main looper instead of running inside the click dispatch.
        new Handler(Looper.getMainLooper()).post(() -> TextTranslator.translate(usable, text));
    }

    /** Text body of a TEXT/LINK message: the longest string that repeats in the
     *  message or also appears in a nested object. */
    public static String messageText(Object msg) {
        try {
            List<String> candidates = new ArrayList<>();
            List<Object> others = new ArrayList<>();
            boolean textLike = false;
            for (Class<?> c = msg.getClass(); c != null && c != Object.class; c = c.getSuperclass())
                for (java.lang.reflect.Field f : c.getDeclaredFields()) {
                    if (Modifier.isStatic(f.getModifiers()) || f.getType().isPrimitive()) continue;
                    f.setAccessible(true);
                    Object v = f.get(msg);
                    if (v instanceof Enum<?> && ("TEXT".equals(((Enum<?>) v).name()) || "LINK".equals(((Enum<?>) v).name()))) textLike = true;
                    if (v instanceof String) { if (isTextLike((String) v)) candidates.add((String) v); }
                    else if (v != null && (v.getClass().getName().startsWith("X.") || v.getClass().getName().startsWith("com.instagram."))) others.add(v);
                }
            if (candidates.isEmpty() || !textLike) return null; // voice/media-only: no text to translate
            java.util.Set<String> encrypted = new java.util.HashSet<>();
            for (Object o : others)
                for (Class<?> c = o.getClass(); c != null && c != Object.class; c = c.getSuperclass())
                    for (java.lang.reflect.Field f : c.getDeclaredFields()) {
                        if (Modifier.isStatic(f.getModifiers()) || f.getType() != String.class) continue;
                        try { f.setAccessible(true); Object v = f.get(o); if (v instanceof String) encrypted.add((String) v); }
                        catch (Throwable ignored) {}
                    }
            java.util.Map<String, Integer> counts = new java.util.HashMap<>();
            for (String s : candidates) counts.merge(s, 1, Integer::sum);
            String best = null;
            for (String s : candidates) {
                if ((counts.get(s) > 1 || encrypted.contains(s)) && (best == null || s.length() > best.length())) best = s;
            }
            if (best == null && candidates.size() == 1) best = candidates.get(0);
            return best;
        } catch (Throwable t) { ModuleLog.line(TAG + "\u26a0\ufe0f text: " + t); return null; }
    }

    private static boolean isTextLike(String s) {
        return s != null && !s.trim().isEmpty() && !s.startsWith("mid.") && !s.matches("[0-9]+");
    }

    /** Closes the menu with a synthesized BACK key press. */
    private static void dismissMenu() {
        Activity act = UIHookManager.getCurrentActivity();
        if (act == null) return;
        act.runOnUiThread(() -> {
            act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        });
    }

    private static void startDownload(Context ctx, String voiceUrl) {
        if (System.currentTimeMillis() - lastDownloadAt < 1500) return;
        lastDownloadAt = System.currentTimeMillis();
        if (ctx == null) ctx = UIHookManager.getCurrentActivity();
        if (ctx == null) return;
        voiceMediaId = null;
        String user = voiceUsername(recentMessage());
        String tag = voiceMediaId != null ? voiceMediaId : String.valueOf(System.currentTimeMillis());
        FeedVideoDownloadHook.downloadAudio(ctx, voiceUrl,
                FeedVideoDownloadHook.buildFilename(user, "voice", tag, true).replace(".mp4", ".m4a"), user);
    }

    private static volatile String voiceMediaId;

    private static final java.util.regex.Pattern URL_SIZE =
            java.util.regex.Pattern.compile("[-.]w(\\d{2,5})h(\\d{2,5})");
    private static long urlArea(String url) {
        java.util.regex.Matcher m = URL_SIZE.matcher(url);
        long best = 0;
        while (m.find()) best = Math.max(best, Long.parseLong(m.group(1)) * Long.parseLong(m.group(2)));
        return best;
    }

    /** Finds the Media inside the message by a bounded breadth-first walk of its fields. */
    private static Object mediaOf(Object root) {
        java.util.Set<Object> seen = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
        java.util.ArrayDeque<Object[]> q = new java.util.ArrayDeque<>();
        q.add(new Object[]{root, 0});
        while (!q.isEmpty() && seen.size() < 300) {
            Object[] cur = q.poll();
            Object o = cur[0]; int depth = (int) cur[1];
            if (o == null || !seen.add(o)) continue;
            if (o.getClass().getName().equals(MEDIA)) return o;
            if (depth >= 3) continue;
            String cn = o.getClass().getName();
            if (!cn.startsWith("X.") && !cn.startsWith("com.instagram.")) continue;
            for (Class<?> c = o.getClass(); c != null && c != Object.class; c = c.getSuperclass())
                for (java.lang.reflect.Field f : c.getDeclaredFields()) {
                    if (Modifier.isStatic(f.getModifiers()) || f.getType().isPrimitive() || f.getType() == String.class) continue;
                    try { f.setAccessible(true); q.add(new Object[]{f.get(o), depth + 1}); } catch (Throwable ignored) {}
                }
        }
        return null;
    }

    private static void downloadDmMedia(Context ctx, Object media) {
        String user = FeedVideoDownloadHook.extractUsernameFromMediaObject(media);
        if (user == null || user.isEmpty()) user = voiceUsername(null);
        String idFromMedia = null;
        try {
            Object pk = media.getClass().getMethod("getId").invoke(media);
            if (pk instanceof String && !((String) pk).isEmpty()) idFromMedia = ((String) pk).split("_")[0];
        } catch (Throwable ignored) {}
        final String mediaId = idFromMedia != null ? idFromMedia : String.valueOf(System.currentTimeMillis());
        final String dlUser = user;
        IeToast.makeText(ctx, I18n.t(ctx, R.string.ig_toast_downloading), Toast.LENGTH_SHORT).show();
        FeedVideoDownloadHook.executor.submit(() -> {
            try {
                java.util.List<String> urls = FeedVideoDownloadHook.extractAllUrlsFromMedia(ctx, media);
                // A single photo: use the largest image variant when its size
                // exceeds the size encoded in the extracted URL.
                if (urls.size() == 1 && !FeedVideoDownloadHook.isVideoUrl(urls.get(0))) {
                    Object[] best = StoryDownloadHook.largestImage(media);     // largest variant
                    long extractedArea = urlArea(urls.get(0)); // size in the extracted url
                    ModuleLog.line(TAG + "DM photo: largest=" + (best != null ? best[1] : null) + " ig=" + extractedArea);
                    if (best != null && extractedArea > 0 && (int) best[1] > extractedArea)
                        urls.set(0, (String) best[0]);
                }
                ModuleLog.line(TAG + "DM media: " + urls.size() + " item(s), user=" + dlUser);
                if (urls.isEmpty()) throw new IllegalStateException("no media URL");
                boolean sawVideo = false, anyResult = false;
                for (int i = 0; i < urls.size(); i++) {
                    String url = urls.get(i);
                    boolean isVideo = FeedVideoDownloadHook.isVideoUrl(url);
                    sawVideo |= isVideo;
                    String id = urls.size() > 1 ? mediaId + "_" + (i + 1) : mediaId;
                    anyResult |= FeedVideoDownloadHook.downloadAndSave(ctx, url,
                            FeedVideoDownloadHook.buildFilename(dlUser, "dm", id, isVideo), isVideo, dlUser);
                }
                int okRes = sawVideo ? R.string.ig_toast_video_saved : R.string.ig_toast_photo_saved;
                if (!anyResult) {
                    FeedVideoDownloadHook.mainHandler.post(() -> IeToast
                            .makeText(ctx, I18n.t(ctx, okRes), Toast.LENGTH_SHORT).show());
                }
            } catch (Throwable t) {
                ModuleLog.line(TAG + "DM media download failed: " + t);
                FeedVideoDownloadHook.mainHandler.post(() -> IeToast
                        .makeText(ctx, I18n.t(ctx, R.string.ig_toast_download_failed, String.valueOf(t.getMessage())), Toast.LENGTH_SHORT).show());
            }
        });
    }

    /** Wires a click listener onto our menu row once it is on screen: the row
     *  is located by its label in the decor view, polling a bounded number of times. */
    private static void wireRowWhenShown(String label, java.util.function.Consumer<Activity> onTap) {
        Activity act = UIHookManager.getCurrentActivity();
        if (act == null) return;
        android.os.Handler h = new android.os.Handler(android.os.Looper.getMainLooper());
        int[] tries = {0};
        h.post(new Runnable() {
            @Override public void run() {
                android.view.View v = findRow(act.getWindow().getDecorView(), label);
                if (v == null) { if (++tries[0] < 25) h.postDelayed(this, 80); return; }
                v.setOnClickListener(view -> {
                    onTap.accept(act);
                    // Close the menu with a synthesized BACK key press.
                    act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                    act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                });
                ModuleLog.line(TAG + "row wired (" + v.getClass().getSimpleName() + ")");
            }
        });
    }

    private static View findRow(android.view.View root, String label) {
        java.util.ArrayDeque<android.view.View> q = new java.util.ArrayDeque<>();
        q.push(root);
        while (!q.isEmpty()) {
            android.view.View v = q.pop();
            if (v instanceof android.widget.TextView) {
                android.widget.TextView tv = (android.widget.TextView) v;
                // Only a visible TextView with the exact label counts.
                if (tv.isShown() && label.contentEquals(tv.getText())) {
                    android.view.View c = v;
                    for (int i = 0; i < 4; i++) {
                        android.view.ViewParent p = c.getParent();
                        if (!(p instanceof android.view.View)) break;
                        c = (android.view.View) p;
                        if (c.isClickable()) return c;
                    }
                    android.view.ViewParent p = tv.getParent();
                    return p instanceof android.view.View ? (android.view.View) p : v;
                }
            }
            if (v instanceof android.view.ViewGroup)
                for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++)
                    q.push(((android.view.ViewGroup) v).getChildAt(i));
        }
        return null;
    }

    /** Username for a voice message: from a Media reachable from the message
     *  (also records its id), else the current thread's name. */
    private static String voiceUsername(Object msg) {
        try {
            if (msg != null) {
                java.util.Set<Object> seen = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
                java.util.ArrayDeque<Object[]> q = new java.util.ArrayDeque<>();
                q.add(new Object[]{msg, 0});
                while (!q.isEmpty() && seen.size() < 200) {
                    Object[] cur = q.poll();
                    Object o = cur[0]; int depth = (int) cur[1];
                    if (o == null || !seen.add(o)) continue;
                    if (o.getClass().getName().equals(MEDIA)) {
                        try {
                            Object pk = o.getClass().getMethod("getId").invoke(o);
                            if (pk instanceof String && !((String) pk).isEmpty()) voiceMediaId = ((String) pk).split("_")[0];
                        } catch (Throwable ignored) {}
                        String u = FeedVideoDownloadHook.extractUsernameFromMediaObject(o);
                        if (u != null && !u.isEmpty()) return u;
                        continue;
                    }
                    if (depth >= 3) continue;
                    String cn = o.getClass().getName();
                    if (!cn.startsWith("X.") && !cn.startsWith("com.instagram.")) continue;
                    for (Class<?> c = o.getClass(); c != null && c != Object.class; c = c.getSuperclass())
                        for (java.lang.reflect.Field f : c.getDeclaredFields()) {
                            if (Modifier.isStatic(f.getModifiers()) || f.getType().isPrimitive() || f.getType() == String.class) continue;
                            try { f.setAccessible(true); q.add(new Object[]{f.get(o), depth + 1}); } catch (Throwable ignored) {}
                        }
                }
            }
            // No username found — fall back to the current thread's display name,
            // sanitized for use in a file name.
            String threadName = ThreadNames
                    .resolve(CurrentThreadTracker.currentThreadId());
            if (threadName != null && !threadName.isEmpty())
                return threadName.replaceAll("[^A-Za-z0-9._-]", "_");
        } catch (Throwable t) {
            ModuleLog.line(TAG + "\u26a0\ufe0f username: " + t);
        }
        return "voice";
    }

    private static boolean isOurRow(Object data, String label, String actionName) {
        try {
            java.lang.reflect.Field lf = labelFieldRef;
            return lf != null && label.equals(lf.get(data)) && actionName.equals(actionName(data));
        } catch (Throwable t) { return false; }
    }

    /** The row's action name, found by scanning its enum field values. */
    private static String actionName(Object rowData) {
        try {
            Class<?> c = rowData.getClass();
            java.lang.reflect.Field[] fields = c.getDeclaredFields();
            java.lang.reflect.Field owner = fields[0];
            // Only enums of the same class as copyTextAction count (any enum
            // while copyTextAction is unknown).
            for (java.lang.reflect.Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) || !f.getType().isEnum()) continue;
                f.setAccessible(true);
                Object v = f.get(rowData);
                if (!(v instanceof Enum)) continue;
                if (((Enum<?>) v).getDeclaringClass() != (copyTextAction != null
                        ? copyTextAction.getClass() : ((Enum<?>) v).getDeclaringClass())) continue;
                String n = ((Enum<?>) v).name();
                if (n.equals(n.toUpperCase(Locale.ROOT)) && n.length() > 2) return n;
            }
        } catch (Throwable ignored) {}
        return null;
    }

    private static Object buildRow(Constructor<?> ctor, Object template, Context ctx, String label, String idName, String actionName) {
        try {
            Class<?>[] types = ctor.getParameterTypes(); // 11 params
            // Baseline COPY_TEXT action enum
            if (copyTextAction == null) {
                for (Object v : types[2].getEnumConstants()) if ("COPY_TEXT".equals(((Enum<?>) v).name())) copyTextAction = v;
            }
            if (copyTextAction == null) return null;
            // Copy the parameter-1 value and the first Integer from the template row
            Object surface = null; Integer color = null;
            for (java.lang.reflect.Field f : template.getClass().getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers())) continue;
                f.setAccessible(true);
                if (f.getType() == types[1] && surface == null) surface = f.get(template);
                if (f.getType() == Integer.class && color == null) color = (Integer) f.get(template);
            }
            // Resolve our drawable if requested
            Context c = ctx != null ? ctx : UIHookManager.getCurrentActivity();
            if (c != null) {
                int id = c.getResources().getIdentifier(idName, "drawable", c.getPackageName());
                if (id != 0) color = id;
            }
            ctor.setAccessible(true);
            Object action = copyTextAction;
            for (Object v : types[2].getEnumConstants()) if (actionName.equals(((Enum<?>) v).name())) action = v;
            return ctor.newInstance(null, surface, action, null, null, color, null, label, null, null, null);
        } catch (Throwable t) {
            ModuleLog.line(TAG + "\u26a0\ufe0f row: " + t);
            return null;
        }
    }

    /** The voice URL, found by TYPE: the audio info nests at varying paths
     *  (message fields, Media getters), so walk both. */
    static String audioUrl(Object msg) {
        if (audioMapper == null || audioInfoClass == null) return null;
        try {
            java.util.Set<Object> seen = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
            java.util.ArrayDeque<Object[]> q = new java.util.ArrayDeque<>();
            q.add(new Object[]{msg, 0});
            while (!q.isEmpty() && seen.size() < 300) {
                Object[] cur = q.poll();
                Object o = cur[0]; int depth = (int) cur[1];
                if (o == null || !seen.add(o)) continue;
                if (audioInfoClass.isInstance(o)) {
                    Object map = audioMapper.invoke(null, o);
                    Object url = map instanceof Map ? ((Map<?, ?>) map).get("audio_src") : null;
                    if (url instanceof String && ((String) url).startsWith("http")) return (String) url;
                    continue;
                }
                if (o.getClass().getName().equals(MEDIA)) {
                    // Media exposes its audio info through no-arg getters.
                    for (Method gm : o.getClass().getMethods()) {
                        if (gm.getParameterCount() != 0 || gm.getReturnType() != audioInfoClass) continue;
                        try { q.add(new Object[]{gm.invoke(o), depth + 1}); } catch (Throwable ignored) {}
                    }
                    continue;
                }
                if (depth >= 3) continue;
                String cn = o.getClass().getName();
                if (!cn.startsWith("X.") && !cn.startsWith("com.instagram.")) continue;
                for (Class<?> c = o.getClass(); c != null && c != Object.class; c = c.getSuperclass())
                    for (java.lang.reflect.Field f : c.getDeclaredFields()) {
                        if (Modifier.isStatic(f.getModifiers()) || f.getType().isPrimitive() || f.getType() == String.class) continue;
                        try { f.setAccessible(true); q.add(new Object[]{f.get(o), depth + 1}); } catch (Throwable ignored) {}
                    }
            }
        } catch (Throwable t) { ModuleLog.line(TAG + "\u26a0\ufe0f audio url: " + t); }
        return null;
    }
}
