/*
 * Copies an image from a URL to the clipboard as a content URI. copy shows a toast, then on
 * FeedVideoDownloadHook's executor finds the app's FileProvider authority, empties the ie_clip
 * cache folder, downloads the image into a fresh file there and builds a content URI for it. The
 * clipboard write and the success toast are posted back to FeedVideoDownloadHook's main handler. A
 * failure on either thread goes to fail, which logs it and shows a toast with the message.
 */
package io.github.albenix.instaeclipse2.mods.media;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.widget.Toast;

import io.github.albenix.instaeclipse2.R;
import io.github.albenix.instaeclipse2.utils.i18n.I18n;
import io.github.albenix.instaeclipse2.utils.log.ModuleLog;
import io.github.albenix.instaeclipse2.utils.toast.IeToast;

import java.io.File;

final class ImageClipboard {

  private static final String TAG = "(IE|CopyImage) ";
  private static final String DIR = "ie_clip";
  /**
   * Only a found authority is cached, so a failed lookup is retried on the next copy. Two threads
   * racing here both compute the same value.
   */
  private static volatile String authority;

  private ImageClipboard() {
  }

  static void copy(Context context, String imageUrl) {
    IeToast.makeText(context,
        I18n.t(context, R.string.ig_toast_copying_image),
        Toast.LENGTH_SHORT).show();
    FeedVideoDownloadHook.executor.submit(() -> {
      try {
        String auth = authority(context);
        if (auth == null) {
          throw new IllegalStateException("no FileProvider");
        }
        File dir = new File(context.getCacheDir(), DIR);
        // The mkdirs result is ignored. If the folder still does not exist, listFiles returns null
        // and the loop is skipped.
        dir.mkdirs();
        File[] old = dir.listFiles();
        // Earlier copies are deleted first so only the newest file remains, which means a URI from
        // a previous copy stops resolving.
        if (old != null) {
          for (File f : old) {
            f.delete();
          }
        }
        File out = new File(dir, "image_" + System.currentTimeMillis() + ".jpg");
        FeedVideoDownloadHook.downloadToFileAndGetType(imageUrl, out);
        // The URI is built by hand from the authority and the path segments "cache", ie_clip and
        // the file name, not obtained from FileProvider.
        Uri content = new Uri.Builder()
            .scheme("content").authority(auth)
            .appendPath("cache").appendPath(DIR).appendPath(out.getName())
            .build();
        FeedVideoDownloadHook.mainHandler.post(() -> {
          try {
            ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newUri(
                    context.getContentResolver(), "Image", content));
            IeToast.makeText(context,
                I18n.t(context, R.string.ig_toast_image_copied),
                Toast.LENGTH_SHORT).show();
          } catch (Throwable t) {
            fail(context, t);
          }
        });
      } catch (Throwable t) {
        FeedVideoDownloadHook.mainHandler.post(() -> fail(context, t));
      }
    });
  }

  private static void fail(Context context, Throwable t) {
    // getMessage may be null, and String.valueOf turns that into the text "null" for the toast.
    ModuleLog.line(TAG + "❌ " + t);
    IeToast.makeText(context,
        I18n.t(context, R.string.ig_toast_download_failed, String.valueOf(t.getMessage())),
        Toast.LENGTH_SHORT).show();
  }

  /**
   * Scans the providers declared by the host package for the androidx FileProvider class. The
   * authority attribute can list several authorities separated by ';', and only the first is kept,
   * so "a.files;b.files" yields "a.files".
   */
  private static String authority(Context context) {
    if (authority != null) {
      return authority;
    }
    try {
      PackageInfo pi = context.getPackageManager().getPackageInfo(
          context.getPackageName(), PackageManager.GET_PROVIDERS);
      if (pi.providers != null) {
        for (ProviderInfo p : pi.providers) {
          if ("androidx.core.content.FileProvider".equals(p.name) && p.authority != null) {
            authority = p.authority.split(";")[0];
            return authority;
          }
        }
      }
    } catch (Throwable t) {
      ModuleLog.line(TAG + "provider lookup: " + t);
    }
    return null;
  }
}
