/*
 * Pins down how the USB jobs pick a device and when they refuse. Vendor id, product id and serial
 * must all match; one serial form gets a product suffix; a device without a serial matches any
 * request. Nothing is sent before permission, empty content is replaced by a notice, and
 * printCount repeats the job. Each test attaches devices, fires several calls in a row, then
 * compares the callback values in order and the bytes each device received.
 */
package uni.dcloud.io.usbprinter;

import android.hardware.usb.UsbDevice;

import org.junit.Test;

import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static uni.dcloud.io.usbprinter.ShadowUsbPrinter.received;
import static uni.dcloud.io.usbprinter.ShadowUsbPrinter.transfers;

/** The rules the USB jobs rest on: which device, with what permission, what content and how often. */
public class UsbRulesTest extends PluginTestBase {
    /**
     * The answer given when no attached device matches the request.
     */
    static final String NONE = "openDeviceNew连接设备失败";

    @Test
    public void printAndRealSendNeedIdsAndSerialToMatch() {
        printer(DEV1, 1155, 22339, "AAA", true);
        printer(DEV2, 1155, 22339, "BBB", true);
        module.print(json("{vendorId:'1155',productId:'22339',mySerial:'BBB',content:[1]}"), call);
        module.realSend(json("{vendorId:'1155',productId:'22339',mySerial:'AAA',content:[2]}"), call);
        module.print(json("{vendorId:'1156',productId:'22339',mySerial:'AAA',content:[3]}"), call);
        module.realSend(json("{vendorId:'1155',productId:'22338',mySerial:'BBB',content:[4]}"), call);
        module.print(json("{vendorId:'1155',productId:'22339',mySerial:'aaa',content:[5]}"), call);
        module.realSend(json("{vendorId:'1155',productId:'22339',content:[6]}"), call);
        // Only an exact match is served. A wrong vendor, a wrong product, a serial that differs
        // only in case, or no serial at all each fail, and the failed calls send nothing.
        assertEquals(List.of("200", 1, NONE, NONE, NONE, NONE), values);
        assertEquals("01 1D 56 01", hex(received(DEV2)));
        assertEquals("02", hex(received(DEV1)));
    }

    @Test
    public void c3bfSerialOf22339GetsSuffixAndNoSerialMatchesAny() {
        printer(DEV1, 1155, 22339, "c3bf", true);
        printer(DEV2, 1155, 7, null, true);
        printer(DEV3, 1155, 8, "C3BF", true);
        module.getUsbPrinterList(call);
        Map<String, String> serials = new java.util.HashMap<>();
        for (Map<String, String> p : (List<Map<String, String>>) values.remove(0)) serials.put(p.get("deviceName"), p.get("mySerial"));
        // Map.of rejects null values, so DEV2's null serial is put in separately. Only the
        // lowercase serial on product 22339 gets the product id appended; the uppercase one on
        // product 8 is listed unchanged.
        assertEquals(new java.util.HashMap<>(Map.of(DEV1, "c3bf22339", DEV3, "C3BF")) {{ put(DEV2, null); }}, serials);
        module.print(json("{vendorId:'1155',productId:'22339',mySerial:'c3bf',content:[1]}"), call);
        module.print(json("{vendorId:'1155',productId:'22339',mySerial:'c3bf22339',content:[2]}"), call);
        module.realSend(json("{vendorId:'1155',productId:'22339',mySerial:'c3bf22339',content:[3]}"), call);
        module.print(json("{vendorId:'1155',productId:'7',mySerial:'anything',content:[4]}"), call);
        module.realSend(json("{vendorId:'1155',productId:'7',content:[5]}"), call);
        module.realSend(json("{vendorId:'1155',productId:'8',mySerial:'C3BF',content:[6]}"), call);
        // The plain 'c3bf' no longer matches DEV1; only the listed 'c3bf22339' does. DEV2 has no
        // serial, so both 'anything' and a missing mySerial reach it.
        assertEquals(List.of(NONE, "200", 1, "200", 1, 1), values);
        assertEquals("02 1D 56 01 03", hex(received(DEV1)));
        assertEquals("04 1D 56 01 05", hex(received(DEV2)));
        assertEquals("06", hex(received(DEV3)));
    }

    @Test
    public void withoutPermissionNothingIsSent() throws Exception {
        UsbDevice printer = printer(DEV1, 1155, 22339, "AAA", false);
        module.getUsbPrinterList(call);
        module.print(json("{vendorId:'1155',productId:'22339',mySerial:'AAA',content:[1]}"), call);
        module.realSend(json("{vendorId:'1155',productId:'22339',mySerial:'AAA',content:[1]}"), call);
        module.toggleCashBox(json("{vendorId:'1155',productId:'22339'}"), call);
        // Only the list answers at once, and it is empty; the other three calls wait for the
        // permission dialog.
        assertEquals(List.of(List.of()), values);
        ShadowUsbPrinter.PermissionDialog.answer(activity, printer, false);
        String no = "没有使用usb设备的权限";
        // Denying permission answers each waiting call with the same refusal and sends nothing.
        assertEquals(List.of(List.of(), no, no, no), await(4));
        assertTrue(transfers(DEV1).isEmpty());
    }

    @Test
    public void emptyContentSendsANoticeWithoutCut() throws Exception {
        printer(DEV1, 1155, 22339, "AAA", true);
        module.print(json("{vendorId:'1155',productId:'22339',mySerial:'AAA',content:[]}"), call);
        module.realSend(json("{vendorId:'1155',productId:'22339',mySerial:'AAA',content:[]}"), call);
        byte[] net = netPrint(json("{url:'127.0.0.1',content:[]}"));
        byte[] gbk = "打印内容丢失！".getBytes("GBK");
        // print answers "200" and realSend answers the notice's byte count. On USB the notice is
        // GBK text with no cut after it.
        assertEquals(List.of("200", gbk.length, "打印成功！"), values);
        assertEquals(hex(gbk) + " " + hex(gbk), hex(received(DEV1)));
        // The network job sends a shorter notice, encoded in GB2312, also without the cut.
        assertEquals(hex("打印内容丢失".getBytes("GB2312")), hex(net));
    }

    @Test
    public void printCountSendsThatManyCopies() {
        printer(DEV1, 1155, 22339, "AAA", true);
        module.print(json("{vendorId:'1155',productId:'22339',mySerial:'AAA',content:[9],printCount:3}"), call);
        module.print(json("{vendorId:'1155',productId:'22339',mySerial:'AAA',content:[8],printCount:0}"), call);
        // printCount 0 answers "404" and sends nothing. printCount 3 gives three separate
        // transfers, each with its own cut.
        assertEquals(List.of("200", "404"), values);
        assertEquals("09 1D 56 01 09 1D 56 01 09 1D 56 01", hex(received(DEV1)));
        assertEquals(3, transfers(DEV1).size());
    }
}
