package io.github.albenix.instaeclipse2.utils.core;

import io.github.albenix.instaeclipse2.BuildConfig;

/** Text appended to the module's exports so a file shows which module build wrote it. */
public final class ExportBrand {
    private ExportBrand() {}

    /**
     * A line after the CSV rows. The blank line before it keeps a spreadsheet from reading it as
     * one more user row; it ends in a newline like every row.
     */
    public static String csvFooter() {
        return "\n# exported by module v" + BuildConfig.VERSION_NAME + "\n";
    }
}
