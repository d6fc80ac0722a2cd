/*
 * Checks IgModels' reflective reading of host-style models, which expose every property through
 * one method taking the hash of the JSON name. TreeModel keeps values keyed by String.hashCode,
 * the same key a reader passes to a(int). The test reads plain, nested and list values and
 * confirms that platform classes with a get(int) are not treated as models.
 */
package io.github.albenix.instaeclipse2.utils.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IgModelsTest {

    /** Shaped like a host model: its properties behind one method taking the JSON name's hash. */
    static class TreeModel {
        /**
         * Keyed by name.hashCode(), the same int a reader passes to a(int).
         */
        private final Map<Integer, Object> fields = new HashMap<>();

        TreeModel with(String name, Object value) {
            fields.put(name.hashCode(), value);
            return this;
        }

        /**
         * Returns null for an unset hash, which the reader reports as a missing property.
         */
        public Object a(int key) {
            return fields.get(key);
        }
    }

    /**
     * a(int) is inherited from TreeModel, not declared on User, so the accessor must also be found
     * on a superclass.
     */
    static final class User extends TreeModel {}

    @Test
    public void readsNamedAndNestedPropertiesAndNullForMissingOnes() {
        User user = (User) new User().with("username", "alice")
                .with("friendship_status", new TreeModel().with("followed_by", true))
                .with("bio_links", List.of("https://a.example"));
        assertTrue(IgModels.readable(user));
        assertEquals("alice", IgModels.read(user, "username"));
        // A nested model is read by feeding the result of the first read into a second read.
        assertEquals(true, IgModels.read(IgModels.read(user, "friendship_status"), "followed_by"));
        assertEquals(List.of("https://a.example"), IgModels.readList(user, "bio_links"));
        assertNull(IgModels.read(user, "full_name"));
        // Reading from the null that a missing property gives returns null again instead of
        // throwing.
        assertNull(IgModels.read(IgModels.read(user, "missing"), "followed_by"));
        // readList on a value that is not a list gives null.
        assertNull(IgModels.readList(user, "username"));
        // A List has get(int) too, but platform classes are no host models.
        assertFalse(IgModels.readable(new ArrayList<>(List.of("x"))));
        assertNull(IgModels.accessor(ArrayList.class));
        assertTrue(IgModels.isUserClass(IgModels.userClassName()));
    }
}
