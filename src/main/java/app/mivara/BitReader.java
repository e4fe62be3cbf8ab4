/*
 * Reads a byte array as a bit stream, most significant bit first. The cursor is a byte index plus
 * bitPos, the bit within that byte, which counts down from 7 to 0 and wraps to bit 7 of the next
 * byte once a byte is used up.
 */
package app.mivara;

public final class  BitReader {
    private byte[] data;
    private int bitPos;
    private int bytePos;

    /**
     * The copy refers to the same array but moves its own cursor independently.
     */
    public BitReader(BitReader obj) {
        data = obj.data;
        bytePos = obj.bytePos;
        bitPos = obj.bitPos;
    }

    public BitReader(byte[] b) {
        data = b;
        bitPos = 7;
        bytePos = 0;
    }

    public final int readBit() {
        if (bytePos > (data.length - 1)) {
            return -1;
        }
        int value = data[bytePos] >> bitPos & 1;

        bitPos--;
        if (bitPos == -1) {
            bitPos = 7;
            bytePos++;
        }

        return value;
    }

    public final int readBits(int length) {
        int value = 0;

        // -2 marks a width outside 0..31, and -1 marks running out of data, possibly after earlier
        // bytes were already consumed.
        if ((length > 31) || (length < 0)) {
            return -2;
        }
        while (length > bitPos + 1) {
            if (bytePos > data.length - 1) {
                return -1;
            }
            // Masking strips the sign extension of the byte. For example, reading bytes AB CD from
            // the start, readBits(12) takes AB here, then the top 4 bits, C, below, giving 0xABC.
            value = (value << (bitPos + 1)) | (data[bytePos] & ((1 << (bitPos + 1)) - 1));
            length -= (bitPos + 1);
            bitPos = 7;
            bytePos++;
        }
        if (length > 0) {
            if (bytePos > data.length - 1) {
                return -1;
            }
            value = (value << length) |
            		(data[bytePos] >> ((bitPos + 1) - length)) & ((1 << length) - 1);
            bitPos -= length;
            if (bitPos == -1) {
                bitPos = 7;
                bytePos++;
            }
        }

        return value;
    }

    public final int bitsLeft() {
        return (data.length * 8) - (bytePos * 8) - (7 - bitPos);
    }

    public final void skipBits(int bits) {
        int curPos = bytePos * 8 + (7 - bitPos) + bits;
        bytePos = curPos / 8;
        bitPos = 7 - (curPos % 8);
    }

    public final int bitPosition() {
        return (bytePos * 8) + (7 - bitPos);
    }
}
