/*
 * Unit tests of CardInfo.parse on records assembled bit by bit, plus one check of the card decoded
 * from a full read. record packs value and width pairs into a 29-byte record, and contract
 * prefixes the fixed contract fields. parse files the records into ElementaryFile objects in a map
 * and runs CardInfo.parse on them. Dates count days from 1 January 1997, so day 1 is 2 January
 * 1997. The tests also pin which inputs set logRecommended, hasCardInfo and hasCounters.
 */
package app.mivara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CardInfoTest {

    /** A 29-byte record from (value, bit width) pairs, most significant bit first. */
    static byte[] record(int... fields) {
        byte[] data = new byte[29];
        int position = 0;
        // For example record(5, 3) writes 101 into the top of byte 0, giving 0xa0; only set bits
        // are written, since the array starts at zero, and -1 with width 31 writes 31 ones. More
        // than 232 bits in all would run past the array.
        for (int i = 0; i < fields.length; i += 2) {
            for (int bit = fields[i + 1] - 1; bit >= 0; bit--, position++) {
                if (((fields[i] >> bit) & 1) != 0) {
                    // 0x80 >> (position % 8) selects the bit inside byte position / 8, counting
                    // from its most significant bit, so position 10 is 0x20 in byte 1.
                    data[position / 8] |= (byte) (0x80 >> (position % 8));
                }
            }
        }
        return data;
    }

    /** The fixed contract fields up to and with the 9-bit bitmap of optional fields. */
    static int[] contract(int storedEnd, int counterType, int start, int bitmap, int... rest) {
        // Ten pairs, 82 bits in all (3+14+8+2+3+6+14+22+1+9); the stored end, counter type, start
        // day and 9-bit bitmap are the variable parts, and the single 1-bit field is always set.
        int[] head = {1, 3, storedEnd, 14, 15, 8, 0, 2, counterType, 3, 6, 6, start, 14, 0, 22, 1, 1, bitmap, 9};
        // The optional fields passed as rest follow right after the bitmap.
        int[] all = Arrays.copyOf(head, head.length + rest.length);
        System.arraycopy(rest, 0, all, head.length, rest.length);
        return all;
    }

    static CardInfo parse(byte[] info, byte[] counters, List<byte[]> contracts, List<byte[]> events) {
        // Each pair is {file number, map key}; the map holds an empty ElementaryFile per key, and
        // the info and counters records go in only when given, so null leaves that file without
        // records.
        int[][] files = {{0x2001, 7}, {0x2020, 9}, {0x2069, 0x19}, {0x2010, 8}};
        HashMap map = new HashMap();
        for (int[] file : files) {
            map.put(file[1], new ElementaryFile(file[0], file[1]));
        }
        if (info != null) {
            ((ElementaryFile) map.get(7)).records.add(info);
        }
        if (counters != null) {
            ((ElementaryFile) map.get(0x19)).records.add(counters);
        }
        ((ElementaryFile) map.get(9)).records.addAll(contracts);
        ((ElementaryFile) map.get(8)).records.addAll(events);
        CardInfo card = new CardInfo(new byte[] {1, 2, 3}, map);
        card.parse();
        return card;
    }

    static GregorianCalendar day(int year, int month, int day) {
        // GregorianCalendar months are zero-based, hence month - 1.
        return new GregorianCalendar(year, month - 1, day);
    }

    @Test
    public void decodesTheCardThatWasRead() throws Exception {
        String key = MainActivityTest.read(MainActivityTest.sampleCard()).getStringExtra("yc.mivara.MIVARA_KEY");
        CardInfo card = (CardInfo) MainActivity.pendingCards.get(key);
        // The card may still be parsing after the card screen starts, so the test polls isParsed
        // for up to 500 × 10 ms, that is 5 seconds.
        for (int i = 0; i < 500 && !card.isParsed(); i++) {
            Thread.sleep(10);
        }
        CardHeader header = card.cardHeader;
        assertEquals(123456782, header.idNumber);
        assertFalse(header.anonymous);
        assertEquals("15.03.1985", header.birthDate);
        assertEquals(5, header.issuer);
        assertEquals(day(2019, 3, 10).getTime(), header.issueDate);
        assertEquals(day(2029, 3, 9).getTime(), header.expiryDate);
        assertEquals(19, header.activePeriod.value);
        assertEquals(day(2040, 8, 31).getTime(), header.activePeriod.expiry);

        // balanceAmount 4750 is what the card screen shows as 47.50, so amounts are kept in
        // hundredths.
        Contract money = (Contract) card.contracts.get(0);
        Contract tokens = (Contract) card.contracts.get(1);
        assertEquals(ContractType.MONETARY, money.type);
        assertEquals(4750, money.balanceAmount);
        assertEquals(90, money.validityPeriod);
        assertEquals(2, money.groupKey);
        assertEquals(ContractType.TOKENS, tokens.type);
        assertEquals(4, tokens.balanceAmount);
        assertEquals(Arrays.asList(91, 93), tokens.routeSystems);
        assertEquals(27, tokens.lastStation);
        assertEquals(day(2027, 11, 19).getTime(), tokens.endDate);

        CardEvent ride = (CardEvent) card.events.get(0);
        assertEquals(EventType.RIDE, ride.type);
        assertEquals(15, ride.operator);
        assertEquals(1, ride.contractIndex);
        assertEquals(480, ride.busLine);
        assertEquals(52, ride.areaCode);
        assertEquals(11, ride.routeSystemCode);
        assertEquals(5, ride.code);
        // debitAmount 590 likewise appears on screen as 5.90.
        assertEquals(590, ride.debitAmount);
        assertEquals(2, ride.passengerCount);
        assertEquals(EventType.FILL, ((CardEvent) card.events.get(2)).type);
        assertEquals(5000, ((CardEvent) card.events.get(2)).amount);
        assertFalse(card.logRecommended);
    }

    @Test
    public void contractFixedFieldsCounterTypesAndBalances() {
        // The counters record holds three 24-bit balances, 0x123456, 7 and 0xfedcba, which go to
        // contracts 1 to 3 in order; the fourth contract, of unknown counter type, gets 0.
        CardInfo card = parse(null, record(0x123456, 24, 7, 24, 0xfedcba, 24), Arrays.asList(
                record(contract(0x3fff, 0, 1, 0, 15, 4)),
                record(contract(~100 & 0x3fff, 2, 0, 0, 15, 4)),
                record(contract(0x3fff, 3, 0, 0, 15, 4)),
                record(contract(0x3fff, 5, 0, 0, 15, 4))), Arrays.asList());
        // Counter type 0 gives UNUSED, 2 TOKENS and 3 MONETARY, while 5, which no type has, gives
        // UNKNOWN; an UNUSED contract still receives its balance.
        ContractType[] types = {ContractType.UNUSED, ContractType.TOKENS, ContractType.MONETARY, ContractType.UNKNOWN};
        int[] balances = {0x123456, 7, 0xfedcba, 0};
        for (int i = 0; i < 4; i++) {
            Contract contract = (Contract) card.contracts.get(i);
            assertEquals(types[i], contract.type);
            assertEquals(balances[i], contract.balanceAmount);
        }
        Contract first = (Contract) card.contracts.get(0);
        // A stored end of 0x3fff, all ones in 14 bits, yields no end date, and start day 1 gives 2
        // January 1997.
        assertNull(first.endDate);
        assertEquals(day(1997, 1, 2).getTime(), first.startDate);
        assertTrue(first.flagged);
        assertEquals(-1, first.groupKey);
        // The second contract stores ~100 & 0x3fff, the complement of day 100, and decodes to 11
        // April 1997: 31 + 28 + 31 days reach 1 April as day 90, plus 10.
        assertEquals(day(1997, 4, 11).getTime(), ((Contract) card.contracts.get(1)).endDate);
        // With info passed as null the 0x2001 file is empty, so hasCardInfo stays false.
        assertTrue(card.logRecommended);
        assertFalse(card.hasCardInfo);
    }

    @Test
    public void optionalContractFieldsAreReadInBitOrder() {
        // Bitmap 0x1ff sets all nine optional bits, so every optional field is present in order;
        // the decoded validity period 30, last use on day 2, passenger type 19 and single route
        // system 11 show that each field was read at its offset. Bitmap 0x4 sets one bit, so the
        // 6-bit value 6 after it is the only optional field and decodes to a validity period of
        // 180.
        CardInfo card = parse(null, null, Arrays.asList(
                record(contract(0x3fff, 3, 0, 0x1ff, 31, 5, 16, 5, 6, 6, 2, 14, 255, 8, 255, 8, 19, 6,
                        -1, 31, 1, 1, 0, 4, 11, 10, 0, 12, 15, 4)),
                record(contract(0x3fff, 3, 0, 0x4, 6, 6, 15, 4))), Arrays.asList());
        Contract all = (Contract) card.contracts.get(0);
        assertEquals(30, all.validityPeriod);
        assertEquals(day(1997, 1, 3).getTime(), all.lastUseDate);
        assertEquals(19, all.passengerType);
        assertEquals(Arrays.asList(11), all.routeSystems);
        assertEquals(180, ((Contract) card.contracts.get(1)).validityPeriod);
        assertTrue(card.logRecommended); // bitmap bit 8
        // The counters file gets no record here, so hasCounters is false.
        assertFalse(card.hasCounters);
    }

    @Test
    public void groupKeyIsFoundBeforeThePadding() {
        // In the first record a 4-bit 9 is followed by the key 3. The second puts a 4-bit 2 with a
        // 10-bit value before the 9, and key 5 is still found. The third has no 9 before the
        // trailing 15, so groupKey keeps its default of -1.
        CardInfo card = parse(null, null, Arrays.asList(
                record(contract(0x3fff, 3, 0, 0, 9, 4, 3, 3, 0, 11, 15, 4)),
                record(contract(0x3fff, 3, 0, 0, 2, 4, 0x155, 10, 9, 4, 5, 3, 0, 11, 15, 4)),
                record(contract(0x3fff, 3, 0, 0, 0, 4, 11, 10, 0, 12, 15, 4))), Arrays.asList());
        int[] keys = {3, 5, -1};
        for (int i = 0; i < 3; i++) {
            assertEquals(keys[i], ((Contract) card.contracts.get(i)).groupKey);
        }
    }

    @Test
    public void eventsDecodeDatesTypesAndOptionalFields() {
        // All five records are identical except for the event code: 2, 6, 9 and 14 map to their
        // types, and 7, which matches no type, gives UNKNOWN.
        int[] codes = {2, 6, 9, 14, 7};
        EventType[] types = {EventType.EXIT, EventType.TRANSITION, EventType.CANCELLATION, EventType.ISSUING,
                EventType.UNKNOWN};
        byte[][] records = new byte[5][];
        for (int i = 0; i < 5; i++) {
            // The date field 86400 is one day, in seconds, after the 1997 starting day; the values
            // 100, 200, 300, 40, 50, 60, 700 and 4 are the ones read back into the event below.
            records[i] = record(1, 3, 3, 8, 2, 4, 0, 4, codes[i], 4, 86400, 30, 1, 1, 0, 30, 0, 32,
                    0x6f, 7, 100, 16, 200, 16, 255, 8, 300, 10, 3, 2, 15, 4, 40, 8,
                    0x3, 3, 50, 10, 60, 8, 700, 16, 4, 5);
        }
        CardInfo card = parse(null, null, Arrays.asList(), Arrays.asList(records));
        CardEvent event = (CardEvent) card.events.get(0);
        assertEquals(new GregorianCalendar(1997, 0, 2, 2, 0, 0).getTime(), event.date);
        assertTrue(event.flagged);
        int[] values = {event.amount, event.busLine, event.station, event.areaCode, event.routeSystemCode,
                event.code, event.debitAmount, event.passengerCount};
        assertTrue(Arrays.equals(new int[] {100, 200, 300, 40, 50, 60, 700, 4}, values));
        for (int i = 0; i < 5; i++) {
            assertEquals(types[i], ((CardEvent) card.events.get(i)).type);
        }
        // The UNKNOWN event sets logRecommended, yet it is still written out as Event5 in toText.
        assertTrue(card.logRecommended);
        assertTrue(card.toText("1.0").contains("Event5: "));
    }

    @Test
    public void anonymousHeaderWithoutBirthDate() {
        // An all-zero 29-byte header decodes as anonymous with no birth or issue date, and
        // hasCardInfo is set because the file now has a record.
        CardInfo card = parse(new byte[29], null, Arrays.asList(), Arrays.asList());
        assertTrue(card.hasCardInfo);
        assertTrue(card.cardHeader.anonymous);
        assertNull(card.cardHeader.birthDate);
        assertNull(card.cardHeader.issueDate);
        assertEquals(0, card.cardId); // a UID that is not 4 bytes long
    }

    @Test
    public void transitStringsFallBack() {
        // Lookups outside the tables fall back in two ways: operators and group values, a negative
        // value included, return fixed fallback text, while passenger labels, line types and areas
        // return null.
        TransitStrings strings = TransitStrings.getInstance();
        assertEquals("מפעיל לא מזוהה", strings.getOperator(99));
        assertEquals("רכבת ישראל", strings.getOperator(2));
        assertEquals("נסיעה בודדת", strings.getGroupValue(1, 0));
        assertEquals("סוג חוזה לא ידוע", strings.getGroupValue(3, 0));
        assertEquals("סוג חוזה לא ידוע", strings.getGroupValue(1, -1));
        assertEquals("סטודנט רגיל", strings.getPassengerLabel(19));
        assertEquals("סטודנט (רגיל)", strings.getPassengerType(19));
        assertEquals("ילד", strings.getPassengerLabel(32));
        assertNull(strings.getPassengerLabel(99));
        assertNull(strings.getLineType(2));
        assertNull(strings.getArea(30));
    }
}
