/*
 * Specifies FrameSessionCache. create makes ie_frames/session-<uuid> under a container, with an
 * empty .ie_frame_session marker, and Session.close deletes that folder. cleanupOrphans removes
 * inactive session folders it can prove it made; it returns false when it refuses one of them or
 * refuses the root itself. The tests set up refusal cases where nothing may be deleted: a nested
 * folder, a missing or non-empty marker, a symlink, too many root entries, and missing, plain-file
 * or linked roots.
 */
package io.github.albenix.instaeclipse2.mods.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FrameSessionCacheTest {

    /**
     * A name in the session-<uuid> shape that no live Session owns, used to plant folders cleanup
     * should treat as leftovers.
     */
    private static final String ORPHAN = "session-0123abcd-0000-4000-8000-0123456789ab";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void sessionDirectoryIsCreatedAndRemovedOnClose() throws IOException {
        File container = tmp.getRoot();
        FrameSessionCache.Session session = FrameSessionCache.create(container);
        Path dir = session.directory().toPath();
        // toRealPath resolves links in the temp path, so the session directory is reported by its
        // real path.
        assertEquals(container.toPath().toRealPath().resolve("ie_frames"), dir.getParent());
        // 36 characters of hex digits and dashes, the length of a textual UUID.
        assertTrue(dir.getFileName().toString().matches("session-[0-9a-f-]{36}"));
        // The marker exists and is empty.
        assertEquals(0, Files.size(dir.resolve(".ie_frame_session")));
        // A file inside must not stop close from deleting the folder.
        Files.write(dir.resolve("frame-1.jpg"), new byte[] {1, 2});

        session.close();
        assertFalse(Files.exists(dir));
        // A second close on a session already removed does not throw.
        session.close();
    }

    @Test
    public void failedCloseCanBeRetriedAndLeavesTheSessionToCleanup() throws IOException {
        FrameSessionCache.Session session = FrameSessionCache.create(tmp.getRoot());
        // A subdirectory makes close throw and leaves the folder in place.
        Path nested = Files.createDirectory(session.directory().toPath().resolve("nested"));
        assertThrows(IOException.class, session::close);
        assertTrue(Files.exists(nested));
        // No longer active, so cleanup looks at it; it still refuses a subdirectory.
        assertFalse(FrameSessionCache.cleanupOrphans(tmp.getRoot()));
        Files.delete(nested);
        // With the nested folder gone, the same session now closes, so close can be retried.
        session.close();
        assertFalse(session.directory().exists());
    }

    @Test
    public void cleanupRemovesOnlyRecognisedInactiveSessions() throws IOException {
        File container = tmp.getRoot();
        // No ie_frames yet: nothing to do, and nothing is created.
        assertTrue(FrameSessionCache.cleanupOrphans(container));
        assertFalse(new File(container, "ie_frames").exists());

        FrameSessionCache.Session live = FrameSessionCache.create(container);
        Path root = live.directory().toPath().getParent();
        // A recognisable orphan: uuid-shaped name, empty marker and one file inside.
        Path orphan = session(root, ORPHAN, "");
        Files.write(orphan.resolve("frame.jpg"), new byte[] {1});
        // Marked but not named session-<uuid>: cleanup leaves it alone and still reports true.
        Path foreign = Files.createDirectory(root.resolve("session-not-a-uuid"));
        Files.createFile(foreign.resolve(".ie_frame_session"));

        assertTrue(FrameSessionCache.cleanupOrphans(container));
        assertFalse(Files.exists(orphan));
        assertTrue(Files.exists(foreign));
        // The live session is active, so cleanup leaves it untouched.
        assertTrue(live.directory().isDirectory());
        live.close();
    }

    @Test
    public void cleanupRefusesSessionsItCannotProveAreItsOwn() throws IOException {
        Path root = tmp.newFolder("ie_frames").toPath();
        // A uuid-shaped folder without a marker is refused.
        Path unmarked = Files.createDirectory(root.resolve(ORPHAN));
        assertFalse(FrameSessionCache.cleanupOrphans(tmp.getRoot()));
        Files.delete(unmarked);

        // A marker with content is refused too.
        Path marked = session(root, ORPHAN, "x");
        assertFalse(FrameSessionCache.cleanupOrphans(tmp.getRoot()));
        Files.delete(marked.resolve(".ie_frame_session"));

        // With the marker empty again, a symlink inside makes cleanup refuse, so both the link
        // target and the marker survive.
        Files.createFile(marked.resolve(".ie_frame_session"));
        File outside = tmp.newFile("outside.txt");
        Files.createSymbolicLink(marked.resolve("link"), outside.toPath());
        assertFalse(FrameSessionCache.cleanupOrphans(tmp.getRoot()));
        assertTrue(outside.exists());
        assertTrue(Files.exists(marked.resolve(".ie_frame_session")));
    }

    @Test
    public void cleanupStopsAfterTooManyRootEntries() throws IOException {
        Path root = tmp.newFolder("ie_frames").toPath();
        // 256 root entries are still handled; adding one more makes cleanup give up and return
        // false.
        for (int i = 0; i < 256; i++) Files.createFile(root.resolve("f" + i));
        assertTrue(FrameSessionCache.cleanupOrphans(tmp.getRoot()));
        Files.createFile(root.resolve("f256"));
        assertFalse(FrameSessionCache.cleanupOrphans(tmp.getRoot()));
    }

    @Test
    public void invalidRootsAreRejected() throws IOException {
        // null, missing and plain-file roots, and a root whose ie_frames is a file, all make
        // create throw IOException.
        assertThrows(IOException.class, () -> FrameSessionCache.create(null));
        File missing = new File(tmp.getRoot(), "missing");
        assertThrows(IOException.class, () -> FrameSessionCache.create(missing));
        assertFalse(FrameSessionCache.cleanupOrphans(missing));

        File plainFile = tmp.newFile("plain");
        assertThrows(IOException.class, () -> FrameSessionCache.create(plainFile));

        File fileRoot = tmp.newFolder("a");
        Files.createFile(fileRoot.toPath().resolve("ie_frames"));
        assertThrows(IOException.class, () -> FrameSessionCache.create(fileRoot));

        // A link named ie_frames is not followed.
        File linked = tmp.newFolder("b");
        Path target = tmp.newFolder("target").toPath();
        session(target, ORPHAN, "");
        // ie_frames is a link to a folder holding a valid-looking orphan; create throws, cleanup
        // returns false, and the target's orphan survives.
        Files.createSymbolicLink(linked.toPath().resolve("ie_frames"), target);
        assertThrows(IOException.class, () -> FrameSessionCache.create(linked));
        assertFalse(FrameSessionCache.cleanupOrphans(linked));
        assertTrue(Files.exists(target.resolve(ORPHAN)));
    }

    /**
     * Plants a folder called name under root whose marker file holds the given text.
     */
    private static Path session(Path root, String name, String marker) throws IOException {
        Path dir = Files.createDirectory(root.resolve(name));
        Files.write(dir.resolve(".ie_frame_session"), marker.getBytes());
        return dir;
    }
}
