// Stand-in for the printer maker's SDK, written from its callers in this project.
package com.rt.printerlibrary.connect;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import com.rt.printerlibrary.bean.BluetoothEdrConfigBean;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * Classic Bluetooth: an RFCOMM socket to the serial port service, opened on a background thread
 * that then passes everything read to the observers; 0 is told when the connect fails or reading ends.
 */
public class BluetoothPrinterInterface extends PrinterInterface {
    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private volatile BluetoothSocket socket;
    private volatile Thread reader;

    @Override
    public void connect() {
        final BluetoothDevice device = ((BluetoothEdrConfigBean) configObject).bluetoothDevice;
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                BluetoothSocket s = null;
                try {
                    s = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
                    s.connect();
                    socket = s;
                    tellState(1);
                    InputStream in = s.getInputStream();
                    byte[] buffer = new byte[1024];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        if (n > 0) tellRead(Arrays.copyOf(buffer, n));
                    }
                } catch (IOException | RuntimeException e) {
                    Log.w("BluetoothPrinterInterface", "connection ended", e);
                }
                if (socket == s) socket = null;
                close(s);
                tellState(0);
            }
        }, "printer-bluetooth");
        t.setDaemon(true);
        reader = t;
        t.start();
    }

    /** Written and flushed on the caller's thread (nothing when not connected). */
    @Override
    public synchronized void writeMsg(byte[] data) {
        BluetoothSocket s = socket;
        if (s == null || data == null) return;
        try {
            OutputStream out = s.getOutputStream();
            out.write(data);
            out.flush();
        } catch (IOException e) {
            Log.w("BluetoothPrinterInterface", "write failed", e);
        }
    }

    /** Closes the socket and interrupts the reading thread, which then ends and tells 0. */
    @Override
    public void disConnect() {
        BluetoothSocket s = socket;
        socket = null;
        close(s);
        Thread t = reader;
        if (t != null) t.interrupt();
    }

    private static void close(BluetoothSocket s) {
        if (s == null) return;
        try {
            s.close();
        } catch (IOException ignored) {
        }
    }
}
