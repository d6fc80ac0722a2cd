/*
 * Helpers shared by the download savers: segment turns a value into one safe path segment, copy
 * streams a finished temp file into a destination while polling cancellation, and check throws an
 * IOException once cancellation is requested.
 */
package io.github.albenix.instaeclipse2.mods.media;

import io.github.albenix.instaeclipse2.utils.download.DownloadEngine;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

final class DownloadFiles {

    static String segment(String value, int max) {
        // Any character other than a letter, digit, dot, underscore or hyphen becomes an
        // underscore, so "a/b c" gives "a_b_c".
        String safe = value == null ? "unknown" : value.replaceAll("[^a-zA-Z0-9._-]", "_");
        if (safe.isEmpty() || safe.equals(".") || safe.equals("..")) safe = "unknown";
        return safe.substring(0, Math.min(max, safe.length()));
    }

    static void copy(File source, OutputStream output, DownloadEngine.Cancellation cancellation) throws IOException {
        long copied = 0;
        try (FileInputStream input = new FileInputStream(source)) {
            byte[] buffer = new byte[32 * 1024];
            for (int read; (read = input.read(buffer)) != -1;) {
                check(cancellation);
                output.write(buffer, 0, read);
                copied += read;
            }
        }
        output.flush();
        check(cancellation);
        // An empty source is rejected too, as is any byte count that differs from the file length.
        if (copied != source.length() || copied == 0) throw new IOException("Incomplete file copy");
    }

    static void check(DownloadEngine.Cancellation cancellation) throws IOException {
        if (cancellation != null && cancellation.isCancelled()) throw new IOException("Download cancelled");
    }
}
