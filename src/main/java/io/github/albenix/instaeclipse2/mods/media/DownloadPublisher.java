/*
 * Publishes a finished temporary download into user-visible storage by one of three routes:
 * writing directly into a folder path, adding a MediaStore item on Android 10 and later, or
 * writing into a Storage Access Framework tree. The save overloads read the settings and pick the
 * route. Each route copies through DownloadFiles and deletes what it created if the copy fails or
 * is cancelled. An optional per-user subfolder uses the sanitized username.
 */
package io.github.albenix.instaeclipse2.mods.media;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.documentfile.provider.DocumentFile;

import io.github.albenix.instaeclipse2.utils.core.CommonUtils;
import io.github.albenix.instaeclipse2.utils.download.DownloadEngine;
import io.github.albenix.instaeclipse2.utils.feature.FeatureFlags;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

final class DownloadPublisher {

    /**
     * These are the top-level folder names that mediaStorePath keeps as they are; any other custom
     * folder is nested under Download.
     */
    private static final Set<String> MEDIA_ROOTS = new HashSet<>(Arrays.asList(
            "Download", "Downloads", "Pictures", "DCIM", "Movies", "Music", "Ringtones", "Alarms", "Notifications",
            Environment.DIRECTORY_PODCASTS, Environment.DIRECTORY_AUDIOBOOKS));

    static void save(Context context, File temp, String name, String mime, String username,
            DownloadEngine.Cancellation cancellation) throws Exception {
        // Takes the custom path and username-folder setting from FeatureFlags; this overload never
        // takes the SAF route.
        save(context, temp, name, mime, username, FeatureFlags.downloaderCustomPath,
                FeatureFlags.downloaderUsernameFolder, cancellation);
    }

    static void saveFrame(Context context, File temp, String name, String username,
            DownloadEngine.Cancellation cancellation) throws Exception {
        // Frames read their settings from the companion preference cache instead, and a stored SAF
        // tree URI wins over the custom path.
        SharedPreferences prefs = CommonUtils.companionCache(context);
        String safUri = prefs.getString("downloaderCustomUri", "");
        boolean usernameFolder = prefs.getBoolean("downloaderUsernameFolder", false);
        if (!safUri.isEmpty()) {
            saveToSaf(context, temp, name, "image/png", safUri, username, usernameFolder, cancellation);
            return;
        }
        save(context, temp, name, "image/png", username, prefs.getString("downloaderCustomPath", ""),
                usernameFolder, cancellation);
    }

    static void save(Context context, File temp, String name, String mime, String username, String customPath,
            boolean usernameFolder, DownloadEngine.Cancellation cancellation) throws Exception {
        DownloadFiles.check(cancellation);
        if (!customPath.isEmpty() && !customPath.startsWith("content://")) {
            try { saveRaw(context, temp, new File(customPath), name, mime, username, usernameFolder, cancellation); return; }
            catch (IOException ignored) { DownloadFiles.check(cancellation); }
        }
        // Before Android 10 the file goes straight into an Eclipse2 folder at the root of external
        // storage.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            saveRaw(context, temp, new File(Environment.getExternalStorageDirectory(), "Eclipse2"), name, mime, username, usernameFolder, cancellation);
            return;
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
        String relativePath = mediaStorePath(customPath, Environment.getExternalStorageDirectory().getAbsolutePath(), DownloadFiles.segment(username, 64), usernameFolder);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
        // IS_PENDING keeps the item hidden until the copy finishes and the flag is cleared below.
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);
        // The Downloads collection takes only paths under Download; a folder under another media
        // root (Pictures, DCIM, Movies, Music...) goes into the collection of the file's type.
        Uri collection = (relativePath + "/").startsWith(Environment.DIRECTORY_DOWNLOADS + "/") ? MediaStore.Downloads.EXTERNAL_CONTENT_URI
                : mime.startsWith("video/") ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                : mime.startsWith("audio/") ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        Uri uri = context.getContentResolver().insert(collection, values);
        if (uri == null) throw new IOException("Cannot create gallery item");
        try {
            try (OutputStream output = context.getContentResolver().openOutputStream(uri)) {
                if (output == null) throw new IOException("Cannot write gallery item");
                DownloadFiles.copy(temp, output, cancellation);
            }
            DownloadFiles.check(cancellation);
            values.clear();
            values.put(MediaStore.MediaColumns.IS_PENDING, 0);
            // Publishing must update exactly one row; any other count counts as failure.
            if (context.getContentResolver().update(uri, values, null, null) != 1) {
                throw new IOException("Cannot publish gallery item");
            }
        } catch (Throwable error) {
            context.getContentResolver().delete(uri, null, null);
            throw error;
        }
    }

    /**
     * Copies into a hidden pending file inside the target folder and syncs it. It then reserves a
     * free final name and renames the pending file onto it, so the final name appears only after
     * the full copy is on disk. The finally block deletes whatever pending file is left.
     */
    private static void saveRaw(Context context, File temp, File directory, String name, String mime,
            String username, boolean usernameFolder, DownloadEngine.Cancellation cancellation) throws IOException {
        if (usernameFolder && username != null && !username.isEmpty()) directory = new File(directory, DownloadFiles.segment(username, 64));
        if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("Cannot create download folder");
        File pending = File.createTempFile(".ie_pending_", ".tmp", directory);
        try {
            try (FileOutputStream output = new FileOutputStream(pending)) {
                DownloadFiles.copy(temp, output, cancellation);
                output.getFD().sync();
            }
            DownloadFiles.check(cancellation);
            File destination = new File(directory, name);
            // On a name clash, try name_1, name_2, ... before the extension.
            for (int number = 1; !destination.createNewFile(); number++) {
                // createNewFile reserves a name. For "photo.jpg" the tries are photo_1.jpg,
                // photo_2.jpg and so on, and a name with no dot such as "clip" gets clip_1. The
                // loop gives up once photo_1000.jpg is also taken.
                if (number > 1000) throw new IOException("Too many duplicate filenames");
                int dot = name.lastIndexOf('.');
                destination = new File(directory, (dot < 0 ? name : name.substring(0, dot)) + "_" + number + (dot < 0 ? "" : name.substring(dot)));
            }
            if (!pending.renameTo(destination)) {
                // Deleting the reserved empty placeholder leaves no stray file when the rename
                // fails.
                destination.delete();
                throw new IOException("Cannot publish downloaded file");
            }
            // Direct writes are reported to the media scanner so the gallery picks them up.
            MediaScannerConnection.scanFile(context, new String[]{destination.getAbsolutePath()}, new String[]{mime}, null);
        } finally {
            pending.delete();
        }
    }

    /**
     * Builds the MediaStore RELATIVE_PATH. With root "/storage/emulated/0", the custom path
     * "/storage/emulated/0/Pictures/IG" gives "Pictures/IG" and "/storage/emulated/0/MyApp" gives
     * "Download/MyApp". An empty path or one outside the root keeps "Download/Eclipse2", and a
     * username folder appends "/bob".
     */
    static String mediaStorePath(String customPath, String externalRoot, String safeUsername, boolean usernameFolder) {
        String path = "Download/Eclipse2";
        if (!customPath.isEmpty() && !customPath.startsWith("content://") && customPath.startsWith(externalRoot + "/")) {
            path = customPath.substring(externalRoot.length() + 1);
            String root = path.split("/")[0];
            if (!MEDIA_ROOTS.contains(root)) path = "Download/" + path;
        }
        return usernameFolder && safeUsername != null && !safeUsername.isEmpty() ? path + "/" + safeUsername : path;
    }

    static Uri saveToSaf(Context context, File temp, String name, String mime, String treeUri,
            String username, boolean usernameFolder,
            DownloadEngine.Cancellation cancellation) throws Exception {
        DownloadFiles.check(cancellation);
        DocumentFile directory = DocumentFile.fromTreeUri(context, Uri.parse(treeUri));
        if (directory == null || !directory.canWrite()) throw new IOException("SAF folder not writable — was the permission revoked?");

        if (usernameFolder && username != null && !username.isEmpty()) {
            String safeUsername = DownloadFiles.segment(username, 64);
            DocumentFile existing = directory.findFile(safeUsername);
            // A folder with that name that already exists is reused. A missing name, or one held
            // by a plain file, leads to createDirectory.
            directory = (existing != null && existing.isDirectory()) ? existing : directory.createDirectory(safeUsername);
            if (directory == null) throw new IOException("Cannot create username sub-folder");
        }

        DocumentFile destination = directory.createFile(mime, name);
        if (destination == null) throw new IOException("SAF createFile returned null");
        boolean complete = false;
        try {
            try (OutputStream output = context.getContentResolver().openOutputStream(destination.getUri())) {
                if (output == null) throw new IOException("SAF openOutputStream returned null");
                DownloadFiles.copy(temp, output, cancellation);
            }
            DownloadFiles.check(cancellation);
            long size = destination.length();
            // A reported size of zero is not compared, so only a positive size that differs from
            // the temp file fails here.
            if (size > 0 && size != temp.length()) throw new IOException("Incomplete SAF copy");
            complete = true;
            return destination.getUri();
        } finally {
            // The document is deleted if the copy throws, is cancelled or fails the size check;
            // only a complete copy returns its URI.
            if (!complete) destination.delete();
        }
    }
}
