// Stand-in for the printer maker's SDK, written from its callers in this project.
package com.rt.printerlibrary.factory.printer;

import com.rt.printerlibrary.printer.RTPrinter;

public class UniversalPrinterFactory {
    public RTPrinter create() {
        return new RTPrinter();
    }
}
