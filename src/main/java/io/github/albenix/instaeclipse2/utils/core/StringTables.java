package io.github.albenix.instaeclipse2.utils.core;

import io.github.albenix.instaeclipse2.utils.log.ModuleLog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.luckypray.dexkit.DexKitBridge;
import org.luckypray.dexkit.query.FindMethod;
import org.luckypray.dexkit.query.enums.StringMatchType;
import org.luckypray.dexkit.query.matchers.MethodMatcher;
import org.luckypray.dexkit.result.MethodData;

/**
 * String lookups for APKs in which a string may be served by a static {@code int → String}
 * table method instead of being used where it is needed.
 *
 * <p>A table is found by the string it holds and by its shape. The case keys under which it
 * loads that string are read from the dex bytes, and its callers are matched by such a key
 * together with an invoke of the table.</p>
 *
 * <p>Case keys are cached per method and string.</p>
 */
public final class StringTables {

    /** Return type of a table method. */
    private static final String STRING_TABLE_RETURN_TYPE = String.class.getName();

    /**
     * Keyed by table descriptor, NUL and needle. Empty results are cached too, so a failed read is
     * not retried until init gets a different path.
     */
    private static final Map<String, List<Integer>> keyCache =
            Collections.synchronizedMap(new HashMap<>());
    /** Class descriptor to the `classesN.dex` entry that defines it. */
    private static final Map<String, String> classToDex = Collections.synchronizedMap(new HashMap<>());
    /** Last loaded dex as `{entry name, Dex}`, softly held so it can be reclaimed under memory
     *  pressure. */
    private static SoftReference<Object[]> lastDex = new SoftReference<>(null);

    /** The APK the dex bytes are read from. */
    private static volatile String apkPath;

    private StringTables() {}

    public static synchronized void init(String path) {
        // A null or unchanged path keeps the caches. A new path clears all three, because case
        // keys and dex entries describe only one APK.
        if (path == null || path.equals(apkPath)) {
            return;
        }
        apkPath = path;
        keyCache.clear();
        classToDex.clear();
        lastDex = new SoftReference<>(null);
    }

    public static String apkPath() {
        return apkPath;
    }

    /**
     * Methods that use {@code needle} directly, excluding the tables holding it, followed by the
     * callers of those tables.
     */
    public static List<MethodData> findUsers(DexKitBridge bridge, String needle) {
        // Keyed by descriptor to drop duplicates while keeping direct hits ahead of table callers.
        LinkedHashMap<String, MethodData> found = new LinkedHashMap<>();
        List<TableRef> refs = findTableRefs(bridge, needle);

        // A table uses the needle itself, so it would otherwise show up as a direct user.
        Set<String> tableDescriptors = new HashSet<>();
        for (TableRef ref : refs) tableDescriptors.add(ref.table.getDescriptor());

        try {
            List<MethodData> direct = bridge.findMethod(FindMethod.create()
                    .matcher(MethodMatcher.create()
                            .addUsingString(needle, StringMatchType.Equals)));
            for (MethodData m : direct) {
                if (!tableDescriptors.contains(m.getDescriptor())) {
                    found.put(m.getDescriptor(), m);
                }
            }
        } catch (Throwable t) {
            // A failed direct lookup still falls through to the table callers.
            ModuleLog.line("(StringTables) direct lookup failed for '" + needle + "': " + t);
        }

        for (MethodData m : usersOf(bridge, refs)) {
            found.putIfAbsent(m.getDescriptor(), m);
        }

        return new ArrayList<>(found.values());
    }

    /**
     * Every method that uses all the given strings at once. The literals are queried first; if
     * that finds nothing, strings served by a table are matched by their case key and an invoke
     * of the table instead.
     */
    public static List<MethodData> findMethodUsingStrings(
            DexKitBridge bridge, Consumer<MethodMatcher> extra, String... needles) {
        MethodMatcher direct = MethodMatcher.create();
        for (String n : needles) direct.addUsingString(n, StringMatchType.Equals);
        // The same extra constraints go on the fallback matcher, so both queries ask for the same
        // kind of method.
        if (extra != null) extra.accept(direct);
        List<MethodData> hits;
        try {
            hits = bridge.findMethod(FindMethod.create().matcher(direct));
        } catch (Throwable t) {
            ModuleLog.line("(StringTables) direct query failed: " + t);
            hits = Collections.emptyList();
        }
        hits = withoutTables(hits);
        // Only direct hits that are not tables themselves count as found.
        if (!hits.isEmpty()) return hits;

        MethodMatcher viaTables = MethodMatcher.create();
        List<Integer> keys = new ArrayList<>();
        Set<String> tableDescriptors = new LinkedHashSet<>();
        boolean usedTableForm = false;
        for (String n : needles) {
            List<TableRef> refs = findTableRefs(bridge, n);
            // A needle no table holds stays a literal, so the fallback matcher can mix literals
            // and case keys.
            if (refs.isEmpty()) {
                viaTables.addUsingString(n, StringMatchType.Equals);
                continue;
            }
            usedTableForm = true;
            // Only the first ref per needle is used; further keys and tables for it are ignored.
            keys.add(refs.get(0).index);
            tableDescriptors.add(refs.get(0).table.getDescriptor());
        }
        // With no needle served by a table, the fallback would repeat the direct query, so the
        // empty result stands.
        if (!usedTableForm) return hits;
        if (!keys.isEmpty()) viaTables.usingNumbers(keys);
        for (String descriptor : tableDescriptors) viaTables.addInvoke(descriptor);
        if (extra != null) extra.accept(viaTables);
        try {
            List<MethodData> out = new ArrayList<>();
            for (MethodData m : bridge.findMethod(FindMethod.create().matcher(viaTables))) {
                // A table invokes nothing of its own but may still match, so it is removed again.
                if (!tableDescriptors.contains(m.getDescriptor())) {
                    out.add(m);
                }
            }
            return out;
        } catch (Throwable t) {
            ModuleLog.line("(StringTables) table query failed: " + t);
            return Collections.emptyList();
        }
    }

    /**
     * Drops every method with the {@link #isTableShape shape} of a table; the list itself is
     * returned when none is found.
     */
    public static List<MethodData> withoutTables(List<MethodData> methods) {
        // Null and empty lists come back unchanged.
        if (methods == null || methods.isEmpty()) return methods;
        // A copy is made lazily at the first table. Example: [a, T, b] gives a new list [a, b],
        // and a list without tables is returned itself, not copied.
        List<MethodData> kept = null;
        for (int i = 0; i < methods.size(); i++) {
            MethodData m = methods.get(i);
            boolean table;
            try {
                table = isTableShape(
                        m.getModifiers(), m.getParamTypeNames(), m.getReturnTypeName());
            } catch (Throwable t) {
                // A method whose shape cannot be read is kept.
                table = false;
            }
            if (table && kept == null) {
                kept = new ArrayList<>(methods.subList(0, i));
            } else if (!table && kept != null) {
                kept.add(m);
            }
        }
        return kept != null ? kept : methods;
    }

    /** A static method taking one {@code int} and returning a string. */
    static boolean isTableShape(int modifiers, List<String> paramTypes, String returnType) {
        // The return type is compared by its Java name, not by a dex descriptor.
        return Modifier.isStatic(modifiers)
                && paramTypes != null && paramTypes.size() == 1
                && "int".equals(paramTypes.get(0))
                && STRING_TABLE_RETURN_TYPE.equals(returnType);
    }

    /** Callers of the tables that hold {@code needle}. */
    public static List<MethodData> findTableUsers(DexKitBridge bridge, String needle) {
        return usersOf(bridge, findTableRefs(bridge, needle));
    }

    /**
     * Matcher for the callers of the first table entry for {@code needle}, or {@code null} when
     * no table holds it.
     */
    public static MethodMatcher usingTableString(DexKitBridge bridge, String needle) {
        List<TableRef> refs = findTableRefs(bridge, needle);
        return refs.isEmpty() ? null : refs.get(0).userMatcher();
    }

    /**
     * Static {@code String m(int)} methods that use {@code needle}, one ref per case key that
     * loads it. Empty when the bridge or needle is null or the lookup fails.
     */
    public static List<TableRef> findTableRefs(DexKitBridge bridge, String needle) {
        List<TableRef> refs = new ArrayList<>();
        if (bridge == null || needle == null) return refs;

        List<MethodData> tables;
        try {
            tables = bridge.findMethod(FindMethod.create()
                    .matcher(MethodMatcher.create()
                            .addUsingString(needle, StringMatchType.Equals)
                            .modifiers(Modifier.STATIC)
                            .paramTypes(int.class)
                            .returnType(String.class)));
        } catch (Throwable t) {
            ModuleLog.line("(StringTables) table lookup failed for '" + needle + "': " + t);
            return refs;
        }
        for (MethodData table : tables) {
            // One ref per case key. A table whose keys cannot be read from the dex contributes no
            // refs.
            for (int key : caseKeys(table, needle)) {
                refs.add(new TableRef(table, key));
            }
        }
        return refs;
    }

    private static List<MethodData> usersOf(DexKitBridge bridge, List<TableRef> refs) {
        LinkedHashMap<String, MethodData> callers = new LinkedHashMap<>();
        for (TableRef ref : refs) {
            try {
                for (MethodData m : bridge.findMethod(
                        FindMethod.create().matcher(ref.userMatcher()))) {
                    // A table is never listed as its own caller.
                    if (!m.getDescriptor().equals(ref.table.getDescriptor())) {
                        callers.putIfAbsent(m.getDescriptor(), m);
                    }
                }
            } catch (Throwable t) {
                // A failure for one ref is logged and the remaining refs are still queried.
                ModuleLog.line("(StringTables) user lookup failed for " + ref + ": " + t);
            }
        }
        return new ArrayList<>(callers.values());
    }

    /** A table method and one case key under which it loads a string. */
    public static final class TableRef {
        public final MethodData table;
        /** The case key that loads the string. */
        public final int index;

        TableRef(MethodData table, int index) {
            this.table = table;
            this.index = index;
        }

        /** Matches methods that use the key and invoke the table. */
        public MethodMatcher userMatcher() {
            // A caller must both use the key as a number and invoke the table.
            return MethodMatcher.create()
                    .usingNumbers(index)
                    .addInvoke(table.getDescriptor());
        }

        @Override
        public String toString() {
            return table.getDescriptor() + "[" + index + "]";
        }
    }

    /**
     * The case keys under which {@code table} loads {@code needle}, read from the dex bytes of
     * the APK. Empty when the APK is unknown or the method cannot be read.
     */
    public static List<Integer> caseKeys(MethodData table, String needle) {
        String cacheKey = table.getDescriptor() + "\0" + needle;
        List<Integer> cached = keyCache.get(cacheKey);
        if (cached != null) {
            return cached;
        }

        List<Integer> keys = Collections.emptyList();
        // Read once, so a concurrent init cannot change the APK partway through this lookup.
        String apk = apkPath;
        if (apk != null) {
            try {
                DexSwitchTable.Dex dex = dexFor(apk, DexSwitchTable.toDescriptor(table.getClassName()));
                if (dex != null) {
                    int stringIdx = dex.findString(needle);
                    int codeOff = dex.findCodeOffset(
                            DexSwitchTable.toDescriptor(table.getClassName()),
                            table.getMethodName(),
                            table.getMethodSign());
                    // Keys are read only when both the string and the method's code were found.
                    if (stringIdx >= 0 && codeOff > 0) {
                        keys = dex.caseKeysLoading(codeOff, stringIdx);
                    }
                }
            } catch (Throwable t) {
                ModuleLog.line("(StringTables) reading " + table.getDescriptor() + " failed: " + t);
            }
        }

        // Cached even when empty, including after an exception, unless init moved to another APK
        // meanwhile.
        synchronized (StringTables.class) {
            if (Objects.equals(apk, apkPath)) keyCache.put(cacheKey, keys);
        }
        return keys;
    }

    /**
     * The dex in the APK that defines {@code classDescriptor}, trying the cached dex and the
     * remembered entry first; {@code null} when no entry defines it.
     */
    private static synchronized DexSwitchTable.Dex dexFor(String apkPath, String classDescriptor)
            throws Exception {
        // A lookup for an APK that init has since replaced reads and caches nothing.
        if (!apkPath.equals(StringTables.apkPath)) return null;
        // The cached dex is reused only if it defines the class and no other entry is remembered
        // for that class.
        Object[] cached = lastDex.get();
        String hintedDex = classToDex.get(classDescriptor);
        if (cached != null
                && (hintedDex == null || hintedDex.equals(cached[0]))
                && ((DexSwitchTable.Dex) cached[1]).findClassDef(classDescriptor) >= 0) {
            classToDex.put(classDescriptor, (String) cached[0]);
            return (DexSwitchTable.Dex) cached[1];
        }

        try (ZipFile zip = new ZipFile(apkPath)) {
            // The remembered entry is tried first, then every other top-level classes*.dex.
            // Entries in subdirectories are skipped, and the remembered entry is not added twice.
            List<String> candidates = new ArrayList<>();
            if (hintedDex != null) {
                candidates.add(hintedDex);
            }
            for (ZipEntry e : Collections.list(zip.entries())) {
                String name = e.getName();
                if (name.startsWith("classes") && name.endsWith(".dex")
                        && !name.contains("/") && !name.equals(hintedDex)) {
                    candidates.add(name);
                }
            }
            for (String name : candidates) {
                ZipEntry e = zip.getEntry(name);
                // The whole entry is read into memory. An unknown size gives a negative hint,
                // which read replaces with its default capacity.
                DexSwitchTable.Dex dex = new DexSwitchTable.Dex(read(zip.getInputStream(e), (int) e.getSize()));
                if (dex.findClassDef(classDescriptor) >= 0) {
                    classToDex.put(classDescriptor, name);
                    // Only the latest dex that defined a class stays cached; the previous one is
                    // dropped.
                    lastDex = new SoftReference<>(new Object[]{name, dex});
                    return dex;
                }
            }
            return null;
        }
    }

    /**
     * sizeHint only sets the initial capacity, 1 << 20 = 1 MiB when not positive. Reading goes in
     * 64 KiB chunks until the stream returns no more bytes.
     */
    private static byte[] read(InputStream in, int sizeHint) throws Exception {
        try (InputStream is = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream(
                    sizeHint > 0 ? sizeHint : 1 << 20);
            byte[] buffer = new byte[0x10000];
            int read;
            while ((read = is.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        }
    }
}
