/*
 * Drives sendDisplay against a temporary file that the serial port opens, then reads the file back
 * to check each frame: a form feed, the price right-aligned in nine characters, then ESC 's' and a
 * digit that names the mode. The listener test goes the other way: it writes into the same file
 * and expects the port's receive listener to pass those bytes on.
 */
package uni.dcloud.io.usbprinter;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** The customer display: how a price is shown, which mode a type selects, and what the port hears. */
public class DisplayTest extends PluginTestBase {
    String shown(File port) throws Exception {
        // ISO-8859-1 maps every byte to exactly one char, so the string indexes used below equal
        // byte offsets.
        return new String(Files.readAllBytes(port.toPath()), StandardCharsets.ISO_8859_1);
    }

    @Test
    public void priceIsFormattedAndPaddedToNine() throws Exception {
        File port = serialPort();
        for (String price : new String[]{"12", "12.5", " 1 2.3 4", "0.05", "1234567.891", "12,5"}) {
            module.sendDisplay(json("{type:'price'}").fluentPut("price", price), call);
        }
        String m = "\u001bs1\0";
        // Traced: "12" gives "12.00" behind four spaces. The spaces inside " 1 2.3 4" are dropped,
        // giving 12.34. "1234567.891" is longer than nine characters and is written whole and
        // unrounded. "12,5" is not read as a number and shows 0.00.
        assertEquals("\f    12.00" + m + "\f    12.50" + m + "\f    12.34" + m + "\f     0.05" + m
                + "\f1234567.891" + m + "\f     0.00" + m, shown(port));
        // The six calls together leave exactly one value on the callback, while the single call in
        // sendDisplayWritesPriceToSerialPort leaves none.
        assertEquals(1, values.size());
    }

    @Test
    public void typeSelectsTheDisplayMode() throws Exception {
        File port = serialPort();
        for (String type : new String[]{"price", "TOTAL", " receive ", "change", "other"}) {
            module.sendDisplay(json("{price:1}").fluentPut("type", type), call);
        }
        StringBuilder modes = new StringBuilder();
        // Once split on the form feed, each frame is nine price chars, then ESC, then 's', so the
        // mode digit sits at index 11. The type is matched ignoring case and surrounding spaces,
        // and an unknown type gives 0.
        for (String frame : shown(port).split("\f")) if (!frame.isEmpty()) modes.append(frame.charAt(11));
        assertEquals("12340", modes.toString());
    }

    @Test
    public void listenerHearsWhatThePortReceives() throws Exception {
        File port = serialPort();
        ByteArrayOutputStream heard = new ByteArrayOutputStream();
        SerialPortUtil.getInstance().setOnDataReceiveListener((buffer, size) -> {
            synchronized (heard) { heard.write(buffer, 0, size); }
        });
        try (FileOutputStream device = new FileOutputStream(port, true)) { device.write(new byte[]{0x06, 0x41, 0x42}); }
        // The listener runs on another thread, so the test polls for up to 3 s; the listener's
        // write and this read lock the same stream.
        for (long end = System.currentTimeMillis() + 3000; heard.size() < 3 && System.currentTimeMillis() < end; ) Thread.sleep(20);
        synchronized (heard) { assertEquals("06 41 42", hex(heard.toByteArray())); }
    }
}
