/*
 * Builds tiny dex images by hand to test DexSwitchTable.caseKeysForString. That method finds a
 * method by class, name and proto, reads its packed- and sparse-switch payloads, and keeps the
 * case keys whose branch target reaches the given string literal. The builder lays out the string,
 * type, proto, method and class tables, one code item and class data in a little-endian buffer, so
 * every offset and index must follow the dex format. The APK test zips several images to show
 * which entry the lookup reads.
 */
package io.github.albenix.instaeclipse2.utils.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DexSwitchTableTest {

    /** Non-ASCII so both the two- and three-byte MUTF-8 paths are decoded. */
    private static final String WANTED = "caf\u00e9 \u20ac";
    /**
     * pick takes one int and returns String; any other proto misses the method.
     */
    private static final String PROTO = "(I)Ljava/lang/String;";
    /**
     * Traced from the code below: packed keys 10 -> A and 12 -> D -> B are kept, 11 -> G -> H
     * returns "two". Sparse -7 -> B, 3 -> E -> D -> B, 70 -> J and 80 -> K -> A are kept. Sparse 1
     * -> C loads "two", 20 -> F loops on itself, 50 jumps past the code and 60 -> H returns "two".
     */
    private static final List<Integer> EXPECTED = Arrays.asList(10, 12, -7, 3, 70, 80);

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void keepsCaseKeysWhoseTargetLoadsTheLiteral() {
        byte[] dex = dex("LFoo;", WANTED);
        assertEquals(EXPECTED, DexSwitchTable.caseKeysForString(dex, "Foo", "pick", PROTO, WANTED));
        // The class can be named plainly or as a type descriptor, and both find the same class.
        assertEquals(EXPECTED, DexSwitchTable.caseKeysForString(dex, "LFoo;", "pick", PROTO, WANTED));
    }

    @Test
    public void missingLiteralMethodOrCodeGivesNoKeys() {
        byte[] dex = dex("LFoo;", WANTED);
        // Each miss (unknown literal, wrong proto, unknown class) yields an empty list, not an
        // exception.
        assertEquals(Collections.emptyList(), DexSwitchTable.caseKeysForString(dex, "Foo", "pick", PROTO, "absent"));
        assertEquals(Collections.emptyList(), DexSwitchTable.caseKeysForString(dex, "Foo", "pick", "()Ljava/lang/String;", WANTED));
        assertEquals(Collections.emptyList(), DexSwitchTable.caseKeysForString(dex, "Bar", "pick", PROTO, WANTED));
        // "run" is a direct method without a code_item.
        assertEquals(Collections.emptyList(), DexSwitchTable.caseKeysForString(dex, "Foo", "run", PROTO, WANTED));
        // A header-sized buffer of zeros is not a usable dex and throws instead of returning an
        // empty list.
        assertThrows(IllegalArgumentException.class,
                () -> DexSwitchTable.caseKeysForString(new byte[0x70], "Foo", "pick", PROTO, WANTED));
    }

    @Test
    public void apkUsesFirstTopLevelDexDefiningTheClass() throws Exception {
        File apk = tmp.newFile("app.apk");
        // classes.dex lacks Foo, classes2.dex is the first top-level entry that defines it with
        // WANTED, and classes3.dex defines it with another literal. The expected keys therefore
        // prove that classes2 was read and that the later entry did not take over.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            // Nested dex files are ignored, even though this one defines the class.
            put(zip, "classes/nested.dex", dex("LFoo;", "other"));
            put(zip, "classes.dex", dex("LBar;", WANTED));
            put(zip, "classes2.dex", dex("LFoo;", WANTED));
            put(zip, "classes3.dex", dex("LFoo;", "other"));
        }
        assertEquals(EXPECTED, DexSwitchTable.caseKeysForString(apk.getPath(), "Foo", "pick", PROTO, WANTED));
        // A class no top-level entry defines gives an empty result.
        assertTrue(DexSwitchTable.caseKeysForString(apk.getPath(), "Baz", "pick", PROTO, WANTED).isEmpty());
    }

    private static void put(ZipOutputStream zip, String name, byte[] data) throws Exception {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(data);
        zip.closeEntry();
    }

    /**
     * A dex with one class {@code cls}: direct method {@code run} (no code) and virtual method
     * {@code pick(I)String} holding a packed and a sparse switch.
     */
    private static byte[] dex(String cls, String wanted) {
        // Holds every string the tables refer to. "LI" is pick's shorty (returns a reference,
        // takes an int), and "two" is the second literal that must not match.
        List<String> strings = new ArrayList<>(Arrays.asList(
                "I", "LI", cls, "Ljava/lang/String;", wanted, "pick", "run", "two"));
        // The dex format keeps string ids sorted, so every index is looked up after sorting
        // instead of being fixed.
        Collections.sort(strings);
        int one = strings.indexOf(wanted);
        int two = strings.indexOf("two");
        int[] types = {strings.indexOf("I"), strings.indexOf(cls), strings.indexOf("Ljava/lang/String;")};
        // Type ids are sorted by their string index as well; typeI is the position of "I" among
        // them.
        Arrays.sort(types);
        int typeI = indexOf(types, strings.indexOf("I"));

        // Each entry is one 16-bit code unit. Branch and payload offsets count code units from the
        // instruction holding them, so inserting or removing a unit shifts every offset after it.
        int[] code = {
            0x011a, one,                // 0  const-string v1, wanted
            0x031a, two,                // 2  const-string v3, "two"
            0x002b, 30, 0,              // 4  packed-switch v0, +30 -> 34
            0x000e,                     // 7  return-void
            0x0300, 1, 3, 0, 0x0201, 3, // 8  fill-array-data payload, 3 one-byte elements
            0x002c, 30, 0,              // 14 sparse-switch v0, +30 -> 44
            0x0111,                     // 17 A return-object v1 (holds wanted)
            0x021a, one,                // 18 B const-string v2, wanted
            0x021a, two,                // 20 C const-string v2, "two"
            0xfc28,                     // 22 D goto -4 -> B
            0x0029, 0xffff,             // 23 E goto/16 -1 -> D
            0x0028,                     // 25 F goto +0, a loop
            0x0212,                     // 26 G const/4 v2, 0
            0x0311,                     // 27 H return-object v3 (holds "two")
            0x021b, one, 0,             // 28 J const-string/jumbo v2, wanted
            0x002a, 0xfff2, 0xffff,     // 31 K goto/32 -14 -> A
            // 34 packed payload: keys 10, 11, 12 -> A, G, D (relative to pc 4)
            0x0100, 3, 10, 0, 13, 0, 22, 0, 18, 0,
            // 44 sparse payload (relative to pc 14): keys, then targets
            0x0200, 8,
            0xfff9, 0xffff, 1, 0, 3, 0, 20, 0, 50, 0, 60, 0, 70, 0, 80, 0,
            4, 0, 6, 0, 9, 0, 11, 0, 1000, 0, 13, 0, 14, 0, 17, 0,
        };

        // 2048 bytes is more than this layout needs; the image is cut to the written length on
        // return.
        ByteBuffer bb = ByteBuffer.allocate(2048).order(ByteOrder.LITTLE_ENDIAN);
        // String ids start right after the 0x70-byte header, and each later table follows the one
        // before at its entry size. That is 4 bytes per string or type id, 12 per proto, 8 per
        // method (two methods), 32 for the class def, 8 for the one-entry type list, and a 16-byte
        // code_item header before the code units.
        int stringIds = 0x70;
        int typeIds = stringIds + strings.size() * 4;
        int protoIds = typeIds + types.length * 4;
        int methodIds = protoIds + 12;
        int classDefs = methodIds + 16;
        int typeList = classDefs + 32;
        int codeOff = typeList + 8;
        // Class data and string data go after the code, and their offsets are only known while
        // writing, so they are written last.
        int classData = codeOff + 16 + code.length * 2;

        // Dex magic with version 035. The size and offset pairs below fill the header's fixed
        // slots for strings, types, protos, methods and class defs.
        bb.put("dex\n035\0".getBytes(StandardCharsets.US_ASCII));
        bb.putInt(0x38, strings.size()).putInt(0x3c, stringIds);
        bb.putInt(0x40, types.length).putInt(0x44, typeIds);
        bb.putInt(0x48, 1).putInt(0x4c, protoIds);
        bb.putInt(0x58, 2).putInt(0x5c, methodIds);
        bb.putInt(0x60, 1).putInt(0x64, classDefs);
        for (int i = 0; i < types.length; i++) bb.putInt(typeIds + i * 4, types[i]);
        // proto_id: shorty string index, return type index (String), then the offset of the
        // parameter type list.
        bb.putInt(protoIds, strings.indexOf("LI"))
                .putInt(protoIds + 4, indexOf(types, strings.indexOf("Ljava/lang/String;")))
                .putInt(protoIds + 8, typeList);
        int classType = indexOf(types, strings.indexOf(cls));
        // method 0 = pick, method 1 = run
        bb.putShort(methodIds, (short) classType).putShort(methodIds + 2, (short) 0).putInt(methodIds + 4, strings.indexOf("pick"));
        bb.putShort(methodIds + 8, (short) classType).putShort(methodIds + 10, (short) 0).putInt(methodIds + 12, strings.indexOf("run"));
        // class_def: the class type at offset 0 and class_data_off at 24; every other field stays
        // zero.
        bb.putInt(classDefs, classType).putInt(classDefs + 24, classData);
        // type_list: a count of 1 followed by the u16 type index of int.
        bb.putInt(typeList, 1).putShort(typeList + 4, (short) typeI);
        // code_item: registers_size 4, ins_size 1 (the int argument in v0), and insns_size at
        // offset 12 counted in code units.
        bb.putShort(codeOff, (short) 4).putShort(codeOff + 2, (short) 1).putInt(codeOff + 12, code.length);
        for (int i = 0; i < code.length; i++) bb.putShort(codeOff + 16 + i * 2, (short) code[i]);

        bb.position(classData);
        // 0 static, 0 instance, 1 direct, 1 virtual; the virtual list restarts the method index.
        uleb(bb, 0); uleb(bb, 0); uleb(bb, 1); uleb(bb, 1);
        // run: method index difference 1 (method_id 1) and access 0x100. A code_off of 0 means no
        // code item, which is the case the "run" lookup covers.
        uleb(bb, 1); uleb(bb, 0x100); uleb(bb, 0);          // run: native, code_off 0
        // pick: the virtual list starts again from 0, so a difference of 0 gives method_id 0;
        // access 1, code at codeOff.
        uleb(bb, 0); uleb(bb, 1); uleb(bb, codeOff);        // pick
        // Each string_data_item holds its UTF-16 length in ULEB128, then the bytes, then a NUL.
        // UTF-8 gives the same bytes as MUTF-8 here because no string holds a NUL or a
        // supplementary character.
        for (int i = 0; i < strings.size(); i++) {
            bb.putInt(stringIds + i * 4, bb.position());
            String s = strings.get(i);
            uleb(bb, s.length());
            bb.put(s.getBytes(StandardCharsets.UTF_8)).put((byte) 0);
        }
        return Arrays.copyOf(bb.array(), bb.position());
    }

    /**
     * Maps a string index to its position among the sorted type ids, failing the test if the type
     * is not listed.
     */
    private static int indexOf(int[] values, int value) {
        for (int i = 0; i < values.length; i++) if (values[i] == value) return i;
        throw new AssertionError(value);
    }

    /**
     * Unsigned LEB128 stores 7 bits per byte, low group first, with the high bit set on every byte
     * but the last. For example, 0x100 is written as 0x80 then 0x02.
     */
    private static void uleb(ByteBuffer bb, int value) {
        while ((value & ~0x7f) != 0) {
            bb.put((byte) ((value & 0x7f) | 0x80));
            value >>>= 7;
        }
        bb.put((byte) value);
    }
}
