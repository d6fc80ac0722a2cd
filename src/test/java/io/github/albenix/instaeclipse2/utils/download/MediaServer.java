/*
 * Stands in for the media CDN in download tests. The constructor starts an HTTP server on a free
 * loopback port and points DownloadEngine.route at it. The engine can then keep using CDN URLs
 * while every request lands here and is logged in hits. Tests register bodies and redirects with
 * put and redirect and must call close, which unhooks the route and stops the server. The static
 * mp4 builder assembles ISO BMFF boxes from the box, ints and join helpers.
 */
package io.github.albenix.instaeclipse2.utils.download;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Test data server: serves byte arrays by path on the loopback address and routes the engine's
 * CDN URLs ("https://scontent.cdninstagram.com/&lt;path&gt;") to it, so the allow-list stays the
 * real one. Also builds small MP4 files (box structure only; no coded media).
 */
public final class MediaServer implements AutoCloseable {
    /**
     * Returned URLs use this prefix. Only their path survives routing, so the host part never has
     * to resolve.
     */
    public static final String CDN = "https://scontent.cdninstagram.com";
    private final HttpServer server;
    /**
     * Response bodies keyed by the exact request path, without the query. The handler thread reads
     * this map while test threads write it, hence concurrent maps.
     */
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final Map<String, String> redirects = new ConcurrentHashMap<>();
    /** Paths asked for, in order. */
    public final List<String> hits = new CopyOnWriteArrayList<>();

    public MediaServer() throws IOException {
        // Port 0 lets the system pick a free port, which is read back after start. Backlog 0 means
        // the default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            hits.add(path);
            byte[] body = files.get(path);
            // A redirect wins over a body registered at the same path.
            if (redirects.containsKey(path)) {
                exchange.getResponseHeaders().add("Location", redirects.get(path));
                // A length of -1 sends no response body, which suits both the 302 and the 404.
                exchange.sendResponseHeaders(302, -1);
            } else if (body == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                // A fixed content length is declared, so the body written below must be exactly
                // body.length bytes.
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
        int port = server.getAddress().getPort();
        // Routing is a static hook, so only one MediaServer should be open at a time. It maps any
        // URL, whatever its host, to the same path and query on this server.
        DownloadEngine.route = url -> {
            try {
                return new URL("http", InetAddress.getLoopbackAddress().getHostAddress(), port, url.getFile());
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        };
    }

    /** Serves {@code body} at {@code path} and returns its CDN URL. */
    public String put(String path, byte[] body) {
        files.put(path, body);
        return CDN + path;
    }

    public String redirect(String path, String location) {
        redirects.put(path, location);
        return CDN + path;
    }

    @Override
    public void close() {
        // Clearing the static hook keeps later tests from sending requests to a stopped port.
        DownloadEngine.route = null;
        server.stop(0);
    }

    /** An MP4 with ftyp, moov (one track per handler) and mdat; size in tkhd, duration in mvhd. */
    public static byte[] mp4(int width, int height, int rotation, long durationMs, String... handlers) {
        try {
            ByteArrayOutputStream moov = new ByteArrayOutputStream();
            // mvhd version 0: flags, creation and modification times, timescale 1000 and the
            // duration, so a duration of 2500 ms reads back as 2.5 s. The 80 zero bytes fill rate,
            // volume, matrix and the next-track id.
            moov.write(box("mvhd", join(new byte[4], ints(0, 0, 1000, (int) durationMs), new byte[80])));
            for (String handler : handlers) {
                double a = Math.toRadians(rotation);
                // Matrix entries are 16.16 fixed point, and rounding makes only multiples of 90
                // degrees exact. For example, 90 gives cos 0 and sin 65536, meaning 1.0.
                int cos = (int) Math.round(Math.cos(a)) << 16;
                int sin = (int) Math.round(Math.sin(a)) << 16;
                // tkhd version 0 has 20 bytes of times, track id and duration, then 16 of layer,
                // group and volume. After that comes the 3x3 matrix, whose last entry 0x40000000
                // is 1.0 in 2.30 format, and width and height as 16.16 values.
                byte[] tkhd = join(new byte[4], new byte[20], new byte[16],
                        ints(cos, sin, 0, -sin, cos, 0, 0, 0, 0x40000000, width << 16, height << 16));
                byte[] mdia = join(box("mdhd", join(new byte[4], ints(0, 0, 1000, (int) durationMs, 0))),
                        box("hdlr", join(new byte[8], handler.getBytes("ISO-8859-1"), new byte[13])));
                moov.write(box("trak", join(box("tkhd", tkhd), box("mdia", mdia))));
            }
            // ftyp holds major brand isom, minor version 0 and the compatible brands isom and
            // avc1. mdat carries 64 zero bytes, so nothing in the file can be decoded.
            return join(box("ftyp", "isom\0\0\0\0isomavc1".getBytes("ISO-8859-1")), box("moov", moov.toByteArray()),
                    box("mdat", new byte[64]));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] box(String type, byte[] body) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(out);
        // A box size counts its own 8-byte header. writeBytes keeps only the low byte of each
        // char, so type must be four ASCII characters.
        data.writeInt(body.length + 8);
        data.writeBytes(type);
        data.write(body);
        return out.toByteArray();
    }

    private static byte[] ints(int... values) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(out);
        for (int v : values) data.writeInt(v);
        return out.toByteArray();
    }

    private static byte[] join(byte[]... parts) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) out.write(part);
        return out.toByteArray();
    }
}
