// Stand-in for the printer maker's SDK, written from its callers in this project.
package com.rt.printerlibrary.setting;

import com.rt.printerlibrary.enumerate.BmpPrintMode;

/** Bitmap print mode and the width in dots the bitmap is scaled to (0: its own width). */
public class BitmapSetting {
    private BmpPrintMode bmpPrintMode = BmpPrintMode.MODE_SINGLE_COLOR;
    private int bimtapLimitWidth;

    public BmpPrintMode getBmpPrintMode() {
        return bmpPrintMode;
    }

    public void setBmpPrintMode(BmpPrintMode bmpPrintMode) {
        this.bmpPrintMode = bmpPrintMode;
    }

    public int getBimtapLimitWidth() {
        return bimtapLimitWidth;
    }

    public void setBimtapLimitWidth(int bimtapLimitWidth) {
        this.bimtapLimitWidth = bimtapLimitWidth;
    }
}
