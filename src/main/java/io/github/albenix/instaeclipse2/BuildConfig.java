package io.github.albenix.instaeclipse2;

/**
 * Build constants: application id, build type, the repository used by the update checker, and the
 * app version.
 */
public final class BuildConfig {
    public static final String APPLICATION_ID = "io.github.albenix.instaeclipse2";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String GITHUB_REPO = "example-user/Eclipse-2";
    public static final String VERSION_NAME = "0.8.4";
    public static final int VERSION_CODE = 22;
}
