/*
 * Shows the companion's settings screen, built from a fixed catalogue of groups and rows and
 * filtered by a search field. The public static fields of FeatureFlags act as the in-process
 * settings model. loadFromCache fills them from the companion cache, rows read them by reflection,
 * and write updates the cache, then the field, then each supported host by broadcast. The folder,
 * backup and restore launchers are registered in onCreate, and their results come back to
 * onFolderPicked, backupTo and restoreFrom. rebuild flattens the groups into Items for RowAdapter,
 * whose headers count the enabled toggles.
 */
package io.github.albenix.instaeclipse2.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.gson.JsonObject;

import io.github.albenix.instaeclipse2.R;
import io.github.albenix.instaeclipse2.mods.ui.theme.ThemePreset;
import io.github.albenix.instaeclipse2.mods.ui.theme.ThemePresets;
import io.github.albenix.instaeclipse2.ui.glass.GlassCardView;
import io.github.albenix.instaeclipse2.ui.glass.IconMap;
import io.github.albenix.instaeclipse2.ui.glass.IosSwitch;
import io.github.albenix.instaeclipse2.ui.theme.CuratedPresets;
import io.github.albenix.instaeclipse2.utils.backup.SettingsRestore;
import io.github.albenix.instaeclipse2.utils.core.CommonUtils;
import io.github.albenix.instaeclipse2.utils.feature.ExtrasFeatures;
import io.github.albenix.instaeclipse2.utils.feature.FeatureFlags;
import io.github.albenix.instaeclipse2.utils.ipc.ModuleReplies;
import io.github.albenix.instaeclipse2.utils.log.ModuleLog;
import io.github.albenix.instaeclipse2.utils.toast.IeToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Features tab: the module's settings as grouped rows with a search field. Every change goes
 * through {@link #write}: the companion cache with its "__ts_" stamp, the in-process FeatureFlags
 * field, and a live update broadcast to each supported host.
 */
public class FeaturesFragment extends Fragment {

    /**
     * Neither key names a FeatureFlags field, so write keeps these coordinates only in the
     * companion cache, as strings.
     */
    static final String KEY_LAT = "spoofLat";
    static final String KEY_LNG = "spoofLng";
    /**
     * The picked tree URI is kept in the cache; the empty string means no folder is set.
     */
    static final String KEY_FOLDER = "downloaderCustomUri";
    /**
     * Prefix of the stamp stored next to each value, so the key "likeUndo" gets the long
     * "__ts_likeUndo".
     */
    private static final String TS = "__ts_";

    /**
     * Row kinds. Only TOGGLE shows a switch; every other kind shows a chevron and is handled by
     * onRowClicked.
     */
    static final int TOGGLE = 0, VALUE = 1, FOLDER = 2, FOLDER_RESET = 3, LOCATION = 4, BACKUP = 5,
            RESTORE = 6, THEME = 7;

    /** One settings row; {@code key} is the setting it shows (null for tool rows). */
    static final class Row {
        final int kind;
        final String key;
        /**
         * Both title and icon are resource ids: a string and a drawable.
         */
        final int title;
        final int icon;

        Row(int kind, String key, int title, int icon) {
            this.kind = kind;
            this.key = key;
            this.title = title;
            this.icon = icon;
        }
    }

    /** A titled group of rows. */
    static final class Group {
        final int title;
        final List<Row> rows = new ArrayList<>();

        Group(int title) {
            this.title = title;
        }

        /**
         * Returns this so a group is built as one chain of calls.
         */
        Group toggle(String key, int title, int icon) {
            rows.add(new Row(TOGGLE, key, title, icon));
            return this;
        }

        Group row(int kind, String key, int title, int icon) {
            rows.add(new Row(kind, key, title, icon));
            return this;
        }
    }

    /** The whole list: every boolean setting, the value rows, Extras, location and the tools. */
    static List<Group> catalogue() {
        // The list order here is the order on screen; each fragment builds its own copy through
        // the groups field.
        List<Group> groups = new ArrayList<>();
        int chat = R.drawable.ic_ui_chat;
        groups.add(new Group(R.string.feat_group_privacy)
                .toggle("hideSpecificChats", R.string.ig_dialog_misc_hide_chats, chat)
                .toggle("showHideChatButton", R.string.ie_show_hide_button, chat)
                .toggle("keepUnsentMessages", R.string.ig_dialog_ghost_keep_unsent, chat)
                .toggle("showDeletedMessagesButton", R.string.ie_show_deleted_button, chat)
                .toggle("keepEditHistory", R.string.ig_feat_edit_history, chat)
                .toggle("readReceiptChats", R.string.ig_feat_read_receipt_chats, chat)
                .toggle("bulkUnsend", R.string.ig_dialog_bulk_unsend, chat)
                .toggle("translateMessages", R.string.ig_dialog_translate_messages, chat));
        int dl = R.drawable.ic_ui_download;
        groups.add(new Group(R.string.feat_group_media)
                .toggle("enableVoiceDownload", R.string.ig_feat_voice_download, dl)
                .toggle("enableDmMediaDownload", R.string.ig_dialog_downloader_dm_media, dl)
                .toggle("offerAudioDownload", R.string.ig_dialog_downloader_offer_audio, dl)
                .toggle("downloaderUseOriginal", R.string.ie_downloader_use_original, dl)
                .toggle("downloaderCompatibility", R.string.ie_download_compatibility, dl)
                .toggle("downloaderAllowFallback", R.string.ie_download_fallback, dl)
                .toggle("downloaderUsernameFolder", R.string.ig_dialog_downloader_username_subfolder, dl)
                .row(VALUE, "downloaderQualityMaxShortSide", R.string.ie_download_quality, R.drawable.ic_ui_tune)
                .row(FOLDER, KEY_FOLDER, R.string.feat_download_folder, R.drawable.ic_ui_folder)
                .row(FOLDER_RESET, KEY_FOLDER, R.string.feat_downloader_reset_folder, R.drawable.ic_ui_trash)
                .toggle("uploadInstants", R.string.ig_dialog_misc_upload_instants, dl)
                .toggle("maxUploadQuality", R.string.ig_feat_max_upload_quality, dl));
        int feed = R.drawable.ic_ui_sparkle;
        groups.add(new Group(R.string.feat_group_social)
                .toggle("exactTimestamps", R.string.ig_dialog_misc_exact_timestamps, feed)
                .row(VALUE, "exactTimestampFormat", R.string.ig_timestamp_format, R.drawable.ic_ui_timer)
                .toggle("expandCaptions", R.string.ig_dialog_clean_feed_expand_captions, feed)
                .toggle("hideCommunityNotes", R.string.ig_dialog_clean_feed_hide_community_notes, feed)
                .toggle("followListExport", R.string.ig_feat_follow_export, feed)
                .toggle("followersHistory", R.string.ig_feat_followers_history, feed)
                .toggle("likeUndo", R.string.ig_dialog_misc_like_undo, feed)
                .toggle("openLinksExternally", R.string.ig_dialog_open_links_externally, feed)
                .toggle("profileFollowsYouLabel", R.string.ig_dialog_misc_profile_follows_label, feed)
                .toggle("savedOnProfile", R.string.ig_feat_saved_on_profile, feed)
                .toggle("storyLinks", R.string.ig_feat_story_links, feed)
                .toggle("storyViewerSearch", R.string.ig_feat_viewer_search, feed));
        int look = R.drawable.ic_ui_palette;
        groups.add(new Group(R.string.feat_group_appearance)
                .row(THEME, "themePresetId", R.string.ig_dialog_menu_theme, look)
                .toggle("fancyBioFont", R.string.ig_dialog_fancy_bio_font, look)
                .toggle("hideNotesTray", R.string.ig_feat_hide_notes, look)
                .toggle("hideShareCreateGroup", R.string.ig_dialog_misc_hide_share_create_group, look)
                .toggle("hideThreadsButton", R.string.ig_feat_hide_threads, look)
                .toggle("hideDmBlend", R.string.ig_feat_hide_blend, look));
        Group extras = new Group(R.string.ig_dialog_menu_extras);
        // Extras rows come from ExtrasFeatures.ALL, with each entry's icon mapped through
        // IconMap.ui.
        for (ExtrasFeatures.Entry e : ExtrasFeatures.ALL) extras.toggle(e.flag, e.label, IconMap.ui(e.icon));
        groups.add(extras);
        groups.add(new Group(R.string.ig_dialog_menu_location)
                .row(LOCATION, KEY_LAT, R.string.ig_dialog_location_spoof_enable, R.drawable.ic_ui_map_pin));
        groups.add(new Group(R.string.feat_group_tools)
                .row(BACKUP, null, R.string.ig_dialog_backup_settings, R.drawable.ic_ui_save)
                .row(RESTORE, null, R.string.ig_dialog_restore_settings, R.drawable.ic_ui_restart));
        return groups;
    }

    // ─── Settings store ─────────────────────────────────────────────────────────────────────

    /** The public static, non-final boolean, int and String fields of FeatureFlags (the settings). */
    private static List<Field> settingFields() {
        List<Field> out = new ArrayList<>();
        // getFields returns public fields only. Static finals and any type other than boolean, int
        // or String are dropped, so such fields are never loaded, counted or backed up.
        for (Field f : FeatureFlags.class.getFields()) {
            int m = f.getModifiers();
            Class<?> t = f.getType();
            if (Modifier.isStatic(m) && !Modifier.isFinal(m)
                    && (t == boolean.class || t == int.class || t == String.class)) out.add(f);
        }
        return out;
    }

    /** Copies the companion cache into this process's FeatureFlags; absent keys keep their value. */
    static void loadFromCache(Context ctx) {
        // A cached value whose type does not match its field is ignored by setField; for example,
        // a String stored under a boolean field's name leaves that field unchanged.
        Map<String, ?> stored = CommonUtils.companionCache(ctx).getAll();
        for (Field f : settingFields()) {
            Object v = stored.get(f.getName());
            if (v != null) setField(f, v);
        }
    }

    /** How many boolean settings are on (Home's features row). */
    public static int enabledCount(Context ctx) {
        // Reloads first, so the count follows the cache rather than whatever the fields last held.
        loadFromCache(ctx);
        int on = 0;
        for (Field f : settingFields()) {
            try {
                // Only boolean settings are counted; int and String settings never add to the
                // total.
                if (f.getType() == boolean.class && f.getBoolean(null)) on++;
            } catch (IllegalAccessException ignored) {
            }
        }
        return on;
    }

    /**
     * Types must match exactly: a Long for an int field, or an Integer for a boolean field,
     * changes nothing. Access errors are swallowed.
     */
    private static void setField(Field f, Object v) {
        try {
            if (f.getType() == boolean.class && v instanceof Boolean) f.setBoolean(null, (Boolean) v);
            else if (f.getType() == int.class && v instanceof Integer) f.setInt(null, (Integer) v);
            else if (f.getType() == String.class && v instanceof String) f.set(null, v);
        } catch (IllegalAccessException ignored) {
        }
    }

    @Nullable
    private static Object fieldValue(String key) {
        try {
            return FeatureFlags.class.getField(key).get(null);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    /**
     * Stores one setting the way the module expects: the value and its "__ts_" stamp in one edit of
     * the companion cache (CompanionSync pulls only newer stamps), the FeatureFlags field, and the
     * live update broadcast to every supported host with the same stamp as "ts" (the control
     * receiver checks it with ModuleReplies.isPreferenceUpdate and marks the stamp applied). The
     * folder URI stays in the companion: no broadcast.
     */
    static void write(Context ctx, String key, Object value) {
        SharedPreferences.Editor edit = CommonUtils.companionCache(ctx).edit();
        // Boolean and Integer keep their type. Anything else, a Double included, is stored through
        // String.valueOf, so a null value becomes the text "null".
        if (value instanceof Boolean) edit.putBoolean(key, (Boolean) value);
        else if (value instanceof Integer) edit.putInt(key, (Integer) value);
        else edit.putString(key, String.valueOf(value));
        long ts = System.currentTimeMillis();
        // The value and its stamp go into one edit, so both change together in the cache; apply
        // writes to disk in the background.
        edit.putLong(TS + key, ts).apply();
        try {
            // The cache is updated before the field, so a failure to set the field still leaves
            // the value stored.
            setField(FeatureFlags.class.getField(key), value);
        } catch (NoSuchFieldException notAField) {
            // spoofLat/spoofLng and the folder URI live only in the cache
        }
        // The folder key returns here, after the cache is written and before any broadcast.
        if (KEY_FOLDER.equals(key)) return;
        // setPackage limits each broadcast to one package, so each supported host gets its own
        // copy with the same key, value and stamp.
        for (String pkg : CommonUtils.SUPPORTED_PACKAGES) {
            Intent update = new Intent(SettingsRestore.actionFor(value)).setPackage(pkg).putExtra("key", key)
                    .putExtra("ts", ts);
            // The value extra has the same type as the cached value, so the receiver gets a
            // boolean, an int or a String.
            if (value instanceof Boolean) update.putExtra("value", (Boolean) value);
            else if (value instanceof Integer) update.putExtra("value", (Integer) value);
            else update.putExtra("value", String.valueOf(value));
            ctx.sendBroadcast(update);
        }
    }

    /** Called by {@link ApplyLocation} (the location row). */
    static void applyLocation(FeaturesFragment f, double lat, double lng) {
        // The static form lets ApplyLocation reach the private instance method below.
        f.applyLocation(lat, lng);
    }

    private void applyLocation(double lat, double lng) {
        Context ctx = getContext();
        // A detached fragment has no context, and then nothing is written.
        if (ctx == null) return;
        // Two separate writes, so latitude and longitude each get their own stamp.
        write(ctx, KEY_LAT, Double.toString(lat));
        write(ctx, KEY_LNG, Double.toString(lng));
        rebuild();
    }

    // ─── Screen ─────────────────────────────────────────────────────────────────────────────

    private final List<Group> groups = catalogue();
    private final RowAdapter adapter = new RowAdapter();
    /**
     * The raw search text; rebuild trims it and lower-cases it before matching.
     */
    private String query = "";
    private ActivityResultLauncher<Uri> folderLauncher;
    private ActivityResultLauncher<String> backupLauncher;
    private ActivityResultLauncher<String[]> restoreLauncher;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The ActivityResult API requires registration before the fragment reaches STARTED, so
        // these launchers cannot be created in a click handler.
        folderLauncher = registerForActivityResult(new ActivityResultContracts.OpenDocumentTree(),
                this::onFolderPicked);
        backupLauncher = registerForActivityResult(
                new ActivityResultContracts.CreateDocument("application/json"), this::backupTo);
        restoreLauncher = registerForActivityResult(new ActivityResultContracts.OpenDocument(),
                this::restoreFrom);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_features, container, false);
        RecyclerView list = v.findViewById(R.id.recycler_features);
        list.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        // No item animations; every rebuild replaces the whole list through notifyDataSetChanged.
        list.setItemAnimator(null);
        list.setAdapter(adapter);
        ((EditText) v.findViewById(R.id.et_search)).addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override public void afterTextChanged(Editable s) {
                // Each edit of the search field rebuilds the list at once.
                query = s.toString();
                rebuild();
            }
        });
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The module may have pushed its own edits into the cache meanwhile (PrefsSyncProvider).
        loadFromCache(requireContext());
        // Runs after the reload, so the rows show the values just read from the cache.
        rebuild();
    }

    /** Rebuilds the shown list from the catalogue, the search text and the stored values. */
    private void rebuild() {
        Context ctx = getContext();
        if (ctx == null) return;
        // For example, " Hide " becomes "hide" and matches every title that contains "hide" in any
        // case.
        String q = query.trim().toLowerCase(Locale.ROOT);
        boolean folderSet = !folder(ctx).isEmpty();
        List<Item> items = new ArrayList<>();
        for (Group g : groups) {
            List<Row> match = new ArrayList<>();
            for (Row r : g.rows) {
                // The reset row is dropped when no folder is set. Because it is skipped before
                // matching, it also takes no place in pos or size.
                if (r.kind == FOLDER_RESET && !folderSet) continue;
                if (q.isEmpty() || getString(r.title).toLowerCase(Locale.ROOT).contains(q)) match.add(r);
            }
            // A group with no matching row is left out completely, header included.
            if (match.isEmpty()) continue;
            // A header is an Item with a null row.
            items.add(new Item(g, null, 0, 0));
            // Each row's place in its group drives the card segment; three matches give pos 0, 1
            // and 2, each with size 3.
            for (int i = 0; i < match.size(); i++) items.add(new Item(g, match.get(i), i, match.size()));
        }
        // With no match at all, one Item with a null group is added, and bindHeader shows the
        // no-results text for it.
        if (items.isEmpty()) items.add(new Item(null, null, 0, 0));
        adapter.setItems(items);
    }

    private static String folder(Context ctx) {
        return CommonUtils.companionCache(ctx).getString(KEY_FOLDER, "");
    }

    /** Subtitle of a non-toggle row: its current value or what a tap does. */
    private String subtitle(Row r) {
        Context ctx = requireContext();
        switch (r.kind) {
            case VALUE: {
                Object v = fieldValue(r.key);
                // For example, downloaderQualityMaxShortSide set to 0 shows the quality hint,
                // while 1080 shows "1080".
                if (Integer.valueOf(0).equals(v)) return getString(R.string.ie_download_quality_hint);
                return String.valueOf(v);
            }
            case FOLDER: {
                String uri = folder(ctx);
                if (uri.isEmpty()) return getString(R.string.feat_downloader_set_folder);
                String shown = uri;
                try {
                    // A URI that is not a document tree makes this throw, and the raw string is
                    // shown instead.
                    shown = DocumentsContract.getTreeDocumentId(Uri.parse(uri));
                } catch (RuntimeException notATree) {
                    // show the raw URI
                }
                return getString(R.string.feat_downloader_selected, shown);
            }
            case LOCATION: {
                SharedPreferences prefs = CommonUtils.companionCache(ctx);
                String lat = prefs.getString(KEY_LAT, "");
                String lng = prefs.getString(KEY_LNG, "");
                // Both coordinates must be stored; with only one, the row reads as unset.
                return lat.isEmpty() || lng.isEmpty() ? getString(R.string.ig_dialog_location_unset)
                        : getString(R.string.ig_dialog_location_current, lat, lng);
            }
            case THEME:
                // Read from the field, which onResume reloaded from the cache.
                return themeName(FeatureFlags.themePresetId);
            case BACKUP:
                return getString(R.string.tool_backup_sub);
            case RESTORE:
                return getString(R.string.tool_restore_sub);
            default:
                return "";
        }
    }

    void onToggle(Row r, boolean on) {
        Context ctx = getContext();
        // Nothing is written when the field already holds this value, so a switch event that
        // repeats the stored state creates no new stamp and sends no broadcast.
        if (ctx == null || Boolean.valueOf(on).equals(fieldValue(r.key))) return;
        write(ctx, r.key, on);
        // Only header items are rebound so their counts update; the toggled row is left alone
        // because its switch already shows the new state.
        adapter.refreshHeaders();
    }

    void onRowClicked(Row r) {
        switch (r.kind) {
            case VALUE:
                editValue(r);
                break;
            case FOLDER:
                try {
                    // Passes no starting folder. When no app can handle the picker, launch throws
                    // a RuntimeException and the failure is only logged.
                    folderLauncher.launch(null);
                } catch (RuntimeException noPicker) {
                    ModuleLog.line("(IE) Features: no folder picker: " + noPicker);
                }
                break;
            case FOLDER_RESET:
                resetFolder();
                break;
            case LOCATION:
                editLocation();
                break;
            case THEME:
                pickTheme();
                break;
            case BACKUP:
                // The name carries the current time as year, month, day, hour, minute and second;
                // Locale.US keeps the digits ASCII.
                backupLauncher.launch("settings-backup-"
                        + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date()) + ".json");
                break;
            case RESTORE:
                // text/plain and octet-stream are accepted as well, so a backup saved under
                // another type can still be picked.
                restoreLauncher.launch(new String[]{"application/json", "text/plain", "application/octet-stream"});
                break;
            default:
                break;
        }
    }

    /** A dialog with one text field; the value rows (String and int settings) use it. */
    private void editValue(Row r) {
        Object current = fieldValue(r.key);
        // The current field value decides the editor: an Integer gets a number keyboard, anything
        // else plain text.
        boolean number = current instanceof Integer;
        EditText input = new EditText(requireContext());
        input.setInputType(number ? InputType.TYPE_CLASS_NUMBER : InputType.TYPE_CLASS_TEXT);
        input.setSingleLine(true);
        input.setText(String.valueOf(current));
        new MaterialAlertDialogBuilder(requireContext())
                .setTitle(r.title)
                .setView(padded(input))
                .setPositiveButton(android.R.string.ok, (d, w) -> applyValue(r, input.getText().toString().trim()))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void applyValue(Row r, String text) {
        Context ctx = requireContext();
        Object value;
        // The type is checked again when OK is pressed, from the field as it is then.
        boolean number = fieldValue(r.key) instanceof Integer;
        try {
            if (number) {
                // NumberFormatException extends IllegalArgumentException, so text that is not a
                // number lands in the same catch. For example, "abc" and "-5" both show the toast,
                // while "0" and "1080" are written.
                int n = Integer.parseInt(text);
                if (n < 0) throw new IllegalArgumentException("negative");
                value = n;
            } else {
                // SimpleDateFormat rejects a broken pattern here rather than in the host's hook.
                new SimpleDateFormat(text, Locale.US);
                // An empty pattern is a valid SimpleDateFormat, so it is rejected separately.
                if (text.isEmpty()) throw new IllegalArgumentException("empty");
                value = text;
            }
        } catch (IllegalArgumentException bad) {
            // The toast matches the kind of value: the quality hint for numbers, the
            // invalid-format text for patterns.
            IeToast.makeText(ctx, number ? R.string.ie_download_quality_hint
                    : R.string.ig_timestamp_format_invalid, Toast.LENGTH_SHORT).show();
            return;
        }
        write(ctx, r.key, value);
        rebuild();
    }

    /** Asks for "latitude, longitude"; valid coordinates go through {@link ApplyLocation}. */
    private void editLocation() {
        EditText input = new EditText(requireContext());
        input.setSingleLine(true);
        input.setHint(R.string.ig_dialog_location_pick);
        new MaterialAlertDialogBuilder(requireContext())
                .setTitle(R.string.ig_dialog_menu_location)
                .setView(padded(input))
                .setPositiveButton(android.R.string.ok, (d, w) -> {
                    // Input that does not parse closes the dialog with nothing written.
                    double[] ll = parseLocation(input.getText().toString());
                    if (ll != null) new ApplyLocation(this, ll[0], ll[1]).run();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /** A host theme's name with its mode ("Ocean · Dark"), or the stock-colours label for 0. */
    private String themeName(int presetId) {
        ThemePreset p = ThemePresets.getById(presetId);
        // A null preset, which the stock id 0 gives, shows the stock-colours label.
        if (p == null) return getString(R.string.theme_light_stock);
        // nameIndex selects from the theme_preset_names array, and the mode label is added after "
        // · ".
        return getResources().getStringArray(R.array.theme_preset_names)[p.nameIndex] + " · "
                + getString(p.light ? R.string.theme_light_mode : R.string.theme_dark_mode);
    }

    /** Stock colours, then the curated dark and light presets; the pick is the themePresetId setting. */
    private void pickTheme() {
        int current = FeatureFlags.themePresetId;
        List<Integer> ids = new ArrayList<>();
        // Id 0 comes first, for stock colours; then the dark presets, then the light ones, each
        // list taken from CuratedPresets.forMode with the current id.
        ids.add(0);
        for (boolean light : new boolean[]{false, true}) {
            for (ThemePreset p : CuratedPresets.forMode(light, current)) ids.add(p.id);
        }
        String[] names = new String[ids.size()];
        for (int i = 0; i < names.length; i++) names[i] = themeName(ids.get(i));
        new MaterialAlertDialogBuilder(requireContext())
                .setTitle(R.string.ig_dialog_menu_theme)
                .setSingleChoiceItems(names, Math.max(0, ids.indexOf(current)), (d, which) -> {
                    // A tap dismisses the dialog and writes the choice at once; there is no OK
                    // button.
                    d.dismiss();
                    write(requireContext(), "themePresetId", ids.get(which));
                    rebuild();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /** "lat, lng" (comma, semicolon or spaces between) within range, else null. */
    @Nullable
    static double[] parseLocation(String text) {
        // Trimming first keeps the split from producing an empty first part. For example, " 48.85
        // ,  2.35" becomes two parts, while "48.85" alone gives one part and returns null.
        String[] parts = text.trim().split("[,;\\s]+");
        if (parts.length != 2) return null;
        try {
            double lat = Double.parseDouble(parts[0]);
            double lng = Double.parseDouble(parts[1]);
            // The bounds are inclusive, so 90 and -180 pass while 90.1 fails. "NaN" parses as a
            // number but fails no comparison, so it is checked separately; infinities fail the
            // range test.
            if (Math.abs(lat) > 90 || Math.abs(lng) > 180 || Double.isNaN(lat) || Double.isNaN(lng)) return null;
            return new double[]{lat, lng};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private View padded(View input) {
        android.widget.FrameLayout box = new android.widget.FrameLayout(requireContext());
        // 20 dp converted to pixels, for example 60 px at density 3.
        int pad = Math.round(20 * getResources().getDisplayMetrics().density);
        // Half the padding on top and none below.
        box.setPadding(pad, pad / 2, pad, 0);
        box.addView(input);
        return box;
    }

    private void onFolderPicked(@Nullable Uri uri) {
        Context ctx = getContext();
        // A cancelled picker delivers null, and nothing changes.
        if (uri == null || ctx == null) return;
        try {
            // The companion writes the downloads, so the companion keeps the grant across restarts.
            ctx.getContentResolver().takePersistableUriPermission(uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } catch (RuntimeException notPersistable) {
            ModuleLog.line("(IE) Features: folder grant not kept: " + notPersistable);
        }
        // Goes only to the cache, because write returns before any broadcast for this key.
        write(ctx, KEY_FOLDER, uri.toString());
        rebuild();
    }

    private void resetFolder() {
        Context ctx = requireContext();
        String uri = folder(ctx);
        try {
            // The grant is released only when a folder is stored; a grant that is not held throws,
            // and the catch absorbs it.
            if (!uri.isEmpty()) ctx.getContentResolver().releasePersistableUriPermission(Uri.parse(uri),
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } catch (RuntimeException notHeld) {
            // nothing to release
        }
        // The empty string makes folder() report no folder, which hides the reset row on the
        // rebuild.
        write(ctx, KEY_FOLDER, "");
        rebuild();
    }

    /** The backup file: {"settings":{…}} with every FeatureFlags setting and the location. */
    static String backupJson(Context ctx) {
        // Reloads first, so the backup reflects the cache. A String field holding null fails every
        // instanceof test and is left out.
        loadFromCache(ctx);
        JsonObject settings = new JsonObject();
        for (Field f : settingFields()) {
            Object v = fieldValue(f.getName());
            if (v instanceof Boolean) settings.addProperty(f.getName(), (Boolean) v);
            else if (v instanceof Integer) settings.addProperty(f.getName(), (Integer) v);
            else if (v instanceof String) settings.addProperty(f.getName(), (String) v);
        }
        SharedPreferences prefs = CommonUtils.companionCache(ctx);
        for (String key : new String[]{KEY_LAT, KEY_LNG}) {
            String v = prefs.getString(key, "");
            // Coordinates are added only when stored, so the output looks like
            // {"settings":{"likeUndo":true,"spoofLat":"48.8",…}}.
            if (!v.isEmpty()) settings.addProperty(key, v);
        }
        JsonObject root = new JsonObject();
        root.add("settings", settings);
        return root.toString();
    }

    private void backupTo(@Nullable Uri uri) {
        Context ctx = getContext();
        if (uri == null || ctx == null) return;
        // Mode "wt" truncates the file, so a shorter backup does not leave the tail of an older
        // one.
        try (OutputStream out = ctx.getContentResolver().openOutputStream(uri, "wt")) {
            if (out == null) throw new java.io.IOException("no stream");
            out.write(backupJson(ctx).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            ModuleLog.line("(IE) Features: backup failed: " + e);
            IeToast.makeText(ctx, R.string.ig_dialog_backup_failed, Toast.LENGTH_SHORT).show();
        }
    }

    private void restoreFrom(@Nullable Uri uri) {
        Context ctx = getContext();
        if (uri == null || ctx == null) return;
        Map<String, Object> restored;
        try (InputStream in = ctx.getContentResolver().openInputStream(uri)) {
            if (in == null) throw new java.io.IOException("no stream");
            // A backup is small; a file past the config cap is not one.
            byte[] bytes = in.readNBytes(ModuleReplies.MAX_CONFIG_CHARS + 1);
            if (bytes.length > ModuleReplies.MAX_CONFIG_CHARS) throw new IllegalArgumentException("too large");
            restored = SettingsRestore.parse(new String(bytes, StandardCharsets.UTF_8));
        } catch (Exception e) {
            ModuleLog.line("(IE) Features: restore failed: " + e);
            IeToast.makeText(ctx, R.string.ig_toast_restore_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        // Each restored entry goes through write on its own, so every key gets its own stamp and
        // broadcast. Keys that are not fields are stored only in the cache.
        for (Map.Entry<String, Object> e : restored.entrySet()) write(ctx, e.getKey(), e.getValue());
        rebuild();
        IeToast.makeText(ctx, R.string.ig_toast_settings_restored, Toast.LENGTH_SHORT).show();
    }

    // ─── List ───────────────────────────────────────────────────────────────────────────────

    /** A shown line: a group header (row null), a row at {@code pos} of {@code size}, or no results. */
    static final class Item {
        final Group group;
        final Row row;
        final int pos;
        final int size;

        Item(Group group, Row row, int pos, int size) {
            this.group = group;
            this.row = row;
            this.pos = pos;
            this.size = size;
        }
    }

    private static final int TYPE_HEADER = 0, TYPE_ROW = 1;

    final class RowAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        List<Item> items = new ArrayList<>();

        @SuppressLint("NotifyDataSetChanged")
        void setItems(List<Item> next) {
            items = next;
            notifyDataSetChanged();
        }

        /** Header counts follow the toggles. */
        void refreshHeaders() {
            // Every item with a null row is rebound, the no-results item included.
            for (int i = 0; i < items.size(); i++) if (items.get(i).row == null) notifyItemChanged(i);
        }

        @Override public int getItemCount() {
            return items.size();
        }

        @Override public int getItemViewType(int position) {
            return items.get(position).row == null ? TYPE_HEADER : TYPE_ROW;
        }

        @NonNull
        @Override public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int type) {
            View v = LayoutInflater.from(parent.getContext()).inflate(
                    type == TYPE_HEADER ? R.layout.item_feature_header : R.layout.item_feature, parent, false);
            // A bare holder: the views are looked up again on each bind.
            return new RecyclerView.ViewHolder(v) { };
        }

        @Override public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            Item item = items.get(position);
            View v = holder.itemView;
            if (item.row == null) {
                bindHeader(v, item.group);
                return;
            }
            Row r = item.row;
            ((GlassCardView) v.findViewById(R.id.card_view)).setSegment(item.pos, item.size);
            ((ImageView) v.findViewById(R.id.iv_icon)).setImageResource(r.icon);
            ((TextView) v.findViewById(R.id.tv_title)).setText(r.title);
            TextView sub = v.findViewById(R.id.tv_subtitle);
            // Toggle rows never show a subtitle.
            String subtitle = r.kind == TOGGLE ? "" : subtitle(r);
            sub.setText(subtitle);
            sub.setVisibility(subtitle.isEmpty() ? View.GONE : View.VISIBLE);
            IosSwitch sw = v.findViewById(R.id.sw_toggle);
            boolean toggle = r.kind == TOGGLE;
            sw.setVisibility(toggle ? View.VISIBLE : View.GONE);
            v.findViewById(R.id.iv_chevron).setVisibility(toggle ? View.GONE : View.VISIBLE);
            // The old listener is cleared before setChecked, so binding a recycled view does not
            // call onToggle with another row's key.
            sw.setOnCheckedChangeListener(null);
            if (toggle) {
                sw.setChecked(Boolean.TRUE.equals(fieldValue(r.key)));
                // The switch jumps to its new state instead of animating during the bind.
                sw.jumpDrawablesToCurrentState();
                sw.setOnCheckedChangeListener((b, on) -> onToggle(r, on));
            }
            View body = ((ViewGroup) v.findViewById(R.id.card_view)).getChildAt(0);
            // A tap on the card body flips a toggle through its switch, which then calls onToggle;
            // other rows go to onRowClicked.
            body.setOnClickListener(x -> {
                if (r.kind == TOGGLE) sw.toggle();
                else onRowClicked(r);
            });
        }

        private void bindHeader(View v, @Nullable Group g) {
            TextView title = v.findViewById(R.id.tv_header_title);
            TextView count = v.findViewById(R.id.tv_header);
            if (g == null) {
                title.setText(R.string.feat_search_no_results);
                count.setText("");
                return;
            }
            title.setText(g.title);
            int on = 0;
            // Counts every toggle in the group, including toggles the search currently hides.
            for (Row r : g.rows) if (r.kind == TOGGLE && Boolean.TRUE.equals(fieldValue(r.key))) on++;
            // Shows no count when nothing in the group is on.
            count.setText(on > 0 ? getString(R.string.feat_count_on, on) : "");
        }
    }
}
