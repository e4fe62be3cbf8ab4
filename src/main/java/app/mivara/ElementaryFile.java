/*
 * Holds one card file's identifier, short identifier and records as byte arrays. readRecord takes
 * 1-based record numbers, so record 1 is list element 0.
 */
package app.mivara;

import java.util.ArrayList;

/**
 * Representation of an EF in the smart card.
 *
 */
public final class ElementaryFile {
    public ElementaryFile(int id, int sid, int expectedRecords) {
    	fileId = id;
        shortId = sid;

        if (expectedRecords > 0) {
            records = new ArrayList(expectedRecords);
        } else {
            records = new ArrayList();
        }
        // A positive expected count only presizes the list; records still start empty.
        recordCount = expectedRecords;
    }

    public ElementaryFile(int id, int sid) {
        this(id, sid, 0);
    }

    public final byte[] readRecord(int recordIndex) {
        return (byte[]) records.get(recordIndex - 1);
    }

    int fileId;
    int shortId;
    ArrayList records;
    int recordCount;
}
