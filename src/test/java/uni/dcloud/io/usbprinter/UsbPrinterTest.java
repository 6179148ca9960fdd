/*
 * Calls each job of the module once, the way the page would, and checks two things: the value the
 * callback gets and the bytes the shadow recorded for a device. IDS fills in the vendor and
 * product ids that the attached printers carry. Some jobs wait on a permission, another activity
 * or a network peer. For those, the test moves things forward (answering the dialog, granting,
 * idling the main looper, accepting the socket) before await collects the values.
 */
package uni.dcloud.io.usbprinter;

import android.app.Activity;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.speech.tts.TextToSpeech;

import org.junit.Test;
import org.robolectric.shadows.ShadowTextToSpeech;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uni.dcloud.io.usbprinter.ShadowUsbPrinter.received;
import static uni.dcloud.io.usbprinter.ShadowUsbPrinter.transfers;

/** One job each, called as the host calls the module. */
public class UsbPrinterTest extends PluginTestBase {
    static final String IDS = "vendorId:'1155',productId:'22339'";

    @Test
    public void getUsbPrinterListReportsPermittedPrinters() {
        printer(DEV1, 1155, 22339, "ABC1", true);
        ShadowUsbPrinter.attach(activity, DEV2, 1155, 22339, "ABC2", 3, true);
        module.getUsbPrinterList(call);
        // The list arrives in one callback. The second device has interface class 3 and is left
        // out, so only DEV1 is reported, with every field as a string.
        assertEquals(1, values.size());
        List<Map<String, String>> list = (List<Map<String, String>>) values.get(0);
        assertEquals(1, list.size());
        Map<String, String> p = list.get(0);
        assertEquals(List.of(DEV1, "1155", "22339", "ABC1", "7"), List.of(p.get("deviceName"), p.get("vendorId"),
                p.get("productId"), p.get("mySerial"), p.get("interfaceClass")));
    }

    @Test
    public void printSendsContentThenCut() {
        printer(DEV1, 1155, 22339, "ABC1", true);
        module.print(json("{" + IDS + ",mySerial:'ABC1',content:[27,64,72,200]}"), call);
        // print answers "200" and sends the content followed by 1D 56 01, the cut that the test
        // name refers to.
        assertEquals(List.of("200"), values);
        assertEquals("1B 40 48 C8 1D 56 01", hex(received(DEV1)));
    }

    @Test
    public void realSendSendsContentAsItIs() {
        printer(DEV1, 1155, 22339, "ABC1", true);
        module.realSend(json("{" + IDS + ",mySerial:'ABC1',content:[72,105,10]}"), call);
        // realSend answers with the number of bytes sent, 3 here, and adds nothing to them.
        assertEquals(List.of(3), values);
        assertEquals("48 69 0A", hex(received(DEV1)));
    }

    @Test
    public void netPrintSendsToPort9100() throws Exception {
        byte[] got = netPrint(json("{url:'127.0.0.1',timeout:'2000',content:[72,105]}"));
        assertEquals("48 69 1D 56 01", hex(got));
        // An empty url and a missing one both answer with the same message.
        module.netPrint(json("{url:'',content:[1]}"), call);
        module.netPrint(json("{content:[1]}"), call);
        assertEquals(List.of("打印成功！", "ipAddress为空", "ipAddress为空"), values);
        try (ServerSocket slow = new ServerSocket()) {
            slow.setReuseAddress(true);
            // With a small receive buffer and no accept until later, the 16 MiB cannot all be
            // taken in while netPrint runs. netPrint must still return within 2 s, so the sending
            // carries on after it returns.
            slow.setReceiveBufferSize(4096);
            slow.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 9100));
            JSONObject big = json("{url:'127.0.0.1',timeout:'2000'}").fluentPut("content", Collections.nCopies(16 << 20, 65));
            CompletableFuture.runAsync(() -> module.netPrint(big, call)).get(2, TimeUnit.SECONDS);
            // 16 << 20 is 16,777,216 content bytes, plus the three cut bytes.
            try (Socket s = slow.accept()) { assertEquals("sent while the page went on", (16 << 20) + 3, s.getInputStream().readAllBytes().length); }
            // The fourth value is this job's answer, read after its data was received in full.
            assertEquals("打印成功！", await(4).get(3));
        }
    }

    @Test
    public void toggleCashBoxPulsesTheDrawer() throws Exception {
        printer(DEV1, 1155, 22339, "ABC1", true);
        module.toggleCashBox(json("{" + IDS + "}"), call);
        // With permission already granted, the callback gets an empty string at once and the
        // drawer bytes reach DEV1.
        assertEquals(List.of(""), values);
        assertEquals("1B 70 00 3C 00", hex(received(DEV1)));
        UsbDevice drawer = printer(DEV2, 1155, 22340, "B", false);
        // This device has no permission, so nothing comes back until the dialog is answered; await
        // then waits for the second empty string.
        module.toggleCashBox(json("{vendorId:'1155',productId:'22340'}"), call);
        ShadowUsbPrinter.PermissionDialog.answer(activity, drawer, true);
        assertEquals("opens once the user grants", List.of("", ""), await(2));
        assertEquals("1B 70 00 3C 00", hex(received(DEV2)));
    }

    @Test
    public void sendDisplayWritesPriceToSerialPort() throws Exception {
        File port = serialPort();
        module.sendDisplay(json("{price:'12.5',type:'total'}"), call);
        // Traced: a form feed, four spaces and "12.50" fill the nine-character price. Then come
        // ESC, 's', '2' (the digit for type total) and a NUL.
        assertEquals("0C 20 20 20 20 31 32 2E 35 30 1B 73 32 00", hex(Files.readAllBytes(port.toPath())));
        // sendDisplay gives no callback when it succeeds.
        assertTrue(values.isEmpty());
    }

    @Test
    public void updateUSBPrinterSendsFirmwareInPackets() throws Exception {
        UsbDevice printer = printer(DEV1, 1155, 22339, null, false);
        File firmware = File.createTempFile("firmware", ".bin");
        firmware.deleteOnExit();
        byte[] data = new byte[2100];
        // i * 7 makes each byte differ from its neighbours, so a shifted or dropped byte shows in
        // the comparison.
        for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 7);
        Files.write(firmware.toPath(), data);
        module.updateUSBPrinter(json("{" + IDS + ",path:'" + firmware + "'}"), call);
        // launchForResult gives the activity that the module started for the update, so its
        // permissions can be granted after the USB one.
        Activity update = UsbPrinterExample.launchForResult(activity);
        ShadowUsbPrinter.PermissionDialog.answer(activity, printer, true);
        // Runs what the USB grant posted on the main looper before the next step.
        shadowOf(getMainLooper()).idle();
        UsbPrinterExample.grantRequestedPermissions(update);
        assertEquals(List.of("200"), await(1));
        List<byte[]> packets = transfers(DEV1);
        // 2100 data bytes plus a 6-byte header make 2106. These go out as two full 1024-byte
        // packets and 58 left over.
        assertEquals(List.of(1024, 1024, 58), packets.stream().map(p -> p.length).toList());
        byte[] all = received(DEV1);
        // Bytes 4 and 5 hold the length, high byte first: 0x08 * 256 + 0x34 = 2100. Bytes 6 to 8
        // are the data's first values: 0, 7 and 14.
        assertEquals("1F 75 00 00 08 34 00 07 0E", hex(java.util.Arrays.copyOf(all, 9)));
        assertEquals(hex(data), hex(java.util.Arrays.copyOfRange(all, 6, all.length)));
    }

    @Test
    public void speakAnswersThePage() throws Exception {
        module.speak(json("{text:'Hello',language:'English'}"), call);
        Activity speaking = UsbPrinterExample.launchForResult(activity);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The test plays the speech engine: reporting a successful init is what lets the speaking
        // and the answer happen.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("Hello", shadowOf(tts).getLastSpokenText());
        assertEquals(json("{code:0,msg:'success'}"), values.get(0));
        // The activity stays open until work queued on the main looper has run; after idle it is
        // finishing.
        assertFalse("open until the speech is done", speaking.isFinishing());
        shadowOf(getMainLooper()).idle();
        assertTrue(speaking.isFinishing());
    }

    @Test
    public void androidMonitorReportsPrintersComingAndGoing() throws Exception {
        UsbDevice printer = ShadowUsbPrinter.attach(activity, DEV1, 1155, 22339, "A", 7, true);
        UsbDevice keyboard = ShadowUsbPrinter.attach(activity, DEV2, 1, 2, "K", 3, true);
        module.androidMonitor(call);
        for (UsbDevice d : List.of(printer, keyboard)) {
            activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, d));
            activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, d));
        }
        // Four values are awaited but only two are expected. The wait therefore runs its full
        // time, which shows that the keyboard's events (class 3) add nothing.
        List<Object> got = await(4);
        assertEquals(List.of(Map.of("action", "attached", "deviceName", DEV1, "vendorId", "1155", "productId", "22339"),
                Map.of("action", "detached", "deviceName", DEV1, "vendorId", "1155", "productId", "22339")), got);
    }

    @Test
    public void getBitmapPrintDataGivesRasterBytes() throws Exception {
        module.getBitmapPrintData(json("{width:16,url:'" + pngUrl() + "'}"), call);
        // GS v 0 header, then 2 bytes per row and 4 rows. Every byte is 0xF0 (-16): four dark
        // pixels, then four light. The red columns count as dark, like the black ones.
        assertEquals("[29, 118, 48, 0, 2, 0, 4, 0, -16, -16, -16, -16, -16, -16, -16, -16]", await(1).get(0));
    }

    @Test
    public void getSPRTBitmapPrintDataGivesTwoBitRaster() throws Exception {
        module.getSPRTBitmapPrintData(json("{width:8,colorType:'3',url:'" + pngUrl() + "'}"), call);
        // Width 8 halves the 16x4 image to 8x2, so the header counts 2 and 2. Both rows carry the
        // same bytes because every PNG row is alike.
        assertEquals("[29, 117, 48, 0, 2, 0, 2, 0, -96, -16, -96, -16]", await(1).get(0));
    }
}
