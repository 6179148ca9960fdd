/*
 * Plays the calling app's side of a PN10 session under Robolectric and turns every event into a
 * text line. The constructor registers this object with RTPrintHelper for paper, info and all-info
 * events, and with PrinterObserverManager for connection events. connect() then builds the
 * Pn10PrinterPlayer and asks the helper to connect to the same device. Observer callbacks are
 * handed on to the helper, and each listener method records a line in lines and passes it to out.
 * runUntil, await and runQuiet advance the main looper until a line or a quiet spell shows that
 * the exchange has moved on. close() belongs last, because it stops the forwarding.
 */
package com.rt.printerlibrary.pn10print;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import com.rt.printerlibrary.connect.PrinterInterface;
import com.rt.printerlibrary.observer.PrinterObserver;
import com.rt.printerlibrary.observer.PrinterObserverManager;

import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * A calling app's part, shared by the example and the tests: an Activity, a PrinterObserver that
 * forwards to RTPrintHelper, listeners that report every event as a line, a Bluetooth connection
 * that Pn10PrinterPlayer answers, and the main looper run in small steps.
 */
public class Pn10Caller implements PrinterObserver, IPrintConnectStatus, IPrintPaperStatus, IPrintInfo, IPrintAllInfo, IUpdateSystemListen {
    /**
     * connect() fetches the remote device by this address, and the player is bound to that same
     * device.
     */
    public static final String MAC = "00:11:22:33:44:55";
    /**
     * setup() takes the activity through create, start and resume. The helper receives it wherever
     * it wants an Activity or a Context.
     */
    public final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    public final RTPrintHelper helper = RTPrintHelper.getInstance();
    /**
     * The player's thread adds lines through this::line while the looper thread adds them too, so
     * the list is synchronized. has() holds its lock while iterating.
     */
    public final List<String> lines = Collections.synchronizedList(new ArrayList<>());
    /**
     * This stays null until connect(), and close() checks for that.
     */
    public Pn10PrinterPlayer printer;
    private final Consumer<String> out;
    /**
     * This is read on callback threads. Once close() clears it, later observer events and read
     * messages no longer reach the helper.
     */
    private volatile boolean forwarding = true;
    /**
     * This holds the last state the observer reported, and is -1 before any. close() treats 1 as a
     * link it must wait to see drop to 0.
     */
    private volatile int state = -1;

    public Pn10Caller(Consumer<String> out) {
        this.out = out;
        helper.setiPrintPaperStatus(activity, this);
        helper.setiPrintInfo(activity, this);
        helper.setiPrintAllInfo(activity, this);
        PrinterObserverManager.getInstance().add(this);
    }

    /** Connects to a Bluetooth device of Robolectric's that the player answers with replies. */
    public void connect(List<String> replies) throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC);
        shadowOf(device).setName("PN10");
        // The player is made before connectDev so that it already holds the socket the helper will
        // open. The device is named beforehand.
        printer = new Pn10PrinterPlayer(device, replies, this::line);
        helper.connectDev(device);
    }

    /** Runs the main looper 10 ms at a time, pausing a little each step so the socket threads go on. */
    public boolean runUntil(BooleanSupplier done, long ms) throws InterruptedException {
        // Each pass advances 10 ms of looper time, so ms counts looper time, not wall time. For
        // example, ms=5000 allows at most 500 steps.
        for (long t = 0; t < ms; t += 10) {
            if (done.getAsBoolean()) return true;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            // This real pause lets the player thread and the socket reader threads run between
            // looper steps.
            Thread.sleep(3);
        }
        // A condition met during the last step still counts as done.
        return done.getAsBoolean();
    }

    /** Runs until a line starting with text has come, for at most 5 s of looper time. */
    public boolean await(String text) throws InterruptedException {
        return runUntil(() -> has(text), 5000);
    }

    /** Runs until no line has come for quietMs, for at most maxMs. */
    public void runQuiet(long quietMs, long maxMs) throws InterruptedException {
        // Single-element arrays act as mutable holders for the lambda. Because seen starts at -1,
        // the first check never counts as quiet.
        int[] seen = {-1};
        long[] still = {0};
        runUntil(() -> {
            int n = lines.size();
            // A trace with quietMs=1500: the count must stay unchanged through 150 checks after
            // the first, each separated by 10 ms of looper time. Any new line resets still to 0.
            still[0] = n == seen[0] ? still[0] + 10 : 0;
            seen[0] = n;
            // Reaching maxMs simply returns, since the result of runUntil is ignored.
            return still[0] >= quietMs;
        }, maxMs);
    }

    public boolean has(String text) {
        synchronized (lines) {
            for (String l : lines) if (l.startsWith(text)) return true;
        }
        return false;
    }

    /** Ends the link from the printer's side, waits for the connection to tell so, then stops forwarding. */
    public void close() throws InterruptedException {
        if (printer != null) {
            printer.close();
            // Waiting only when the state is 1 lets the disconnect reach the helper while
            // forwarding is still on. The wait is capped at 2 s of looper time.
            if (state == 1) runUntil(() -> state == 0, 2000);
        }
        forwarding = false;
    }

    /**
     * This is called from listener callbacks and from the player's thread. The line is recorded
     * before it is printed, so await() can see it.
     */
    public void line(String text) {
        lines.add(text);
        out.accept(text);
    }

    @Override
    public void printerObserverCallback(PrinterInterface printerInterface, int state) {
        if (!forwarding) return;
        // The state and its line are set before the helper hears the event. The helper then gets
        // the activity and this object as its listener.
        this.state = state;
        line("state " + state);
        helper.addPrinterObserver(activity, printerInterface, state, this);
    }

    @Override
    public void printerReadMsgCallback(PrinterInterface printerInterface, byte[] msg) {
        if (forwarding) helper.printerReadMsgCallback(printerInterface, msg);
    }

    @Override public void connectDevSuccess() { line("connected"); }
    @Override public void connectDevFail() { line("connect failed"); }
    @Override public void device_paper_status(int status) { line("paper status " + status); }
    @Override public void opetate_print_complate(boolean complete) { line("print complete " + complete); }
    @Override public void opetate_print_data_send_complate(boolean complete) { line("print data sent " + complete); }
    @Override public void opetate_printname(String name) { line("name " + name); }
    @Override public void opetate_printersn(String sn) { line("sn " + sn); }
    @Override public void opetate_batvol(String batvol) { line("battery " + batvol); }
    @Override public void opetate_licheng(String licheng) { line("mileage " + licheng); }
    @Override public void opetate_printversion(String version) { line("version " + version); }

    @Override
    public void opetate_printallinfo(int autoCloseTime, byte density, byte autoCloseSwitch) {
        // density and switch are Java bytes, so they print as signed decimals; for example, 0xFF
        // shows as -1.
        line("equipment info autoClose=" + autoCloseTime + " density=" + density + " switch=" + autoCloseSwitch);
    }

    @Override
    public void opetate_allinfo(String version, int density, String batvol, int autoCloseTime,
                                String sn, String tmpsn, String name, String tmpname) {
        // Numbers are turned into strings for join, and any null string appears as "null".
        line("all info " + String.join(",", version, "" + density, batvol, "" + autoCloseTime, sn, tmpsn, name, tmpname));
    }

    @Override public void updataStart() { line("update start"); }
    @Override public void updataProgress(int progress) { line("update progress " + progress); }
    @Override public void updataComplete() { line("update complete"); }
    @Override public void updataFail() { line("update fail"); }
}
