// Stand-in for the printer maker's SDK, written from its callers in this project.
package com.rt.printerlibrary.utils;

import android.graphics.Bitmap;

import java.util.ArrayList;

/** Cuts a bitmap into bands of 24 dot rows, each one GS v 0 command, for printing band by band. */
public class Pn10CompressPicUtils {
    private static final Pn10CompressPicUtils INSTANCE = new Pn10CompressPicUtils();
    private volatile boolean floyd;

    private Pn10CompressPicUtils() {
    }

    public static Pn10CompressPicUtils getInstance() {
        return INSTANCE;
    }

    /** Floyd-Steinberg dithering when set, a threshold at 128 otherwise. */
    public void setFloyd(boolean floyd) {
        this.floyd = floyd;
    }

    /** The bitmap scaled to widthDots, as GS v 0 bands of 24 rows (the last shorter); empty for null. */
    public ArrayList<byte[]> getBibmapDotList(Bitmap bitmap, int widthDots) {
        if (bitmap == null) return new ArrayList<>();
        return BitmapUtil.toRasterBands(bitmap, widthDots, floyd, 24);
    }

    /** ESC 3 0: line spacing 0, so the bands join. */
    public byte[] getHeadCmd() {
        return new byte[]{0x1B, 0x33, 0x00};
    }

    /** ESC 2: the default line spacing again. */
    public byte[] getEndCmd() {
        return new byte[]{0x1B, 0x32};
    }
}
