// Stand-in for the printer maker's SDK, written from its callers in this project.
package com.rt.printerlibrary.setting;

/** Alignment: 0 left, 1 centre, 2 right. */
public class CommonSetting {
    private int align;

    public int getAlign() {
        return align;
    }

    public void setAlign(int align) {
        this.align = align;
    }
}
