/*
 * Each test passes fixed strings to static helpers and compares the results, with no shared state:
 * card checksums, number and boolean parsing, layout sizes, version comparison and text clean-up.
 * Unreadable input yields a marker such as -1, null or false rather than an exception.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.ui.form.Size2;
import app.ui.form.SizeUnit;
import app.util.StringUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules that SdkUtils and its neighbours apply to numbers, card numbers, phone numbers and
 * titles typed or sent as text.
 */
@RunWith(RobolectricTestRunner.class)
public class NumberAndCardRulesTest {

    @Test
    public void cardNumbersPassTheLuhnChecksumOnly() {
        assertTrue(SdkUtils.isValidLuhn("4111111111111111"));
        // Spaces and hyphens are accepted as separators and ignored by the checksum.
        assertTrue(SdkUtils.isValidLuhn("4111 1111 1111 1111"));
        assertTrue(SdkUtils.isValidLuhn("3782-822463-10005"));
        // One digit changed breaks the checksum.
        assertFalse(SdkUtils.isValidLuhn("4111111111111112"));
        // A letter among the digits fails the check rather than being skipped.
        assertFalse(SdkUtils.isValidLuhn("4111a11111111111"));
        // Empty and null input are both rejected.
        assertFalse(SdkUtils.isValidLuhn(""));
        assertFalse(SdkUtils.isValidLuhn(null));
    }

    @Test
    public void numbersInTextAreReadOrMarkedMissing() {
        assertEquals(42, SdkUtils.parseIntOrDefault(" 42 "));
        // Decimal text is not truncated to an integer; it gives -1, as null does.
        assertEquals(-1, SdkUtils.parseIntOrDefault("4.2"));
        assertEquals(-1, SdkUtils.parseIntOrDefault(null));
        assertEquals(-1, SdkUtils.toIntOrDefault("abc"));
        assertEquals(Float.valueOf(12.5f), SdkUtils.parseFloatOrNull("12.5"));
        assertNull(SdkUtils.parseFloatOrNull("twelve"));
        // NaN is refused even though Float.parseFloat accepts it.
        assertNull(SdkUtils.parseFloatOrNull("NaN"));
        // This variant takes the fallback as an argument instead of using -1.
        assertEquals(7, IntParsingKtKt.toIntOrDefault("7", -1));
        assertEquals(3, IntParsingKtKt.toIntOrDefault("x", 3));
    }

    @Test
    public void sizesAreReadFromTheirLayoutText() {
        assertEquals(SizeUnit.CONTENT, Size2.parse("content").getUnit());
        assertEquals(SizeUnit.PARENT, Size2.parse("parent").getUnit());
        Size2 percent = Size2.parse("50%");
        assertEquals(SizeUnit.PERCENT, percent.getUnit());
        assertEquals(50f, percent.getValue(), 0f);
        Size2 dp = Size2.parse("12");
        assertEquals(SizeUnit.DP, dp.getUnit());
        // A plain number is read as dp and writes back as the same text.
        assertEquals("12", dp.toLayoutString());
        assertNull(Size2.parse("wide"));
        // A percent sign after a non-number gives null, as an unknown word does.
        assertNull(Size2.parse("half%"));
    }

    @Test
    public void versionsCompareByNumberPerPart() {
        // Parts compare as numbers, so 10 beats 9 where text order would not.
        assertTrue(SdkUtils.compareVersions("1.10", "1.9") > 0);
        assertTrue(SdkUtils.compareVersions("1.2.3", "1.3") < 0);
        // A missing part ties with 0, so 2 equals 2.0.
        assertEquals(0, SdkUtils.compareVersions("2.0", "2"));
        // A part that is not a number also ties with 0 here.
        assertEquals(0, SdkUtils.compareVersions("1.x", "1.0"));
    }

    @Test
    public void textRulesStripFormattingAndCountParts() {
        assertEquals("5551234567", SdkUtils.stripPhoneFormatting("(555) 123-4567"));
        // A leading plus survives while spaces and hyphens are removed.
        assertEquals("+441234567890", SdkUtils.stripPhoneFormatting(" +44 1234 567-890"));
        assertNull(SdkUtils.stripPhoneFormatting(null));
        assertEquals("First name", SdkUtils.stripTrailingAsterisk("First name *"));
        // An asterisk inside the text is kept; only a trailing one and the space before it go.
        assertEquals("Rate*it", SdkUtils.stripTrailingAsterisk("Rate*it"));
        assertEquals(2, SdkUtils.countOccurrences("geo:12:name", ":"));
        // Matches do not overlap: aaaa holds aa twice, not three times.
        assertEquals(2, SdkUtils.countOccurrences("aaaa", "aa"));
        assertEquals(0, SdkUtils.countOccurrences("", ":"));
        // Boolean text is trimmed and read without regard to case, but only true and false are
        // accepted.
        assertEquals(Boolean.TRUE, StringUtils.parseBooleanOrNull(" TRUE "));
        assertEquals(Boolean.FALSE, StringUtils.parseBooleanOrNull("false"));
        assertNull(StringUtils.parseBooleanOrNull("yes"));
        assertNull(StringUtils.parseBooleanOrNull(null));
    }
}
