// Stand-in for the printer maker's SDK, written from its callers in this project.
package com.rt.printerlibrary.connect;

import com.rt.printerlibrary.observer.PrinterObserverManager;

/** A connection to a printer, configured with a config bean; it tells the observers what happens. */
public abstract class PrinterInterface {
    protected Object configObject;

    public void setConfigObject(Object configObject) {
        this.configObject = configObject;
    }

    /** Opens the configured connection; the outcome goes to the observers (1 or 0). */
    public abstract void connect();

    public abstract void writeMsg(byte[] data);

    public abstract void disConnect();

    protected void tellState(int state) {
        PrinterObserverManager.getInstance().notifyObserverState(this, state);
    }

    protected void tellRead(byte[] msg) {
        PrinterObserverManager.getInstance().notifyReadMsg(this, msg);
    }
}
