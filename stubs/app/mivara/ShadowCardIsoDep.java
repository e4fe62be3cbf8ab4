/*
 * Answers transceive from the static table that load fills, never sending a command to a tag as
 * Android's IsoDep does; that table is shared by every instance.
 */
package app.mivara;

import android.nfc.TagLostException;
import android.nfc.tech.IsoDep;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIsoDep;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the transit card held to the phone: a Robolectric shadow of IsoDep whose transceive
 * answers SELECT by file id and READ RECORD from a table of files and records. The table is a
 * plain text card file (see stubs/sample-card.txt), loaded with load.
 */
@Implements(IsoDep.class)
public class ShadowCardIsoDep extends ShadowIsoDep {
    private static final byte[] OK = {(byte) 0x90, 0x00};
    private static final byte[] FILE_NOT_FOUND = {0x6a, (byte) 0x82};
    private static final byte[] RECORD_NOT_FOUND = {0x6a, (byte) 0x83};
    private static final byte[] NO_CURRENT_FILE = {0x69, (byte) 0x86};
    private static final byte[] INS_NOT_SUPPORTED = {0x6d, 0x00};

    private static Map<Integer, List<byte[]>> files = new HashMap<>();
    /** Commands the card answers before it leaves the field; -1 keeps it there. */
    public static int commandsBeforeLoss = -1;

    private List<byte[]> selected;

    /**
     * Takes the lines of a card file: a file id in hex, then one record as hex bytes. A file id
     * alone makes a file with no records; blank lines and lines starting with # are skipped.
     */
    public static void load(List<String> lines) {
        files = new HashMap<>();
        commandsBeforeLoss = -1;
        for (String line : lines) {
            String[] parts = line.trim().split("\\s+");
            if (parts[0].isEmpty() || parts[0].startsWith("#")) {
                continue;
            }
            List<byte[]> records =
                    files.computeIfAbsent(Integer.parseInt(parts[0], 16), id -> new ArrayList<>());
            if (parts.length > 1) {
                byte[] record = new byte[parts[1].length() / 2];
                for (int i = 0; i < record.length; i++) {
                    record[i] = (byte) Integer.parseInt(parts[1].substring(2 * i, 2 * i + 2), 16);
                }
                records.add(record);
            }
        }
    }

    @Implementation
    @Override
    protected byte[] transceive(byte[] command) throws TagLostException {
        // Tag loss comes only from this counter, unlike a real tag leaving the field.
        if (commandsBeforeLoss == 0) {
            throw new TagLostException("Tag was lost.");
        }
        if (commandsBeforeLoss > 0) {
            commandsBeforeLoss--;
        }
        // Any instruction but SELECT or READ RECORD gets 6D00.
        switch (command[1] & 0xff) {
            case 0xa4: // SELECT: the file id is in the last two bytes
                selected = files.get(((command[5] & 0xff) << 8) | (command[6] & 0xff));
                return selected == null ? FILE_NOT_FOUND : OK;
            case 0xb2: // READ RECORD: P1 is the 1-based record number
                if (selected == null) {
                    return NO_CURRENT_FILE;
                }
                int number = command[2] & 0xff;
                if (number < 1 || number > selected.size()) {
                    return RECORD_NOT_FOUND;
                }
                byte[] record = selected.get(number - 1);
                byte[] response = new byte[record.length + 2];
                System.arraycopy(record, 0, response, 0, record.length);
                System.arraycopy(OK, 0, response, record.length, 2);
                return response;
            default:
                return INS_NOT_SUPPORTED;
        }
    }
}
