/*
 * Tests for the theme presets and the colour remapping built from them: the preset catalogue, the
 * remap table, picking a preset in the companion app's Features tab, and the hooked ColorDrawable
 * calls. The state is shared through the static FeatureFlags.themePresetId. IgThemeEngine.isActive
 * compares the engine with that value and loads or drops the remap table to match, which also
 * changes IgColorRemapEngine.generation. Ids above 100 are light versions of the id minus 100; for
 * example, 114 is light and 14 is dark. assertIdempotent checks the main rule of the remap:
 * applying it a second time never changes a colour again.
 */
package io.github.albenix.instaeclipse2.mods.ui.theme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import de.robv.android.xposed.XposedBridge;

import io.github.albenix.instaeclipse2.CompanionApp;
import io.github.albenix.instaeclipse2.R;
import io.github.albenix.instaeclipse2.fragments.FeaturesFragment;
import io.github.albenix.instaeclipse2.ui.theme.CuratedPresets;
import io.github.albenix.instaeclipse2.utils.feature.FeatureFlags;
import io.github.albenix.instaeclipse2.utils.ipc.ControlReceiver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class ThemeEngineTest {

    @After
    public void themeOff() {
        FeatureFlags.themePresetId = 0;
        // Calling isActive after the reset makes the engine drop its table, so the next test
        // starts unthemed.
        IgThemeEngine.isActive();
    }

    @Test
    public void catalogCoversCuratedIdsBothModesAndAnyPositiveId() {
        // Each id and its light version (id + 100) must resolve. This includes ids such as 250 and
        // 1000, beyond the curated ones.
        for (int id : new int[]{1, 2, 3, 5, 14, 16, 21, 29, 7, 99, 100, 250, 1000}) {
            assertNotNull(id + "", ThemePresets.getById(id));
            assertNotNull(id + 100 + "", ThemePresets.getById(id + 100));
        }
        assertEquals(ThemePresets.COUNT, RuntimeEnvironment.getApplication().getResources()
                .getStringArray(R.array.theme_preset_names).length);
        assertNull(ThemePresets.getById(0));
        assertNull(ThemePresets.getById(-3));
        assertFalse(ThemePresets.isLightPreset(14));
        assertTrue(ThemePresets.isLightPreset(114));
        assertFalse(ThemePresets.isLightPreset(0));
        // Eight curated light presets when nothing is chosen (id 0).
        assertEquals(8, CuratedPresets.forMode(true, 0).size());
        // A chosen dark preset (7) is not added to the light list; every entry there stays light.
        for (ThemePreset p : CuratedPresets.forMode(true, 7)) assertTrue(p.light);
        // A chosen non-curated preset of the mode is listed last.
        assertEquals(7, CuratedPresets.forMode(false, 7).get(8).id);
    }

    private static void assertIdempotent() {
        // Seed 1 keeps the 2000 random colours the same on every run.
        Random rnd = new Random(1);
        for (int[][] host : new int[][][]{IgColorRemapEngine.HOST_DARK, IgColorRemapEngine.HOST_LIGHT}) {
            for (int[] role : host) for (int rgb : role) {
                // Palette entries are stored as RGB without alpha, so full alpha is added before
                // remapping.
                int c = 0xFF000000 | rgb;
                assertEquals(Integer.toHexString(c), IgColorRemapEngine.remap(c),
                        IgColorRemapEngine.remap(IgColorRemapEngine.remap(c)));
            }
        }
        for (int i = 0; i < 2000; i++) {
            int c = rnd.nextInt();
            assertEquals(IgColorRemapEngine.remap(c), IgColorRemapEngine.remap(IgColorRemapEngine.remap(c)));
        }
    }

    @Test
    public void chosenPresetRemapsTheHostPaletteIdempotently() {
        FeatureFlags.themePresetId = 102;
        // Saved before any change, so the final assertion can show that unloading the theme
        // produced a new generation.
        int gen = IgColorRemapEngine.generation();
        assertTrue(IgThemeEngine.isActive());
        assertTrue(IgColorRemapEngine.isReady());
        ThemePreset p = ThemePresets.getById(102);
        assertEquals(p.color(ThemePreset.BACKGROUND), IgColorRemapEngine.remap(0xFFFFFFFF));
        assertEquals(p.color(ThemePreset.TEXT), IgColorRemapEngine.remap(0xFF262626));
        // Alpha is kept; transparent and non-palette colours pass through.
        assertEquals(0x80000000 | (p.color(ThemePreset.ACCENT) & 0xFFFFFF), IgColorRemapEngine.remap(0x800095F6));
        assertEquals(0x00FFFFFF, IgColorRemapEngine.remap(0x00FFFFFF));
        assertEquals(0xFF123456, IgColorRemapEngine.remap(0xFF123456));
        assertIdempotent();

        // Targets that are themselves palette colours are moved off them, so a second pass
        // cannot map them again.
        int[] chain = {0xFF121212, 0xFF262626, 0xFF363636, 0xFF000000, 0xFFA8A8A8, 0xFFFFFFFF, 0xFF0095F6};
        // A preset built from the chain list and loaded straight into the remap engine, without
        // going through themePresetId.
        IgColorRemapEngine.load(new ThemePreset(1, 0, false, chain));
        assertIdempotent();
        assertNotEquals(0xFF000000, IgColorRemapEngine.remap(0xFF000000));

        FeatureFlags.themePresetId = 0;
        assertFalse(IgThemeEngine.isActive());
        assertFalse(IgColorRemapEngine.isReady());
        assertNotEquals(gen, IgColorRemapEngine.generation());
    }

    @Test
    public void presetPickedInTheFeaturesTabThemesTheModule() throws Exception {
        // The Features tab on its own (MainActivity would start the companion's log for good).
        AppCompatActivity activity = Robolectric.setupActivity(AppCompatActivity.class);
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, new FeaturesFragment()).commitNow();
        ((EditText) activity.findViewById(R.id.et_search)).setText(activity.getString(R.string.ig_dialog_menu_theme));
        View list = activity.findViewById(R.id.recycler_features);
        // The list fills asynchronously, so the test waits for the row before looking it up.
        CompanionApp.waitFor(() -> CompanionApp.withText(list, "Stock colours") != null);
        View row = CompanionApp.withText(list, "Stock colours");
        while (!(row.getParent() instanceof androidx.cardview.widget.CardView)) row = (View) row.getParent();
        row.performClick();

        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        int ocean = -1;
        for (int i = 0; i < choices.getCount(); i++) if ("Ocean · Light".equals(choices.getItemAtPosition(i))) ocean = i;
        assertEquals("Stock colours", choices.getItemAtPosition(0));
        // "Stock colours" first, then 16 presets.
        assertEquals(1 + 16, choices.getCount());
        choices.performItemClick(null, ocean, ocean);
        CompanionApp.waitFor(() -> CompanionApp.withText(list, "Ocean · Light") != null);

        // The module's process gets the setting through its control receiver.
        FeatureFlags.themePresetId = 0;
        assertFalse(IgThemeEngine.isActive());
        List<Intent> sent = shadowOf(activity.getApplication()).getBroadcastIntents();
        // Only the most recent broadcast carries the new choice; passing it to ControlReceiver
        // shows that "Ocean · Light" is stored as id 102.
        new ControlReceiver().onReceive(activity, sent.get(sent.size() - 1));
        assertEquals(102, FeatureFlags.themePresetId);
        assertTrue(IgThemeEngine.isActive());
        assertEquals(ThemePresets.getById(102).color(ThemePreset.BACKGROUND), IgColorRemapEngine.remap(0xFFFFFFFF));
        assertIdempotent();
    }

    @Test
    public void hookedColourCallsAreThemedOnlyInThePresetsMode() throws Throwable {
        // Robolectric's host shows light mode.
        FeatureFlags.themePresetId = 114;
        IgThemeEngine.install(RuntimeEnvironment.getApplication(), getClass().getClassLoader());
        ColorDrawable cd = new ColorDrawable();
        // With light preset 114 active in the light host, white passed to setColor comes out as
        // the preset's background.
        XposedBridge.callHooked(ColorDrawable.class.getMethod("setColor", int.class), cd, 0xFFFFFFFF);
        assertEquals(ThemePresets.getById(114).color(ThemePreset.BACKGROUND), cd.getColor());

        // Drawn colours are themed too, except in the module's own dialogs.
        Method draw = ColorDrawable.class.getMethod("draw", Canvas.class);
        Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        FrameLayout dialog = new FrameLayout(RuntimeEnvironment.getApplication());
        // This tag marks a module dialog; drawables of views under it keep their colours when
        // drawn.
        dialog.setTag(R.id.tag_module_dialog_root, Boolean.TRUE);
        View row = new View(dialog.getContext()), hostRow = new View(dialog.getContext());
        dialog.addView(row);
        row.setBackground(new ColorDrawable(0xFFFFFFFF));
        hostRow.setBackground(new ColorDrawable(0xFFFFFFFF));
        XposedBridge.callHooked(draw, row.getBackground(), canvas);
        XposedBridge.callHooked(draw, hostRow.getBackground(), canvas);
        assertEquals(0xFFFFFFFF, ((ColorDrawable) row.getBackground()).getColor());
        assertEquals(cd.getColor(), ((ColorDrawable) hostRow.getBackground()).getColor());

        // Dark preset 14 under the light host puts the engine into bypass mode, so setColor keeps
        // white.
        FeatureFlags.themePresetId = 14;
        XposedBridge.callHooked(ColorDrawable.class.getMethod("setColor", int.class), cd, 0xFFFFFFFF);
        assertTrue(IgColorRemapEngine.isBypassing());
        assertEquals(0xFFFFFFFF, cd.getColor());
    }
}
