/*
 * Creates private scratch directories, one per session, under an "ie_frames" folder inside a
 * caller-given container, and removes them again. create checks the root, makes a "session-" plus
 * UUID directory holding an empty marker file, adds it to the shared ACTIVE set and returns a
 * Session. Session.close deletes that directory and drops it from ACTIVE. cleanupOrphans walks the
 * root and deletes session directories that are not in ACTIVE, so leftovers from earlier runs go
 * while open sessions stay. Every change to ACTIVE and every deletion runs under the class lock.
 */
package io.github.albenix.instaeclipse2.mods.media;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

public final class FrameSessionCache {
  private static final String DIRECTORY = "ie_frames";
  private static final String MARKER = ".ie_frame_session";
  /**
   * Matches exactly the names create produces, because UUID.toString always yields lowercase hex
   * in 8-4-4-4-12 groups.
   */
  private static final Pattern SESSION = Pattern.compile(
      "session-[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}");
  /**
   * These caps bound the work. cleanupOrphans gives up once the root holds more than 256 entries,
   * and deleteSession refuses a directory holding more than 128 entries, marker included.
   */
  private static final int MAX_ROOT_ENTRIES = 256;
  private static final int MAX_SESSION_ENTRIES = 128;
  /**
   * Guarded by the class lock. Close removes a directory from this set even when its deletion
   * fails, so a failed session becomes fair game for cleanupOrphans.
   */
  private static final Set<Path> ACTIVE = new HashSet<>();

  private FrameSessionCache() {
  }

  public static synchronized Session create(File container) throws IOException {
    Path root = ownedRoot(container, true);
    Path directory = root.resolve("session-" + UUID.randomUUID());
    Files.createDirectory(directory);
    try {
      // If the marker cannot be made, the bare directory is removed again, since deleteSession
      // would refuse to delete a session directory without a marker.
      Files.createFile(directory.resolve(MARKER));
    } catch (IOException e) {
      Files.deleteIfExists(directory);
      throw e;
    }
    ACTIVE.add(directory);
    return new Session(root, directory);
  }

  /**
   * Returns true when the root does not exist or every orphan was removed. It returns false on any
   * failure or exception, or on the 257th entry, in which case orphans met earlier may already be
   * gone.
   */
  public static synchronized boolean cleanupOrphans(File container) {
    try {
      Path root = ownedRoot(container, false);
      if (root == null) {
        return true;
      }
      boolean ok = true;
      int count = 0;
      try (DirectoryStream<Path> stream = Files.newDirectoryStream(root)) {
        for (Path entry : stream) {
          if (++count > MAX_ROOT_ENTRIES) {
            return false;
          }
          if (!SESSION.matcher(entry.getFileName().toString()).matches() || ACTIVE.contains(entry)) {
            continue;
          }
          try {
            if (!deleteSession(root, entry)) {
              ok = false;
            }
          } catch (IOException ignored) {
            ok = false;
          }
        }
      }
      return ok;
    } catch (IOException | RuntimeException ignored) {
      return false;
    }
  }

  /**
   * The container's own symlinks are resolved by toRealPath, but its "ie_frames" child must be a
   * real directory reached without links. With create false, a missing child yields null instead
   * of being made.
   */
  private static Path ownedRoot(File container, boolean create) throws IOException {
    if (container == null) {
      throw new IOException("Missing frame cache root");
    }
    Path canonical = container.toPath().toRealPath();
    if (!Files.isDirectory(canonical, LinkOption.NOFOLLOW_LINKS)) {
      throw new IOException("Invalid frame cache root");
    }
    Path root = canonical.resolve(DIRECTORY);
    if (!Files.exists(root, LinkOption.NOFOLLOW_LINKS)) {
      if (!create) {
        return null;
      }
      Files.createDirectory(root);
    }
    if (!safeDirectory(root)) {
      throw new IOException("Invalid frame session root");
    }
    return root;
  }

  /**
   * True only for a non-link directory whose real path equals the given path, so no component on
   * the way is a symlink. Callers pass paths built from a real path, which keeps the equality
   * check meaningful.
   */
  private static boolean safeDirectory(Path directory) throws IOException {
    return Files.isDirectory(directory, LinkOption.NOFOLLOW_LINKS)
        && directory.toRealPath().equals(directory);
  }

  // Only removes session directories that carry an empty marker and hold nothing but plain files.
  private static boolean deleteSession(Path root, Path directory) throws IOException {
    // Parent, name and root are checked again here because close calls this with paths stored at
    // creation, and the disk may have changed since.
    if (!directory.getParent().equals(root)
        || !SESSION.matcher(directory.getFileName().toString()).matches()
        || !safeDirectory(root)) {
      return false;
    }
    // A directory that is already gone counts as removed.
    if (!Files.exists(directory, LinkOption.NOFOLLOW_LINKS)) {
      return true;
    }
    if (!safeDirectory(directory)) {
      return false;
    }
    Path marker = directory.resolve(MARKER);
    if (!Files.isRegularFile(marker, LinkOption.NOFOLLOW_LINKS)
        || Files.size(marker) != 0) {
      return false;
    }
    List<Path> entries = new ArrayList<>();
    try (DirectoryStream<Path> stream = Files.newDirectoryStream(directory)) {
      for (Path entry : stream) {
        // Every entry is vetted before anything is deleted, so a subdirectory, a link or an
        // oversized directory leaves the whole session untouched.
        if (entries.size() >= MAX_SESSION_ENTRIES
            || !Files.isRegularFile(entry, LinkOption.NOFOLLOW_LINKS)
            || !entry.toRealPath().getParent().equals(directory)) {
          return false;
        }
        entries.add(entry);
      }
    }
    for (Path entry : entries) {
      if (!entry.equals(marker)) {
        Files.deleteIfExists(entry);
      }
    }
    // The marker goes last among the files and the directory after it. Files.delete throws if a
    // file appeared in the meantime, and that surfaces as an IOException.
    Files.delete(marker);
    Files.delete(directory);
    return true;
  }

  public static final class Session implements AutoCloseable {
    private final Path root;
    private final Path directory;
    private boolean closed;

    private Session(Path root, Path directory) {
      this.root = root;
      this.directory = directory;
    }

    public File directory() {
      return directory.toFile();
    }

    @Override
    public void close() throws IOException {
      // Locks on the class object, which is the same monitor the static synchronized methods use,
      // so close never overlaps create or cleanupOrphans.
      synchronized (FrameSessionCache.class) {
        if (closed) {
          return;
        }
        try {
          if (!deleteSession(root, directory)) {
            throw new IOException("Frame session cleanup incomplete");
          }
          // closed is set only after a successful delete, so a failed close can be called again.
          closed = true;
        } finally {
          ACTIVE.remove(directory);
        }
      }
    }
  }
}
