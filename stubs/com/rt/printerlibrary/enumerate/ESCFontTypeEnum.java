// Stand-in for the printer maker's SDK, written from its callers in this project.
package com.rt.printerlibrary.enumerate;

/** ESC/POS fonts with the n of their ESC M n selection. */
public enum ESCFontTypeEnum {
    FONT_A_12x24(0);

    public final int escValue;

    ESCFontTypeEnum(int escValue) {
        this.escValue = escValue;
    }
}
