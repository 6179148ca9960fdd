/*
 * Each method answers one kind of query; opetate_printallinfo gets density and the auto-close
 * switch as raw bytes, with the close time as an int.
 */
package com.rt.printerlibrary.pn10print;

/**
 * Told the answer to each single query sent to the printer.
 */
public interface IPrintInfo {
    void opetate_printname(String name);

    void opetate_printersn(String sn);

    void opetate_batvol(String batvol);

    void opetate_licheng(String licheng);

    void opetate_printversion(String version);

    void opetate_printallinfo(int autoCloseTime, byte density, byte autoCloseSwitch);
}
