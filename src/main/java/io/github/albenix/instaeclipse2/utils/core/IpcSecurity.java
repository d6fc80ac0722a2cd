package io.github.albenix.instaeclipse2.utils.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import io.github.albenix.instaeclipse2.utils.ipc.ModuleReplies;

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

    /**
     * Sends {@code request} and hands its reply to {@code receiver} as an Intent with action
     * {@code replyAction} (the receiver is never registered, so it is called directly, on the main
     * thread). Null when the request was not sent.
     */
    public static ModuleReplies.Pending requestReply(Context ctx, Intent request, String replyAction,
            BroadcastReceiver receiver) {
        return ModuleReplies.request(ctx, request,
                reply -> receiver.onReceive(ctx, new Intent(replyAction).putExtras(reply)));
    }
}
