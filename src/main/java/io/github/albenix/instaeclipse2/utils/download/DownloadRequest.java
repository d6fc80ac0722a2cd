package io.github.albenix.instaeclipse2.utils.download;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One video download: where its renditions are (a DASH manifest and/or direct URLs), how to pick
 * one, and where it is saved. Travels between the module and the companion as JSON, so it is
 * plain data and loads on a plain JVM.
 */
public final class DownloadRequest {
    public final String mediaId;
    /** Username of the media's owner; may be null. */
    public final String owner;
    public final String filename;
    /** DASH MPD text, "" when there is none. */
    public final String manifest;
    /** Direct (progressive) renditions, never null. */
    public final List<Rendition> direct;
    public final Options options;
    public final AudioExpectation audio;

    public DownloadRequest(String mediaId, String owner, String filename, String manifest,
            List<Rendition> direct, Options options, AudioExpectation audio) {
        this.mediaId = mediaId;
        this.owner = owner;
        this.filename = filename;
        this.manifest = manifest == null ? "" : manifest;
        this.direct = direct == null ? Collections.emptyList()
                : Collections.unmodifiableList(new ArrayList<>(direct));
        this.options = options == null ? new Options(0, false, false) : options;
        this.audio = audio == null ? AudioExpectation.UNKNOWN : audio;
    }

    /** How the engine chooses among the renditions. */
    public static final class Options {
        /** Largest allowed short side in pixels; 0 = no ceiling. */
        public final int maxShortSide;
        /** Only H.264 video (plays everywhere). */
        public final boolean compatibility;
        /** A lower rendition may be used when the chosen one fails. */
        public final boolean allowFallback;
        /** The direct list is the original upload: take it as given, in its order. */
        public final boolean originalSelection;

        public Options(int maxShortSide, boolean compatibility, boolean allowFallback) {
            this(maxShortSide, compatibility, allowFallback, false);
        }

        public Options(int maxShortSide, boolean compatibility, boolean allowFallback,
                boolean originalSelection) {
            this.maxShortSide = Math.max(0, maxShortSide);
            this.compatibility = compatibility;
            this.allowFallback = allowFallback;
            this.originalSelection = originalSelection;
        }
    }

    /** One video file; 0 / "" where the host did not say. */
    public static final class Rendition {
        public final String url;
        public final int width;
        public final int height;
        public final double frameRate;
        public final String codecs;
        public final long bitrate;

        public Rendition(String url, int width, int height, double frameRate, String codecs, long bitrate) {
            this.url = url;
            this.width = width;
            this.height = height;
            this.frameRate = frameRate;
            this.codecs = codecs == null ? "" : codecs;
            this.bitrate = bitrate;
        }
    }

    /** What is known about the sound of the video. */
    public enum AudioExpectation {
        /** Mux the manifest's audio when it has one. */
        UNKNOWN,
        /** The manifest's separate audio track must end up in the file. */
        SEPARATE,
        /** The video has no sound: nothing is muxed. */
        NONE
    }

    public String toJson() {
        JsonObject o = new JsonObject();
        o.addProperty("mediaId", mediaId);
        o.addProperty("owner", owner);
        o.addProperty("filename", filename);
        o.addProperty("manifest", manifest);
        JsonArray list = new JsonArray();
        for (Rendition r : direct) {
            JsonObject item = new JsonObject();
            item.addProperty("url", r.url);
            item.addProperty("width", r.width);
            item.addProperty("height", r.height);
            item.addProperty("frameRate", r.frameRate);
            item.addProperty("codecs", r.codecs);
            item.addProperty("bitrate", r.bitrate);
            list.add(item);
        }
        o.add("direct", list);
        JsonObject opt = new JsonObject();
        opt.addProperty("maxShortSide", options.maxShortSide);
        opt.addProperty("compatibility", options.compatibility);
        opt.addProperty("allowFallback", options.allowFallback);
        opt.addProperty("originalSelection", options.originalSelection);
        o.add("options", opt);
        o.addProperty("audio", audio.name());
        return o.toString();
    }

    /** Throws IllegalArgumentException for anything but an object of the shape toJson writes. */
    public static DownloadRequest fromJson(String json) {
        try {
            JsonObject o = JsonParser.parseString(json).getAsJsonObject();
            List<Rendition> direct = new ArrayList<>();
            JsonElement list = o.get("direct");
            if (list != null && !list.isJsonNull()) {
                for (JsonElement e : list.getAsJsonArray()) {
                    JsonObject r = e.getAsJsonObject();
                    direct.add(new Rendition(text(r, "url"), Math.toIntExact(number(r, "width")),
                            Math.toIntExact(number(r, "height")), decimal(r, "frameRate"), text(r, "codecs"),
                            number(r, "bitrate")));
                }
            }
            Options options = new Options(0, false, false);
            JsonElement opt = o.get("options");
            if (opt != null && !opt.isJsonNull()) {
                JsonObject p = opt.getAsJsonObject();
                options = new Options(Math.toIntExact(number(p, "maxShortSide")), flag(p, "compatibility"),
                        flag(p, "allowFallback"), flag(p, "originalSelection"));
            }
            String audio = text(o, "audio");
            return new DownloadRequest(text(o, "mediaId"), text(o, "owner"), text(o, "filename"),
                    text(o, "manifest"), direct, options,
                    audio == null ? AudioExpectation.UNKNOWN : AudioExpectation.valueOf(audio));
        } catch (RuntimeException bad) {
            throw new IllegalArgumentException("Invalid download request", bad);
        }
    }

    private static JsonPrimitive primitive(JsonObject o, String name) {
        JsonElement e = o.get(name);
        if (e == null || e.isJsonNull()) return null;
        // Objects or arrays where a value belongs are a bad request, not something to coerce.
        if (!e.isJsonPrimitive()) throw new IllegalArgumentException(name);
        return e.getAsJsonPrimitive();
    }

    private static String text(JsonObject o, String name) {
        JsonPrimitive p = primitive(o, name);
        if (p != null && !p.isString()) throw new IllegalArgumentException(name);
        return p == null ? null : p.getAsString();
    }

    private static long number(JsonObject o, String name) {
        JsonPrimitive p = primitive(o, name);
        if (p != null && !p.isNumber()) throw new IllegalArgumentException(name);
        return p == null ? 0L : p.getAsBigDecimal().longValueExact();
    }

    private static double decimal(JsonObject o, String name) {
        JsonPrimitive p = primitive(o, name);
        if (p != null && !p.isNumber()) throw new IllegalArgumentException(name);
        return p == null ? 0.0 : p.getAsDouble();
    }

    private static boolean flag(JsonObject o, String name) {
        JsonPrimitive p = primitive(o, name);
        if (p != null && !p.isBoolean()) throw new IllegalArgumentException(name);
        return p != null && p.getAsBoolean();
    }
}
