// Stand-in for the printer maker's SDK, written from its callers in this project.
package com.rt.printerlibrary.printer;

import com.rt.printerlibrary.connect.PrinterInterface;

/** A printer driven through the connection it is given. */
public class RTPrinter {
    private PrinterInterface printerInterface;

    public void setPrinterInterface(PrinterInterface printerInterface) {
        this.printerInterface = printerInterface;
    }

    /** Configures the connection with config and opens it; the outcome goes to the observers. */
    public void connect(Object config) throws Exception {
        if (printerInterface == null) throw new IllegalStateException("no PrinterInterface set");
        printerInterface.setConfigObject(config);
        printerInterface.connect();
    }

    public void writeMsg(byte[] data) {
        if (printerInterface != null) printerInterface.writeMsg(data);
    }

    public void disConnect() {
        if (printerInterface != null) printerInterface.disConnect();
    }
}
