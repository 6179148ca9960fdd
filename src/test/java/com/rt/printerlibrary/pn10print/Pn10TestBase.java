/*
 * Every test gets a clean singleton. fresh() resets RTPrintHelper's static fields by reflection,
 * then builds a Pn10Caller whose helper the tests drive. The hex helpers build frames and text
 * exactly as the printer sends them, and FakePrinter lets the parsing tests see every write.
 */
package com.rt.printerlibrary.pn10print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.rt.printerlibrary.cmd.Cmd;
import com.rt.printerlibrary.cmd.EscFactory;
import com.rt.printerlibrary.printer.RTPrinter;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.IntBinaryOperator;

/** A fresh helper and caller per test (the helper is a singleton with static state). */
@RunWith(RobolectricTestRunner.class)
public abstract class Pn10TestBase {
    /** All info: version, density, battery and auto-close seconds in hex, SN, SN copy, name, name copy. */
    static final String ALL_INFO = fields("1.2.3", "1", "5A", "12C", "PN10SN01", "T1", "PN10", "Q1");
    /**
     * Battery 5A reads as 90, and auto-close 12C, which is 300 seconds, reads as 5, one sixtieth
     * of that.
     */
    static final String ALL_INFO_LINE = "all info 1.2.3,1,90,5,PN10SN01,T1,PN10,Q1";
    /** ESC @ as the SDK's command builder gives it when the helper appends its header. */
    static final String INIT = init();
    Pn10Caller c;
    RTPrintHelper h;

    @Before
    public void fresh() throws Exception {
        // Nulling instance forces the singleton to be rebuilt. printWidthDots and oprtetype are
        // static too and would otherwise keep an earlier test's values.
        setStatic("instance", null);
        setStatic("printWidthDots", 576);
        RTPrintHelper.oprtetype = OPERTETYPE.OPETATE_PRINT;
        c = new Pn10Caller(line -> { });
        h = c.helper;
    }

    @After
    public void close() throws Exception {
        c.close();
    }

    private static void setStatic(String name, Object value) throws Exception {
        Field f = RTPrintHelper.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Connects over Bluetooth with a legacy handshake whose all-info request goes unanswered. */
    void connect() throws Exception {
        c.connect(List.of("AA0000", ""));
        expect("printer got: 1F4200");
    }

    void expect(String line) throws InterruptedException {
        assertTrue("no '" + line + "' in " + c.lines, c.await(line));
    }

    /** Runs the looper until the printer has got exactly hex so far. */
    void expectGot(String hex) throws InterruptedException {
        // Waiting only for the length and then comparing the whole string means extra, missing or
        // wrong bytes all fail; a timeout fails as a mismatch.
        c.runUntil(() -> c.printer.got().length() >= hex.length(), 5000);
        assertEquals(hex, c.printer.got());
    }

    /** Framed reply: 02, command, 00, payload length low and high, payload, check byte, 03. */
    static String frame(int cmd, String payload) {
        int n = payload.length() / 2;
        // n & 255 and n >> 8 put the length low byte first, and the check byte is always 00. For
        // example, frame(0x42, "AA2200") gives 0242000300AA22000003, which is 3 payload bytes plus
        // 7.
        return String.format("02%02X00%02X%02X", cmd, n & 255, n >> 8) + payload + "0003";
    }

    static String text(String s) {
        return Pn10PrinterPlayer.hex(s.getBytes(StandardCharsets.UTF_8));
    }

    static String fields(String... values) {
        StringBuilder sb = new StringBuilder();
        // Each value is followed by a 00 byte, which separates the all-info fields.
        for (String v : values) sb.append(text(v)).append("00");
        return sb.toString();
    }

    private static String init() {
        Cmd cmd = new EscFactory().create();
        // Building from EscFactory keeps INIT equal to whatever header bytes the SDK emits.
        cmd.append(cmd.getHeaderCmd());
        return Pn10PrinterPlayer.hex(cmd.getAppendCmds());
    }

    static Bitmap bitmap(int w, int h, IntBinaryOperator colourAt) {
        int[] px = new int[w * h];
        // Pixels are in row order, so index i lies at x = i % w and y = i / w.
        for (int i = 0; i < px.length; i++) px[i] = colourAt.applyAsInt(i % w, i / w);
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.setPixels(px, 0, w, 0, 0, w, h);
        return b;
    }

    void read(String hex) {
        // The first argument is null; only the byte array carries the reply.
        h.printerReadMsgCallback(null, Pn10PrinterPlayer.bytes(hex));
    }

    /** Records what the helper writes, in place of the SDK's printer. */
    static class FakePrinter extends RTPrinter {
        /**
         * The list is synchronized and the flag volatile, so the test thread's polling sees writes
         * made on any thread.
         */
        final List<String> writes = Collections.synchronizedList(new ArrayList<>());
        volatile boolean disconnected;

        @Override
        public void writeMsg(byte[] data) {
            writes.add(Pn10PrinterPlayer.hex(data));
        }

        @Override
        public void disConnect() {
            disconnected = true;
        }
    }
}
