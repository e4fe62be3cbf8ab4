/*
 * Turns the raw records read from the card into a header, a list of contracts and a list of
 * events, and can dump the undecoded bits as text. The constructor only stores the file map and
 * packs the tag id into cardId; nothing is decoded until parse runs. parse reads files 7, 9, 0x19
 * and 8 in that order and sets the volatile parsed flag last, so a thread that sees isParsed
 * return true also sees the filled fields. Each record is walked with a BitReader: fixed-width
 * fields first, then optional fields gated by presence bitmaps. toText needs rawData, which parse
 * keeps only while verbose is true.
 */
package app.mivara;

import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Map;

public final class CardInfo {
    
    public boolean hasCardInfo;
    public CardHeader cardHeader;
    public ArrayList contracts;
    public boolean hasCounters;
    public ArrayList events;
    private volatile boolean parsed;
    private Map files;
    public Stopwatch readTime;
    public int cardId;
    public boolean logRecommended;
    private static boolean verbose = true;
    
    public CardInfo(byte[] cardIdBytes, Map fileTable) {
        parsed = false;
        if (cardIdBytes != null) {
            if (cardIdBytes.length == 4) {
                // Big-endian packing with each byte masked by 0xff so negative bytes do not
                // sign-extend: bytes 0x12 0x34 0x56 0x78 give 0x12345678. Any length other than 4,
                // or null, leaves cardId at 0.
                cardId = ((((int)cardIdBytes[3] & 0xff)) | (((int)cardIdBytes[2] & 0xff) << 8) | (((int)cardIdBytes[1] & 0xff) << 16) | (((int)cardIdBytes[0] & 0xff) << 24));
            }
        }
        files = fileTable;
        // The header and both lists exist before parsing, so parse and toText can fill or read
        // them without null checks.
        cardHeader = new CardHeader(this);
        contracts = new ArrayList();
        events = new ArrayList();
    }

    /**
     * Works on a new BitReader built from the given one. It writes whole bytes as space-separated
     * two-digit hex, then any leftover bits as 0/1 digits after "extra bits: ". Example: 12 bits
     * 0xAB then 1010 give "ab extra bits: 1010". The trailing space is trimmed only when no bits
     * are left over.
     */
    private static String dumpBits(BitReader reader) {
        int bits;
        StringBuilder builder;
        
        reader = new BitReader(reader);
        builder = new StringBuilder();
        
        while (reader.bitsLeft() >= 8) {
            bits = reader.readBits(8);
            builder.append(String.format("%02x", bits));
            builder.append(' ');
        }
        
        if (reader.bitsLeft() > 0) {
            builder.append("extra bits: ");
            
            while ((bits = reader.readBit()) != -1) {
                builder.append(bits);
            }
        }
        else if (builder.length() > 0) {
            // remove trailing space
            builder.setLength(builder.length() - 1);
        }
        
        return builder.toString();
    }
    
    /**
     * Day 0 means no date and gives null. Any other value counts days from 1 January 1997 at local
     * midnight: 1 gives 2 January 1997, and 365 gives 1 January 1998.
     */
    private static Date parseDate(int daysSince1997) {
        if (daysSince1997 == 0) {
            return null;
        } else {
            GregorianCalendar day = new GregorianCalendar(1997, 0, 1, 0, 0, 0);
            day.add(GregorianCalendar.DATE, daysSince1997);
            return day.getTime();
        }
    }

    /**
     * Bit numbers are 1-based from the least significant bit, so isBitSet(0b100, 3) is true and
     * isBitSet(0b100, 1) is false.
     */
    private static boolean isBitSet(int data, int bit)
    {
        return (data & (1 << (bit - 1))) != 0;
    }
    
    /**
     * Sets logRecommended when parse meets a value it cannot decode; the sender text names the
     * reason.
     */
    private void recommendLog(String sender) {
        logRecommended = true;
        String recommendMessage = "Sending log recommended: " + sender;
    }
    
    /**
     * Scans a copy and stops while 8 bits remain, so those last 8 bits are never examined. A
     * reader with 8 or fewer bits left therefore always counts as padding.
     */
    private static boolean isPadding(BitReader reader)
    {
        reader = new BitReader(reader);
        while (reader.bitsLeft() > 8) {
            if (reader.readBit() != 0) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Returns "" when verbose is off. Otherwise it writes one line per contract and per event,
     * each with its raw bits and version, plus the counter type or event code when that value was
     * not recognised. A line of 40 '=' characters ends the text.
     */
    public final String toText(String appVersion) {
        String output;
        StringBuilder text;
        int i;
        
        if (!verbose) {
            return "";
        }
        
        text = new StringBuilder();
        
        if (appVersion != null) {
            text.append("Rav-Kav version: ");
            text.append(appVersion);
            text.append('\n');
        }
        
        for (i = 0; (contracts != null) && (i < contracts.size()); i++) {
            Contract contract = (Contract) contracts.get(i);
            text.append("Contract");
            text.append(i + 1);
            text.append(": ");
            text.append(dumpBits(contract.rawData));
            text.append(" v");
            text.append(contract.version);
            if (contract.type == ContractType.UNKNOWN) {
                text.append(" counter type:");
                text.append(contract.counterType);
            }
            text.append('\n');
        }
        
        text.append('\n');
        
        for (i = 0; (events != null) && (i < events.size()); i++) {
            CardEvent event = (CardEvent) events.get(i);
            text.append("Event");
            text.append(i + 1);
            text.append(": ");
            text.append(dumpBits(event.rawData));
            text.append(" v");
            text.append(event.version);
            if (event.type == EventType.UNKNOWN) {
                text.append(" event code:");
                text.append(event.eventCode);
            }
            text.append('\n');
        }

        for (i = 0; i < 40; i++) {
            text.append('=');
        }
        text.append("\n\n");
        
        output = text.toString();
        return output;
    }
    
    public final void parse() {
        ElementaryFile contractsFile;
        ElementaryFile eventsFile;
        ElementaryFile balanceFile;
        BitReader balanceReader;
        int i;
        
        // File 7 holds the header in record 1. If the file has no records, hasCardInfo stays false
        // and the header keeps its defaults. parse expects the map to have entries for 7, 9, 0x19
        // and 8.
        if (((ElementaryFile) files.get(7)).records.size() > 0) {
            hasCardInfo = true;
            
            byte[] data = ((ElementaryFile) files.get(7)).readRecord(1);
            BitReader reader = new BitReader(data);
            reader.skipBits(3);
            reader.skipBits(12);
            cardHeader.issuer = reader.readBits(8);
            reader.skipBits(26);
            cardHeader.issueDate = parseDate(reader.readBits(14));
            cardHeader.expiryDate = parseDate(reader.readBits(14));
            reader.skipBits(3);
            reader.skipBits(32);
            reader.skipBits(14);
            reader.skipBits(30);
            // The ID number starts at bit 156 of the record: 3+12+8+26+14+14+3+32+14+30 bits come
            // before it.
            cardHeader.idNumber = reader.readBits(30);
            // anonymous is true only when the ID number reads as 0.
            cardHeader.anonymous = cardHeader.idNumber == 0;
            // Each period is a 6-bit value followed by a 14-bit day count. Java evaluates
            // arguments left to right, so the value is read before the date, matching their order
            // on the card.
            cardHeader.activePeriod = new CardPeriod(this, reader.readBits(6), parseDate(reader.readBits(14)));
            cardHeader.pendingPeriod = new CardPeriod(this, reader.readBits(6), parseDate(reader.readBits(14)));
            // Prints bytes 13 and 12 as two hex digits each, then bytes 10 and 11. Example: bytes
            // 10..13 of 0x19 0x85 0x07 0x22 give "22.07.1985". A zero byte 10 leaves birthDate
            // null, and the length check keeps indexes 10 to 13 in range.
            if (data.length >= 14 && data[10] != 0) {
                cardHeader.birthDate = String.format("%02x.%02x.%x%x", data[13], data[12], data[10], data[11]);
            }
        }

        contractsFile = (ElementaryFile) files.get(9);
        balanceFile = (ElementaryFile) files.get(0x19);
        hasCounters = balanceFile.records.size() > 0;
        balanceReader = null;
        
        if (hasCounters) {
            // The counters file has a single record. This one reader is shared across the contract
            // loop, so each contract takes the next 24 bits in turn.
            balanceReader = new BitReader(balanceFile.readRecord(1));
        }
        
        // Record numbers start at 1, hence readRecord(i + 1).
        for (i = 0; i < contractsFile.records.size(); i++) {
            Contract contract;
            BitReader reader;
            byte[] data;
            int contractDataPresenceBitmap;
            int shortUnits;
            int startStationType;
            
            contract = new Contract(this);
            data = contractsFile.readRecord(i + 1);
            reader = new BitReader(data);
            contract.version = reader.readBits(3);
            // The end date is stored complemented. The 14 bits are inverted and masked back to 14
            // bits, so a stored 0x3fff gives 0 (null endDate) and a stored 0x3ffe gives 1 (2
            // January 1997).
            int daysLeft = (~reader.readBits(14)) & 0x3fff;
            contract.endDate = parseDate(daysLeft);
            contract.operator = reader.readBits(8);
            reader.skipBits(2); // unknown
            int counterTypeInt = reader.readBits(3);
            contract.counterType = counterTypeInt;
            
            // Only 0, 2 and 3 are recognised. The other 3-bit values, 1 and 4 to 7, become UNKNOWN
            // and set the log flag.
            if (counterTypeInt == 0) {
                contract.type = ContractType.UNUSED;
            } else if (counterTypeInt == 2) {
                contract.type = ContractType.TOKENS;
            } else if (counterTypeInt == 3) {
                contract.type = ContractType.MONETARY;
            } else {
                contract.type = ContractType.UNKNOWN;
                recommendLog("Unknown counter type");
            }

            contract.group = reader.readBits(6);
            // -1 means no group key was found. Only a type-9 header sets it.
            contract.groupKey = -1;
            contract.startDate = parseDate(reader.readBits(14));
            reader.skipBits(12); // unknown
            reader.skipBits(10); // unknown
            contract.flagged = reader.readBit() == 1;

            if (CardInfo.verbose) {
                // Snapshot taken just before the presence bitmap, so toText dumps everything from
                // the bitmap to the end of the record.
                contract.rawData = new BitReader(reader);
            }
            
            // bitmap of the optional fields that follow
            contractDataPresenceBitmap = reader.readBits((9));
            
            // Optional fields follow in ascending bit order, each read only when its bit is set. A
            // wrong width for any of them shifts every field after it.
            if (CardInfo.isBitSet(contractDataPresenceBitmap, 1)) {
                reader.skipBits(5); // unknown
            }
            
            // a value of 16 means the duration is counted in units of 5 instead of 30
            shortUnits = 0;
            if (CardInfo.isBitSet(contractDataPresenceBitmap, 2)) {
                shortUnits = (reader.readBits(5) == 16) ? 1 : 0;
            }
            
            // Example: a 6-bit value of 3 gives 90 with the default units, or 15 when the bit-2
            // field read 16.
            if (CardInfo.isBitSet(contractDataPresenceBitmap, 3)) {
                int v = (reader.readBits(6));
                if (shortUnits != 0) {
                    contract.validityPeriod = v * 5;
                } else {
                    contract.validityPeriod = v * 30;
                }
            }
            
            if (CardInfo.isBitSet(contractDataPresenceBitmap, 4)) {
                contract.lastUseDate = parseDate(reader.readBits(14));
            }

            if (CardInfo.isBitSet(contractDataPresenceBitmap, 5)) {
                reader.skipBits(8); // unknown
            }
            
            if (CardInfo.isBitSet(contractDataPresenceBitmap, 6)) {
                reader.skipBits(8); // unknown
            }
            
            if (CardInfo.isBitSet(contractDataPresenceBitmap, 7)) {
                contract.passengerType = (reader.readBits(6));
            }
            
            // No width is known for this field, so no bits are read for it; only the log flag is
            // set.
            if (CardInfo.isBitSet(contractDataPresenceBitmap, 8)) {
                recommendLog("Validity bitmap, bit 8");
            }

            if (CardInfo.isBitSet(contractDataPresenceBitmap, 9)) {
                reader.skipBits(32); // unknown
            }
            // tc9 tells whether the last header handled in the loop was type 9. Every other header
            // resets it, so a 9 followed by further headers still leads to the tail search below.
            boolean tc9 = false;

            // Headers end at 15, at the end of data (-1), or at an unknown value. Each known
            // header is followed by a fixed number of bits: 22 for 0, 12 and 14; 14 for 9; 18 for
            // 1 and 7; 32 for 3; 14 for 10; 21 for 11.
            while (true) {
                // 4-bit header
                int tc = reader.readBits(4);
                if (tc == 15
                        || tc == -1 // no bits left
                ) {
                    break;
                }

                tc9 = false;

                if (tc == 0 || tc == 12 || tc == 14) {
                    int routeSystem = reader.readBits(10);
                    contract.routeSystems.add(routeSystem);
                    reader.skipBits(12); // unknown
                } else if (tc == 9) {
                    // groupKey takes the last type-9 value seen, replacing the -1 set above.
                    contract.groupKey = (reader.readBits(3));
                    reader.skipBits(11); // unknown
                    tc9 = true;
                } else if (tc == 1) {
                    int n = (reader.readBits(10));
                    contract.routeSystems.add(n);
                    startStationType = reader.readBits(8);
                    // Headers 1 and 11 both write lastStation, so the last such header in the
                    // record wins.
                    contract.lastStation = startStationType;
                } else if (tc == 3) {
                    reader.skipBits(16); // unknown
                    reader.skipBits(8);  // unknown
                    reader.skipBits(8);  // unknown
                } else if (tc == 7) {
                    int n = reader.readBits(10);
                    contract.routeSystems.add(n);
                    reader.skipBits(8); // unknown
                } else if (tc == 10) {
                    reader.skipBits(4); // unknown
                    int n = reader.readBits(10);
                    contract.routeSystems.add(n);
                } else if (tc == 11) {
                    int n = reader.readBits(10);
                    contract.routeSystems.add(n);
                    reader.skipBits(3); // unknown
                    startStationType = reader.readBits(8);
                    contract.lastStation = startStationType;
                } else {
                    // An unknown header has no known length, so reading more headers from this
                    // record would be misaligned; the loop stops here.
                    recommendLog("Unknown validity header: " + tc);
                    break;
                }
            }
            
            // When the loop did not end on a type-9 block, search the tail of the record for one.
            // First the position walks back over the zero bits at the end, then steps forward to
            // where that zero run starts, and a type-9 block is tried 22 bits before it.
            if (!tc9) {
                boolean allPadding = false; // nothing but padding after the fixed fields
                if (isPadding(reader)) {

                    // move back over the trailing padding
                    while (isPadding(reader)) {
                        if (reader.bitPosition() != 0) {
                            reader.skipBits(-1);
                            if (reader.bitPosition() == 0) {
                                break;
                            }
                        } else {
                            break;
                        }
                    }

                    // Reaching position 0 means the zero run reaches back to the start of the
                    // record, so there is nothing to search.
                    if (reader.bitPosition() == 0) {
                        allPadding = true;
                    }
                }

                // look for a type-9 header just before the padding
                for (; !allPadding; reader.skipBits(1)) {
                    if (!isPadding(reader))
                        continue;

                    // Going back 22 bits and reading 4+3+11 = 18 leaves 4 bits before the start of
                    // the padding. With fewer than 22 bits before the padding, no block is tried.
                    if (reader.bitPosition() >= 22) {
                        reader.skipBits(-22);
                        int maybeMonetaryHeader = reader.readBits(4);
                        if (maybeMonetaryHeader == 9) {
                            contract.groupKey = (reader.readBits(3));
                            reader.skipBits(11); // unknown
                        }
                    }
                    break;
                }
            }

            if (balanceReader != null) {
                // Balances are matched to contracts by position: contract i gets the i-th 24-bit
                // value of the counters record.
                contract.balanceAmount = (balanceReader.readBits(24));
            }

            contracts.add(contract);
        }
        
        eventsFile = (ElementaryFile) files.get(8);
        int recordNumber = 1;
        
        // Events are decoded in record order, so events.get(k) comes from record k+1.
        while (recordNumber <= eventsFile.records.size()) {
            CardEvent event;
            int eventCode;
            int dateSeconds;
            int extendedEventBitmap;
            GregorianCalendar eventCalendar;
            byte[] data = eventsFile.readRecord(recordNumber);
            event = new CardEvent(this);
            
            BitReader reader = new BitReader(data);
            event.version = reader.readBits(3);
            event.operator = reader.readBits(8);
            event.contractIndex = reader.readBits(4);
            reader.skipBits(4); // unknown
            eventCode = reader.readBits(4);
            
            event.eventCode = eventCode;
            if (eventCode == 1) {
                event.type = EventType.RIDE;
            } else if (eventCode == 2) {
                event.type = EventType.EXIT;
            } else if (eventCode == 6) {
                event.type = EventType.TRANSITION;
            } else if (eventCode == 9) {
                event.type = EventType.CANCELLATION;
            } else if (eventCode == 13) {
                event.type = EventType.FILL;
            } else if (eventCode == 14) {
                event.type = EventType.ISSUING;
            } else {
                event.type = EventType.UNKNOWN;
                recommendLog("Unknown event type");
            }

            dateSeconds = reader.readBits(30);
            // Event times count seconds from 1 January 1997 02:00 local time, so 3600 gives 03:00
            // that day. The 30-bit field spans about 34 years.
            eventCalendar = new GregorianCalendar(1997, 0, 1, 2, 0, 0);
            eventCalendar.add(GregorianCalendar.SECOND, dateSeconds);
            event.date = eventCalendar.getTime();
            event.flagged = reader.readBit() == 1;

            reader.skipBits(30); // unknown
            reader.skipBits(32); // unknown
            
            if (CardInfo.verbose) {
                // Snapshot taken just before the event bitmap, so toText dumps the optional part
                // of the record.
                event.rawData = new BitReader(reader);
            }
            
            // bitmap of the optional fields that follow
            extendedEventBitmap = reader.readBits(7);

            // The seven optional fields follow in bit order; bits 3, 5 and 6 are only skipped to
            // keep later fields aligned.
            if (CardInfo.isBitSet(extendedEventBitmap, 1)) {
                event.amount = reader.readBits(16);
            }
            
            if (CardInfo.isBitSet(extendedEventBitmap, 2)) {
                event.busLine = reader.readBits(16);
            }
            
            // unknown
            if (CardInfo.isBitSet(extendedEventBitmap, 3)) {
                reader.skipBits(8);
            }

            if (CardInfo.isBitSet(extendedEventBitmap, 4)) {
                event.station = reader.readBits(10);
                reader.skipBits(2); // unknown
            }
            
            if (CardInfo.isBitSet(extendedEventBitmap, 5)) {
                reader.skipBits(14); // unknown
            }

            if (CardInfo.isBitSet(extendedEventBitmap, 6)) {
                reader.skipBits(4); // unknown
            }
            
            if (CardInfo.isBitSet(extendedEventBitmap, 7)) {
                event.areaCode = reader.readBits(8);
            }

            // The second 3-bit bitmap comes after the fields of the first, so where it sits
            // depends on which of bits 1 to 7 were set.
            int extendedEventBitmap2 = reader.readBits(3);

            // The route block is 10+8+16 = 34 bits.
            if (CardInfo.isBitSet(extendedEventBitmap2, 1)) {
                event.hasRoute = true;
                event.routeSystemCode = reader.readBits(10);
                event.code = reader.readBits(8);
                event.debitAmount = reader.readBits(16);
            }
            
            if (CardInfo.isBitSet(extendedEventBitmap2, 2)) {
                event.hasPassengers = true;
                event.passengerCount = reader.readBits(5);
            }
            
            if (CardInfo.isBitSet(extendedEventBitmap2, 3)) {
                recommendLog("Event extension bitmap, bit 3");
            }
            
            events.add(event);

            recordNumber++;

        }
        // Written last so that readers of isParsed see complete header, contract and event data.
        parsed = true;
    }
    
    public final boolean isParsed() {
        return parsed;
    }
}
