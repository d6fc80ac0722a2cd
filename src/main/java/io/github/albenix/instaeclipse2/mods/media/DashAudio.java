package io.github.albenix.instaeclipse2.mods.media;

import io.github.albenix.instaeclipse2.utils.download.DownloadRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads audio and video rendition urls out of a DASH manifest.
 *
 * MPEG-DASH is a standard XML format, read here with plain regex.
 */
public final class DashAudio {

    /**
     * Static helpers only; never instantiated.
     */
    private DashAudio() {}

    /**
     * Non-greedy, so each set ends at its nearest closing tag.
     */
    private static final Pattern ADAPTATION =
        Pattern.compile("<AdaptationSet\\b([^>]*)>(.*?)</AdaptationSet>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    private static final Pattern REPRESENTATION =
        Pattern.compile("<Representation\\b([^>]*)>(.*?)</Representation>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    private static final Pattern BASE_URL =
        Pattern.compile("<BaseURL[^>]*>\\s*([^<]+?)\\s*</BaseURL>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    /**
     * Attribute values are read only when double-quoted.
     */
    private static final Pattern BANDWIDTH = Pattern.compile("\\bbandwidth\\s*=\\s*\"(\\d+)\"");
    private static final Pattern HEIGHT = Pattern.compile("\\bheight\\s*=\\s*\"(\\d+)\"");
    private static final Pattern CODECS = Pattern.compile("\\bcodecs\\s*=\\s*\"([^\"]+)\"");
    private static final Pattern WIDTH = Pattern.compile("\\bwidth\\s*=\\s*\"(\\d+)\"");
    private static final Pattern FRAME_RATE = Pattern.compile("\\bframeRate\\s*=\\s*\"(\\d+)(?:/(\\d+))?\"");

    /**
     * The highest-bandwidth audio representation's BaseURL, XML entities unescaped, or null
     * when the manifest is empty or holds no audio BaseURL.
     */
    public static String audioUrl(String mpd) {
        if (mpd == null || mpd.isEmpty()) return null;
        Matcher sets = ADAPTATION.matcher(mpd);
        while (sets.find()) {
            String asetAttrs = sets.group(1);
            String body = sets.group(2);
            // A set counts as audio if its own attributes or its first Representation's attributes
            // say so.
            if (!isAudio(asetAttrs) && !isAudio(firstRepresentationAttrs(body))) continue;
            Matcher reps = REPRESENTATION.matcher(body);
            String best = null;
            // Starts at -1 so a representation without a bandwidth attribute (read as 0) can still
            // be chosen.
            long bestBandwidth = -1;
            while (reps.find()) {
                Matcher base = BASE_URL.matcher(reps.group(2));
                if (!base.find()) continue;
                long bw = bandwidth(reps.group(1));
                // Strict comparison: on equal bandwidth the earlier representation is kept.
                if (bw > bestBandwidth) {
                    bestBandwidth = bw;
                    best = base.group(1);
                }
            }
            // No Representation with a BaseURL: take the first BaseURL in the adaptation set.
            if (best == null) {
                Matcher base = BASE_URL.matcher(body);
                if (base.find()) best = base.group(1);
            }
            // The first audio set that yields a url decides the result; later sets are not
            // examined.
            if (best != null) return unescape(best.trim());
        }
        return null;
    }

    /**
     * {@code [url, heightPx]} of the highest-height video representation, ties to higher bandwidth.
     * Returns null when none is found.
     *
     * @param skipAv01 skip representations whose codec is AV1 (av01)
     */
    public static String[] bestVideo(String mpd, boolean skipAv01) {
        if (mpd == null || mpd.isEmpty()) return null;

        Matcher sets = ADAPTATION.matcher(mpd);
        long bestHeight = -1;
        long bestBandwidth = -1;
        String bestUrl = null;
        while (sets.find()) {
            String setAttrs = sets.group(1);
            String body = sets.group(2);
            // Any set not marked audio is treated as video, including sets with no type marker at
            // all.
            if (isAudio(setAttrs) || isAudio(firstRepresentationAttrs(body))) continue;
            Matcher reps = REPRESENTATION.matcher(body);
            while (reps.find()) {
                String repAttrs = reps.group(1);
                Matcher base = BASE_URL.matcher(reps.group(2));
                Matcher height = HEIGHT.matcher(repAttrs);
                // Representations without a height or a BaseURL are ignored.
                if (!base.find() || !height.find()) continue;
                long h = Long.parseLong(height.group(1));
                long bw = bandwidth(repAttrs);
                Matcher codecs = CODECS.matcher(repAttrs);
                // With the flag set, AV1 renditions are dropped entirely, so a manifest with only
                // AV1 renditions returns null.
                if (skipAv01 && codecs.find()
                        && codecs.group(1).toLowerCase(Locale.ROOT).startsWith("av01")) continue;
                if (h > bestHeight || (h == bestHeight && bw > bestBandwidth)) {
                    bestHeight = h; bestBandwidth = bw; bestUrl = base.group(1);
                }
            }
        }
        if (bestUrl == null) return null;
        // Height is returned as a decimal string, e.g. "1080".
        return new String[]{ unescape(bestUrl.trim()), String.valueOf(bestHeight) };
    }

    /**
     * Every video representation that has a BaseURL, in manifest order, for the download engine to
     * choose from (bestVideo gives only the top one). A size, frame rate or codec missing on the
     * representation is taken from its adaptation set, else left 0 / "".
     */
    public static List<DownloadRequest.Rendition> videoRenditions(String mpd) {
        List<DownloadRequest.Rendition> out = new ArrayList<>();
        if (mpd == null || mpd.isEmpty()) return out;
        Matcher sets = ADAPTATION.matcher(mpd);
        while (sets.find()) {
            String setAttrs = sets.group(1);
            String body = sets.group(2);
            if (isAudio(setAttrs) || isAudio(firstRepresentationAttrs(body))) continue;
            Matcher reps = REPRESENTATION.matcher(body);
            while (reps.find()) {
                Matcher base = BASE_URL.matcher(reps.group(2));
                if (!base.find()) continue;
                String attrs = reps.group(1);
                Matcher rate = firstOf(FRAME_RATE, attrs, setAttrs);
                double frameRate = rate == null ? 0.0 : Double.parseDouble(rate.group(1))
                        / (rate.group(2) == null ? 1.0 : Math.max(1.0, Double.parseDouble(rate.group(2))));
                Matcher codecs = firstOf(CODECS, attrs, setAttrs);
                out.add(new DownloadRequest.Rendition(unescape(base.group(1).trim()),
                        number(firstOf(WIDTH, attrs, setAttrs)), number(firstOf(HEIGHT, attrs, setAttrs)),
                        frameRate, codecs == null ? "" : codecs.group(1), bandwidth(attrs)));
            }
        }
        return out;
    }

    private static Matcher firstOf(Pattern pattern, String attrs, String fallbackAttrs) {
        Matcher m = pattern.matcher(attrs);
        if (m.find()) return m;
        m = pattern.matcher(fallbackAttrs);
        return m.find() ? m : null;
    }

    /** Absent values and ones of ten or more digits (never a real size) read as 0. */
    private static int number(Matcher m) {
        return m == null || m.group(1).length() > 9 ? 0 : Integer.parseInt(m.group(1));
    }

    private static boolean isAudio(String attrs) {
        if (attrs == null) return false;
        String a = attrs.toLowerCase(Locale.ROOT);
        // Lower-cased first, so attribute names and values match regardless of case.
        return a.contains("contenttype=\"audio\"") || a.contains("mimetype=\"audio/");
    }

    private static String firstRepresentationAttrs(String body) {
        Matcher r = REPRESENTATION.matcher(body);
        return r.find() ? r.group(1) : null;
    }

    private static long bandwidth(String repAttrs) {
        Matcher m = BANDWIDTH.matcher(repAttrs);
        // A missing bandwidth attribute reads as 0.
        return m.find() ? Long.parseLong(m.group(1)) : 0;
    }

    private static String unescape(String s) {
        return s.replace("&amp;", "&").replace("&lt;", "<").replace("&gt;", ">")
                .replace("&quot;", "\"").replace("&#39;", "'").replace("&apos;", "'");
    }
}
