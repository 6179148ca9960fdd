// Stand-in for the printer maker's SDK, written from its callers in this project.
package com.rt.printerlibrary.connect;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.rt.printerlibrary.bean.UsbConfigBean;

/** USB: claims interface 0 of the configured device and writes through its bulk OUT endpoint. */
public class UsbPrinterInterface extends PrinterInterface {
    private UsbDeviceConnection connection;
    private UsbInterface usbInterface;
    private UsbEndpoint out;

    /** Synchronous: observers hear 1 before this returns, or 0 when the device cannot be opened or claimed. */
    @Override
    public synchronized void connect() {
        UsbConfigBean bean = (UsbConfigBean) configObject;
        UsbDeviceConnection c = null;
        try {
            UsbManager manager = (UsbManager) bean.context.getSystemService(Context.USB_SERVICE);
            UsbInterface intf = bean.usbDevice.getInterface(0);
            UsbEndpoint bulkOut = null;
            for (int i = 0; i < intf.getEndpointCount(); i++) {
                UsbEndpoint e = intf.getEndpoint(i);
                if (e.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && e.getDirection() == UsbConstants.USB_DIR_OUT) bulkOut = e;
            }
            c = manager.openDevice(bean.usbDevice);
            if (bulkOut != null && c != null && c.claimInterface(intf, true)) {
                connection = c;
                usbInterface = intf;
                out = bulkOut;
                tellState(1);
                return;
            }
        } catch (RuntimeException e) {
            Log.w("UsbPrinterInterface", "connect failed", e);
        }
        if (c != null) c.close();
        tellState(0);
    }

    /** Bulk transfer of the whole array (nothing when not connected or empty). */
    @Override
    public synchronized void writeMsg(byte[] data) {
        if (connection == null || data == null || data.length == 0) return;
        int sent = connection.bulkTransfer(out, data, data.length, 2000 + 10 * data.length);
        if (sent < 0) Log.w("UsbPrinterInterface", "bulkTransfer failed for " + data.length + " bytes");
    }

    @Override
    public synchronized void disConnect() {
        if (connection == null) return;
        connection.releaseInterface(usbInterface);
        connection.close();
        connection = null;
        tellState(0);
    }
}
