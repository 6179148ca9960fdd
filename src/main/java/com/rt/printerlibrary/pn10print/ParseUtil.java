/*
 * parseMsgLength rebuilds a reply's two-byte payload length. subByte and concatAll cut and join
 * byte arrays; each allocates a new array and fills it with System.arraycopy.
 */
package com.rt.printerlibrary.pn10print;

/**
 * Byte helpers for the printer's framed replies.
 */
public class ParseUtil {

    /**
     * The payload length of a framed reply, sent low byte first: high 0x01 and low 0x02 give 258.
     */
    public static int parseMsgLength(byte high, byte low) {
        // Masking with 0xFF stops sign extension, so high 0xFF and low 0xFF give 65535, not -1.
        return ((high & 0xFF) << 8) | (low & 0xFF);
    }

    /**
     * This throws when start plus length runs past the array, and a negative length fails the
     * allocation.
     */
    public static byte[] subByte(byte[] bytes, int start, int length) {
        byte[] sub = new byte[length];
        System.arraycopy(bytes, start, sub, 0, length);
        return sub;
    }

    /**
     * Works in two passes: it sums the lengths to size the result, then copies each array at the
     * running offset. With no rest arrays the result is a copy of first.
     */
    public static byte[] concatAll(byte[] first, byte[]... rest) {
        int length = first.length;
        for (byte[] bytes : rest) {
            length += bytes.length;
        }
        byte[] all = new byte[length];
        System.arraycopy(first, 0, all, 0, first.length);
        int offset = first.length;
        for (byte[] bytes : rest) {
            System.arraycopy(bytes, 0, all, offset, bytes.length);
            offset += bytes.length;
        }
        return all;
    }
}
