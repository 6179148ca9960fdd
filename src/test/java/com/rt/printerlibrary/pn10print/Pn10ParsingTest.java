/*
 * These tests bypass Bluetooth. setRtPrinter installs a FakePrinter, and read() hands hex straight
 * to printerReadMsgCallback, so each test controls exactly how bytes are split across reads.
 * waitWrites polls the recorded writes. framedMode puts the helper into framed mode with a short
 * mode-text reply before a test begins.
 */
package com.rt.printerlibrary.pn10print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.rt.printerlibrary.utils.Pn10CompressPicUtils;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** How replies are read, driven through printerReadMsgCallback with a printer that records writes. */
public class Pn10ParsingTest extends Pn10TestBase {
    private final FakePrinter printer = new FakePrinter();

    private void framedMode() {
        h.setRtPrinter(printer);
        // 1F1000, the length 03 and the three bytes of a,b make a complete mode reply, which
        // selects framed mode.
        read("1F1000" + "03" + text("a,b"));
    }

    private void waitWrites(int n) throws InterruptedException {
        assertTrue(printer.writes.toString(), c.runUntil(() -> printer.writes.size() >= n, 2000));
    }

    @Test
    public void firstReplyPicksTheMode() throws Exception {
        h.setRtPrinter(printer);
        String mode = text("V02,PN10,HW02");
        // The length byte at index 13 counts the text's bytes, 13 for V02,PN10,HW02.
        read("02" + "00".repeat(12) + String.format("%02X", mode.length() / 2) + mode);
        waitWrites(1);
        assertEquals("mode text at byte 14 of a framed reply asks all info", List.of("1F4200"), printer.writes);
        read(frame(0x42, ALL_INFO));
        expect(ALL_INFO_LINE);

        // Closing and calling fresh() gives a new helper, so the next first reply chooses the mode
        // again.
        c.close();
        fresh();
        h.setRtPrinter(printer);
        printer.writes.clear();
        // This is only two bytes, so nothing is sent; the following reads show the helper then
        // reads framed replies only.
        read("1F10");
        c.runUntil(() -> false, 300);
        assertEquals("a short first reply asks nothing", List.of(), printer.writes);
        // Raw AA1100 would report 17. Only the framed AA2200 is reported, as 0x22 = 34.
        read("AA1100");
        read(frame(0x42, "AA2200"));
        expect("paper status 34");
        assertFalse("mode 2 reads framed replies only", c.has("paper status 17"));
    }

    @Test
    public void framedPacketSplitAcrossReadsIsJoined() throws Exception {
        framedMode();
        h.getEquipmentSN();
        String packet = frame(0x42, text("SN55"));
        // Cuts after 3 and 7 bytes, the second cut falling inside the payload; no SN is reported
        // until the last part arrives.
        read(packet.substring(0, 6));
        read(packet.substring(6, 14));
        assertFalse(c.has("sn"));
        read(packet.substring(14));
        expect("sn SN55");
        // Replacing the trailing 03 with 04 keeps the length right but changes the end byte.
        read(frame(0x42, text("SN66")).replaceAll("03$", "04"));
        c.runUntil(() -> false, 100);
        assertFalse("a packet not ended by 03 is dropped", c.has("sn SN66"));
    }

    @Test
    public void twoPacketsInOneReadAreBothReadAndATailWaits() throws Exception {
        framedMode();
        h.getEquipmentSN();
        String third = frame(0x42, "AA2200");
        // third.substring(0, 8) is only the first four bytes, which stop before the length's high
        // byte, so even an incomplete header is held until the rest arrives.
        read(frame(0x42, "AA1100") + frame(0x42, text("SN77")) + third.substring(0, 8));
        expect("paper status 17");
        expect("sn SN77");
        read(third.substring(8));
        expect("paper status 34");
    }

    @Test
    public void readyReplyIsOneC0ByteWhileTheJobWaits() throws Exception {
        h.setRtPrinter(printer);
        // AA0000 selects legacy mode, and the all-info request that follows is write 1.
        read("AA0000");
        waitWrites(1);
        Bitmap bmp = bitmap(576, 100, (x, y) -> x == y ? 0xFF000000 : 0xFFFFFFFF);
        h.simplePrint(bmp, 1, false);
        // C0C0 is two bytes, not the one-byte ready reply, so the job keeps waiting after the
        // header.
        read("C0C0");
        c.runUntil(() -> false, 1000);
        assertEquals("all info asked, then only the header", 2, printer.writes.size());
        read("C0");
        waitWrites(3);
        // A second C0 arrives after sending has begun, and the assert below shows that no chunk is
        // sent again.
        read("C0");
        expect("print data sent true");
        c.runUntil(() -> printer.writes.size() >= 9, 1000);
        StringBuilder want = new StringBuilder();
        for (byte[] chunk : Pn10CompressPicUtils.getInstance().getBibmapDotList(bmp, 576)) want.append(Pn10PrinterPlayer.hex(chunk)).append(',');
        assertEquals("each chunk once, from chunk 0", want + "1B32," + "0A0D".repeat(4),
                String.join(",", printer.writes.subList(2, printer.writes.size())));
    }

    @Test
    public void updatePacketSizesOfBothVariants() throws Exception {
        h.setRtPrinter(printer);
        read("AA0000");
        waitWrites(1);
        File f = File.createTempFile("fw-", ".bin");
        // 512 bytes give a header with length 0200, two 256-byte chunks and an empty write.
        byte[] file = new byte[512];
        Files.write(f.toPath(), file);
        UpSystemVersionUtils.getInstance().sendFileToPrinter(f.getPath(), c);
        read("0000");
        c.runUntil(() -> printer.writes.size() >= 4, 1000);
        read("0001");
        expect("update complete");
        assertEquals(List.of(6, 256, 256, 0), printer.writes.subList(1, 5).stream().map(w -> w.length() / 2).toList());
        assertEquals("1F4900000200", printer.writes.get(1));

        printer.writes.clear();
        c.lines.clear();
        file = new byte[2042];
        for (int i = 0; i < file.length; i++) file[i] = (byte) i;
        Files.write(f.toPath(), file);
        // The overload that takes a printer writes the header and the file as 2048 bytes, 6 + 2042
        // (07FA), in 1024-byte writes, and reports no progress.
        UpSystemVersionUtils.getInstance().sendFileToPrinter(f.getPath(), printer, c);
        assertEquals(List.of(1024, 1024, 0), printer.writes.stream().map(w -> w.length() / 2).toList());
        assertEquals("1F75000007FA" + Pn10PrinterPlayer.hex(file), String.join("", printer.writes));
        assertEquals(List.of("update start", "update complete"), c.lines);
    }
}
