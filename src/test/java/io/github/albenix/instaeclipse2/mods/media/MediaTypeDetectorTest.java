/*
 * Checks that MediaTypeDetector.verified names a file and picks its MIME type from the file's
 * bytes rather than from the name it was given. Each case is written to a temporary file and
 * passed in under the same name, "ig_1.jpg". The test collects "filename mime" strings for all
 * cases, so one assertEquals reports every mismatch at once. It also checks how the extension is
 * rewritten, and that unrecognisable input throws IOException.
 */
package io.github.albenix.instaeclipse2.mods.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import io.github.albenix.instaeclipse2.utils.download.MediaServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

public class MediaTypeDetectorTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Each call makes a fresh file under the rule's folder, which JUnit removes after the test.
     */
    private File file(byte[] bytes) throws IOException {
        File f = tmp.newFile();
        Files.write(f.toPath(), bytes);
        return f;
    }

    private static byte[] image(String format) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Encodes a blank 4x3 RGB image through ImageIO, so the bytes carry the real header for
        // that format name.
        ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), format, out);
        return out.toByteArray();
    }

    @Test
    public void namesTheFileAfterItsRealType() throws IOException {
        byte[] webp = "RIFF\0\0\0\0WEBPVP8 ".getBytes(StandardCharsets.ISO_8859_1);
        byte[] heic = "\0\0\0\u0018ftypheic\0\0\0\0mif1heic".getBytes(StandardCharsets.ISO_8859_1);
        Object[][] cases = {{image("jpeg"), "ig_1.jpg", "image/jpeg"}, {image("png"), "ig_1.png", "image/png"},
                {image("gif"), "ig_1.gif", "image/gif"}, {webp, "ig_1.webp", "image/webp"}, {heic, "ig_1.heic", "image/heic"},
                {MediaServer.mp4(2, 2, 0, 1, "vide"), "ig_1.mp4", "video/mp4"}};
        List<String> got = new ArrayList<>();
        List<String> want = new ArrayList<>();
        for (Object[] c : cases) {
            // Every case, jpeg included, gets the name "ig_1.jpg", so the jpeg row checks that a
            // correct name is kept unchanged.
            MediaTypeDetector.Result r = MediaTypeDetector.verified(file((byte[]) c[0]), "ig_1.jpg");
            got.add(r.filename + " " + r.mimeType);
            want.add(c[1] + " " + c[2]);
        }
        assertEquals(want, got);
        // Only the text after the last dot is swapped ("a.b.jpg" becomes "a.b.png"), and a name
        // with no dot gets ".png" appended.
        assertEquals("a.b.png", MediaTypeDetector.verified(file(image("png")), "a.b.jpg").filename);
        assertEquals("noext.png", MediaTypeDetector.verified(file(image("png")), "noext").filename);
        // The three inputs are an empty file, text markup and two lone bytes; each must be
        // rejected.
        for (byte[] bad : new byte[][]{new byte[0], "<html>".getBytes(), {(byte) 0xff, (byte) 0xd8}}) {
            assertThrows(IOException.class, () -> MediaTypeDetector.verified(file(bad), "a.jpg"));
        }
    }
}
