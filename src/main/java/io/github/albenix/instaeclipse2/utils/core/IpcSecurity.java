package io.github.albenix.instaeclipse2.utils.core;

import android.content.Context;
import android.content.Intent;

import java.security.SecureRandom;

/** Checks shared by the companion's IPC endpoints. */
public final class IpcSecurity {
    private static final SecureRandom RANDOM = new SecureRandom();

    private IpcSecurity() {}

    /**
     * The supported host package that owns {@code uid}, or null. Calls from this process count as
     * the primary host package, as LogMirrorProvider does.
     */
    public static String supportedCallerPackage(Context context, int uid) {
        if (uid == android.os.Process.myUid()) return CommonUtils.SUPPORTED_PACKAGES.get(0);
        String[] packages = context.getPackageManager().getPackagesForUid(uid);
        if (packages == null) return null;
        for (String pkg : packages) {
            if (CommonUtils.SUPPORTED_PACKAGES.contains(pkg)) return pkg;
        }
        return null;
    }

    /** 32 lowercase hex characters from a SecureRandom. */
    public static String newNonce() {
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        StringBuilder sb = new StringBuilder(32);
        for (byte b : bytes) sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }

    public static boolean nonceMatches(String expected, Intent intent) {
        return expected != null && expected.equals(intent.getStringExtra("ie_nonce"));
    }
}
