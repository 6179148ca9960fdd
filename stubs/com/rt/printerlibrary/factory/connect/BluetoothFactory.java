// Stand-in for the printer maker's SDK, written from its callers in this project.
package com.rt.printerlibrary.factory.connect;

import com.rt.printerlibrary.connect.BluetoothPrinterInterface;
import com.rt.printerlibrary.connect.PrinterInterface;

public class BluetoothFactory {
    public PrinterInterface create() {
        return new BluetoothPrinterInterface();
    }
}
