package io.github.albenix.instaeclipse2.utils.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import io.github.albenix.instaeclipse2.utils.log.ModuleLog;

import java.util.List;
import java.util.Locale;

/** Hands a chat text to a translation app on the device. */
public final class TextTranslator {
    private TextTranslator() {}

    /**
     * Opens a translator's "process text" screen with the text when one is visible to the host;
     * otherwise lets the user pick among the apps that process text, or, when none is visible
     * (the host may not declare the queries that make them visible), share the text.
     */
    public static void translate(Context ctx, String text) {
        if (ctx == null || text == null || text.trim().isEmpty()) return;
        try {
            Intent process = new Intent(Intent.ACTION_PROCESS_TEXT)
                    .setType("text/plain")
                    .putExtra(Intent.EXTRA_PROCESS_TEXT, text)
                    .putExtra(Intent.EXTRA_PROCESS_TEXT_READONLY, true);
            List<ResolveInfo> apps = ctx.getPackageManager().queryIntentActivities(process, 0);
            ActivityInfo translator = null;
            for (ResolveInfo ri : apps) {
                CharSequence label = ri.loadLabel(ctx.getPackageManager());
                String words = (ri.activityInfo.packageName + " " + label).toLowerCase(Locale.ROOT);
                if (words.contains("translat")) { translator = ri.activityInfo; break; }
            }
            Intent open;
            if (translator != null) {
                open = process.setClassName(translator.packageName, translator.name);
            } else if (!apps.isEmpty()) {
                open = Intent.createChooser(process, null);
            } else {
                open = Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain")
                        .putExtra(Intent.EXTRA_TEXT, text), null);
            }
            // The caller may pass the Application, which can start activities only as a new task.
            if (!(ctx instanceof Activity)) open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(open);
        } catch (Throwable t) {
            ModuleLog.line("(IE|Translate) ⚠️ " + t);
        }
    }
}
