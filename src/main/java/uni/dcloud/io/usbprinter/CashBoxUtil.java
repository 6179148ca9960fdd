/*
 * Opens a cash drawer over USB by finding the device whose vendor and product ids come from the
 * JSON, claiming its first interface and sending a fixed command on its bulk-out endpoint. The
 * constructor runs four steps in a fixed order, and each step reads the fields the one before it
 * filled: device, then interface, then endpoints, then the send. When no device matches, the later
 * steps do nothing and the callback is never invoked. Otherwise the callback gets "" on success,
 * "404" when the transfer fails, "500" on an exception, or a no-permission message.
 */
package uni.dcloud.io.usbprinter;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.bridge.JSCallback;

import java.util.Collection;
import java.util.HashMap;

public class CashBoxUtil {
    private Context context;
    private JSCallback callback;
    private UsbManager usbManager;
    // Find the right endpoint for data transfer
    private UsbEndpoint epControl;
    private UsbInterface usbInterface;
    private UsbEndpoint epBulkIn, epBulkOut, epIntEndpointIn, epIntEndpointOut;
    private UsbDevice myUsbDevice;
    private JSONObject json;

    /**
     * The same action string names the permission PendingIntent and the action handed to
     * UsbPermissionReceiver.waitFor, so the broadcast that requestPermission sends back is the one
     * being waited for.
     */
    private static final String ACTION_USB_PERMISSION_GRANTED = "com.raycloud.wolf.usbmanagertest.action.USB_PERMISSION_GRANTED";

    public CashBoxUtil(Context context, JSCallback callback, JSONObject json) {
        this.context = context;
        this.callback = callback;
        this.json = json;
        this.usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

        // The order matters: getDeviceInterface needs myUsbDevice, assignEndpoint needs
        // usbInterface, and openDevice needs both plus epBulkOut.
        enumeraterDevices(json);
        getDeviceInterface();
        assignEndpoint();
        openDevice();
    }

    /**
     * Enumerate the USB device list to get the device.
     */
    public void enumeraterDevices(JSONObject json) {
        String productId = null;
        String vendorId = null;
        try {
            // Both ids must be stored as Strings; a non-String value throws ClassCastException
            // here and is only printed, and a null or non-numeric id makes parseInt below throw
            // NumberFormatException out of the constructor.
            productId = (String) json.get("productId");
            vendorId = (String) json.get("vendorId");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The ids are decimal strings, so a device with product id 22339 must be passed as
        // "22339".
        int myproductId = Integer.parseInt(productId);
        int myvendorId = Integer.parseInt(vendorId);
        HashMap<String, UsbDevice> deviceMap = usbManager.getDeviceList();
        Collection<UsbDevice> usbDevices = deviceMap.values();
        // The loop never breaks, so when several attached devices share the ids, the last one
        // iterated is kept; with no match myUsbDevice stays null.
        for (UsbDevice usbDevice : usbDevices) {
            if (myproductId == usbDevice.getProductId() && myvendorId == usbDevice.getVendorId()) {
                myUsbDevice = usbDevice;
            }
        }
    }

    /**
     * Get interface.
     */
    private void getDeviceInterface() {
        if (myUsbDevice != null) {
            // Only interface 0 is used, whatever other interfaces the device has.
            usbInterface = myUsbDevice.getInterface(0);
        } else {
            MyLog.log("开钱箱", "未成功获得设备接口:" + usbManager, 'v', context);
        }
    }

    /**
     * Assign endpoint.
     */
    private void assignEndpoint() {
        if (usbInterface != null) {
            // A later endpoint with the same type and direction overwrites an earlier one, so each
            // field holds the last matching endpoint.
            for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
                UsbEndpoint ep = usbInterface.getEndpoint(i);
                switch (ep.getType()) {
                    case UsbConstants.USB_ENDPOINT_XFER_CONTROL:// Control transmission
                        epControl = ep;
                        break;
                    case UsbConstants.USB_ENDPOINT_XFER_ISOC:// Synchronous transfer
                        break;
                    // Only epBulkOut is used later, to send the command.
                    case UsbConstants.USB_ENDPOINT_XFER_BULK:// Block transmission
                        if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {// Transfer data from Mobile to USB device
                            epBulkOut = ep;
                        } else {// Transfer data from USB device to Mobile
                            epBulkIn = ep;
                        }
                        break;
                    case UsbConstants.USB_ENDPOINT_XFER_INT:// Interruption transmission
                        if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
                            epIntEndpointOut = ep;
                        }
                        if (ep.getDirection() == UsbConstants.USB_DIR_IN) {
                            epIntEndpointIn = ep;
                        }
                        break;
                }
            }
        }
    }

    /**
     * Open device.
     */
    public void openDevice() {
        // This also covers the no-device case, and returns without invoking the callback.
        if (usbInterface == null) {
            return;
        }
        // Create PendingIntent to make user grant Permission for our App
        PendingIntent mPermissionIntent = PendingIntent.getBroadcast(
                context, 0, new Intent(ACTION_USB_PERMISSION_GRANTED), 0);
        //requestPermission中有个mPermissionIntent 参数，当设备连接到设备时，需要获得权限的批准，加入在请求权限前，该设备已经接到当前手机处，这样，在该手机上的所有的使用USB的应用程序都会收到一个“android.hardware.usb.action.USB_DEVICE_ATTACHED ”广播，也就是说，也会打开你自己写的程序，但是，接口没有权限，还得执行在你程序当中权限申请的那个函数“requestPermission”，这个函数有两个参数，一、USB_DEVICE，二、后面是一个广播，来申请权限
        usbManager.requestPermission(myUsbDevice, mPermissionIntent);

        //这里返回true则说明有权限了，可以进行后续操作，返回false则不能进行后序操作
        boolean isPermit = usbManager.hasPermission(myUsbDevice);


        // hasPermission is read right after requestPermission and is not waited on. If permission
        // is not already held, the drawer opens once the user grants it; a refusal gets the
        // no-permission message.
        if (isPermit) {
            UsbDeviceConnection mUsbDeviceConnection = null;
            try {
                // openDevice can return null; claimInterface then throws, and the catch below
                // reports "500".
                mUsbDeviceConnection = usbManager.openDevice(myUsbDevice);
                // force=true detaches any kernel driver from the interface. If the claim fails, no
                // callback is made and the connection is only closed.
                if (mUsbDeviceConnection.claimInterface(usbInterface, true)) {
                    // Default command is ESC.
                    byte[] command = "\033\160\000\074\000".getBytes();
                    MyLog.log("开钱箱", "指令一改变2", 'v', context);
                    // bulkTransfer returns the byte count or a negative value on failure; 2000 is
                    // the timeout in milliseconds.
                    if (mUsbDeviceConnection.bulkTransfer(epBulkOut, command, command.length, 2000) >= 0) {
                        MyLog.log("开钱箱", "发送成功", 'v', context);
                        callback.invoke("");
                    } else {
                        MyLog.log("开钱箱", "发送失败", 'v', context);
                        callback.invoke("404");
                    }
                }

            } catch (Exception e) {
                MyLog.log("开钱箱", "打开钱箱异常:" + e.getMessage(), 'v', context);
                callback.invoke("500");
            } finally {
                // The connection is closed after every attempt, so each call of openDevice opens
                // and claims again.
                if (mUsbDeviceConnection != null) {
                    mUsbDeviceConnection.close();
                }
            }
        } else {
            // The retry goes through openDevice again, reusing the interface and endpoints already
            // stored in the fields instead of enumerating devices again.
            UsbPermissionReceiver.waitFor(context, ACTION_USB_PERMISSION_GRANTED,
                    this::openDevice, () -> callback.invoke("没有使用usb设备的权限"));
        }

    }
}
