// Stand-in for the printer maker's SDK, written from its callers in this project.
package com.rt.printerlibrary.factory.connect;

import com.rt.printerlibrary.connect.PrinterInterface;
import com.rt.printerlibrary.connect.UsbPrinterInterface;

public class UsbFactory {
    public PrinterInterface create() {
        return new UsbPrinterInterface();
    }
}
