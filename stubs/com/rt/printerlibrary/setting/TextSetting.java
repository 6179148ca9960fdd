// Stand-in for the printer maker's SDK, written from its callers in this project.
package com.rt.printerlibrary.setting;

import com.rt.printerlibrary.enumerate.ESCFontTypeEnum;

public class TextSetting {
    private ESCFontTypeEnum escFontType;

    public ESCFontTypeEnum getEscFontType() {
        return escFontType;
    }

    public void setEscFontType(ESCFontTypeEnum escFontType) {
        this.escFontType = escFontType;
    }
}
