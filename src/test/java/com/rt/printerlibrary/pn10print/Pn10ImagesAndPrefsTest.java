/*
 * After connect(), the image test runs synthetic bitmaps through the helper's conversions and
 * compares pixel arrays or sizes. The second test needs no connection. It round-trips values
 * through PrintSnUtils and SPUtil on the test activity's preferences and ends with clear().
 */
package com.rt.printerlibrary.pn10print;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** The image conversions after a connection, and what PrintSnUtils and SPUtil keep. */
public class Pn10ImagesAndPrefsTest extends Pn10TestBase {

    /**
     * Copies the whole bitmap row by row into one ARGB int array, with the stride equal to the
     * width.
     */
    private static int[] pixels(Bitmap b) {
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        return px;
    }

    @Test
    public void imageConversions() throws Exception {
        connect();
        // Every channel stays below 256: x * 6 is at most 234, y * 12 at most 228 and (x + y) * 4
        // at most 232, so no channel spills into the next.
        Bitmap colours = bitmap(40, 20, (x, y) -> 0xFF000000 | x * 6 << 16 | y * 12 << 8 | (x + y) * 4);
        for (int p : pixels(h.bitmap2Gray(colours))) assertTrue((p & 0xFF) == (p >> 8 & 0xFF) && (p & 0xFF) == (p >> 16 & 0xFF));
        // A width of 10 from 40 is a scale of 10/40, so the height of 20 becomes 5.
        Bitmap small = h.bitmap2Compress(colours, 10);
        assertEquals(List.of(10, 5), List.of(small.getWidth(), small.getHeight()));
        // With printWidthDots at 576 from fresh(), a 96 by 8 image is scaled six times to 576 by
        // 48 before dithering.
        Bitmap floyd = h.convertGreyImgByFloyd(bitmap(96, 8, (x, y) -> 0xFF808080));
        assertEquals(List.of(576, 48), List.of(floyd.getWidth(), floyd.getHeight()));
        int black = 0;
        for (int p : pixels(floyd)) {
            assertTrue(Integer.toHexString(p), p == 0xFF000000 || p == 0xFFFFFFFF);
            if (p == 0xFF000000) black++;
        }
        assertTrue("mid gray dithers to both", black > 0 && black < 576 * 48);
        float[][] matrices = {ColormatrixUtil.colormatrix_danya, ColormatrixUtil.colormatrix_complex,
                ColormatrixUtil.colormatrix_huidu, ColormatrixUtil.colormatrix_heibai};
        // Indexes 0 to 3 of toCoverColorArrayImage must match danya, complex, huidu and heibai, in
        // that order.
        for (int i = 0; i < 4; i++)
            assertArrayEquals("matrix " + i, pixels(h.toColorArrayImage(colours, matrices[i])), pixels(h.toCoverColorArrayImage(colours, i)));
        h.setPreBitmapLength(bitmap(600, 1, (x, y) -> -1), 1200);
        assertEquals(96, h.getmPrePrintLength());
    }

    @Test
    public void snNumbersAndPreferencesRoundTrip() {
        PrintSnUtils sn = PrintSnUtils.getInstance();
        // Zero becomes 0001, and other numbers are padded to four digits.
        assertEquals(List.of("0001", "0007", "1234"), List.of(sn.getNewEquipmentNo(0), sn.getNewEquipmentNo(7), sn.getNewEquipmentNo(1234)));
        Calendar now = Calendar.getInstance();
        // The last digit of the year followed by the month in hex, so October gives a and December
        // gives c.
        assertEquals(now.get(Calendar.YEAR) % 10 + Integer.toHexString(now.get(Calendar.MONTH) + 1), sn.getSnData());
        assertEquals("", sn.getSnFromSP(c.activity));
        sn.putSnToSP(c.activity, "5c0007");
        // The second put replaces the first SN rather than adding to it.
        sn.putSnToSP(c.activity, "5c0008");
        assertEquals("5c0008", sn.getSnFromSP(c.activity));

        SPUtil.put(c.activity, "s", "text");
        SPUtil.put(c.activity, "i", 7);
        SPUtil.put(c.activity, "b", true);
        SPUtil.put(c.activity, "f", 1.5f);
        SPUtil.put(c.activity, "l", 1L << 40);
        // A type outside the listed ones is stored through its toString, so the StringBuilder
        // reads back as the String built.
        SPUtil.put(c.activity, "o", new StringBuilder("built"));
        assertEquals(List.of("text", 7, true, 1.5f, 1L << 40, "built"), java.util.Arrays.asList(SPUtil.get(c.activity, "s", ""),
                SPUtil.get(c.activity, "i", 0), SPUtil.get(c.activity, "b", false), SPUtil.get(c.activity, "f", 0f),
                SPUtil.get(c.activity, "l", 0L), SPUtil.get(c.activity, "o", "")));
        // The default's type chooses the getter, so a null or a Character default gives null even
        // for a stored int.
        assertNull(SPUtil.get(c.activity, "i", null));
        assertNull(SPUtil.get(c.activity, "i", 'x'));
        SPUtil.remove(c.activity, "s");
        assertEquals(List.of(false, true), List.of(SPUtil.contains(c.activity, "s"), SPUtil.contains(c.activity, "i")));

        ArrayList<String> list = new ArrayList<>(List.of("a", "é"));
        SPUtil.saveObject("obj", list, c.activity);
        String stored = SPUtil.getSharedPreferences(c.activity).getString("obj", "");
        // ACED0005 is the Java serialization stream header, so the object is stored as uppercase
        // hex of its serialized bytes.
        assertTrue(stored, stored.matches("ACED0005[0-9A-F]+"));
        assertEquals(list, SPUtil.readObject("obj", c.activity));
        SPUtil.clear(c.activity);
        assertNull(SPUtil.readObject("obj", c.activity));
    }
}
