package io.github.albenix.instaeclipse2.utils.ghost;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Predicate;

/** Drops hidden rows from an inbox result without touching the host's own list. */
public final class InboxListFilter {
    private InboxListFilter() {}

    /**
     * Returns rows itself when nothing is dropped (callers test identity), else a new container of
     * the kept rows, in order, that fits the declared return type. Other types are left alone.
     */
    public static Object filtered(List<?> rows, Class<?> declaredReturnType, Predicate<Object> hidden) {
        if (rows == null || hidden == null) return rows;
        boolean linked = declaredReturnType == LinkedList.class;
        if (!linked && declaredReturnType != List.class && declaredReturnType != ArrayList.class
                && declaredReturnType != Collection.class && declaredReturnType != Iterable.class) {
            return rows;
        }
        List<Object> kept = null;
        int index = 0;
        for (Object row : rows) {
            if (hidden.test(row)) {
                if (kept == null) {
                    // The copy starts at the first dropped row, with the rows before it.
                    kept = linked ? new LinkedList<>() : new ArrayList<>(rows.size());
                    kept.addAll(rows.subList(0, index));
                }
            } else if (kept != null) {
                kept.add(row);
            }
            index++;
        }
        return kept == null ? rows : kept;
    }
}
