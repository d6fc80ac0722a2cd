/*
 * Checks the two routes of TextTranslator.translate. When an activity answers ACTION_PROCESS_TEXT
 * for text/plain, it is launched directly with the text; otherwise a chooser wrapping an
 * ACTION_SEND share is started. Registering and then removing the resolve info on Robolectric's
 * package manager drives each route in turn.
 */
package io.github.albenix.instaeclipse2.utils.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TextTranslatorTest {

    @Test
    public void opensATranslatorWithTheTextOrSharesItWhenNoneIsVisible() {
        Application app = RuntimeEnvironment.getApplication();
        // The registered activity is found only if translate queries with an intent matching this
        // action and type.
        Intent process = new Intent(Intent.ACTION_PROCESS_TEXT).setType("text/plain");
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = "com.example.translate";
        ri.activityInfo.name = "com.example.translate.TranslateActivity";
        ri.activityInfo.applicationInfo = app.getApplicationInfo();
        ri.nonLocalizedLabel = "Translate";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(process, ri);

        // The first call resolves the registered activity and starts it directly.
        TextTranslator.translate(app, "hola amigo");
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_PROCESS_TEXT, started.getAction());
        assertEquals("com.example.translate.TranslateActivity", started.getComponent().getClassName());
        assertEquals("hola amigo", started.getStringExtra(Intent.EXTRA_PROCESS_TEXT));
        // NEW_TASK is needed because the start comes from an application context, not an activity.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // With the translator removed, the next call falls back to sharing.
        shadowOf(app.getPackageManager()).removeResolveInfosForIntent(process, "com.example.translate");
        TextTranslator.translate(app, "hola amigo");
        Intent chooser = shadowOf(app).getNextStartedActivity();
        // The chooser carries the share intent in EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("hola amigo", share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
