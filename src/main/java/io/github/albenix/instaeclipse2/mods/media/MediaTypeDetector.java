package io.github.albenix.instaeclipse2.mods.media;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * The real type of a downloaded file from its first bytes: the CDN may serve a photo asked for as
 * JPEG as WebP or HEIC, and the saved name must carry the extension of what was stored.
 */
final class MediaTypeDetector {

    static final class Result {
        final String filename;
        final String mimeType;

        Result(String filename, String mimeType) {
            this.filename = filename;
            this.mimeType = mimeType;
        }
    }

    private MediaTypeDetector() {}

    /** Throws IOException for an empty file or one of no known media type. */
    static Result verified(File fetched, String wantedFilename) throws IOException {
        byte[] head = new byte[32];
        int n = 0;
        try (InputStream in = new FileInputStream(fetched)) {
            for (int read; n < head.length && (read = in.read(head, n, head.length - n)) != -1; ) n += read;
        }
        String[] type = detect(head, n);
        if (type == null) throw new IOException("Unrecognised media file");
        return new Result(withExtension(wantedFilename, type[1]), type[0]);
    }

    /** {mime, extension} or null. */
    private static String[] detect(byte[] b, int n) {
        if (n >= 3 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8 && (b[2] & 0xff) == 0xff) {
            return new String[]{"image/jpeg", "jpg"};
        }
        if (n >= 8 && ascii(b, 1, 3).equals("PNG") && (b[0] & 0xff) == 0x89 && b[4] == 0x0d && b[5] == 0x0a) {
            return new String[]{"image/png", "png"};
        }
        if (n >= 12 && ascii(b, 0, 4).equals("RIFF") && ascii(b, 8, 4).equals("WEBP")) {
            return new String[]{"image/webp", "webp"};
        }
        if (n >= 6 && (ascii(b, 0, 6).equals("GIF87a") || ascii(b, 0, 6).equals("GIF89a"))) {
            return new String[]{"image/gif", "gif"};
        }
        if (n >= 12 && ascii(b, 4, 4).equals("ftyp")) {
            String brand = ascii(b, 8, 4);
            switch (brand) {
                case "heic": case "heix": case "heim": case "heis": case "mif1": case "msf1":
                    return new String[]{"image/heic", "heic"};
                case "avif": case "avis":
                    return new String[]{"image/avif", "avif"};
                case "M4A ":
                    return new String[]{"audio/mp4", "m4a"};
                default:
                    return new String[]{"video/mp4", "mp4"};
            }
        }
        return null;
    }

    private static String ascii(byte[] b, int from, int length) {
        return new String(b, from, length, StandardCharsets.ISO_8859_1);
    }

    /** "a.b.jpg" with extension "webp" gives "a.b.webp"; a name without one gets it appended. */
    private static String withExtension(String name, String extension) {
        int dot = name.lastIndexOf('.');
        return (dot > 0 ? name.substring(0, dot) : name) + "." + extension;
    }
}
