// A stand-in for a PN10 printer on a Robolectric Bluetooth socket: it drains what the app writes,
// prints each write as "printer got: <hex>" and answers it with the next reply it was given.
package com.rt.printerlibrary.pn10print;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Consumer;

/**
 * Robolectric hands every RFCOMM socket of a run out as one object, so this takes the socket the
 * app will connect. The socket's sink is a pipe with no write boundaries: bytes that keep coming
 * with no pause of about 10 ms between them count as one write. Each write takes the next reply
 * (hex; "" answers nothing; none once they run out). When the app closes the socket, the printer
 * ends its side too, as a real link would, so the app's reader sees the end.
 */
public class Pn10PrinterPlayer {
    /**
     * The app's socket is created with this same service UUID.
     */
    static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Each empty poll is followed by a 1 ms sleep, so roughly 10 ms without bytes ends a write.
     */
    private static final int QUIET_POLLS = 10;

    private final BluetoothSocket socket;
    private final PipedInputStream sink;
    private final PipedOutputStream feeder;
    private final ConcurrentLinkedQueue<String> replies = new ConcurrentLinkedQueue<>();
    /**
     * send() fills this queue from other threads, and only the play thread drains it. As a result,
     * only the play thread ever writes to the feeder.
     */
    private final ConcurrentLinkedQueue<byte[]> unasked = new ConcurrentLinkedQueue<>();
    /**
     * got() reads this from other threads, so every access locks on it.
     */
    private final ByteArrayOutputStream got = new ByteArrayOutputStream();
    private final Consumer<String> out;
    private final Thread thread;
    private volatile boolean running = true;
    private volatile boolean ended;

    public Pn10PrinterPlayer(BluetoothDevice device, List<String> replies, Consumer<String> out) throws IOException {
        this.socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
        this.sink = shadowOf(socket).getOutputStreamSink();
        this.feeder = shadowOf(socket).getInputStreamFeeder();
        this.replies.addAll(replies);
        this.out = out;
        thread = new Thread(this::play, "pn10-printer");
        // As a daemon, a player left running does not keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
    }

    /** More replies, taken after those already queued. */
    public void reply(String... hex) {
        // The queue is concurrent, so more replies can be added while play() is running.
        replies.addAll(List.of(hex));
    }

    /** Sends bytes that no write asked for, as the printer does with status or text. */
    public void send(String hex) {
        unasked.add(bytes(hex));
    }

    /** Every byte the app wrote so far, in order. */
    public String got() {
        synchronized (got) {
            return hex(got.toByteArray());
        }
    }

    /** Ends the printer's side of the link and stops the player. */
    public void close() throws InterruptedException {
        running = false;
        // After at most 2 s, close() returns whether or not the thread has ended.
        thread.join(2000);
    }

    private void play() {
        ByteArrayOutputStream write = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int quiet = 0;
        boolean connected = false;
        try {
            while (running) {
                // connected latches at the first poll that sees the socket connected. Before the
                // app connects, the loop only waits; after it connects, a disconnect ends the
                // loop.
                connected |= socket.isConnected();
                if (connected && !socket.isConnected()) break;
                // Bytes queued by send() go out at the next poll, ahead of reading.
                for (byte[] b; (b = unasked.poll()) != null; ) answer(b);
                if (sink.available() > 0) {
                    // Reading no more than is available never blocks. continue skips the quiet
                    // count, so a write keeps growing while bytes keep coming.
                    int n = sink.read(buf, 0, Math.min(buf.length, sink.available()));
                    write.write(buf, 0, n);
                    quiet = 0;
                    continue;
                }
                // A writer waiting for room in the full pipe sleeps until a reader wakes it.
                synchronized (sink) {
                    sink.notifyAll();
                }
                // Ten empty polls in a row close the write. quiet is not reset afterwards, but
                // write is then empty, and the next bytes reset quiet anyway.
                if (write.size() > 0 && ++quiet >= QUIET_POLLS) {
                    heard(write.toByteArray());
                    write.reset();
                }
                Thread.sleep(1);
            }
        } catch (IOException | InterruptedException e) {
            // An I/O failure or an interrupt is reported, and the link is still ended below.
            out.accept("printer stopped: " + e);
        }
        // This is reached on every exit: after close(), after the app disconnects, and after an
        // exception.
        end();
    }

    private void heard(byte[] data) throws IOException {
        synchronized (got) {
            got.write(data, 0, data.length);
        }
        out.accept("printer got: " + hex(data));
        // Exactly one reply is taken per write, in order. For example, with replies ["01
        // 02","03"], the first write is answered with 0102, the second with 03, and the third gets
        // no answer.
        String reply = replies.poll();
        if (reply != null && !reply.isEmpty()) answer(bytes(reply));
    }

    private void answer(byte[] data) throws IOException {
        out.accept("printer answered: " + hex(data));
        feeder.write(data);
        feeder.flush();
    }

    /**
     * The lock and the ended flag close the feeder only once. Closing it is what lets the app's
     * reader see the end of the stream.
     */
    private synchronized void end() {
        if (ended) return;
        ended = true;
        try {
            feeder.close();
        } catch (IOException ignored) {
        }
    }

    public static byte[] bytes(String hex) {
        // Spaces are removed first, then every two hex digits make one byte; for example, "1b 40"
        // gives {0x1B,0x40}. An odd final digit is ignored.
        hex = hex.replace(" ", "");
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    public static String hex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        // Each byte prints as two uppercase digits with no separator; for example, (byte)-1 gives
        // FF.
        for (byte b : data) sb.append(String.format("%02X", b));
        return sb.toString();
    }
}
