// A stand-in for a USB printer: a Robolectric shadow of UsbDeviceConnection that claims any
// interface and records, per device, the bytes of each bulk transfer to an OUT endpoint.
// attach() plugs in a device with interface 0 of a given class holding a bulk OUT and a bulk IN.
// PermissionDialog stands for Android's USB permission prompt: the user's answer is played by answer().
package uni.dcloud.io.usbprinter;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.robolectric.Shadows.shadowOf;

@Implements(UsbDeviceConnection.class)
public class ShadowUsbPrinter {
    /**
     * Transfers are keyed by device name. Insertion order is kept, so devicesThatGotBytes lists
     * devices in the order they first received bytes. The map is static and guarded by its own
     * monitor, and it lasts until reset().
     */
    private static final Map<String, List<byte[]>> TRANSFERS = new LinkedHashMap<>();
    /**
     * The connection being shadowed, read in bulkTransfer to find its device.
     */
    @RealObject private UsbDeviceConnection real;

    @Implementation
    protected boolean claimInterface(UsbInterface intf, boolean force) { return true; }

    @Implementation
    protected boolean releaseInterface(UsbInterface intf) { return true; }

    @Implementation
    protected int bulkTransfer(UsbEndpoint ep, byte[] buf, int len, int timeout) {
        // The four-argument form goes through the offset form with offset 0, so both overloads
        // record the same way.
        return bulkTransfer(ep, buf, 0, len, timeout);
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint ep, byte[] buf, int off, int len, int timeout) {
        // A transfer on an IN endpoint returns 0 and leaves buf untouched.
        if (ep.getDirection() != UsbConstants.USB_DIR_OUT) return 0;
        // ShadowUsbManager.openDevice calls new UsbDeviceConnection(device), which keeps it in mDevice.
        UsbDevice device = ReflectionHelpers.getField(real, "mDevice");
        synchronized (TRANSFERS) {
            // Only the range from off is copied, so later reuse of buf by the caller cannot change
            // the record. For example, off=2 and len=3 keeps buf[2..4].
            TRANSFERS.computeIfAbsent(device.getDeviceName(), k -> new ArrayList<>()).add(Arrays.copyOfRange(buf, off, off + len));
        }
        // The full length is always reported as sent.
        return len;
    }

    /** The transfers (oldest first) the named device got; empty when none. */
    public static List<byte[]> transfers(String deviceName) {
        synchronized (TRANSFERS) {
            // The caller gets a copy, and an unknown name gives an empty list.
            return new ArrayList<>(TRANSFERS.getOrDefault(deviceName, new ArrayList<>()));
        }
    }

    /** All the bytes the named device got, in order. */
    public static byte[] received(String deviceName) {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        // The transfers are concatenated in the order they arrived.
        for (byte[] t : transfers(deviceName)) all.write(t, 0, t.length);
        return all.toByteArray();
    }

    public static Set<String> devicesThatGotBytes() {
        synchronized (TRANSFERS) {
            return new LinkedHashSet<>(TRANSFERS.keySet());
        }
    }

    /** Forgets what every device got (a shadow given in @Config is not reset by Robolectric). */
    public static void reset() {
        synchronized (TRANSFERS) {
            TRANSFERS.clear();
        }
        // Pending permission requests are forgotten along with the transfers.
        synchronized (PermissionDialog.ASKED) {
            PermissionDialog.ASKED.clear();
        }
    }

    /** Keeps each permission request for a device without permission until the user answers it. */
    @Implements(UsbManager.class)
    public static class PermissionDialog extends ShadowUsbManager {
        /**
         * Each entry pairs a device with the PendingIntent of one request, in the order asked.
         */
        private static final List<Object[]> ASKED = new ArrayList<>();

        @Implementation
        protected void requestPermission(UsbDevice device, PendingIntent pi) {
            // A request for a device that already has permission is dropped, and no answer is ever
            // sent for it.
            if (!hasPermission(device)) synchronized (ASKED) { ASKED.add(new Object[]{device, pi}); }
        }

        /** The user answers every waiting request for device: Android's broadcast to each request's PendingIntent. */
        public static void answer(Context context, UsbDevice device, boolean granted) throws PendingIntent.CanceledException {
            List<Object[]> asked = new ArrayList<>();
            synchronized (ASKED) {
                // The predicate collects each removed request into asked; because add returns
                // true, the removal goes ahead. The broadcasts are sent after the lock is
                // released.
                ASKED.removeIf(a -> a[0].equals(device) && asked.add(a));
            }
            // Permission is recorded before the broadcasts, so a receiver checking it sees the
            // grant. A denial leaves the device's permission as it was.
            if (granted) shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
            // Requests for other devices stay waiting, and each answered request gets its own
            // intent carrying the device and the answer.
            for (Object[] a : asked) {
                ((PendingIntent) a[1]).send(context, 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, device)
                        .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
            }
        }
    }

    /** Attaches a device (serial null: none) with interface 0 of interfaceClass; permission as given. */
    public static UsbDevice attach(Context context, String name, int vendorId, int productId, String serial,
                                   int interfaceClass, boolean permission) {
        UsbInterface intf = new UsbInterface(0, 0, "printer", interfaceClass, 0, 0);
        // In USB, bit 7 of an endpoint address gives its direction, so 0x01 is the OUT endpoint
        // and 0x82 the IN endpoint. Both are bulk endpoints with 64-byte packets.
        intf.setEndpoints(new UsbEndpoint[]{
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x82, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration config = new UsbConfiguration(1, "config", 0, 0);
        config.setInterfaces(new UsbInterface[]{intf});
        UsbDevice device = new UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, "maker", "printer", "1.0",
                new UsbConfiguration[]{config}, serial, false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    // The reader hands back the same serial whichever package asks.
                    @Override public String getSerial(String packageName) { return serial; }
                });
        // The device is registered with the shadow UsbManager using the given permission, so the
        // module can find it.
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, permission);
        return device;
    }

    public static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        // Bytes print as space-separated uppercase pairs; for example, {0x1B,0x40} gives "1B 40",
        // and an empty array gives "".
        for (byte b : bytes) sb.append(sb.length() == 0 ? "" : " ").append(String.format("%02X", b));
        return sb.toString();
    }
}
