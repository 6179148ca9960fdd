// Stand-in for the printer maker's SDK, written from its callers in this project.
package com.rt.printerlibrary.observer;

import com.rt.printerlibrary.connect.PrinterInterface;

public interface PrinterObserver {
    /** state 1: connected; 0: the connection failed or ended. */
    void printerObserverCallback(PrinterInterface printerInterface, int state);

    /** Bytes read from the printer. */
    void printerReadMsgCallback(PrinterInterface printerInterface, byte[] msg);
}
