/*
 * Each test connects through Pn10Caller, which talks to the printer player over Robolectric's
 * Bluetooth socket. The tests then check two things: the exact hex the printer got, through
 * expectGot, and the lines the caller logged from the listener callbacks, through expect.
 * c.printer.reply() sets up the answer before the command that gets it. c.printer.send() pushes
 * bytes unasked, which is how the tests raise ready, complete and disconnect events.
 */
package com.rt.printerlibrary.pn10print;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;

import com.rt.printerlibrary.utils.Pn10CompressPicUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

/** The jobs as a calling app does them, over Robolectric's Bluetooth socket to the printer player. */
public class Pn10BluetoothTest extends Pn10TestBase {

    @Test
    public void legacyHandshakeGetsModeOneThenAllInfoAndDpi() throws Exception {
        // AA0000 answers the first request, 1F4210, and the raw all-info fields answer 1F4200.
        // Only two replies are given, so 1F420E goes unanswered.
        c.connect(List.of("AA0000", ALL_INFO));
        expect(ALL_INFO_LINE);
        expectGot("1F4210" + "1F4200" + "1F420E");
        // The caller logs state 1 and connected first, before any info line.
        assertEquals(List.of("state 1", "connected"), c.lines.subList(0, 2));
        assertTrue(RTPrintHelper.isConnected);
        assertEquals(Pn10Caller.MAC, RTPrintHelper.device_mac);
        assertEquals("PN10", RTPrintHelper.device_name);
    }

    @Test
    public void framedHandshakeReadsModeTextThenFramedAllInfoAndDisconnectText() throws Exception {
        String mode = text("V03,PN10,HW05");
        // The length byte after 1F1000 counts the mode text's bytes, 0D for the 13 bytes of
        // V03,PN10,HW05. The empty third reply leaves 1F420E unanswered, and the fourth reply
        // answers the later SN query.
        c.connect(List.of("1F1000" + String.format("%02X", mode.length() / 2) + mode, frame(0x42, ALL_INFO),
                "", frame(0x7D, text("RTCMD:HELLO"))));
        expect(ALL_INFO_LINE);
        expectGot("1F4210" + "1F4200" + "1F420E");
        h.getEquipmentSN();
        // A command 0x7D reply is passed through as raw bytes and is not read as the SN.
        expect("printer answered: " + frame(0x7D, text("RTCMD:HELLO")));
        // This is sent unasked; the BLE-DISCONNECT text alone takes the connection to state 0.
        c.printer.send(frame(0x7D, text("RTCMD:BLE-DISCONNECT")));
        expect("state 0");
        assertFalse("command 125 text is not an SN: " + c.lines, c.has("sn"));
        assertFalse(RTPrintHelper.isConnected);
    }

    @Test
    public void queriesTellTheirListeners() throws Exception {
        connect();
        ask(h::getEquipmentSN, "1F4206", text("PN10SN77"), "sn PN10SN77");
        // Battery 5F is reported in decimal, as 95.
        ask(h::getEquipmentBattery, "1F4204", "5F", "battery 95");
        ask(h::getSYSversion, "1D490A", text("V1.0.7"), "version V1.0.7");
        ask(h::getPrintfLiCheng, "1F627401", text("1234"), "mileage 1234");
        // Pins the paper-status mapping as it stands: a 00 reply gives 120 and a 60 reply gives
        // 96.
        ask(() -> h.prePrint(c.activity), "1F420C", "00", "paper status 120");
        ask(() -> h.prePrint(c.activity), "1F420C", "60", "paper status 96");
        // 0201012C reads as density 02, switch 01 and auto-close 012C, which is 300 and is shown
        // as 5.
        ask(h::getEquipmentAllInfo, "1F4202", "0201012C", "equipment info autoClose=5 density=2 switch=1");
        ask(h::getEquipmentMAC, "1F4205", "665544332211", "printer answered: 665544332211");
        // The caller is told the MAC only as a raw reply, while the parsed value appears in the
        // helper's log, so the test polls ShadowLog.
        assertTrue(c.runUntil(() -> ShadowLog.getLogsForTag("rongtaPrintH").stream()
                .anyMatch(l -> l.msg.equals("mac: 665544332211")), 2000));
        Bitmap wide = bitmap(800, 2, (x, y) -> 0xFF808080);
        // getPrintDpiType returns its answer directly. 1F000000 gives 0, and an 800-wide image is
        // then scaled to 384 dots; 1F000001 gives 1 and 576 dots.
        c.printer.reply("1F000000");
        assertEquals(0, h.getPrintDpiType());
        assertEquals(384, h.convertGreyImgByFloyd(wide).getWidth());
        c.printer.reply("1F000001");
        assertEquals(1, h.getPrintDpiType());
        assertEquals(576, h.convertGreyImgByFloyd(wide).getWidth());
    }

    /**
     * Sets up the reply first and records got() before the query, so the assert proves the query
     * sent exactly the command and nothing else.
     */
    private void ask(Runnable query, String command, String reply, String line) throws Exception {
        c.printer.reply(reply);
        String before = c.printer.got();
        query.run();
        expect(line);
        assertEquals(before + command, c.printer.got());
    }

    @Test
    public void settingsSendTheirBytes() throws Exception {
        connect();
        String got = c.printer.got();
        got = sent(() -> h.setDeviceDensity(5), got, "1F420702");
        // Close time 5 is sent as 300 seconds, 2C01 with the low byte first. 2000 would be 120000
        // seconds, which does not fit in two bytes, and the test pins F0FF for it.
        got = sent(() -> h.setDeviceCloseTime(5), got, "1F42082C01");
        got = sent(() -> h.setDeviceCloseTime(2000), got, "1F4208F0FF");
        got = sent(() -> h.setLinghtSwitch(0), got, "1F420300");
        got = sent(h::CleanPrintFlash, got, "1D3001");
        // setEquipmentName first asks for the SN with 1F4206, then writes 1F5301 with the name and
        // the SN it got back. The empty Runnable waits for that second write.
        c.printer.reply(text("SN42"));
        got = sent(() -> h.setEquipmentName("Shop"), got, "1F4206");
        got = sent(() -> { }, got, "1F5301" + text("Shop") + text("SN42"));
        // A longer name and SN show that both parts are copied at their own lengths.
        c.printer.reply(text("PN10SN0042"));
        got = sent(() -> h.setEquipmentName("Front desk"), got, "1F4206");
        sent(() -> { }, got, "1F5301" + text("Front desk") + text("PN10SN0042"));
    }

    /**
     * Returns the new expected total, so each call builds on the bytes the previous one proved.
     */
    private String sent(Runnable setting, String before, String bytes) throws Exception {
        setting.run();
        expectGot(before + bytes);
        return before + bytes;
    }

    @Test
    public void bitmapPrintSendsEveryChunkAfterReadyThenEndAndFeedPerCopy() throws Exception {
        connect();
        String start = c.printer.got();
        // x / 8 keeps each 8-dot byte all black or all white, and the pattern repeats every three
        // rows.
        Bitmap bmp = bitmap(576, 50, (x, y) -> (x / 8 + y) % 3 == 0 ? 0xFF000000 : 0xFFFFFFFF);
        Pn10CompressPicUtils.getInstance().setFloyd(false);
        List<byte[]> chunks = Pn10CompressPicUtils.getInstance().getBibmapDotList(bmp, 576);
        assertEquals(3, chunks.size());
        h.setFeedNumber(2);
        h.simplePrint(bmp, 2, false);
        String header = INIT + "1B6101" + "1B3300";
        expectGot(start + header);
        // Idling half a second shows the helper holds the chunks back until the printer sends C0.
        c.runUntil(() -> false, 500);
        assertEquals("nothing before the ready reply", start + header, c.printer.got());
        c.printer.send("C0");
        expect("print data sent true");
        StringBuilder all = new StringBuilder(start + header);
        for (byte[] chunk : chunks) all.append(Pn10PrinterPlayer.hex(chunk));
        // With two copies and feed number 2, 1B32 and two 0A0D pairs follow the chunks twice,
        // while the chunks themselves are sent once.
        all.append("1B32" + "0A0D0A0D" + "1B32" + "0A0D0A0D");
        expectGot(all.toString());
        assertEquals(List.of("print data sent false", "print data sent true"),
                c.lines.stream().filter(l -> l.startsWith("print data")).toList());
        c.printer.reply(text("88"));
        // AA3300 sent unasked ends the job. The helper then asks for the mileage, which the 88 set
        // up above answers.
        c.printer.send("AA3300");
        expect("print complete true");
        expect("mileage 88");
    }

    @Test
    public void escPrintsTextImagesAndFeeds() throws Exception {
        connect();
        String got = c.printer.got();
        Bitmap gray = bitmap(16, 2, (x, y) -> 0xFF808080);
        // 1D7630 is followed by the width in bytes and the height, both low byte first. 16 dots
        // make 2 bytes and there are 2 rows, so there are 4 data bytes, all 0 because thresholding
        // turns mid gray white.
        String thresholded = INIT + "1B6101" + "1D76300002000200" + "0".repeat(8) + "0A0D".repeat(4), before = got;
        h.escPrint(gray);
        got = expectMore(got, thresholded);
        h.escPrintImg(gray);
        // escPrintImg's output is the same length as escPrint's here, so waiting for twice that
        // length past before covers both jobs.
        c.runUntil(() -> c.printer.got().length() >= before.length() + 2 * thresholded.length(), 2000);
        String img = c.printer.got().substring(got.length());
        assertTrue(img, img.startsWith(INIT + "1B6101" + "1D76300002000200") && img.endsWith("0A0D".repeat(4)));
        // Characters 22 to 30 after INIT are the four image data bytes.
        assertFalse("dithered, not thresholded: " + img, img.substring(INIT.length() + 22, INIT.length() + 30).equals("00000000"));
        got += img;
        h.escPrintImg(bitmap(600, 10, (x, y) -> 0xFFFFFFFF));
        // 600 dots become 576, which is 0x48 = 72 bytes a row. The 10 rows are kept, so there are
        // 720 bytes of white.
        got = expectMore(got, INIT + "1B6101" + "1D76300048000A00" + "00".repeat(720) + "0A0D".repeat(4));
        h.escPrintText("打印 ok");
        // 1B6100 and 1B4D00 come before the text, and the Chinese characters take two bytes each
        // here, not UTF-8's three.
        got = expectMore(got, INIT + "1B6100" + "1B4D00" + "20B4F2D3A120" + text("ok") + "0A0D".repeat(4));
        h.printFeedNum(3);
        expectMore(got, INIT + "0A0D".repeat(3));
    }

    private String expectMore(String before, String bytes) throws InterruptedException {
        expectGot(before + bytes);
        return before + bytes;
    }

    @Test
    public void updateThroughHelperCompletesOrFailsOnSilenceAndFFFF() throws Exception {
        connect();
        byte[] file = new byte[600];
        // i * 7 makes each byte differ from its neighbours, so a chunk sent in the wrong place
        // would show.
        for (int i = 0; i < file.length; i++) file[i] = (byte) (i * 7);
        File f = File.createTempFile("fw-", ".bin");
        Files.write(f.toPath(), file);
        String start = c.printer.got();
        c.printer.reply("0000", "0001");
        UpSystemVersionUtils.getInstance().sendFileToPrinter(f.getPath(), c);
        expect("update complete");
        // 0258 is 600, the file length, and the file follows unchanged.
        expectGot(start + "1F4900000258" + Pn10PrinterPlayer.hex(file));
        // 600 bytes are sent as 256 + 256 + 88, three chunks, so progress reads 33, 66 and 100.
        assertEquals(List.of("update start", "update progress 33", "update progress 66", "update progress 100",
                "update complete"), c.lines.stream().filter(l -> l.startsWith("update")).toList());

        // first is the header plus chunk 0 only; 512 hex characters are 256 bytes.
        String done = c.printer.got(), first = "1F4900000258" + Pn10PrinterPlayer.hex(file).substring(0, 512);
        UpSystemVersionUtils.getInstance().sendFileToPrinter(f.getPath(), c);
        expectGot(done + first);
        // No replies are set up this time. Idling 29 seconds and then 2 more places the silence
        // timeout between 29 and 31 seconds.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertFalse(c.has("update fail"));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue("silence fails it", c.has("update fail"));

        c.lines.clear();
        // An FFFF reply fails the update at once: fail is reported and nothing past chunk 0 is
        // sent.
        c.printer.reply("FFFF");
        UpSystemVersionUtils.getInstance().sendFileToPrinter(f.getPath(), c);
        expect("update fail");
        c.runUntil(() -> false, 500);
        assertEquals("only header and chunk 0", done + first + first, c.printer.got());
        // Idling past the silence limit checks that the timeout does not report the same failure a
        // second time.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals("told once", 1, c.lines.stream().filter("update fail"::equals).count());
    }
}
