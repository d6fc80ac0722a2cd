/*
 * Gives supported Instagram packages append-only write access to a per-package log file kept under
 * the module's files directory. openFile identifies the caller by its Binder UID, maps that UID to
 * one package name, creates the directory if needed and returns a descriptor opened in append
 * mode. mirrorDir exposes the same directory to other code in the process. Every other
 * ContentProvider operation does nothing.
 */
package io.github.albenix.instaeclipse2.utils.log;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.ParcelFileDescriptor;

import io.github.albenix.instaeclipse2.utils.core.CommonUtils;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Lets each supported Instagram package append its log to a per-package {@code <package>.log} file in the
 * module's files directory. Write-only.
 */
public class LogMirrorProvider extends ContentProvider {

    public static final String AUTHORITY = "io.github.albenix.instaeclipse2.logmirror";
    /**
     * openFile never inspects the URI, so any path under this authority reaches the same
     * per-caller file.
     */
    public static final Uri URI = Uri.parse("content://" + AUTHORITY + "/log");

    private static final String DIR = "ig_logs";

    public static File mirrorDir(Context context) {
        return new File(context.getFilesDir(), DIR);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        Context context = getContext();
        if (context == null) {
            throw new FileNotFoundException("no context");
        }
        // A read-only mode such as "r" is rejected; "rw" passes this check, but the file is still
        // opened write-only below.
        if (!mode.contains("w")) {
            throw new SecurityException("write-only");
        }
        int callingUid = Binder.getCallingUid();
        String caller = null;
        if (callingUid == android.os.Process.myUid()) {
            // Calls from our own UID are attributed to the main Instagram package.
            caller = "com.instagram.android";
        } else {
            // A shared UID can map to several packages; the first supported one in the returned
            // array order names the file.
            String[] packages = context.getPackageManager().getPackagesForUid(callingUid);
            if (packages != null) {
                for (String pkg : packages) {
                    if (CommonUtils.SUPPORTED_PACKAGES.contains(pkg)) {
                        caller = pkg;
                        break;
                    }
                }
            }
        }
        if (caller == null) {
            throw new SecurityException("caller is not a supported Instagram package");
        }
        File dir = mirrorDir(context);
        // isDirectory is checked first because mkdirs returns false for a directory that already
        // exists.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new FileNotFoundException("cannot create " + dir);
        }
        // MODE_CREATE makes the file on first use and MODE_APPEND keeps each write at the end, so
        // earlier log lines are never overwritten.
        return ParcelFileDescriptor.open(new File(dir, caller + ".log"),
                ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_APPEND | ParcelFileDescriptor.MODE_WRITE_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return "text/plain";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Insert, delete, update and query are no-ops, leaving openFile as the only write path.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }
}
