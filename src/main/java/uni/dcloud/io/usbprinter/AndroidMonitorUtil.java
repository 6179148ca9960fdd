/*
 * The constructor registers the receiver, so building the object starts the watch. Android then
 * calls onReceive for each USB attach or detach broadcast. onReceive drops every device that is
 * not a printer and forwards a map of four string keys to the page callback stored at
 * construction.
 */
package uni.dcloud.io.usbprinter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.taobao.weex.bridge.JSCallback;

import java.util.HashMap;

/**
 * Tells the page of every USB printer (interface 0 of class 7) attached or detached while it
 * lives. The callback is kept alive for each report.
 */
public class AndroidMonitorUtil extends BroadcastReceiver {
    /**
     * The callback is invoked once per printer event and kept alive after each call, so it must
     * stay usable for as long as the receiver is registered.
     */
    private JSCallback callback;

    public AndroidMonitorUtil(Context context, JSCallback callback) {
        this.callback = callback;
        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        context.registerReceiver(this, filter);
        MyLog.log("打印机监控", "开始监控USB打印机", 'v', context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
        // Only interface 0 is checked, so a device whose printer interface sits at a later index
        // is ignored. An intent that carries no device is ignored too.
        if (usbDevice == null || usbDevice.getInterfaceCount() == 0
                || usbDevice.getInterface(0).getInterfaceClass() != UsbConstants.USB_CLASS_PRINTER) {
            return;
        }
        HashMap<String, String> hashMap = new HashMap<>();
        // The filter admits only the two actions, so any action that is not attached is reported
        // as detached.
        hashMap.put("action", UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction()) ? "attached" : "detached");
        hashMap.put("deviceName", usbDevice.getDeviceName());
        // Vendor and product ids are sent as decimal strings, not hex.
        hashMap.put("vendorId", Integer.toString(usbDevice.getVendorId()));
        hashMap.put("productId", Integer.toString(usbDevice.getProductId()));
        MyLog.log("打印机监控", "打印机变化:" + hashMap, 'v', context);
        callback.invokeAndKeepAlive(hashMap);
    }
}
