/*
 * Exercises DexKitCache's lifecycle against the Robolectric application. init on a fresh host
 * reports no valid cache, and saved methods, method lists and strings come back after a second
 * init of the same host version. Raising the host's long version code before another init hides
 * all of them. Saves must follow an init, and a version change is only seen by the next init call.
 */
package io.github.albenix.instaeclipse2.utils.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DexKitCacheTest {

    @Test
    public void keepsMethodsInOrderAndStringsUntilTheHostVersionChanges() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ClassLoader cl = getClass().getClassLoader();
        DexKitCache.init(app);
        // Nothing has been saved yet, so the first init finds no valid cache.
        assertFalse(DexKitCache.isCacheValid());

        // The methods come from different declaring classes and take different parameter types, so
        // reloading through the class loader must restore class, name and signature, and the list
        // order must come back unchanged.
        List<Method> methods = List.of(String.class.getMethod("substring", int.class, int.class),
                Object.class.getMethod("toString"), String.class.getMethod("valueOf", char[].class),
                Math.class.getMethod("max", long.class, long.class));
        DexKitCache.saveMethods("builders", methods);
        // An empty list is stored too and reloads as an empty list, while an unknown key gives
        // null.
        DexKitCache.saveMethods("none", List.of());
        DexKitCache.saveMethod("sender", methods.get(2));
        DexKitCache.saveString("getter", "a1b");

        // A later start of the same host build reads them back.
        DexKitCache.init(app);
        assertTrue(DexKitCache.isCacheValid());
        assertEquals(methods, DexKitCache.loadMethods("builders", cl));
        assertEquals(List.of(), DexKitCache.loadMethods("none", cl));
        assertEquals(methods.get(2), DexKitCache.loadMethod("sender", cl));
        assertEquals("a1b", DexKitCache.loadString("getter"));
        assertNull(DexKitCache.loadMethod("absent", cl));
        assertNull(DexKitCache.loadString("absent"));

        // Robolectric's mutable PackageInfo lets the test raise the version code that the next
        // init reads.
        PackageInfo host = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        host.setLongVersionCode(host.getLongVersionCode() + 1);
        DexKitCache.init(app);
        assertFalse(DexKitCache.isCacheValid());
        // After the version change, entries saved under the old version read as null, not as stale
        // values.
        assertNull(DexKitCache.loadMethods("builders", cl));
        assertNull(DexKitCache.loadString("getter"));
        // Saving under the new version makes the cache valid again, without the old entries.
        DexKitCache.saveString("getter", "c2d");
        assertTrue(DexKitCache.isCacheValid());
        assertNull(DexKitCache.loadMethod("sender", cl));
    }
}
