/*
 * Delivers the whole reply in one call; battery arrives as a String, density and autoCloseTime as
 * ints.
 */
package com.rt.printerlibrary.pn10print;

/**
 * Told every field of the printer's all-info reply at once.
 */
public interface IPrintAllInfo {
    void opetate_allinfo(String version, int density, String batvol, int autoCloseTime,
                         String sn, String tmpsn, String name, String tmpname);
}
