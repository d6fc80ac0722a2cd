/*
 * Holds candidate fully qualified names for the video-version classes, each under two packages.
 * loadFirst tries them in order against a class loader.
 */
package io.github.albenix.instaeclipse2.mods.media;

public final class MediaClassNames {
  public static final String[] VIDEO_VERSION_INTF = {
      "com.instagram.api.schemas.VideoVersionIntf",
      "com.instagram.model.mediasize.VideoVersionIntf"};
  public static final String[] VIDEO_VERSION = {
      "com.instagram.api.schemas.VideoVersion",
      "com.instagram.model.mediasize.VideoVersion"};
  public static final String[] IMMUTABLE_PANDO_VIDEO_VERSION = {
      "com.instagram.api.schemas.ImmutablePandoVideoVersion",
      "com.instagram.model.mediasize.ImmutablePandoVideoVersion"};

  private MediaClassNames() {
  }

  /**
   * Returns the first name that loads and swallows any Throwable along the way. It returns null
   * when none load, so callers must check for null.
   */
  public static Class<?> loadFirst(ClassLoader classLoader, String... names) {
    for (String name : names) {
      try {
        return classLoader.loadClass(name);
      } catch (Throwable ignored) {
      }
    }
    return null;
  }
}
