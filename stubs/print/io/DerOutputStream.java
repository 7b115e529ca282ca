package print.io;

import java.io.ByteArrayOutputStream;

/**
 * Stand-in for the print.io (Gooten) SDK's DER writer (used by DerTaggedEncoder): writes
 * identifier octets, definite lengths and contents.
 */
class DerOutputStream extends ByteArrayOutputStream {
    /** Tag numbers from 31 up take the long form: base-128 digits, high first, 0x80 on all but the last. */
    void writeTag(int flags, int tagNo) {
        if (tagNo < 31) {
            write(flags | tagNo);
            return;
        }
        write(flags | 0x1f);
        int shift = 28;
        while (shift > 0 && (tagNo >>> shift) == 0) {
            shift -= 7;
        }
        for (; shift > 0; shift -= 7) {
            write(0x80 | ((tagNo >>> shift) & 0x7f));
        }
        write(tagNo & 0x7f);
    }

    /** Lengths below 128 take one byte; longer ones 0x80 + byte count, then the bytes, high first. */
    void writeLength(int length) {
        if (length < 128) {
            write(length);
            return;
        }
        int count = 1;
        while (count < 4 && (length >>> (8 * count)) != 0) {
            count++;
        }
        write(0x80 | count);
        for (int i = count - 1; i >= 0; i--) {
            write(length >>> (8 * i));
        }
    }

    void writeEncoded(int flags, int tagNo, byte[] bytes) {
        writeTag(flags, tagNo);
        writeLength(bytes.length);
        write(bytes, 0, bytes.length);
    }
}
