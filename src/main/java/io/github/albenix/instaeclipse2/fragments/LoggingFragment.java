/*
 * Shows one merged, filterable log list built from three kinds of source: per-package mirror files
 * on disk, text that installed target apps broadcast back on request, and this process's in-memory
 * log. On resume, loadLogs shows what is already on disk at once, then sends each installed
 * supported package a request tagged with a fresh nonce; logReplyReceiver stores matching replies
 * in liveReplies and reloads again. reload reads and parses the sources on the single-thread
 * loadExecutor, diffs the result against the entries on screen, and posts a Prepared result back
 * to the main thread, where render updates the adapter, chip counts and empty state. A generation
 * counter drops stale results, and a poll every LIVE_POLL_MS compares a file fingerprint to
 * trigger reloads. Copy, save-to-document and clear act on the same sources.
 */
package io.github.albenix.instaeclipse2.fragments;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.color.MaterialColors;

import io.github.albenix.instaeclipse2.BuildConfig;
import io.github.albenix.instaeclipse2.R;
import io.github.albenix.instaeclipse2.utils.core.CommonUtils;
import io.github.albenix.instaeclipse2.utils.core.IpcSecurity;
import io.github.albenix.instaeclipse2.utils.ipc.ModuleReplies;
import io.github.albenix.instaeclipse2.utils.log.LogExport;
import io.github.albenix.instaeclipse2.utils.log.LogMirrorProvider;
import io.github.albenix.instaeclipse2.utils.log.LogWindow;
import io.github.albenix.instaeclipse2.utils.log.Logging;
import io.github.albenix.instaeclipse2.utils.toast.IeToast;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

public class LoggingFragment extends Fragment {

    /**
     * Time loadLogs waits for any reply before it hides progress and refreshes the status line;
     * the first reply that arrives cancels this timeout.
     */
    private static final long INSTAGRAM_REPLY_TIMEOUT_MS = 3000L;
    /**
     * Per-file read budget in bytes (8 * 1024 * 1024 = 8,388,608). A 10 MiB file is read from byte
     * 2 MiB onward, so only its last 8 MiB is parsed.
     */
    private static final long MAX_READ_BYTES = 8 * 1024 * 1024;
    /**
     * Delay between fingerprint checks. It only applies while the fragment is resumed.
     */
    private static final long LIVE_POLL_MS = 1500L;

    /**
     * FILTER_ALL shares the value 0 with KIND_INFO, and filterEntries tests for FILTER_ALL before
     * comparing kinds. A filter of 0 therefore always means every entry, and info entries have no
     * filter of their own.
     */
    private static final int FILTER_ALL = 0;
    /**
     * Entry.kind holds one of these kind values, and filterKind is compared against them directly,
     * so the filter values and the kind values must stay equal.
     */
    private static final int KIND_INFO = 0;
    private static final int KIND_OK = 1;
    private static final int KIND_WARN = 2;
    private static final int KIND_ERROR = 3;

    // Log lines start with "yyyy-MM-dd HH:mm:ss.SSS ". A line that does NOT start with this
    // is a continuation of the entry above (e.g. a multi-line stack trace), never a new one.
    private static final Pattern TS_PREFIX = Pattern.compile("^\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}\\.\\d{3} .*", Pattern.DOTALL);
    /**
     * TS_LEN is the length of "yyyy-MM-dd HH:mm:ss.SSS" without the trailing space. Index TS_LEN
     * is that space, and message text starts at TS_LEN + 1.
     */
    private static final int TS_LEN = 23;

    // Hard cap on the number of entries held in the list.
    private static final int MAX_ENTRIES = 6000;

    /**
     * There is a single adapter for the fragment's lifetime; onViewCreated fills in its theme
     * colors each time the view is created.
     */
    private final LogAdapter adapter = new LogAdapter();
    /**
     * Maps package name to the text of its latest reply. It is only touched on the main thread,
     * and workers receive a copy of it.
     */
    private final Map<String, String> liveReplies = new HashMap<>();
    /**
     * The single thread runs loads, fingerprint polls and clearLogs' truncation in submission
     * order. Because of this, a reload queued after a clear reads the truncated files.
     */
    private final ExecutorService loadExecutor = Executors.newSingleThreadExecutor();
    /**
     * Exports run on their own thread, so a long write never delays a reload or a poll.
     */
    private final ExecutorService exportExecutor = Executors.newSingleThreadExecutor();
    /**
     * Holding one Runnable instance lets removeCallbacks find and cancel a pending poll.
     */
    private final Runnable livePoll = this::pollLive;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Both reload and applyFilter increment this counter. A posted result is applied only if the
     * counter still holds the value it was given, so only the newest request reaches the screen.
     */
    private final AtomicInteger loadGeneration = new AtomicInteger(0);
    /**
     * Holds the reply registrations from the latest request. They are cancelled before a new
     * request is made and in onStop.
     */
    private final List<ModuleReplies.Pending> logReplies = new ArrayList<>();
    /**
     * Nonce of the latest log request; logReplyReceiver drops any reply that does not match it.
     */
    private String logsNonce;

    private RecyclerView listView;
    private View emptyView;
    private TextView emptyTitle;
    private TextView emptyBody;
    private View emptyRefresh;
    private TextView countView;
    private TextView statusView;
    private View progressView;
    private Chip chipAll;
    private Chip chipHooked;
    private Chip chipErrors;
    private Chip chipWarnings;

    /**
     * Full, unfiltered list from the last render. It is the diff base for the next reload and the
     * input when the filter chip changes.
     */
    private List<Entry> allEntries = new ArrayList<>();
    private int filterKind = FILTER_ALL;
    private Runnable pendingTimeout;
    private ActivityResultLauncher<String> saveLauncher;
    private boolean loadedOnce;
    /** A reload is in flight; cleared once its result is taken. */
    private boolean reloading;
    /**
     * Entry count before the MAX_ENTRIES cap, shown as the "of y" part of the counter.
     */
    private int totalEntries;
    /**
     * Set by loadLogs when no supported package is installed. updateStatus then shows the
     * no-target status.
     */
    private boolean noTargetInstalled;
    private boolean saving;
    /**
     * While true, a finished reload leaves the progress indicator visible. A reply, the timeout or
     * onStop clears it.
     */
    private boolean waitingForInstagram;
    /**
     * Gates the live poll: pollLive and scheduleLivePoll do nothing unless the fragment is
     * resumed.
     */
    private boolean resumed;
    // Change signature captured off the main thread with each load; the poll compares against it.
    private volatile String liveSignature;

    /**
     * Receives replies registered through IpcSecurity.requestReply in loadLogs. It runs on the
     * main thread and may fire once per target package.
     */
    private final BroadcastReceiver logReplyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Replies that arrive after onDestroyView (listView is null) are ignored, since there
            // is no list left to reload into.
            if (!"io.github.albenix.instaeclipse2.ACTION_LOGS_REPLY".equals(intent.getAction()) || listView == null) {
                return;
            }
            // Ignore replies that don't carry this request's nonce.
            if (!IpcSecurity.nonceMatches(logsNonce, intent)) return;
            String source = intent.getStringExtra("source_package");
            // A reply without a source is attributed to the primary package, which sourcePrefix
            // renders with no bracketed name.
            if (source == null) source = "com.instagram.android";
            String text = intent.getStringExtra("log_text");
            // A null text is stored as "". The package still counts as replied, so updateStatus
            // shows the live status even if nothing was parsed.
            liveReplies.put(source, text == null ? "" : text);
            // The first reply ends the wait. Each later reply just triggers another reload with
            // the enlarged liveReplies.
            cancelInstagramTimeout();
            waitingForInstagram = false;
            reload();
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered in onCreate because an activity-result launcher must be registered before the
        // fragment is started. saveTo receives the chosen document URI.
        saveLauncher = registerForActivityResult(
                new ActivityResultContracts.CreateDocument("text/plain"), this::saveTo);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_logging, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        listView = view.findViewById(R.id.logs_list);
        emptyView = view.findViewById(R.id.logs_empty);
        emptyTitle = view.findViewById(R.id.logs_empty_title);
        emptyBody = view.findViewById(R.id.logs_empty_body);
        emptyRefresh = view.findViewById(R.id.logs_empty_refresh);
        countView = view.findViewById(R.id.logs_count);
        statusView = view.findViewById(R.id.logs_status);
        progressView = view.findViewById(R.id.logs_progress);

        chipAll = view.findViewById(R.id.logs_chip_all);
        chipHooked = view.findViewById(R.id.logs_chip_hooked);
        chipErrors = view.findViewById(R.id.logs_chip_errors);
        chipWarnings = view.findViewById(R.id.logs_chip_warnings);

        // Colors are resolved from the view's theme on every view creation, so a theme change is
        // picked up when the view is recreated.
        adapter.colorInfo = MaterialColors.getColor(view, com.google.android.material.R.attr.colorOnSurfaceVariant);
        adapter.colorError = MaterialColors.getColor(view, androidx.appcompat.R.attr.colorError);
        adapter.colorWarn = ContextCompat.getColor(requireContext(), R.color.ie_log_warn);
        adapter.colorOk = ContextCompat.getColor(requireContext(), R.color.ie_log_ok);

        LinearLayoutManager layoutManager = new LinearLayoutManager(requireContext());
        listView.setLayoutManager(layoutManager);
        listView.setAdapter(adapter);
        // With no item animator, appended or removed log rows change instantly.
        listView.setItemAnimator(null);

        ChipGroup group = view.findViewById(R.id.logs_filter_group);
        group.setOnCheckedStateChangeListener((g, ids) -> {
            // The first checked chip decides the filter. When no chip is checked, the filter falls
            // back to All.
            int id = ids.isEmpty() ? R.id.logs_chip_all : ids.get(0);
            if (id == R.id.logs_chip_hooked) filterKind = KIND_OK;
            else if (id == R.id.logs_chip_errors) filterKind = KIND_ERROR;
            else if (id == R.id.logs_chip_warnings) filterKind = KIND_WARN;
            else filterKind = FILTER_ALL;
            applyFilter();
        });

        view.findViewById(R.id.logs_refresh).setOnClickListener(v -> loadLogs());
        emptyRefresh.setOnClickListener(v -> loadLogs());
        view.findViewById(R.id.logs_copy).setOnClickListener(v -> copyLogs());
        view.findViewById(R.id.logs_save).setOnClickListener(v -> saveLogs());
        view.findViewById(R.id.logs_clear).setOnClickListener(v -> clearLogs());
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // resumed must be set before scheduleLivePoll, because that method only posts the poll
        // while resumed is true.
        resumed = true;
        loadLogs();
        scheduleLivePoll();
    }

    @Override
    public void onPause() {
        super.onPause();
        resumed = false;
        // Removing the pending poll stops the chain. A poll already running on the worker posts
        // back scheduleLivePoll, which does not re-post while resumed is false.
        mainHandler.removeCallbacks(livePoll);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stopping abandons the outstanding request: the timeout is dropped, the wait flag is
        // cleared, and the reply registrations are cancelled.
        cancelInstagramTimeout();
        waitingForInstagram = false;
        cancelLogReplies();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        cancelInstagramTimeout();
        // Clearing the views makes pending worker results and late replies return early through
        // their listView null checks.
        listView = null;
        emptyView = null;
        countView = null;
        statusView = null;
        progressView = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // shutdownNow interrupts a running load, and readTail returns early on interrupt. The
        // export thread gets plain shutdown, so a running export finishes. After this, every
        // execute call throws, and each caller catches that.
        loadExecutor.shutdownNow();
        exportExecutor.shutdown();
    }

    /**
     * A refresh from the list view or a button always shows disk and in-memory logs at once, then
     * asks the targets for fresh text.
     */
    private void loadLogs() {
        Context context = getContext();
        if (context == null || listView == null) {
            return;
        }

        // Old replies are dropped so the status and entries reflect only this request's replies.
        liveReplies.clear();
        reload();

        // When no target is installed, the method returns before setting the wait flag. The reload
        // already queued above then ends progress and sets the no-target status.
        List<String> targets = findInstalledTargets(context);
        noTargetInstalled = targets.isEmpty();
        if (noTargetInstalled) {
            return;
        }

        // Earlier registrations are cancelled before the nonce is replaced, so replies to an older
        // request are not kept.
        cancelLogReplies();
        // Ask each installed target explicitly; every reply must carry this nonce.
        logsNonce = IpcSecurity.newNonce();
        for (String pkg : targets) {
            Intent request = new Intent("io.github.albenix.instaeclipse2.ACTION_REQUEST_LOGS");
            request.setPackage(pkg);
            request.putExtra("ie_nonce", logsNonce);
            ModuleReplies.Pending p = IpcSecurity.requestReply(context, request,
                    "io.github.albenix.instaeclipse2.ACTION_LOGS_REPLY", logReplyReceiver);
            if (p != null) {
                logReplies.add(p);
            }
        }

        // Progress stays on until the first reply or the timeout. The timeout runnable hides
        // progress and recomputes the status with whatever replies arrived.
        waitingForInstagram = true;
        setProgress(true);
        cancelInstagramTimeout();
        pendingTimeout = () -> {
            pendingTimeout = null;
            waitingForInstagram = false;
            setProgress(false);
            updateStatus();
        };
        mainHandler.postDelayed(pendingTimeout, INSTAGRAM_REPLY_TIMEOUT_MS);
    }

    private void cancelLogReplies() {
        for (ModuleReplies.Pending p : logReplies) {
            p.cancel();
        }
        logReplies.clear();
    }

    /**
     * Reads and parses the mirror files (and the Instagram replies) off the main thread, then
     * renders the result on the main thread.
     */
    private void reload() {
        // No context means the fragment is detached; nothing is read.
        Context context = getContext();
        if (context == null) return;
        Context appContext = context.getApplicationContext();
        // This load's generation. A later reload or applyFilter makes its result stale.
        int generation = loadGeneration.incrementAndGet();
        // Snapshot the replies and the previous entry list on the UI thread: the diff must run
        // against the entries the adapter is actually showing.
        Map<String, String> replies = new HashMap<>(liveReplies);
        String companion = getString(R.string.logs_source_companion);

        // Only the first load shows the progress indicator. Later reloads, such as live-poll
        // updates, replace the list without it.
        if (!loadedOnce) {
            setProgress(true);
        }

        List<Entry> previous = allEntries;
        int filter = filterKind;
        // Tells applyFilter that a load is in flight, so a filter change restarts the load instead
        // of refiltering outdated entries.
        reloading = true;
        // execute throws RejectedExecutionException after onDestroy has shut the executor down;
        // the catch absorbs it.
        try {
        loadExecutor.execute(() -> {
            // Sample the signature BEFORE reading the files: anything appended while we parse then
            // changes the signature, so the next poll catches the tail we may have missed.
            liveSignature = signature(appContext);
            List<Entry> fresh = new ArrayList<>();
            // Parsing happens on the worker thread using only the copied replies, the application
            // context and the prefix string resolved above.
            int total = readAllEntries(appContext, replies, companion, fresh);
            Prepared prepared = prepare(previous, fresh, total, filter);
            mainHandler.post(() -> {
                // A result is discarded once the view is gone or a newer reload or filter change
                // has bumped the generation.
                if (listView == null || generation != loadGeneration.get()) {
                    return;
                }
                reloading = false;
                loadedOnce = true;
                // If replies are still awaited, progress stays visible after this load renders.
                if (!waitingForInstagram) {
                    setProgress(false);
                }
                render(prepared, filter);
                updateStatus();
            });
        });
        } catch (Throwable ignored) {
            // executor already shut down — fragment is torn down
        }
    }

    /** Fully-built dataset ready to render on the main thread. */
    private static final class Prepared {
        /**
         * Unfiltered entries after the cap; render stores this in allEntries.
         */
        List<Entry> all;
        /**
         * Entries matching the filter. For FILTER_ALL this is the same list instance as all.
         */
        List<Entry> shown;
        /**
         * Set only for an incremental diff under the All filter. When null, render replaces the
         * adapter's whole list.
         */
        LogWindow.Delta<Entry> delta;
        int total;
        /**
         * The ok, warn and err counts cover all, not shown, so every chip label keeps its count
         * under any filter. Info entries are not counted.
         */
        int ok;
        int warn;
        int err;
    }

    /**
     * Builds the render-ready dataset from the previous list and freshly parsed entries. It runs
     * on the loader thread and touches no fragment state.
     */
    private static Prepared prepare(List<Entry> previous, List<Entry> fresh, int total, int filter) {
        Prepared p = new Prepared();
        p.total = total;

        // Incremental path: keep the surviving part of the previous list and append the new tail.
        // Otherwise the fresh list replaces everything.
        LogWindow.Delta<Entry> delta = LogWindow.diff(previous, fresh, MAX_ENTRIES);
        List<Entry> all;
        if (delta.incremental) {
            all = new ArrayList<>(previous.size() + delta.items.size());
            // Keeps previous from dropFromFront onward, then appends the new tail. Example: with
            // 6000 previous entries, a drop of 10 and 10 new items, the result holds previous
            // 10..5999 plus the 10 new entries, 6000 in all.
            all.addAll(previous.subList(delta.dropFromFront, previous.size()));
            all.addAll(delta.items);
            // adapter.append works on row positions. Those positions match only when the shown
            // list is the whole list, so filtered views get a full replacement instead.
            if (filter == FILTER_ALL) {
                p.delta = delta;
            }
        } else {
            // When the diff is not incremental, delta.items is the complete new list.
            all = delta.items;
        }
        p.all = all;

        for (Entry e : all) {
            if (e.kind == KIND_OK) p.ok++;
            else if (e.kind == KIND_WARN) p.warn++;
            else if (e.kind == KIND_ERROR) p.err++;
        }
        // The list is filtered last, so the filter applies to the list after the cap.
        p.shown = filterEntries(all, filter);
        return p;
    }

    private static List<Entry> filterEntries(List<Entry> all, int filter) {
        // Returns all itself rather than a copy. Adapter items and allEntries can therefore be the
        // same list object.
        if (filter == FILTER_ALL) {
            return all;
        }
        List<Entry> out = new ArrayList<>();
        for (Entry e : all) {
            if (e.kind == filter) {
                out.add(e);
            }
        }
        return out;
    }

    /** Cheap change fingerprint from name:length:mtime of each mirror file, without reading any
     *  log content. */
    private static String signature(Context context) {
        // Builds entries of the form "name:length:mtime;" followed by "app:<revision>". Any
        // append, truncation or touch of a file, or a change to the in-memory log, changes the
        // string.
        StringBuilder sb = new StringBuilder();
        File[] files = LogMirrorProvider.mirrorDir(context)
                .listFiles((dir, name) -> name.endsWith(".log"));
        // listFiles returns null when the mirror directory is missing or unreadable. Only the
        // in-memory part is signed then.
        if (files != null) {
            // listFiles has no guaranteed order, so files are sorted by path to keep the string
            // stable across polls.
            Arrays.sort(files);
            for (File f : files) {
                sb.append(f.getName()).append(':').append(f.length()).append(':')
                        .append(f.lastModified()).append(';');
            }
        }
        // The in-memory app log is tracked by its revision counter.
        return sb.append("app:").append(Logging.revision()).toString();
    }

    private void scheduleLivePoll() {
        // Removing first ensures at most one poll is pending, however often this is called.
        mainHandler.removeCallbacks(livePoll);
        if (resumed) {
            mainHandler.postDelayed(livePoll, LIVE_POLL_MS);
        }
    }

    /** Watches the mirror files and live-reloads when they change after the first load. The
     *  fingerprint is computed off the main thread; the poll repeats every LIVE_POLL_MS. */
    private void pollLive() {
        Context context = getContext();
        if (context == null || listView == null || !resumed) {
            return;
        }
        Context appContext = context.getApplicationContext();
        // The baseline is captured on the main thread. It stays null until a load's worker has
        // run, so no reload is triggered before the first load.
        String since = liveSignature;
        try {
        loadExecutor.execute(() -> {
            // The fingerprint is computed on loadExecutor, so it queues behind any load in
            // progress.
            String current = signature(appContext);
            mainHandler.post(() -> {
                if (listView == null) {
                    return;
                }
                // Reload only when the first load finished (since != null) and files changed.
                if (since != null && !current.equals(since)) {
                    reload();
                }
                // Rescheduled whether or not a reload was started, so polling continues until
                // onPause or until the view is gone.
                scheduleLivePoll();
            });
        });
        } catch (Throwable ignored) {
            // executor already shut down
        }
    }

    /**
     * All log sources: every per-package mirror file on disk, every package's live Instagram
     * reply that was NOT already represented by its file, plus our own process's in-memory
     * log last.
     *
     * @return the total entry count before the cap (the "x of y" counter).
     */
    private static int readAllEntries(Context context, Map<String, String> replies,
                                      String companion, List<Entry> out) {
        // Each element is {timestamp or "", entry text, source prefix}, collected across all
        // sources before sorting.
        List<String[]> lines = new ArrayList<>();
        // Used as a set of packages whose mirror file, or fallback reply, produced lines.
        Map<String, Boolean> fileSources = new HashMap<>();
        File[] files = LogMirrorProvider.mirrorDir(context)
                .listFiles((dir, name) -> name.endsWith(".log"));
        if (files != null) {
            for (File f : files) {
                // Strips the ".log" suffix (4 characters): "com.example.app.log" becomes
                // "com.example.app".
                String pkg = f.getName().substring(0, f.getName().length() - 4);
                List<String> raw = readTail(f);
                // An empty or unreadable file falls back to that package's reply, so a package
                // that has not flushed to disk still shows up.
                if (raw.isEmpty()) {
                    String reply = replies.get(pkg);
                    if (reply != null) {
                        raw = splitLines(reply);
                    }
                }
                // Only a non-empty result marks the package. An empty file whose reply is also
                // empty is not marked, and its reply adds nothing in the loop below.
                if (!raw.isEmpty()) {
                    fileSources.put(pkg, true);
                }
                parseInto(lines, raw, sourcePrefix(pkg));
            }
        }
        // Replies are used only for packages with no marked file. A non-empty file takes
        // precedence over the reply for the same package.
        for (Map.Entry<String, String> reply : replies.entrySet()) {
            if (fileSources.containsKey(reply.getKey())) {
                continue;
            }
            parseInto(lines, splitLines(reply.getValue()), sourcePrefix(reply.getKey()));
        }
        // The in-memory log comes last and is labelled with the companion string plus a space.
        parseInto(lines, splitLines(Logging.getSnapshot()), companion + " ");

        // Stable sort by timestamp.
        Collections.sort(lines, (a, b) -> a[0].compareTo(b[0]));
        List<Entry> parsed = new ArrayList<>(lines.size());
        for (String[] line : lines) {
            parsed.add(makeEntry(line[0], line[1], line[2]));
        }
        // Only the capped tail goes to out, but the return value counts every parsed entry. For
        // example, 7000 parsed entries return 7000 while out holds the capped list.
        out.addAll(LogWindow.tail(parsed, MAX_ENTRIES));
        return parsed.size();
    }

    /**
     * Example: "com.example.app" yields "[com.example.app] "; the primary package yields "".
     */
    private static String sourcePrefix(String packageName) {
        // The primary Instagram package gets no prefix; other targets are named inline.
        return "com.instagram.android".equals(packageName) ? "" : "[" + packageName + "] ";
    }

    /**
     * Splits on '\n' and drops empty lines. A null or empty block gives an empty list.
     */
    private static List<String> splitLines(String block) {
        List<String> out = new ArrayList<>();
        if (block == null || block.isEmpty()) return out;
        String[] raw = block.split("\n");
        for (String s : raw) {
            if (!s.isEmpty()) {
                out.add(s);
            }
        }
        return out;
    }

    /**
     * Tail-reads a mirror file under the {@link #MAX_READ_BYTES} budget, retrying briefly while
     * the file changes during the read or the read comes back empty.
     */
    private static List<String> readTail(File file) {
        List<String> last = new ArrayList<>();
        // Makes at most three attempts with a 120 ms pause after each, so a file that keeps
        // changing or stays empty costs about 360 ms before the last read is returned anyway.
        for (int attempt = 0; attempt < 3; attempt++) {
            long lengthBefore = file.length();
            last = readTailOnce(file);
            // A read is accepted when the length did not change during it and produced lines, or
            // when the file has disappeared.
            if ((file.length() == lengthBefore && !last.isEmpty()) || !file.exists()) {
                return last;
            }
            try {
                Thread.sleep(120L);
            } catch (InterruptedException ie) {
                // The interrupt flag is restored so the caller can still see it, for example after
                // onDestroy calls shutdownNow.
                Thread.currentThread().interrupt();
                return last;
            }
        }
        return last;
    }

    private static List<String> readTailOnce(File file) {
        ArrayDeque<String> tail = new ArrayDeque<>();
        // A missing, non-regular or zero-length file yields an empty list without opening a
        // stream.
        if (!file.isFile() || file.length() == 0) {
            return new ArrayList<>();
        }
        try (FileInputStream in = new FileInputStream(file)) {
            long length = file.length();
            // Example: a length of 10,485,760 bytes gives skip = 2,097,152, so reading starts at
            // the last 8 MiB.
            long skip = length > MAX_READ_BYTES ? length - MAX_READ_BYTES : 0;
            // After skipping, the first line read is likely partial and is dropped.
            boolean droppedFirst = skip > 0;
            while (skip > 0) {
                // skip may skip fewer bytes than asked, so the loop repeats. A return of zero or
                // less stops it, and reading then starts from wherever the stream is.
                long skipped = in.skip(skip);
                if (skipped <= 0) {
                    break;
                }
                skip -= skipped;
            }

            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            String line;
            // When bytes were skipped, the first readLine result begins mid-line and is discarded.
            boolean first = droppedFirst;
            while ((line = reader.readLine()) != null) {
                if (first) {
                    first = false;
                    continue;
                }
                // Blank lines are dropped, so they never become continuation lines in parseInto.
                if (line.isEmpty()) {
                    continue;
                }
                tail.addLast(line);
                // Bound memory: keep at most MAX_ENTRIES * 4 raw lines.
                if (tail.size() > MAX_ENTRIES * 4) {
                    tail.pollFirst();
                }
            }
        } catch (Throwable ignored) {
        }
        // A read failure leaves whatever lines were collected before it. The caller may get a
        // partial tail or an empty list.
        return new ArrayList<>(tail);
    }

    /**
     * Folds one source's raw lines into {@code out} as {timestamp, text, sourcePrefix}.
     * Timestamp-led lines start an entry; anything else is appended to the entry above.
     */
    private static void parseInto(List<String[]> out, List<String> lines, String source) {
        // current is null until the first line. A non-timestamp line before any header starts an
        // entry with an empty timestamp instead of being lost.
        StringBuilder current = null;
        String currentTs = "";
        for (String line : lines) {
            // A header needs at least one character after the 23-character timestamp. A line
            // holding only a timestamp is treated as a continuation.
            boolean isHeader = line.length() > TS_LEN && TS_PREFIX.matcher(line).matches();
            if (!isHeader && current != null) {
                current.append('\n').append(line);
                continue;
            }
            if (current != null) {
                // The previous entry is emitted only when a new header starts it off; continuation
                // lines never end an entry.
                out.add(new String[]{currentTs, current.toString(), source});
            }
            currentTs = isHeader ? line.substring(0, TS_LEN) : "";
            current = new StringBuilder(line);
        }
        // Flushes the final entry, which no following header would otherwise emit.
        if (current != null) {
            out.add(new String[]{currentTs, current.toString(), source});
        }
    }

    /**
     * Builds the row from one parsed record. display is the short on-screen form, and full is the
     * copyable form with the source name inserted after the timestamp.
     */
    private static Entry makeEntry(String ts, String full, String source) {
        String display;
        // For a timestamped entry, the display keeps only the time part, ts.substring(11, 23),
        // which is "HH:mm:ss.SSS". It then adds two spaces and the source, and drops the date plus
        // the space at index 23.
        if (full.length() > TS_LEN && full.startsWith(ts) && !ts.isEmpty()) {
            display = ts.substring(TS_LEN - 12, TS_LEN) + "  " + source + full.substring(TS_LEN + 1);
        } else {
            // Entries without a timestamp get the source prepended unchanged.
            display = source + full;
        }
        // For the primary package the prefix is empty, so full keeps the raw text. The kind is
        // classified from the raw text, before any prefix is added.
        return new Entry(ts == null ? "" : ts, source.isEmpty() ? full : insertPrefix(full, ts, source),
                display, classify(full));
    }

    private static String insertPrefix(String full, String ts, String source) {
        // Without a usable leading timestamp, the prefix simply goes in front. Otherwise it goes
        // between the timestamp and the message, keeping the timestamp first for sorting and
        // export.
        if (ts == null || ts.isEmpty() || !full.startsWith(ts) || full.length() <= TS_LEN) {
            return source + full;
        }
        return ts + " " + source + full.substring(TS_LEN + 1);
    }

    /**
     * Substring tests run in a fixed order, and the first group that matches wins. "Hooked feed,
     * fallback used" is a warning even though "hooked" also appears, because the warning tests run
     * before the ok tests.
     */
    static int classify(String text) {
        String s = text.toLowerCase(Locale.ROOT);
        // Matching is case-insensitive on words, but the symbols are checked in the original text.
        // Any mention counts, so "errors: 0" is classified as an error.
        if (text.contains("❌") || s.contains("exception") || s.contains("error")
                || s.contains("failed") || s.contains("fatal") || s.contains("crash")) {
            return KIND_ERROR;
        }
        if (text.contains("⚠") || s.contains("warn") || s.contains("not found")
                || s.contains("timeout") || s.contains("timed out") || s.contains("skipp")
                || s.contains("fallback")) {
            return KIND_WARN;
        }
        // " ok " needs spaces on both sides, or "ok" as the final word, so words such as "token"
        // do not match.
        if (text.contains("✅") || text.contains("✔") || s.contains("hooked")
                || s.contains("success") || s.contains("installed") || s.contains(" ok ")
                || s.endsWith(" ok")) {
            return KIND_OK;
        }
        return KIND_INFO;
    }

    private void applyFilter() {
        if (listView == null) {
            return;
        }
        // A reload in flight is started again with the new filter instead, so its fresh entries and
        // its end of progress are not lost.
        if (reloading) {
            reload();
            return;
        }
        // Refiltering reuses the entries already on screen and does no file reads.
        List<Entry> previous = allEntries;
        int filter = filterKind;
        int total = totalEntries;
        // Bumping here makes any pending applyFilter result discard itself.
        int generation = loadGeneration.incrementAndGet();
        try {
        loadExecutor.execute(() -> {
            // Passing an empty previous list makes prepare treat allEntries as the fresh list. It
            // recounts kinds and filters under the new chip.
            Prepared prepared = prepare(Collections.emptyList(), previous, total, filter);
            mainHandler.post(() -> {
                if (listView == null || generation != loadGeneration.get()) {
                    return;
                }
                // Only the list is re-rendered; the status line is left as it is.
                render(prepared, filter);
            });
        });
        } catch (Throwable ignored) {
            // executor already shut down — fragment is torn down
        }
    }

    /**
     * Runs on the main thread. It commits a Prepared result to allEntries, the chips, the adapter,
     * the counter and the empty state.
     */
    private void render(Prepared p, int filter) {
        RecyclerView lv = listView;
        if (lv == null) return;
        if (filter != filterKind) {
            // Chip changed again while this load was in flight: discard and refilter the latest
            // dataset so the adapter can never hold a list its diff base doesn't match.
            allEntries = p.all;
            totalEntries = p.total;
            applyFilter();
            return;
        }

        // Follow the tail only while already at the end, or when the whole list was replaced.
        boolean followTail = !lv.canScrollVertically(1);
        allEntries = p.all;
        totalEntries = p.total;

        // Chip labels show counts over the whole list, formatted as the chip name plus its count.
        chipAll.setText(getString(R.string.logs_filter_count, getString(R.string.logs_filter_all), p.all.size()));
        chipHooked.setText(getString(R.string.logs_filter_count, getString(R.string.logs_filter_hooked), p.ok));
        chipErrors.setText(getString(R.string.logs_filter_count, getString(R.string.logs_filter_errors), p.err));
        chipWarnings.setText(getString(R.string.logs_filter_count, getString(R.string.logs_filter_warnings), p.warn));

        // Must be read before the adapter is updated, because it decides below whether to scroll
        // to the end.
        boolean wasEmpty = adapter.items.isEmpty();
        // An incremental delta is applied only onto rows already shown. An empty delta leaves the
        // adapter untouched.
        if (p.delta != null && !wasEmpty) {
            if (!p.delta.isEmpty()) {
                adapter.append(p.shown, p.delta.dropFromFront, p.delta.items.size());
            }
        } else {
            adapter.setItems(p.shown);
        }

        // Formatted as shown of total, where total is the count before the cap.
        countView.setText(getString(R.string.logs_count_format, p.shown.size(), p.total));

        boolean empty = p.shown.isEmpty();
        // Before the first load completes, the empty view stays hidden so the loading state does
        // not flash the empty message.
        emptyView.setVisibility(empty && loadedOnce ? View.VISIBLE : View.GONE);
        // INVISIBLE keeps the list in the layout while the empty view is shown.
        listView.setVisibility(empty ? View.INVISIBLE : View.VISIBLE);

        if (empty) {
            // "Nothing at all" offers a refresh button. "Nothing under this filter" gets different
            // text and no button.
            boolean nothing = p.all.isEmpty();
            emptyTitle.setText(nothing ? R.string.logs_empty_title : R.string.logs_empty_filter_title);
            emptyBody.setText(nothing ? R.string.logs_empty_body : R.string.logs_empty_filter_body);
            emptyRefresh.setVisibility(nothing ? View.VISIBLE : View.GONE);
        } else if (followTail || wasEmpty || p.delta == null) {
            // Scrolls to the last row after a full replacement, when the list was empty before, or
            // when the user was already at the bottom.
            lv.scrollToPosition(p.shown.size() - 1);
        }
    }

    private void updateStatus() {
        if (statusView == null) {
            return;
        }
        int res;
        // Priority order: no target installed, then live replies received, then still waiting
        // (status hidden), else saved-on-disk logs only.
        if (noTargetInstalled) {
            res = R.string.logs_status_none;
        } else if (!liveReplies.isEmpty()) {
            res = R.string.logs_status_live;
        } else if (waitingForInstagram) {
            statusView.setVisibility(View.GONE);
            return;
        } else {
            res = R.string.logs_status_saved;
        }
        statusView.setText(res);
        statusView.setVisibility(View.VISIBLE);
    }

    private void setProgress(boolean show) {
        // Null-safe because export callbacks and timeouts can fire after onDestroyView has cleared
        // progressView.
        if (progressView != null) {
            progressView.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    private void cancelInstagramTimeout() {
        if (pendingTimeout != null) {
            mainHandler.removeCallbacks(pendingTimeout);
            pendingTimeout = null;
        }
    }

    private static List<String> findInstalledTargets(Context context) {
        PackageManager pm = context.getPackageManager();
        List<String> found = new ArrayList<>();
        for (String pkg : CommonUtils.SUPPORTED_PACKAGES) {
            try {
                // getPackageInfo throws NameNotFoundException for packages that are not installed
                // or not visible to this app; those are skipped.
                pm.getPackageInfo(pkg, 0);
                found.add(pkg);
            } catch (PackageManager.NameNotFoundException ignored) {
                // Not installed.
            }
        }
        return found;
    }

    /** Upper bound on the characters copied to the clipboard; the cut is made between entries. */
    private static final int MAX_COPY_CHARS = 250_000;

    /**
     * Builds the clipboard text from the adapter's rows, so it copies only what the current filter
     * shows.
     */
    private String copyText() {
        // Walk back from the newest entry so the clipboard holds a suffix of whole entries
        // that fits within the cap.
        List<Entry> items = adapter.items;
        // start walks back from the end. Each entry costs its length plus one newline. Example
        // with a cap of 450 and lengths 100, 200, 300: 301 fits, 301 + 201 = 502 does not, so only
        // the last entry is copied. A newest entry longer than the cap yields "".
        int start = items.size();
        long chars = 0;
        while (start > 0) {
            long next = chars + items.get(start - 1).full.length() + 1;
            if (next > MAX_COPY_CHARS) break;
            chars = next;
            start--;
        }
        // The capacity is the exact number of characters to be appended, computed by the loop
        // above.
        StringBuilder sb = new StringBuilder((int) Math.min(chars, Integer.MAX_VALUE));
        for (int i = start; i < items.size(); i++) {
            sb.append(items.get(i).full).append('\n');
        }
        return sb.toString();
    }

    private void copyLogs() {
        Context context = getContext();
        if (context == null) return;
        String text = copyText();
        // An empty string here means no rows are shown, or the newest row alone exceeds
        // MAX_COPY_CHARS.
        if (text.isEmpty()) {
            IeToast.makeText(context, R.string.logs_nothing_to_copy, Toast.LENGTH_SHORT).show();
            return;
        }
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard == null) return;
        clipboard.setPrimaryClip(ClipData.newPlainText("InstaEclipse logs", text));
        IeToast.makeText(context, R.string.logs_copied, Toast.LENGTH_SHORT).show();
    }

    private void saveLogs() {
        Context context = getContext();
        if (context == null || saveLauncher == null) return;
        // A second save while one is writing only shows the saving toast.
        if (saving) {
            IeToast.makeText(context, R.string.logs_saving, Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            // Opens the system document picker with a suggested file name; saveTo receives the
            // result.
            saveLauncher.launch(LogExport.fileName(new Date(), TimeZone.getDefault()));
        } catch (Throwable t) {
            // Fail soft with a toast if the document request can't be launched.
            IeToast.makeText(context, R.string.logs_save_failed, Toast.LENGTH_SHORT).show();
        }
    }

    private void saveTo(Uri uri) {
        Context context = getContext();
        // uri is null when the user cancels the picker.
        if (uri == null || context == null) return;
        Context appContext = context.getApplicationContext();
        // Snapshot UI-thread state before handing it to the worker.
        Map<String, String> replies = new HashMap<>(liveReplies);
        String companionSection = getString(R.string.logs_export_companion_section);
        saving = true;
        setProgress(true);
        IeToast.makeText(context, R.string.logs_saving, Toast.LENGTH_SHORT).show();
        try {
        exportExecutor.execute(() -> {
            // Writes on the export thread using the application context and the reply copy, not
            // fragment state.
            boolean ok = writeFullLog(appContext, uri, replies, companionSection);
            mainHandler.post(() -> {
                saving = false;
                if (!waitingForInstagram) {
                    setProgress(false);
                }
                // The application context is used because the fragment may be detached by the time
                // the write finishes.
                IeToast.makeText(appContext, ok ? R.string.logs_saved : R.string.logs_save_failed,
                        Toast.LENGTH_SHORT).show();
            });
        });
        } catch (Throwable t) {
            // executor already shut down — fragment is torn down (same guard as loadExecutor above)
            saving = false;
            setProgress(false);
            IeToast.makeText(context, R.string.logs_save_failed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Streams the per-source mirror files, any reply that was not already represented by a
     * file, and our own in-memory log into the chosen document.
     */
    private static boolean writeFullLog(Context context, Uri uri, Map<String, String> replies,
                                        String companionSectionTitle) {
        // Mode "wt" truncates the chosen document, so earlier content there is replaced rather
        // than overwritten in part.
        try (OutputStream raw = context.getContentResolver().openOutputStream(uri, "wt")) {
            if (raw == null) {
                return false;
            }
            // out must be flushed explicitly before the try closes raw, because closing raw does
            // not flush this buffer. The flush below does that.
            OutputStream out = new BufferedOutputStream(raw, 65536);
            LogExport.writeText(out, LogExport.header(deviceInfo(context), new Date(), TimeZone.getDefault()));

            Map<String, Boolean> fileSections = new HashMap<>();
            File[] files = LogMirrorProvider.mirrorDir(context)
                    .listFiles((dir, name) -> name.endsWith(".log"));
            if (files != null) {
                // Sorted so file sections appear in a stable order by path.
                Arrays.sort(files);
                for (File f : files) {
                    String pkg = f.getName().substring(0, f.getName().length() - 4);
                    // An empty file is skipped only when there is also no reply for its package;
                    // otherwise it still gets a section.
                    if (f.length() == 0 && replies.get(pkg) == null) {
                        continue;
                    }
                    LogExport.writeText(out, LogExport.sectionTitle("Instagram log [" + pkg + "]"));
                    long wrote;
                    try (InputStream in = new FileInputStream(f)) {
                        // Copies the whole file, not only the 8 MiB tail that the on-screen list
                        // reads.
                        wrote = LogExport.copyAll(in, out);
                    }
                    // When the file had no bytes, the section is filled with that package's reply
                    // instead.
                    if (wrote == 0) {
                        LogExport.writeText(out, replies.get(pkg));
                    }
                    // Every package that got a file section is excluded from the live-reply
                    // sections below.
                    fileSections.put(pkg, true);
                }
            }

            // Replies whose package had no mirror file still belong in the export.
            for (Map.Entry<String, String> reply : replies.entrySet()) {
                // Null or empty replies are skipped, so a package with no text adds no empty
                // section.
                if (fileSections.containsKey(reply.getKey()) || reply.getValue() == null
                        || reply.getValue().isEmpty()) {
                    continue;
                }
                LogExport.writeText(out, LogExport.sectionTitle(
                        "Instagram log [" + reply.getKey() + "] (live reply)"));
                LogExport.writeText(out, reply.getValue());
            }

            // The in-memory log is always written last, even when it is empty.
            LogExport.writeText(out, LogExport.sectionTitle(companionSectionTitle));
            LogExport.writeText(out, Logging.getSnapshot());
            out.flush();
            return true;
        } catch (Throwable t) {
            // Fail soft; the caller shows a toast.
            Log.w("InstaEclipse", "[Logs] save to storage failed", t);
            return false;
        }
    }

    private static LogExport.DeviceInfo deviceInfo(Context context) {
        LogExport.DeviceInfo info = new LogExport.DeviceInfo();
        info.appVersionName = BuildConfig.VERSION_NAME;
        info.appVersionCode = BuildConfig.VERSION_CODE;
        info.buildType = BuildConfig.BUILD_TYPE;
        info.testedInstagram = HomeFragment.TESTED_HOST_VERSION;
        info.instagram = new ArrayList<>();
        PackageManager pm = context.getPackageManager();
        for (String pkg : CommonUtils.SUPPORTED_PACKAGES) {
            // Record what is visible; packages that can't be resolved are skipped.
            try {
                PackageInfo pi = pm.getPackageInfo(pkg, 0);
                // A failure to resolve a package, of any kind, skips only that package's line in
                // the header.
                info.instagram.add(new LogExport.TargetApp(pkg, pi.versionName, pi.getLongVersionCode()));
            } catch (Throwable ignored) {
            }
        }
        info.androidRelease = Build.VERSION.RELEASE;
        info.sdkInt = Build.VERSION.SDK_INT;
        info.manufacturer = Build.MANUFACTURER;
        info.model = Build.MODEL;
        info.device = Build.DEVICE;
        return info;
    }

    private void clearLogs() {
        Context context = getContext();
        if (context == null) {
            return;
        }
        // Asks each installed target to clear its own log. No reply is awaited.
        for (String pkg : findInstalledTargets(context)) {
            Intent request = new Intent("io.github.albenix.instaeclipse2.ACTION_CLEAR_LOGS");
            request.setPackage(pkg);
            context.sendBroadcast(request);
        }
        Logging.clear();
        // Dropping replies keeps cleared text from reappearing in the reload below.
        liveReplies.clear();
        // Also truncate the mirror file(s) so the wiped history can't be re-read off disk.
        Context appContext = context.getApplicationContext();
        try {
        // Runs on loadExecutor so the reload queued at the end reads the truncated files. Unlike
        // the readers, it truncates every file in the mirror directory, not only .log files.
        loadExecutor.execute(() -> {
            File[] files = LogMirrorProvider.mirrorDir(appContext).listFiles();
            if (files != null) {
                for (File f : files) {
                    try (FileOutputStream fos = new FileOutputStream(f, false)) {
                        // Open-truncate.
                        fos.getFD();
                    } catch (Throwable ignored) {
                    }
                }
            }
        });
        } catch (Throwable ignored) {
            // executor already shut down
        }
        // Reloads from the now-empty sources. If the incremental diff does not apply, the list is
        // replaced.
        reload();
        IeToast.makeText(context, R.string.logs_cleared, Toast.LENGTH_SHORT).show();
    }

    private static final class Entry {
        /**
         * Empty for an entry whose first line had no timestamp.
         */
        final String ts;
        /**
         * Text including the source prefix. Long-press copy and the clipboard export use it.
         */
        final String full;
        final String display;
        final int kind;

        Entry(String ts, String full, String display, int kind) {
            this.ts = ts;
            this.full = full;
            this.display = display;
            this.kind = kind;
        }

        /**
         * display is left out because it is derived from the timestamp, the raw text and the
         * source, which ts and full already reflect.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Entry)) return false;
            Entry e = (Entry) o;
            return kind == e.kind && ts.equals(e.ts) && full.equals(e.full);
        }

        @Override
        public int hashCode() {
            return Objects.hash(ts, full, kind);
        }
    }

    private final class LogAdapter extends RecyclerView.Adapter<LogAdapter.VH> {

        /**
         * May be the same list instance as allEntries or Prepared.shown; it is replaced, never
         * edited in place.
         */
        List<Entry> items = new ArrayList<>();
        int colorInfo;
        int colorError;
        int colorWarn;
        int colorOk;

        @SuppressLint("NotifyDataSetChanged")
        void setItems(List<Entry> newItems) {
            items = newItems;
            // Whole-list replacement.
            notifyDataSetChanged();
        }

        /**
         * Applies a delta: removes {@code removed} row(s) from the front and inserts
         * {@code inserted} row(s) at the tail. {@code newItems} is already the new list.
         */
        void append(List<Entry> newItems, int removed, int inserted) {
            // newItems already reflects both changes; only the notifications describe them.
            items = newItems;
            if (removed > 0) {
                // Removals are notified first so the insertion range refers to the new list.
                // Example: 6000 rows, 10 removed, 10 inserted notifies removal at 0..9, then
                // insertion at 5990..5999.
                notifyItemRangeRemoved(0, removed);
            }
            if (inserted > 0) {
                notifyItemRangeInserted(newItems.size() - inserted, inserted);
            }
        }

        @NonNull
        @Override
        public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            TextView tv = new TextView(parent.getContext());
            tv.setLayoutParams(new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            tv.setTypeface(Typeface.MONOSPACE);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
            // Rows get 6 dp vertical and 4 dp horizontal padding, converted to pixels for the
            // current display.
            int pad = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6f,
                    parent.getResources().getDisplayMetrics()));
            int hPad = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4f,
                    parent.getResources().getDisplayMetrics()));
            tv.setPadding(hPad, pad, hPad, pad);
            tv.setLineSpacing(0f, 1.15f);
            // Always left-to-right so monospace log rows stay aligned under RTL locales.
            tv.setTextDirection(View.TEXT_DIRECTION_LTR);
            tv.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
            return new VH(tv);
        }

        @Override
        public void onBindViewHolder(@NonNull VH holder, int position) {
            Entry entry = items.get(position);
            holder.text.setText(entry.display);
            int color;
            switch (entry.kind) {
                case KIND_ERROR:
                    color = colorError;
                    break;
                case KIND_WARN:
                    color = colorWarn;
                    break;
                case KIND_OK:
                    color = colorOk;
                    break;
                default:
                    color = colorInfo;
                    break;
            }
            holder.text.setTextColor(color);
            // The listener is rebound on every bind, so a recycled row always copies the entry it
            // currently shows.
            holder.text.setOnLongClickListener(v -> {
                ClipboardManager clipboard = (ClipboardManager) v.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                if (clipboard != null) {
                    // The whole entry, not just the display text.
                    clipboard.setPrimaryClip(ClipData.newPlainText("InstaEclipse log entry", entry.full));
                    IeToast.makeText(v.getContext(), R.string.logs_entry_copied, Toast.LENGTH_SHORT).show();
                }
                return true;
            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Wraps the TextView created in onCreateViewHolder, which is the row's whole view.
         */
        final class VH extends RecyclerView.ViewHolder {
            final TextView text;

            VH(@NonNull TextView itemView) {
                super(itemView);
                text = itemView;
            }
        }
    }
}
