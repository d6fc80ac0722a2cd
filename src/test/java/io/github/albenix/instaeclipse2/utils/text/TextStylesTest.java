/*
 * Tests TimestampFormat.format, which formats a date with a pattern and locale and falls back to a
 * default pattern, and FancyText.convert, which maps ASCII letters and digits to styled code
 * points chosen by a style index. Both tests check normal output and the fallback for invalid,
 * out-of-range or null input.
 */
package io.github.albenix.instaeclipse2.utils.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class TextStylesTest {

    @Test
    public void timestampsUseThePatternAndLocaleAndFallBackToTheDefault() {
        TimeZone before = TimeZone.getDefault();
        // The expected times assume UTC, so the default zone is switched for the test and restored
        // in finally.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            Date d = new Date(1710000000000L); // 2024-03-09 16:00 UTC
            assertEquals("9. März 2024, 16:00", TimestampFormat.format("d. MMMM yyyy, HH:mm", d, Locale.GERMAN));
            // A blank pattern, a null pattern with a null locale, and the bad pattern "yyyy-MM-dd
            // bb" all fall back to the same default output.
            assertEquals("2024-03-09 16:00", TimestampFormat.format("  ", d, Locale.US));
            assertEquals("2024-03-09 16:00", TimestampFormat.format(null, d, null));
            assertEquals("2024-03-09 16:00", TimestampFormat.format("yyyy-MM-dd bb", d, Locale.US));
        } finally {
            TimeZone.setDefault(before);
        }
    }

    @Test
    public void fancyTextStylesLettersAndDigitsOnlyWithAssignedCharacters() {
        assertEquals("𝐀𝐛𝐜 𝟏𝟐𝟑", FancyText.convert("Abc 123", 1));
        // Script B/e and italic h live in Letterlike Symbols, not in their math block's hole.
        assertEquals("ℬℯ", FancyText.convert("Be", 4));
        assertEquals("ℎ", FancyText.convert("h", 2));
        assertEquals("ⓐ⓪①", FancyText.convert("a01", 14));
        String all = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        // Style 0 is skipped; for every other named style, each output code point must be defined
        // and the 62 input characters must give 62 code points.
        for (int style = 1; style < FancyText.NAMES.length; style++) {
            String out = FancyText.convert(all, style);
            out.codePoints().forEach(cp -> assertTrue(Integer.toHexString(cp), Character.isDefined(cp)));
            assertEquals(FancyText.NAMES[style], all.length(), out.codePointCount(0, out.length()));
            // Text without a styled form (and already styled text) comes back equal.
            assertEquals("é! 😀 " + out, FancyText.convert("é! 😀 " + out, style));
        }
        // Style 0, the out-of-range 99 and -1 all return the input unchanged, and null input
        // returns null.
        assertEquals("Abc", FancyText.convert("Abc", 0));
        assertEquals("Abc", FancyText.convert("Abc", 99));
        assertEquals("Abc", FancyText.convert("Abc", -1));
        assertNull(FancyText.convert(null, 3));
    }
}
