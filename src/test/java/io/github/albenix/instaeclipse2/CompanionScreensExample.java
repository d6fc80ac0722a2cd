package io.github.albenix.instaeclipse2;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import io.github.albenix.instaeclipse2.utils.log.LogMirrorProvider;
import io.github.albenix.instaeclipse2.utils.log.ModuleLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

/**
 * Starts the companion app as its launcher would (MainActivity under Robolectric), shows each tab
 * through the nav pill and saves a PNG of the window per tab into target/. Run it with the
 * README's command; it is not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h860dp-xhdpi")
public class CompanionScreensExample {

    @Test
    public void showEachTab() throws Exception {
        // A host app with the module enabled: installed, and its log mirrored to the companion.
        PackageInfo host = new PackageInfo();
        host.packageName = "com.instagram.android";
        host.versionName = "457.0.0.55.73";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(host);
        File dir = LogMirrorProvider.mirrorDir(RuntimeEnvironment.getApplication());
        dir.mkdirs();
        Files.write(new File(dir, "com.instagram.android.log").toPath(), (
                "2025-01-01 10:00:00.000 (IE) Settings: loaded 3 setting(s)\n"
                        + "2025-01-01 10:00:01.000 ✅ StoryLinks hooked\n"
                        + "2025-01-01 10:00:02.000 ⚠ LikeUndo: target not found, skipped\n"
                        + "2025-01-01 10:00:03.000 ❌ EditHistory failed: no method\n")
                .getBytes(StandardCharsets.UTF_8));
        ModuleLog.attachHost(null);
        ModuleLog.line("(IE) Companion started");

        // The update check reads a manifest served on the loopback address: no real network.
        MainActivity activity = CompanionApp.start().get();
        String[] names = {"home", "features", "logs", "help"};
        int[] tabs = {R.id.nav_home, R.id.nav_features, R.id.nav_logs, R.id.nav_help};
        for (int i = 0; i < tabs.length; i++) {
            activity.selectTab(tabs[i]);
            // Lets the tab's fade, the lens spring and the Logs worker finish.
            for (int n = 0; n < 20; n++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            }
            View decor = activity.getWindow().getDecorView();
            Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(shot));
            File out = new File("target", "companion-" + names[i] + ".png").getAbsoluteFile();
            try (FileOutputStream stream = new FileOutputStream(out)) {
                shot.compress(Bitmap.CompressFormat.PNG, 100, stream);
            }
            System.out.println("Saved the " + names[i] + " tab: " + out);
        }
    }
}
