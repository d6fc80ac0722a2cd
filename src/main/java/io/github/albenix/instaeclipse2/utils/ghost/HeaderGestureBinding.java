package io.github.albenix.instaeclipse2.utils.ghost;

/**
 * Makes the chat title (or its nearest clickable ancestor inside the header) long-clickable for the
 * module, and gives the view back as it was when released. V is View in the host; the view tree is
 * reached only through Access.
 */
public final class HeaderGestureBinding<V> {

    public interface Access<V> {
        V parent(V view);
        boolean clickable(V view);
        boolean longClickable(V view);
        /** The view already has the host's own long-click listener. */
        boolean nativeLongClick(V view);
        /** Attached and shown. */
        boolean usable(V view);
        void setLongClickable(V view, boolean clickable);
    }

    public interface Observer<V> {
        void acquired(V view);
        void released(V view);
    }

    private final Access<V> access;
    private final Observer<V> observer;
    private V bound;
    private boolean wasLongClickable;

    public HeaderGestureBinding(Access<V> access, Observer<V> observer) {
        this.access = access;
        this.observer = observer;
    }

    /** Binds the target of this title, or releases when disabled or the title is not in the header. */
    public void update(V title, V header, boolean enabled) {
        if (!enabled || title == null || header == null || !access.usable(title) || !inside(title, header)) {
            release();
            return;
        }
        V target = title;
        for (V view = title; view != null && view != header; view = access.parent(view)) {
            if (access.clickable(view)) {
                target = view;
                break;
            }
        }
        if (target == bound) return;
        release();
        // A view with the host's own long press keeps it; the module does not take it over.
        if (access.nativeLongClick(target)) return;
        wasLongClickable = access.longClickable(target);
        access.setLongClickable(target, true);
        bound = target;
        observer.acquired(target);
    }

    /** True for the bound view while it is usable. */
    public boolean accepts(V view) {
        return view != null && view == bound && access.usable(view);
    }

    public void release() {
        V view = bound;
        if (view == null) return;
        bound = null;
        access.setLongClickable(view, wasLongClickable);
        observer.released(view);
    }

    private boolean inside(V view, V ancestor) {
        for (V current = view; current != null; current = access.parent(current)) {
            if (current == ancestor) return true;
        }
        return false;
    }
}
