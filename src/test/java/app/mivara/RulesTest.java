/*
 * Plain JUnit tests, without Robolectric, of three helpers: BitReader's reads and error codes,
 * TextBuilder joining words into phrases and lines, and CardPeriod's validity against today's
 * date.
 */
package app.mivara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Calendar;

public class RulesTest {

    @Test
    public void bitReaderReadsAcrossBytesAndStopsAtTheEnd() {
        BitReader reader = new BitReader(new byte[] {(byte) 0xa5, 0x0f, (byte) 0xf0});
        // From 0xa5 0x0f, the top four bits 1010 give 0xa and the next eight, 0101 0000, give
        // 0x50, leaving 24 - 12 = 12 bits.
        assertEquals(0xa, reader.readBits(4));
        assertEquals(0x50, reader.readBits(8));
        assertEquals(12, reader.bitsLeft());
        // The copy keeps its own position, so reading the original to the end leaves the copy at
        // bit 12, which is 1.
        BitReader copy = new BitReader(reader);
        assertEquals(0xff0, reader.readBits(12));
        // Past the end, both single-bit and multi-bit reads return -1.
        assertEquals(-1, reader.readBit());
        assertEquals(-1, reader.readBits(1));
        assertEquals(1, copy.readBit());

        // A count of 32 or a negative count returns -2 and leaves the position at 24, which is why
        // the skip of -20 then lands on 4.
        assertEquals(-2, reader.readBits(32));
        assertEquals(-2, reader.readBits(-1));

        reader.skipBits(-20);
        assertEquals(4, reader.bitPosition());
        // From bit 4 the next four bits are 0101, giving 5, and a count of 0 returns 0.
        assertEquals(5, reader.readBits(4));
        assertEquals(0, reader.readBits(0));
    }

    @Test
    public void textBuilderJoinsWordsAndPlacesBreaks() {
        TextBuilder text = new TextBuilder();
        assertTrue(text.addWord("a"));
        assertFalse(text.addWord(""));
        assertFalse(text.addWord(null));
        text.addWord("b");
        text.endPhrase(false);
        text.endPhrase(true); // an empty phrase moves the break to the last one with words
        text.addWord("c");
        text.append("d");
        text.addWord("e");
        // Words in a phrase are joined with ", " and each phrase ends with "."; append adds a
        // phrase of its own followed by a line break, as "f.\n" confirms below.
        assertEquals("a, b.\nc. d.\ne.", text.toString());

        TextBuilder ending = new TextBuilder();
        ending.append("f");
        assertEquals("f.\n", ending.toString());
        assertEquals("", new TextBuilder().toString());
        assertNull(new Phrase(ending).toString());
    }

    @Test
    public void periodIsValidThroughItsExpiryDay() {
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        // Midnight today still counts as valid, yesterday does not, and a null expiry is always
        // valid.
        assertTrue(new CardPeriod(null, 1, day.getTime()).valid);
        day.add(Calendar.DATE, -1);
        assertFalse(new CardPeriod(null, 1, day.getTime()).valid);
        assertTrue(new CardPeriod(null, 1, null).valid);
    }
}
