// Stand-in for the printer maker's SDK, written from its callers in this project.
package com.rt.printerlibrary.utils;

public class FuncUtils {
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /** Upper-case hex, two digits a byte, no separators ("" for null). */
    public static String ByteArrToHex(byte[] bytes) {
        if (bytes == null) return "";
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) sb.append(HEX[b >> 4 & 15]).append(HEX[b & 15]);
        return sb.toString();
    }

    /** The hex text as an int; NumberFormatException when it is not hex. */
    public static int HexToInt(String hex) {
        return Integer.parseInt(hex, 16);
    }
}
