// Stand-in for the printer maker's SDK, written from its callers in this project.
package com.rt.printerlibrary.observer;

import com.rt.printerlibrary.connect.PrinterInterface;

import java.util.concurrent.CopyOnWriteArrayList;

/** The registered observers; every connection tells all of them, on the connection's own thread. */
public class PrinterObserverManager {
    private static final PrinterObserverManager INSTANCE = new PrinterObserverManager();
    private final CopyOnWriteArrayList<PrinterObserver> observers = new CopyOnWriteArrayList<>();

    private PrinterObserverManager() {
    }

    public static PrinterObserverManager getInstance() {
        return INSTANCE;
    }

    /** Registers the observer once; adding it again changes nothing. */
    public void add(PrinterObserver observer) {
        if (observer != null) observers.addIfAbsent(observer);
    }

    public void remove(PrinterObserver observer) {
        observers.remove(observer);
    }

    public void notifyObserverState(PrinterInterface printerInterface, int state) {
        for (PrinterObserver o : observers) o.printerObserverCallback(printerInterface, state);
    }

    public void notifyReadMsg(PrinterInterface printerInterface, byte[] msg) {
        for (PrinterObserver o : observers) o.printerReadMsgCallback(printerInterface, msg);
    }
}
