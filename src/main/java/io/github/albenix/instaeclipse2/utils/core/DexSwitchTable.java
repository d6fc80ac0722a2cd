package io.github.albenix.instaeclipse2.utils.core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Reads the keys of a {@code switch} straight out of an APK&rsquo;s
 * {@code classesN.dex}, picking the cases whose landing point loads a given
 * string literal.
 *
 * <p>For each {@code packed-switch}/{@code sparse-switch} in the method, every
 * case target is followed (through up to a few {@code goto}s) and the case key is
 * kept when the code there loads the wanted string with {@code const-string}, or
 * returns a register that was last loaded with it.
 */
public final class DexSwitchTable {

    /**
     * @param dexBytes   the contents of one {@code classesN.dex}
     * @param className  fully-qualified, dotted class name (or a type descriptor)
     * @param methodName the method holding the switch
     * @param protoDesc  e.g. {@code (Ljava/lang/String;)Ljava/lang/String;}
     * @param literal    the string whose case key we want
     * @return the switch case key(s) selecting that literal, or empty
     */
    public static List<Integer> caseKeysForString(byte[] dexBytes, String className,
                                                  String methodName, String protoDesc, String literal) {
        Dex dex = new Dex(dexBytes);
        int stringIdx = dex.findString(literal);
        if (stringIdx < 0) return Collections.emptyList();
        int codeOff = dex.findCodeOffset(toDescriptor(className), methodName, protoDesc);
        // A code_off of 0 belongs to an abstract or native method with no code_item; -1 means the
        // method was not found.
        if (codeOff <= 0) return Collections.emptyList();
        return dex.caseKeysLoading(codeOff, stringIdx);
    }

    /** Walks every {@code classes*.dex} in the APK and uses the one that defines the class. */
    public static List<Integer> caseKeysForString(String apkPath, String className,
                                                  String methodName, String protoDesc, String literal)
            throws IOException {
        String descriptor = toDescriptor(className);
        try (ZipFile zip = new ZipFile(apkPath)) {
            for (ZipEntry e : Collections.list(zip.entries())) {
                String n = e.getName();
                // Only top-level entries such as classes.dex and classes2.dex are read.
                if (!n.startsWith("classes") || !n.endsWith(".dex") || n.contains("/")) continue;
                // getSize is -1 when the size is unknown; that and 0 make readAll start with a 1
                // MiB buffer.
                byte[] bytes = readAll(zip.getInputStream(e), (int) Math.max(0, e.getSize()));
                Dex dex = new Dex(bytes);
                // Only the first dex defining the class is searched; if the literal or method is
                // missing there, the result is empty without trying other dex files.
                if (dex.findClassDef(descriptor) < 0) continue;
                int stringIdx = dex.findString(literal);
                if (stringIdx < 0) return Collections.emptyList();
                int codeOff = dex.findCodeOffset(descriptor, methodName, protoDesc);
                if (codeOff <= 0) return Collections.emptyList();
                return dex.caseKeysLoading(codeOff, stringIdx);
            }
        }
        return Collections.emptyList();
    }

    private DexSwitchTable() {
    }

    /** {@code com.whatsapp.X} &rarr; {@code Lcom/whatsapp/X;} (passes a descriptor through). */
    static String toDescriptor(String dottedOrDescriptor) {
        // A name already in L...; form is returned unchanged; com.example.Foo becomes
        // Lcom/example/Foo;.
        if (dottedOrDescriptor.startsWith("L") && dottedOrDescriptor.endsWith(";")) return dottedOrDescriptor;
        return "L" + dottedOrDescriptor.replace('.', '/') + ";";
    }

    private static byte[] readAll(InputStream in, int hint) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream(hint > 0 ? hint : 1 << 20);
            byte[] buffer = new byte[1 << 16];
            int n;
            while ((n = stream.read(buffer)) > 0) out.write(buffer, 0, n);
            return out.toByteArray();
        }
    }

    /** Bytecode format width in 16-bit code units, by opcode. */
    static int width(int opcode) {
        // These widths decide where the next opcode starts; one wrong width desynchronises the
        // linear scan in caseKeysLoading, which then reads operands as opcodes.
        if (opcode <= 0) return 1;            // nop
        if (opcode <= 1) return 1;            // move
        if (opcode == 2) return 2;            // move/from16
        if (opcode == 3) return 3;            // move/16
        if (opcode == 4) return 1;            // move-wide
        if (opcode == 5) return 2;            // move-wide/from16
        if (opcode == 6) return 3;            // move-wide/16
        if (opcode == 7) return 1;            // move-object
        if (opcode == 8) return 2;            // move-object/from16
        if (opcode == 9) return 3;            // move-object/16
        if (opcode <= 18) return 1;           // move-result*, move-exception, return*, const/4
        if (opcode == 19) return 2;           // const/16
        if (opcode == 20) return 3;           // const
        if (opcode == 21) return 2;           // const/high16
        if (opcode == 22) return 2;           // const-wide/16
        if (opcode == 23) return 3;           // const-wide/32
        if (opcode == 24) return 5;           // const-wide
        if (opcode == 25) return 2;           // const-wide/high16
        if (opcode == 26) return 2;           // const-string
        if (opcode == 27) return 3;           // const-string/jumbo
        if (opcode == 28) return 2;           // const-class
        if (opcode <= 30) return 1;           // monitor-enter, monitor-exit
        if (opcode <= 32) return 2;           // check-cast, instance-of
        if (opcode == 33) return 1;           // array-length
        if (opcode <= 35) return 2;           // new-instance, new-array
        if (opcode <= 38) return 3;           // filled-new-array*, fill-array-data
        if (opcode == 39) return 1;           // throw
        if (opcode == 40) return 1;           // goto
        if (opcode == 41) return 2;           // goto/16
        if (opcode <= 44) return 3;           // goto/32, packed-switch, sparse-switch
        if (opcode <= 49) return 2;           // cmp
        if (opcode <= 61) return 2;           // if-test, if-testz
        if (opcode <= 67) return 1;           // unused
        if (opcode <= 109) return 2;          // aget..sput
        if (opcode <= 114) return 3;          // invoke-*
        if (opcode == 115) return 1;          // unused
        if (opcode <= 120) return 3;          // invoke-*/range
        if (opcode <= 122) return 1;          // unused
        if (opcode <= 143) return 1;          // unary ops, conversions
        if (opcode <= 175) return 2;          // binop
        if (opcode <= 207) return 1;          // binop/2addr
        if (opcode <= 226) return 2;          // binop/lit16, binop/lit8
        if (opcode <= 249) return 1;          // unused
        if (opcode <= 251) return 4;          // invoke-polymorphic [/range]
        if (opcode <= 253) return 3;          // invoke-custom [/range]
        return 2;                             // const-method-handle (254), const-method-type (255)
    }

    /** A minimal, mmap-free reader for the subset of the dex format we need. */
    static final class Dex {
        final byte[] b;
        final int stringIdsSize, stringIdsOff;
        final int typeIdsSize, typeIdsOff;
        final int protoIdsOff;
        final int methodIdsSize, methodIdsOff;
        final int classDefsSize, classDefsOff;

        Dex(byte[] bytes) {
            this.b = bytes;
            // Only the three magic letters are checked; 0x70 is the header size and every field
            // read below lies inside it.
            if (bytes.length < 0x70 || bytes[0] != 'd' || bytes[1] != 'e' || bytes[2] != 'x') {
                throw new IllegalArgumentException("not a dex file");
            }
            stringIdsSize = u32(0x38);
            stringIdsOff = u32(0x3c);
            typeIdsSize = u32(0x40);
            typeIdsOff = u32(0x44);
            protoIdsOff = u32(0x4c);
            methodIdsSize = u32(0x58);
            methodIdsOff = u32(0x5c);
            classDefsSize = u32(0x60);
            classDefsOff = u32(0x64);
        }

        int u8(int p) {
            return b[p] & 0xff;
        }

        int u16(int p) {
            return (b[p] & 0xff) | ((b[p + 1] & 0xff) << 8);
        }

        int s16(int p) {
            return (short) u16(p);
        }

        /**
         * Little-endian; a value with the top bit set comes back negative because the result is a
         * Java int.
         */
        int u32(int p) {
            return u16(p) | (u16(p + 2) << 16);
        }

        int uleb(int[] p) {
            int result = 0, shift = 0, cursor = p[0];
            while (true) {
                int value = b[cursor++] & 0xff;
                result |= (value & 0x7f) << shift;
                shift += 7;
                // Stops after five bytes (shift 35), the longest uleb128 a 32-bit value needs, so
                // a run of continuation bits cannot read on without end.
                if ((value & 0x80) == 0 || shift >= 35) break;
            }
            p[0] = cursor;
            return result;
        }

        String stringAt(int idx) {
            int stringDataOff = u32(stringIdsOff + idx * 4);
            int[] cursor = {stringDataOff};
            int utf16Length = uleb(cursor);
            return decodeMutf8(cursor[0], utf16Length);
        }

        /** Modified UTF-8: NUL is encoded as {@code 0xC080}; everything else is ordinary UTF-8/CESU-8. */
        private String decodeMutf8(int offset, int utf16Length) {
            char[] chars = new char[utf16Length];
            int cursor = offset;
            // utf16Length counts UTF-16 units, not bytes, so the loop runs per char and moves the
            // cursor one to three bytes; C3 A9 decodes to 0xE9.
            for (int i = 0; i < utf16Length; i++) {
                int b0 = b[cursor++] & 0xff;
                if (b0 < 0x80) {
                    chars[i] = (char) b0;
                } else if ((b0 & 0xe0) == 0xc0) {
                    int b1 = b[cursor++] & 0x3f;
                    chars[i] = (char) (((b0 & 0x1f) << 6) | b1);
                } else {
                    int b1 = b[cursor++] & 0x3f;
                    int b2 = b[cursor++] & 0x3f;
                    chars[i] = (char) (((b0 & 0x0f) << 12) | (b1 << 6) | b2);
                }
            }
            return new String(chars);
        }

        /** String-id index of the exact literal, or -1. */
        int findString(String literal) {
            // The binary search relies on string_ids being sorted by string content; a miss
            // returns -1.
            int lowIndex = 0, highIndex = stringIdsSize - 1;
            while (lowIndex <= highIndex) {
                int mid = (lowIndex + highIndex) >>> 1;
                int comparison = stringAt(mid).compareTo(literal);
                if (comparison == 0) return mid;
                if (comparison < 0) {
                    lowIndex = mid + 1;
                } else {
                    highIndex = mid - 1;
                }
            }
            return -1;
        }

        String typeAt(int idx) {
            return stringAt(u32(typeIdsOff + idx * 4));
        }

        int findType(String descriptor) {
            int stringIdx = findString(descriptor);
            if (stringIdx < 0) return -1;
            // type_ids is sorted by descriptor string index
            int low = 0, high = typeIdsSize - 1;
            while (low <= high) {
                int mid = (low + high) >>> 1;
                int value = u32(typeIdsOff + mid * 4);
                // Compares string indices, not text, matching the order type_ids is sorted by.
                if (value == stringIdx) return mid;
                if (value < stringIdx) {
                    low = mid + 1;
                } else {
                    high = mid - 1;
                }
            }
            return -1;
        }

        int findClassDef(String descriptor) {
            int typeIdx = findType(descriptor);
            if (typeIdx < 0) return -1;
            for (int i = 0; i < classDefsSize; i++) {
                // class_idx is the first field; class_defs is searched linearly rather than by
                // binary search.
                if (u32(classDefsOff + i * 32 + 0) == typeIdx) return i;
            }
            return -1;
        }

        String protoDescriptor(int protoIdx) {
            // A proto_id_item is 12 bytes: shorty_idx, return_type_idx at +4, parameters_off at
            // +8. A zero parameters_off means no parameters, giving "()" before the return type.
            int protoOffset = protoIdsOff + protoIdx * 12;
            int returnTypeIdx = u32(protoOffset + 4);
            int paramsOff = u32(protoOffset + 8);
            StringBuilder builder = new StringBuilder("(");
            if (paramsOff != 0) {
                int size = u32(paramsOff);
                for (int i = 0; i < size; i++) {
                    // A type_list is a u32 size followed by u16 type indices.
                    builder.append(typeAt(u16(paramsOff + 4 + i * 2)));
                }
            }
            builder.append(')');
            builder.append(typeAt(returnTypeIdx));
            return builder.toString();
        }

        /** {@code code_off} of the named method, or -1. */
        int findCodeOffset(String classDescriptor, String methodName, String protoDescriptor) {
            int classIdx = findClassDef(classDescriptor);
            if (classIdx < 0) return -1;
            // A class_def_item is 32 bytes with class_data_off at +24; zero means the class has no
            // fields or methods, so there is no code offset to find.
            int classDataOff = u32(classDefsOff + classIdx * 32 + 24);
            if (classDataOff == 0) return -1;
            int[] cursor = {classDataOff};
            int staticFields = uleb(cursor);
            int instanceFields = uleb(cursor);
            int directMethods = uleb(cursor);
            int virtualMethods = uleb(cursor);
            // Each encoded_field is two uleb128 values, read only to move the cursor on to the
            // method lists.
            for (int i = 0; i < staticFields + instanceFields; i++) {
                uleb(cursor);
                uleb(cursor);       // field_idx_diff, access_flags
            }
            for (int section = 0; section < 2; section++) {
                int count = section == 0 ? directMethods : virtualMethods;
                // method_idx_diff is absolute for the first entry of each list and relative after
                // that, so the running index restarts for the virtual methods.
                int methodIdx = 0;
                for (int i = 0; i < count; i++) {
                    methodIdx += uleb(cursor);
                    uleb(cursor);                 // access_flags
                    int codeOff = uleb(cursor);
                    // A method_id_item is 8 bytes: class_idx u16, proto_idx u16 at +2, name_idx
                    // u32 at +4.
                    int methodIdItemOff = methodIdsOff + methodIdx * 8;
                    int nameIdx = u32(methodIdItemOff + 4);
                    if (stringAt(nameIdx).equals(methodName)
                            && protoDescriptor(u16(methodIdItemOff + 2)).equals(protoDescriptor)) {
                        return codeOff;
                    }
                }
            }
            return -1;
        }

        /** Keys of every switch case whose landing pad loads {@code stringIdx}. */
        List<Integer> caseKeysLoading(int codeOff, int stringIdx) {
            // code_item layout: 0x00 registers, 0x02 ins, 0x04 outs, 0x06 tries, 0x08 debug, 0x0C insns_size
            int codeUnits = u32(codeOff + 0x0c);
            // insns begins at byte 0x10 and insns_size counts 16-bit units, so pc is in units and
            // byte addresses are insnsOff + pc * 2.
            int insnsOff = codeOff + 0x10;

            List<Integer> result = new ArrayList<>();
            // Remember, per register, the last string loaded into it, so a case landing on
            // `return-object vAA` can be matched against that string.
            Map<Integer, Integer> registerString = new HashMap<>();

            int pc = 0;
            while (pc < codeUnits) {
                int addr = insnsOff + pc * 2;
                int unit = u16(addr);
                int op = unit & 0xff;

                // An opcode byte of 0 with a nonzero high byte is a payload ident (0x0100, 0x0200,
                // 0x0300). Payloads sit among the instructions and must be skipped by their own
                // length, or table data would be decoded as opcodes.
                if (op == 0 && unit != 0) { // NOP, but not a pseudo-instruction
                    pc += payloadUnits(addr, unit);
                    continue;
                }

                if (op == 0x1a) {                   // const-string vAA, string@BBBB
                    // The map fills in linear order, so when a switch is reached it holds only
                    // loads at lower addresses; a later load into the same register is not visible
                    // to that switch's cases.
                    registerString.put(u8(addr + 1), u16(addr + 2));
                } else if (op == 0x1b) {            // const-string/jumbo vAA, string@BBBBBBBB
                    registerString.put(u8(addr + 1), u32(addr + 2));
                }

                if (op == 0x2b || op == 0x2c) {     // packed-switch, sparse-switch
                    int tableOff = addr + 2;        // vAA, +BBBBBBBB (payload offset)
                    int rel = u32(tableOff);
                    // Both the payload offset and each case target count code units from the
                    // switch opcode itself; a switch at pc 10 with offset 40 puts its payload at
                    // byte insnsOff + 100.
                    int payload = insnsOff + (pc + rel) * 2;
                    int ident = u16(payload);
                    int size = u16(payload + 2);
                    for (int i = 0; i < size; i++) {
                        int key, target;
                        if (ident == 0x0100) {      // packed: first_key + targets[]
                            // Packed keys run consecutively from first_key: first_key 5 with size
                            // 3 yields 5, 6, 7.
                            key = u32(payload + 4) + i;
                            target = u32(payload + 8 + i * 4);
                        } else if (ident == 0x0200) { // sparse: keys[] + targets[]
                            key = u32(payload + 4 + i * 4);
                            target = u32(payload + 4 + size * 4 + i * 4);
                        } else {
                            // Any other ident means the offset did not reach a switch payload, so
                            // this switch adds no keys.
                            break;
                        }
                        int landing = pc + target;
                        if (loadsString(insnsOff, codeUnits, landing, stringIdx, registerString)) {
                            result.add(key);
                        }
                    }
                }

                // A switch is 3 units wide; its payload is met later in the scan and skipped
                // through payloadUnits.
                pc += width(op);
            }
            return result;
        }

        /** Does the instruction at {@code pc} load {@code stringIdx}, or return a register that holds it? */
        private boolean loadsString(int insnsOff, int codeUnits, int pc, int stringIdx,
                                    Map<Integer, Integer> registerString) {
            int hops = 0;
            // At most four instructions are inspected, so up to three gotos are followed, which
            // also ends goto loops. A landing outside the method gives false.
            while (hops++ < 4 && pc >= 0 && pc < codeUnits) {
                int at = insnsOff + pc * 2;
                int op = u8(at);
                if (op == 0x1a) return u16(at + 2) == stringIdx;     // const-string
                if (op == 0x1b) return u32(at + 2) == stringIdx;     // const-string/jumbo
                if (op == 0x11) {                                    // return-object vAA -> the string it returns
                    Integer recorded = registerString.get(u8(at + 1));
                    return recorded != null && recorded == stringIdx;
                }
                // goto's offset is the high byte of its unit; the byte cast keeps backward jumps
                // negative.
                if (op == 0x28) { pc += (byte) u8(at + 1); continue; }   // goto
                if (op == 0x29) { pc += s16(at + 2); continue; }         // goto/16
                if (op == 0x2a) { pc += u32(at + 2); continue; }         // goto/32
                return false;                                            // fell into real code: stop
            }
            return false;
        }

        /** Code units consumed by a pseudo-instruction (payload), using its {@code size} field. */
        private int payloadUnits(int addr, int ident) {
            int size = u16(addr + 2);
            // Ident and size take 2 units, first_key 2, then size 32-bit targets; size 3 gives 4 +
            // 6 = 10 units.
            if (ident == 0x0100) return 4 + size * 2;          // packed-switch
            // Ident and size take 2 units, then size keys and size targets of 2 units each; size 3
            // gives 2 + 12 = 14.
            if (ident == 0x0200) return 2 + size * 4;          // sparse-switch
            if (ident == 0x0300) {                             // fill-array-data
                int elementWidth = u16(addr + 2);
                int count = u32(addr + 4);
                // Data bytes round up to whole units after the 4-unit header; width 1 with count 3
                // gives 4 + 2 = 6.
                return 4 + ((elementWidth * count) + 1) / 2;
            }
            // Returning 1 keeps pc advancing, so the scan always ends.
            return 1;   // not a payload we understand; progress.
        }
    }
}
