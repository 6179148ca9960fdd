/*
 * Both callbacks take no arguments, so a failure carries no reason with it.
 */
package com.rt.printerlibrary.pn10print;

/**
 * Told whether a connection to the printer came up or failed.
 */
public interface IPrintConnectStatus {
    void connectDevSuccess();

    void connectDevFail();
}
