// Stand-in for the printer maker's SDK, written from its callers in this project.
package com.rt.printerlibrary.cmd;

import android.graphics.Bitmap;

import com.rt.printerlibrary.enumerate.BmpPrintMode;
import com.rt.printerlibrary.exception.SdkException;
import com.rt.printerlibrary.setting.BitmapSetting;
import com.rt.printerlibrary.setting.CommonSetting;
import com.rt.printerlibrary.setting.TextSetting;
import com.rt.printerlibrary.utils.BitmapUtil;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

/**
 * ESC/POS command builder. The get...Cmd methods return their bytes without keeping them, except
 * getHeaderCmd, which also appends ESC @ to the buffer.
 */
public class Cmd {
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    private String charsetName = "GBK";

    public void append(byte[] bytes) {
        if (bytes != null) buffer.write(bytes, 0, bytes.length);
    }

    public byte[] getAppendCmds() {
        return buffer.toByteArray();
    }

    public void clear() {
        buffer.reset();
    }

    /** ESC @ (initialise), also appended to the buffer. */
    public byte[] getHeaderCmd() {
        byte[] header = {0x1B, 0x40};
        append(header);
        return header;
    }

    /** LF CR. */
    public byte[] getLFCRCmd() {
        return new byte[]{0x0A, 0x0D};
    }

    /** ESC a n: the alignment. */
    public byte[] getCommonSettingCmd(CommonSetting setting) {
        return new byte[]{0x1B, 0x61, (byte) setting.getAlign()};
    }

    /** Charset of the text that getTextCmd encodes (GBK until set). */
    public void setChartsetName(String charsetName) {
        this.charsetName = charsetName;
    }

    /** ESC M n for the font, when one is set, then the text in the charset. */
    public byte[] getTextCmd(TextSetting setting, String text) throws UnsupportedEncodingException {
        byte[] data = text.getBytes(charsetName);
        if (setting == null || setting.getEscFontType() == null) return data;
        byte[] out = new byte[3 + data.length];
        out[0] = 0x1B;
        out[1] = 0x4D;
        out[2] = (byte) setting.getEscFontType().escValue;
        System.arraycopy(data, 0, out, 3, data.length);
        return out;
    }

    /**
     * GS v 0 raster of the bitmap scaled to the limit width rounded up to a multiple of 8 (height in
     * proportion): Floyd-Steinberg dithered for MODE_COLORMATRIX, thresholded otherwise.
     */
    public byte[] getBitmapCmd(BitmapSetting setting, Bitmap bitmap) throws SdkException {
        if (bitmap == null) throw new SdkException("bitmap is null");
        int limit = setting.getBimtapLimitWidth() > 0 ? setting.getBimtapLimitWidth() : bitmap.getWidth();
        boolean floyd = setting.getBmpPrintMode() == BmpPrintMode.MODE_COLORMATRIX;
        return BitmapUtil.toRasterBands(bitmap, (limit + 7) / 8 * 8, floyd, Integer.MAX_VALUE).get(0);
    }
}
