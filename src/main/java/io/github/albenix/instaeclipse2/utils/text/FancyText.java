package io.github.albenix.instaeclipse2.utils.text;

/**
 * Styled Unicode letters for the bio ("fancy fonts"): ASCII letters and digits become the
 * matching characters of a Unicode style, everything else passes through.
 */
public final class FancyText {

    /** Shown as is in the picker; index i is style i, 0 leaves text plain. */
    public static final String[] NAMES = {
            "Normal", "Bold", "Italic", "Bold Italic", "Script", "Bold Script", "Fraktur",
            "Bold Fraktur", "Double-struck", "Sans", "Sans Bold", "Sans Italic",
            "Sans Bold Italic", "Monospace", "Circled", "Fullwidth",
    };

    /** Per style: first code point of A, of a, of 0 (-1 = digits stay plain). */
    private static final int[][] BASE = {
            {'A', 'a', '0'},
            {0x1D400, 0x1D41A, 0x1D7CE},
            {0x1D434, 0x1D44E, -1},
            {0x1D468, 0x1D482, -1},
            {0x1D49C, 0x1D4B6, -1},
            {0x1D4D0, 0x1D4EA, -1},
            {0x1D504, 0x1D51E, -1},
            {0x1D56C, 0x1D586, -1},
            {0x1D538, 0x1D552, 0x1D7D8},
            {0x1D5A0, 0x1D5BA, 0x1D7E2},
            {0x1D5D4, 0x1D5EE, 0x1D7EC},
            {0x1D608, 0x1D622, -1},
            {0x1D63C, 0x1D656, -1},
            {0x1D670, 0x1D68A, 0x1D7F6},
            {0x24B6, 0x24D0, 0x24EA},
            {0xFF21, 0xFF41, 0xFF10},
    };

    /**
     * Letters that were encoded in Letterlike Symbols before the Mathematical Alphanumeric block
     * existed: their slots there are left unassigned, so each pair is {hole, the letter to use}.
     */
    private static final int[] HOLES = {
            0x1D455, 0x210E,
            0x1D49D, 0x212C, 0x1D4A0, 0x2130, 0x1D4A1, 0x2131, 0x1D4A3, 0x210B, 0x1D4A4, 0x2110,
            0x1D4A7, 0x2112, 0x1D4A8, 0x2133, 0x1D4AD, 0x211B, 0x1D4BA, 0x212F, 0x1D4BC, 0x210A,
            0x1D4C4, 0x2134,
            0x1D506, 0x212D, 0x1D50B, 0x210C, 0x1D50C, 0x2111, 0x1D515, 0x211C, 0x1D51D, 0x2128,
            0x1D53A, 0x2102, 0x1D53F, 0x210D, 0x1D545, 0x2115, 0x1D547, 0x2119, 0x1D548, 0x211A,
            0x1D549, 0x211D, 0x1D551, 0x2124,
    };

    private FancyText() {}

    /** {@code text} in style {@code style}; style 0, an unknown style or null text come back as given. */
    public static String convert(String text, int style) {
        if (text == null || style <= 0 || style >= BASE.length) return text;
        int[] base = BASE[style];
        StringBuilder sb = new StringBuilder(text.length() * 2);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            int cp;
            if (c >= 'A' && c <= 'Z') cp = base[0] + (c - 'A');
            else if (c >= 'a' && c <= 'z') cp = base[1] + (c - 'a');
            else if (c >= '0' && c <= '9' && base[2] >= 0) cp = digit(base[2], c - '0');
            else { sb.append(c); continue; }
            sb.appendCodePoint(filled(cp));
        }
        return sb.toString();
    }

    private static int digit(int zero, int d) {
        // Circled digits are not contiguous: ⓪ sits apart from ①..⑨.
        if (zero == 0x24EA) return d == 0 ? 0x24EA : 0x2460 + d - 1;
        return zero + d;
    }

    private static int filled(int cp) {
        for (int i = 0; i < HOLES.length; i += 2) if (HOLES[i] == cp) return HOLES[i + 1];
        return cp;
    }
}
