// Stand-in for the printer maker's SDK, written from its callers in this project.
package com.rt.printerlibrary.utils;

import android.graphics.Bitmap;

import java.util.ArrayList;

/**
 * Image conversions, done on pixel arrays (getPixels/setPixels), never through a Canvas. Gray is
 * the luminance with transparent parts taken as white; a dot is black where the gray is below 128.
 */
public class BitmapUtil {

    /** Opaque gray copy. */
    public static Bitmap bitmap2Gray(Bitmap bitmap) {
        return fromGrays(grays(bitmap), bitmap.getWidth(), bitmap.getHeight());
    }

    /** Scaled to the width, the height in proportion (at least 1). */
    public static Bitmap compressBitmap(Bitmap bitmap, int width) {
        int height = Math.max(1, Math.round((float) bitmap.getHeight() * width / bitmap.getWidth()));
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /** Pure black and white copy, Floyd-Steinberg dithered. */
    public static Bitmap convertGreyImgByFloyd(Bitmap bitmap) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] gray = grays(bitmap);
        floyd(gray, w, h);
        return fromGrays(gray, w, h);
    }

    /** Copy with a 4x5 colour matrix (rows R, G, B, A; offsets in 0..255) applied, clamped to 0..255. */
    public static Bitmap toColorArrayImage(Bitmap bitmap, float[] m) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] px = new int[w * h];
        bitmap.getPixels(px, 0, w, 0, 0, w, h);
        for (int i = 0; i < px.length; i++) {
            int c = px[i], r = c >> 16 & 255, g = c >> 8 & 255, b = c & 255, a = c >>> 24, out = 0;
            for (int k = 0; k < 4; k++) {
                float v = m[k * 5] * r + m[k * 5 + 1] * g + m[k * 5 + 2] * b + m[k * 5 + 3] * a + m[k * 5 + 4];
                out |= clamp(Math.round(v)) << (k == 3 ? 24 : 16 - 8 * k);
            }
            px[i] = out;
        }
        return fromPixels(px, w, h);
    }

    /**
     * The bitmap scaled to the width (height in proportion), one bit a dot (most significant bit
     * leftmost, rows padded to whole bytes), Floyd-Steinberg dithered when floyd is set, thresholded
     * otherwise, as GS v 0 commands (1D 76 30 00 xL xH yL yH data, x in bytes) of bandRows rows
     * each, the last one shorter.
     */
    public static ArrayList<byte[]> toRasterBands(Bitmap bitmap, int width, boolean floyd, int bandRows) {
        Bitmap scaled = compressBitmap(bitmap, width);
        int w = scaled.getWidth(), h = scaled.getHeight(), bytesPerRow = (w + 7) / 8;
        int[] gray = grays(scaled);
        if (floyd) floyd(gray, w, h);
        ArrayList<byte[]> bands = new ArrayList<>();
        for (int top = 0; top < h; top += bandRows) {
            int rows = Math.min(bandRows, h - top);
            byte[] cmd = new byte[8 + bytesPerRow * rows];
            cmd[0] = 0x1D;
            cmd[1] = 0x76;
            cmd[2] = 0x30;
            cmd[4] = (byte) bytesPerRow;
            cmd[5] = (byte) (bytesPerRow >> 8);
            cmd[6] = (byte) rows;
            cmd[7] = (byte) (rows >> 8);
            for (int y = 0; y < rows; y++) {
                for (int x = 0; x < w; x++) {
                    if (gray[(top + y) * w + x] < 128) cmd[8 + y * bytesPerRow + x / 8] |= (byte) (0x80 >> (x & 7));
                }
            }
            bands.add(cmd);
        }
        return bands;
    }

    private static int[] grays(Bitmap bitmap) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] px = new int[w * h];
        bitmap.getPixels(px, 0, w, 0, 0, w, h);
        for (int i = 0; i < px.length; i++) {
            int c = px[i], a = c >>> 24;
            int lum = (299 * (c >> 16 & 255) + 587 * (c >> 8 & 255) + 114 * (c & 255)) / 1000;
            px[i] = 255 - a * (255 - lum) / 255;
        }
        return px;
    }

    /** In place: every value becomes 0 or 255, the error spread 7/16, 3/16, 5/16, 1/16. */
    private static void floyd(int[] gray, int w, int h) {
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int i = y * w + x, old = gray[i], now = old < 128 ? 0 : 255, err = old - now;
                gray[i] = now;
                if (x + 1 < w) gray[i + 1] += err * 7 / 16;
                if (y + 1 < h) {
                    if (x > 0) gray[i + w - 1] += err * 3 / 16;
                    gray[i + w] += err * 5 / 16;
                    if (x + 1 < w) gray[i + w + 1] += err / 16;
                }
            }
        }
    }

    private static Bitmap fromGrays(int[] gray, int w, int h) {
        int[] px = new int[gray.length];
        for (int i = 0; i < px.length; i++) {
            int v = clamp(gray[i]);
            px[i] = 0xFF000000 | v << 16 | v << 8 | v;
        }
        return fromPixels(px, w, h);
    }

    private static Bitmap fromPixels(int[] px, int w, int h) {
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        out.setPixels(px, 0, w, 0, 0, w, h);
        return out;
    }

    private static int clamp(int v) {
        return v < 0 ? 0 : Math.min(v, 255);
    }
}
