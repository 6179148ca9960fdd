package com.rt.printerlibrary.pn10print;

/**
 * 4x5 colour matrices, rows R, G, B, A, each row four factors and an offset, applied before an
 * image is printed.
 */
public class ColormatrixUtil {

    /**
     * Soft: the colours washed towards white and the contrast lowered.
     */
    public static final float[] colormatrix_danya = new float[]{
            0.6f, 0.3f, 0.1f, 0, 40,
            0.2f, 0.7f, 0.1f, 0, 40,
            0.2f, 0.3f, 0.5f, 0, 40,
            0, 0, 0, 1, 0};

    /**
     * Complex: the contrast raised, so details stand out.
     */
    public static final float[] colormatrix_complex = new float[]{
            1.5f, 0, 0, 0, -64,
            0, 1.5f, 0, 0, -64,
            0, 0, 1.5f, 0, -64,
            0, 0, 0, 1, 0};

    /**
     * Gray: each channel set to the luminance.
     */
    public static final float[] colormatrix_huidu = new float[]{
            0.299f, 0.587f, 0.114f, 0, 0,
            0.299f, 0.587f, 0.114f, 0, 0,
            0.299f, 0.587f, 0.114f, 0, 0,
            0, 0, 0, 1, 0};

    /**
     * Black and white: the luminance at three times the contrast, so most pixels end at 0 or 255.
     */
    public static final float[] colormatrix_heibai = new float[]{
            0.897f, 1.761f, 0.342f, 0, -255,
            0.897f, 1.761f, 0.342f, 0, -255,
            0.897f, 1.761f, 0.342f, 0, -255,
            0, 0, 0, 1, 0};
}
