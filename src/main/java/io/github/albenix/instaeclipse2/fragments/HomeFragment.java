package io.github.albenix.instaeclipse2.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import io.github.albenix.instaeclipse2.BuildConfig;
import io.github.albenix.instaeclipse2.MainActivity;
import io.github.albenix.instaeclipse2.R;
import io.github.albenix.instaeclipse2.utils.core.CommonUtils;
import io.github.albenix.instaeclipse2.utils.log.LogMirrorProvider;

import java.io.File;
import java.util.Locale;

/**
 * Home tab: whether the module has run in a host app, each supported host's installed version, how
 * the primary host's version compares with the tested one, and how many features are on.
 */
public class HomeFragment extends Fragment {

    /** The host version the module was tested with; the Logs export records the same value. */
    static final String TESTED_HOST_VERSION = "457.0.0.55.73";

    static final int COMPAT_UNKNOWN = 0;
    static final int COMPAT_TESTED = 1;
    static final int COMPAT_NEWER = 2;
    static final int COMPAT_NEWER_ALPHA = 3;
    static final int COMPAT_OLDER = 4;
    static final int COMPAT_UNTESTED_BUILD = 5;

    /** Label and dialog message per compat state, indexed by the COMPAT_ constants. */
    private static final int[][] COMPAT_TEXT = {
            {R.string.home_compat_unknown, R.string.home_compat_msg_unknown},
            {R.string.home_compat_tested, R.string.home_compat_msg_tested},
            {R.string.home_compat_newer, R.string.home_compat_msg_newer},
            {R.string.home_compat_newer_alpha, R.string.home_compat_msg_newer_alpha},
            {R.string.home_compat_older, R.string.home_compat_msg_older},
            {R.string.home_compat_untested_build, R.string.home_compat_msg_untested_build},
    };

    private int compat = COMPAT_UNKNOWN;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_home, container, false);
        ((TextView) v.findViewById(R.id.home_app_version))
                .setText(getString(R.string.help_version, BuildConfig.VERSION_NAME));
        v.findViewById(R.id.home_features_row).setOnClickListener(x -> {
            if (getActivity() instanceof MainActivity main) main.selectTab(R.id.nav_features);
        });
        v.findViewById(R.id.launch_instagram_button).setOnClickListener(x -> launchHost());
        v.findViewById(R.id.home_compat_row).setOnClickListener(x ->
                new MaterialAlertDialogBuilder(requireContext())
                        .setTitle(R.string.home_compat_dialog_title)
                        .setMessage(COMPAT_TEXT[compat][1])
                        .setPositiveButton(android.R.string.ok, null)
                        .show());
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-read on every return: the host may have been installed or the module may have run, and
        // the Features tab may have changed the count.
        refresh();
    }

    private void refresh() {
        View v = getView();
        if (v == null) return;
        Context ctx = requireContext();
        PackageManager pm = ctx.getPackageManager();

        StringBuilder versions = new StringBuilder();
        boolean anyInstalled = false;
        for (String pkg : CommonUtils.SUPPORTED_PACKAGES) {
            String name = versionName(pm, pkg);
            if (versions.length() > 0) versions.append('\n');
            versions.append(name != null
                    ? getString(R.string.home_status_version, pkg, name)
                    : getString(R.string.home_status_no_version, pkg));
            anyInstalled |= name != null;
        }
        ((TextView) v.findViewById(R.id.home_version_text)).setText(versions);

        int statusText;
        int statusColor;
        if (moduleHasRun(ctx)) {
            statusText = R.string.home_status_module_active;
            statusColor = R.color.ie_log_ok;
        } else if (anyInstalled) {
            statusText = R.string.home_status_installed;
            statusColor = R.color.ie_log_warn;
        } else {
            statusText = R.string.home_status_not_installed;
            statusColor = R.color.ie_error;
        }
        ((TextView) v.findViewById(R.id.home_status_pill_text)).setText(statusText);
        tint(v.findViewById(R.id.home_status_dot), statusColor);

        // The compatibility row is about the primary host, the one the version was tested on.
        String hostVersion = versionName(pm, CommonUtils.SUPPORTED_PACKAGES.get(0));
        compat = compat(hostVersion, TESTED_HOST_VERSION);
        ((TextView) v.findViewById(R.id.home_compat_text)).setText(COMPAT_TEXT[compat][0]);
        ((TextView) v.findViewById(R.id.home_compat_value)).setText(getString(R.string.home_compat_value,
                hostVersion != null ? hostVersion : "–", TESTED_HOST_VERSION));
        tint(v.findViewById(R.id.home_compat_dot), compat == COMPAT_TESTED || compat == COMPAT_UNTESTED_BUILD
                ? R.color.ie_log_ok : compat == COMPAT_UNKNOWN ? R.color.ie_on_surface_variant : R.color.ie_log_warn);

        int on = FeaturesFragment.enabledCount(ctx);
        ((TextView) v.findViewById(R.id.home_features_count)).setText(
                getResources().getQuantityString(R.plurals.home_features_enabled, on, on));

        v.findViewById(R.id.launch_instagram_button).setVisibility(
                pm.getLaunchIntentForPackage(CommonUtils.SUPPORTED_PACKAGES.get(0)) != null
                        ? View.VISIBLE : View.GONE);
    }

    private void tint(View dot, int colorRes) {
        dot.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(requireContext(), colorRes)));
    }

    private void launchHost() {
        Intent launch = requireContext().getPackageManager()
                .getLaunchIntentForPackage(CommonUtils.SUPPORTED_PACKAGES.get(0));
        if (launch == null) return;
        try {
            startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (RuntimeException ignored) {
            // uninstalled between the check and the tap
        }
    }

    @Nullable
    private static String versionName(PackageManager pm, String pkg) {
        try {
            PackageInfo pi = pm.getPackageInfo(pkg, 0);
            return pi.versionName != null ? pi.versionName : "?";
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * The module has run when a supported host has written its log to the mirror folder: nothing
     * else can write there (LogMirrorProvider accepts only supported callers).
     */
    static boolean moduleHasRun(Context ctx) {
        File dir = LogMirrorProvider.mirrorDir(ctx);
        for (String pkg : CommonUtils.SUPPORTED_PACKAGES) {
            if (new File(dir, pkg + ".log").length() > 0) return true;
        }
        return false;
    }

    /**
     * Compares host version names such as "457.0.0.55.73": the first number is the release, the
     * rest the build. Same release and build = tested; same release, other build = untested build;
     * a later release is newer (a test build when the name says alpha or beta); else older.
     */
    static int compat(@Nullable String installed, String tested) {
        long[] a = numbers(installed);
        long[] t = numbers(tested);
        if (a == null || t == null) return COMPAT_UNKNOWN;
        if (a[0] != t[0]) {
            if (a[0] < t[0]) return COMPAT_OLDER;
            String lower = installed.toLowerCase(Locale.ROOT);
            return lower.contains("alpha") || lower.contains("beta") ? COMPAT_NEWER_ALPHA : COMPAT_NEWER;
        }
        for (int i = 1; i < Math.max(a.length, t.length); i++) {
            long x = i < a.length ? a[i] : 0;
            long y = i < t.length ? t[i] : 0;
            if (x != y) return COMPAT_UNTESTED_BUILD;
        }
        return COMPAT_TESTED;
    }

    /** The leading dot-separated numbers of a version name, or null when it starts with none. */
    @Nullable
    private static long[] numbers(@Nullable String version) {
        if (version == null) return null;
        String[] parts = version.trim().split("[^0-9]+");
        int n = 0;
        while (n < parts.length && !parts[n].isEmpty() && n < 6) n++;
        if (n == 0) return null;
        long[] out = new long[n];
        try {
            for (int i = 0; i < n; i++) out[i] = Long.parseLong(parts[i]);
        } catch (NumberFormatException tooLong) {
            return null;
        }
        return out;
    }
}
