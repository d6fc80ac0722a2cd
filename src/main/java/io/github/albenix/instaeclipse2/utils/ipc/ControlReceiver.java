package io.github.albenix.instaeclipse2.utils.ipc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;

import io.github.albenix.instaeclipse2.mods.extras.AirplaneModeHook;
import io.github.albenix.instaeclipse2.utils.core.CompanionSync;
import io.github.albenix.instaeclipse2.utils.core.SettingsManager;
import io.github.albenix.instaeclipse2.utils.feature.FeatureManager;
import io.github.albenix.instaeclipse2.utils.log.ModuleLog;

/**
 * The module's receiver for the companion's control broadcasts, inside the host: log requests,
 * log clears and live setting changes. Only senders holding the control permission reach it
 * (ModuleReplies.registerControlReceiver).
 */
public final class ControlReceiver extends BroadcastReceiver {
    static final String REQUEST_LOGS = "io.github.albenix.instaeclipse2.ACTION_REQUEST_LOGS";
    static final String CLEAR_LOGS = "io.github.albenix.instaeclipse2.ACTION_CLEAR_LOGS";
    static final String UPDATE_PREF = "io.github.albenix.instaeclipse2.ACTION_UPDATE_PREF";
    static final String UPDATE_PREF_STRING = "io.github.albenix.instaeclipse2.ACTION_UPDATE_PREF_STRING";
    static final String UPDATE_PREF_INT = "io.github.albenix.instaeclipse2.ACTION_UPDATE_PREF_INT";
    /** The host's settings file (SettingsManager and CompanionSync read it). */
    private static final String HOST_PREFS = "eclipse2_prefs";

    /** Registers one receiver for all control actions on the host's application context. */
    public static void register(Context context) {
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{REQUEST_LOGS, CLEAR_LOGS, UPDATE_PREF, UPDATE_PREF_STRING, UPDATE_PREF_INT}) {
            filter.addAction(action);
        }
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        ModuleReplies.registerControlReceiver(app, new ControlReceiver(), filter);
        ModuleLog.line("(IE) Control receiver registered");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent == null ? null : intent.getAction();
        if (REQUEST_LOGS.equals(action)) {
            Bundle reply = new Bundle();
            reply.putString("ie_nonce", intent.getStringExtra("ie_nonce"));
            reply.putString("source_package", context.getPackageName());
            reply.putString("log_text", ModuleLog.snapshot());
            ModuleReplies.reply(intent, reply);
        } else if (CLEAR_LOGS.equals(action)) {
            ModuleLog.clear();
        } else if (UPDATE_PREF.equals(action) || UPDATE_PREF_STRING.equals(action) || UPDATE_PREF_INT.equals(action)) {
            update(context, intent);
        }
    }

    /**
     * Stores one setting the companion changed and puts it into effect. An unknown key or a
     * value of the wrong type is ignored.
     */
    private static void update(Context context, Intent intent) {
        String key;
        Object value;
        try {
            key = intent.getStringExtra("key");
            Bundle extras = intent.getExtras();
            value = extras == null ? null : extras.get("value");
        } catch (RuntimeException badParcel) {
            return;
        }
        if (key == null || !ModuleReplies.isPreferenceUpdate(intent.getAction(), key, value)) {
            ModuleLog.line("(IE) ⚠️ Ignored a setting update for " + key);
            return;
        }
        SharedPreferences.Editor edit = context.getSharedPreferences(HOST_PREFS, Context.MODE_PRIVATE).edit();
        if (value instanceof Boolean) edit.putBoolean(key, (Boolean) value);
        else if (value instanceof Integer) edit.putInt(key, (Integer) value);
        else edit.putString(key, (String) value);
        edit.commit();
        SettingsManager.loadAllFlags(context);
        FeatureManager.refreshFeatureStatus();
        if ("airplaneMode".equals(key)) AirplaneModeHook.apply();
        // The companion's stamp of this edit, when sent, so the next pull does not apply it again.
        CompanionSync.markApplied(context, key, intent.getLongExtra("ts", 0L));
        ModuleLog.line("(IE) Setting " + key + " updated from the companion app");
    }
}
