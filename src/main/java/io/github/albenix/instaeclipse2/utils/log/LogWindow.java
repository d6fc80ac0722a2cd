package io.github.albenix.instaeclipse2.utils.log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public final class LogWindow {

    private LogWindow() {
    }

    /** Last {@code cap} entries of {@code source}, oldest first; a copy, never a view. */
    public static <T> List<T> tail(List<T> source, int cap) {
        // A cap of zero or below always yields an empty list.
        if (cap <= 0) return new ArrayList<>();
        if (source.size() <= cap) return new ArrayList<>(source);
        return new ArrayList<>(source.subList(source.size() - cap, source.size()));
    }

    /**
     * Anchors on the last entry of previous, matched at its newest occurrence in current. For
     * example, previous [a,b,c], current [a,b,c,d,e] and cap 4 give incremental [d,e] with
     * dropFromFront 1.
     */
    public static <T> Delta<T> diff(List<T> previous, List<T> current, int cap) {
        List<T> tail = tail(current, cap);
        if (previous.isEmpty()) {
            return new Delta<>(false, tail, 0);
        }

        T anchor = previous.get(previous.size() - 1);
        int anchorIndex = -1;
        for (int i = current.size() - 1; i >= 0; i--) {
            if (Objects.equals(current.get(i), anchor)) {
                anchorIndex = i;
                break;
            }
        }
        if (anchorIndex < 0) {
            return new Delta<>(false, tail, 0);
        }

        // The newest previous entries must line up with the current entries ending at the anchor.
        int overlap = Math.min(previous.size(), anchorIndex + 1);
        for (int k = 1; k <= overlap; k++) {
            if (!Objects.equals(previous.get(previous.size() - k), current.get(anchorIndex + 1 - k))) {
                return new Delta<>(false, tail, 0);
            }
        }

        List<T> newEntries = current.subList(anchorIndex + 1, current.size());
        // Exactly cap new entries also falls back, since they would replace the whole window.
        if (newEntries.size() >= cap) {
            // Too many new entries; rebuild the whole window instead.
            return new Delta<>(false, tail, 0);
        }

        // Trims the front so that previous plus the new entries fits in cap, e.g. 3 + 2 - 4 = 1.
        int dropFromFront = Math.max(0, previous.size() + newEntries.size() - cap);
        return new Delta<>(true, Collections.unmodifiableList(new ArrayList<>(newEntries)), dropFromFront);
    }

    /** Result of {@link #diff}. When {@code incremental} is false, {@code items} is the full window to replace with. */
    public static final class Delta<T> {

        public final boolean incremental;
        public final List<T> items;
        public final int dropFromFront;

        Delta(boolean incremental, List<T> items, int dropFromFront) {
            this.incremental = incremental;
            this.items = items;
            this.dropFromFront = dropFromFront;
        }

        /** Incremental delta carrying no changes. */
        public boolean isEmpty() {
            // A full replacement is never reported as empty, even with no items.
            return incremental && items.isEmpty();
        }
    }
}
