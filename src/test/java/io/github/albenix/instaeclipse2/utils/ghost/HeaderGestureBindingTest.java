/*
 * Tests HeaderGestureBinding on plain Node trees through its Access and Observer callbacks. update
 * binds the long-press target for a chat title inside a header and marks it long-clickable.
 * accepts tells whether a view is the bound, usable target. Turning features off, moving to
 * another title or calling release gives the view back its earlier flag and reports it to the
 * observer.
 */
package io.github.albenix.instaeclipse2.utils.ghost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class HeaderGestureBindingTest {

    static final class Node {
        final Node parent;
        /**
         * usable starts true, and the test flips it to show that accepts also needs the view to be
         * usable.
         */
        boolean clickable, longClickable, nativeLongClick, usable = true;

        Node(Node parent) {
            this.parent = parent;
        }
    }

    private final List<String> events = new ArrayList<>();
    /**
     * Access reads and writes only Node fields, so the binding's view walk and flag changes can be
     * seen without Android views.
     */
    private final HeaderGestureBinding<Node> binding = new HeaderGestureBinding<>(
            new HeaderGestureBinding.Access<Node>() {
                @Override public Node parent(Node view) { return view.parent; }
                @Override public boolean clickable(Node view) { return view.clickable; }
                @Override public boolean longClickable(Node view) { return view.longClickable; }
                @Override public boolean nativeLongClick(Node view) { return view.nativeLongClick; }
                @Override public boolean usable(Node view) { return view.usable; }
                @Override public void setLongClickable(Node view, boolean on) { view.longClickable = on; }
            },
            new HeaderGestureBinding.Observer<Node>() {
                // Nodes keep the identity hash code, so each event names one particular node.
                @Override public void acquired(Node view) { events.add("acquired " + view.hashCode()); }
                @Override public void released(Node view) { events.add("released " + view.hashCode()); }
            });

    @Test
    public void bindsTheTitlesClickableRowInsideTheHeaderAndGivesItBack() {
        Node root = new Node(null);
        root.clickable = true;
        Node header = new Node(root);
        Node row = new Node(header);
        row.clickable = true;
        Node title = new Node(row);

        // The title itself is not clickable, so the binding goes up to the nearest clickable
        // ancestor inside the header, the row. It stops before root, which lies outside the
        // header.
        binding.update(title, header, true);
        assertTrue(row.longClickable);
        assertTrue(binding.accepts(row));
        // Only the bound row is accepted, not the title that led to it.
        assertFalse(binding.accepts(title));
        row.usable = false;
        assertFalse(binding.accepts(row));
        row.usable = true;
        binding.update(title, header, true);
        // Updating again with the same title and header does not acquire again, so there is still
        // one event.
        assertEquals(1, events.size());

        // Turning the features off restores the flag the view had.
        binding.update(title, header, false);
        // The row was not long-clickable before binding, so giving it back sets the flag to false
        // again.
        assertFalse(row.longClickable);
        assertEquals("released " + row.hashCode(), events.get(1));
        assertFalse(binding.accepts(row));
    }

    @Test
    public void leavesTitlesOutsideTheHeaderOrWithTheirOwnLongPress() {
        Node header = new Node(null);
        Node title = new Node(header);
        title.longClickable = true;
        binding.update(title, header, true);
        // A title that is not in this header releases the earlier binding and binds nothing.
        Node stray = new Node(new Node(null));
        binding.update(stray, header, true);
        // The title had long-press on before binding, and releasing it keeps that value.
        assertTrue(title.longClickable);
        assertFalse(binding.accepts(title) || binding.accepts(stray));

        Node owned = new Node(header);
        owned.nativeLongClick = true;
        // A title with its own native long-press is left alone: nothing is bound and its flag
        // stays off.
        binding.update(owned, header, true);
        assertFalse(owned.longClickable || binding.accepts(owned));
        binding.update(null, header, true);
        binding.release();
        // Two events, one acquire and one release. After the earlier release, neither the null
        // title nor the final release called the observer.
        assertEquals(2, events.size());
    }
}
