/*
 * Sets up the Robolectric tests of the module. Each test gets a fresh activity and a new module
 * bound to it, and every callback value lands in one list that tests read directly or through
 * await. Helpers prepare the outside ends the module talks to: USB devices attached through the
 * shadow, a loopback socket on port 9100, a temporary file for the serial port, and a small PNG.
 * Static state of the module and the shadow is cleared before each test, and the serial port is
 * closed after it, so tests don't see each other's leftovers.
 */
package uni.dcloud.io.usbprinter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.usb.UsbDevice;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.JSCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/** The host's part for the tests: a page (Activity) with the module on it, and a callback that keeps what it gets. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowUsbPrinter.class, ShadowUsbPrinter.PermissionDialog.class})
public abstract class PluginTestBase {
    // These device names are used both to attach devices and to read back what each one received.
    static final String DEV1 = "/dev/bus/usb/001/001", DEV2 = "/dev/bus/usb/001/002", DEV3 = "/dev/bus/usb/001/003";
    Activity activity;
    UsbPrinter module;
    // Callbacks may add to this list while the test runs, so await reads it under its lock.
    final List<Object> values = new ArrayList<>();
    final JSCallback call = UsbPrinterExample.callback(values, null);

    @Before
    public void host() {
        NetPrinter.msg = "";
        // These statics outlive a test. Without clearing them, a message or a kept callback from
        // an earlier test could show up in this test's values.
        UsbPrinter.jsCallBackMap.clear();
        ShadowUsbPrinter.reset();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        module = new UsbPrinter();
        // Binds the new module to the fresh activity before any module call is made.
        module.mWXSDKInstance = new WXSDKInstance(activity);
    }

    @After
    public void closePort() {
        // The port sits in a private static field, so it is read by reflection. Closing it here
        // keeps an open port from carrying over into the next test.
        SerialPortUtil port = ReflectionHelpers.getStaticField(SerialPortUtil.class, "portUtil");
        if (port != null) port.closeSerialPort();
    }

    static JSONObject json(String s) {
        return JSONObject.parseObject(s);
    }

    static String hex(byte[] b) {
        return ShadowUsbPrinter.hex(b);
    }

    UsbDevice printer(String name, int vendorId, int productId, String serial, boolean permission) {
        // The interface class is always 7 here. Tests that need another class call attach
        // directly; getUsbPrinterListReportsPermittedPrinters shows a class 3 device being left
        // out of the list.
        return ShadowUsbPrinter.attach(activity, name, vendorId, productId, serial, 7, permission);
    }

    /** Runs the main looper until n values came (5 s at most). */
    List<Object> await(int n) throws InterruptedException {
        // Each round first lets the main looper run posted work and then checks the count, so a
        // value posted just before the deadline is still seen. On timeout, what came back is
        // returned, possibly fewer than n, and the caller's assertion reports the shortfall.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            synchronized (values) { if (values.size() >= n) break; }
        }
        // Returns a copy, so later callbacks don't change what the caller compares.
        synchronized (values) { return new ArrayList<>(values); }
    }

    /** netPrint with a network printer on 127.0.0.1:9100; what it got. */
    byte[] netPrint(JSONObject info) throws Exception {
        try (ServerSocket server = new ServerSocket()) {
            // Reuse lets port 9100 be bound again right after an earlier test has closed it.
            server.setReuseAddress(true);
            server.bind(new java.net.InetSocketAddress(InetAddress.getByName("127.0.0.1"), 9100));
            // Accepting on another thread lets the module connect while this thread waits.
            // readAllBytes ends only when the module closes its side.
            CompletableFuture<byte[]> got = CompletableFuture.supplyAsync(() -> {
                try (Socket s = server.accept(); InputStream in = s.getInputStream()) { return in.readAllBytes(); }
                catch (Exception e) { throw new RuntimeException(e); }
            });
            // Counted before the call, so await waits for just the one value this job adds.
            int n = values.size();
            module.netPrint(info, call);
            // Fails with a timeout after 5 s if nothing connected or the socket stayed open.
            byte[] bytes = got.get(5, TimeUnit.SECONDS);
            await(n + 1);
            return bytes;
        }
    }

    /** A temporary file that the display's serial port opens instead of /dev/ttyS1. */
    static File serialPort() throws Exception {
        File file = File.createTempFile("ttyS1", "");
        file.deleteOnExit();
        UsbPrinterExample.openSerial(file);
        return file;
    }

    /** A 16x4 PNG behind a file:// URL; each row: 4 black, 4 white, 4 red, 4 white. */
    static String pngUrl() throws Exception {
        int[] row = new int[16];
        // Columns 0-3 are black, 8-11 red and the rest white. The bitmap tests expect the red to
        // come out dark, like the black.
        for (int x = 0; x < 16; x++) row[x] = x < 4 ? Color.BLACK : x >= 8 && x < 12 ? Color.RED : Color.WHITE;
        Bitmap bitmap = Bitmap.createBitmap(16, 4, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 4; y++) bitmap.setPixels(row, 0, 16, 0, y, 16, 1);
        File file = File.createTempFile("image", ".png");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
        return "file://" + file.getAbsolutePath();
    }
}
