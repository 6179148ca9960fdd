/*
 * The helper keeps this value in its static oprtetype field. The tests reset that field to
 * OPETATE_PRINT before each run, so no reading set up by an earlier request carries over.
 */
package com.rt.printerlibrary.pn10print;

/**
 * The request last sent to the printer, which decides how its next reply is read.
 */
public enum OPERTETYPE {
    OPETATE_PRINT,
    OPETATE_ALLINFO,
    OPETATE_PRINTALLINFO,
    OPETATE_PRINTNAME,
    OPETATE_PRINTERSN,
    OPETATE_BATVOL,
    OPETATE_LICHENG,
    OPETATE_BTMAC,
    OPETATE_PRINTVERSION,
    OPETATE_STATUS,
    OPETATE_PRINTDPITYPE,
    OPETATE_UPDATA,
    OPETATE_CMDMODE,
    OPETATE_AUTOCLOSETIME
}
