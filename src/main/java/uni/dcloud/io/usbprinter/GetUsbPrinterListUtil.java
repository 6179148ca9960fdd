/*
 * Builds a list of attached USB printers that can be opened now, and hands it to the callback
 * once. The constructor runs the scan right away. For each device, the class of interface 0
 * decides whether it counts as a printer; permission is then requested and checked in the same
 * pass, and only a device already permitted is opened, claimed and described in a map of string
 * fields. A device without permission, with a failed claim, or that throws is logged and left out,
 * and the loop goes on. The list is delivered even when empty.
 */
package uni.dcloud.io.usbprinter;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.taobao.weex.bridge.JSCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import uni.dcloud.io.usbprinter.utils.HexUtils;

public class GetUsbPrinterListUtil {
    private Context context;
    private JSCallback callback;
    private UsbManager usbManager;

    /**
     * Same action as in CashBoxUtil, but nothing here waits for the broadcast; the PendingIntent
     * only lets the system show the permission request.
     */
    private static final String ACTION_USB_PERMISSION_GRANTED = "com.raycloud.wolf.usbmanagertest.action.USB_PERMISSION_GRANTED";

    public GetUsbPrinterListUtil(Context context, JSCallback callback) {
        this.context = context;
        this.callback = callback;
        this.usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        MyLog.log("获取打印列表", "进入获取打印机列表activity", 'v', context);
        enumeraterDevices();
    }

    public void enumeraterDevices() {
        HashMap<String, UsbDevice> deviceMap = usbManager.getDeviceList();
        Iterator<UsbDevice> iterator = deviceMap.values().iterator();
        // 最终想返回的List
        List<HashMap<String, String>> usbPrinterInfos = new ArrayList<>();

        while (iterator.hasNext()) {
            // Logs the total device count on each pass, not the position in the loop.
            MyLog.log("获取打印列表", "循环USB设备列表size:" + deviceMap.size(), 'v', context);
            UsbDevice usbDevice = iterator.next();
            //interface 获取值是7即为打印机
            try {
                if (usbDevice != null) {

                    // Only interface 0 is checked; an exception here is caught below and the
                    // device is skipped.
                    UsbInterface usbInterface = usbDevice.getInterface(0);
                    int interfaceClass = usbInterface.getInterfaceClass();
                    if (interfaceClass == UsbConstants.USB_CLASS_PRINTER) {//打印机
                        PendingIntent mPermissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION_GRANTED), 0);
                        //requestPermission中有个mPermissionIntent 参数，当设备连接到设备时，需要获得权限的批准，在请求权限前，该设备已经接到当前手机处，这样，在该手机上的所有的使用USB的应用程序都会收到一个“android.hardware.usb.action.USB_DEVICE_ATTACHED ”广播，也就是说，也会打开你自己写的程序，但是，接口没有权限，还得执行在你程序当中权限申请的那个函数“requestPermission”，这个函数有两个参数，一、USB_DEVICE，二、后面是一个广播，来申请权限
                        usbManager.requestPermission(usbDevice, mPermissionIntent);
                        //这里返回true则说明有权限了，可以进行后续操作，返回false则不能进行后序操作
                        boolean isPermit = usbManager.hasPermission(usbDevice);
                        // hasPermission is read right after requestPermission and is not waited
                        // on, so a device whose permission request is still open is left out of
                        // this list.
                        if (isPermit) {
                            UsbDeviceConnection usbDeviceConnection = null;
                            try {
                                usbDeviceConnection = usbManager.openDevice(usbDevice);
                                // Claiming only proves the printer can be opened and claimed;
                                // nothing is sent to it.
                                if (usbDeviceConnection.claimInterface(usbInterface, true)) {
                                    if (usbDeviceConnection != null) {
                                        MyLog.log("获取打印列表", "连接打印机成功！", 'v', context);
                                        // mySerial holds the hex form produced by HexUtils, not
                                        // the raw serial string.
                                        String mySerialNumber = HexUtils.toHexString(usbDevice.getSerialNumber());
                                        MyLog.log("获取打印列表", "打印机信息：deviceId=" + Integer.toString(usbDevice.getDeviceId())
                                                + ",deviceName=" + usbDevice.getDeviceName()
                                                + ",vendorId=" + Integer.toString(usbDevice.getVendorId())
                                                + ",productId=" + Integer.toString(usbDevice.getProductId())
                                                + ",mySerial=" + mySerialNumber, 'v', context);
                                        HashMap<String, String> hashMap = new HashMap<>();
                                        hashMap.put("deviceId", Integer.toString(usbDevice.getDeviceId()));
                                        hashMap.put("deviceName", usbDevice.getDeviceName());
                                        hashMap.put("vendorId", Integer.toString(usbDevice.getVendorId()));
                                        hashMap.put("productId", Integer.toString(usbDevice.getProductId()));
                                        // A device whose hex serial is "c3bf" in any case and
                                        // whose product id is 22339 gets the id appended, giving
                                        // "c3bf22339"; every other device keeps the plain hex
                                        // serial.
                                        if ("c3bf".equalsIgnoreCase(mySerialNumber) && usbDevice.getProductId() == 22339) {
                                            hashMap.put("mySerial", mySerialNumber + "22339");
                                        } else {
                                            hashMap.put("mySerial", mySerialNumber);
                                        }
                                        // Every value in the map is a String, numbers in decimal,
                                        // so the caller receives a list of string-to-string maps.
                                        hashMap.put("interfaceClass", Integer.toString(interfaceClass));
                                        usbPrinterInfos.add(hashMap);
                                    }
                                } else {
                                    MyLog.log("获取打印列表", "打印机连接失败", 'v', context);
                                }
                            } finally {
                                // The connection is closed for each device, so the list only
                                // describes printers; callers must open them again to print.
                                if (usbDeviceConnection != null) {
                                    usbDeviceConnection.close();
                                }
                            }
                        } else {
                            MyLog.log("获取打印列表", "打印机无权限", 'v', context);
                        }

                    } else {
                        MyLog.log("获取打印列表", "device的interface不为7，值为：" + interfaceClass, 'v', context);
                    }
                } else {
                    MyLog.log("获取打印列表", "device为空！无法打印！", 'v', context);
                }

            } catch (Exception e) {
                // The message of the exception may be null; the device is dropped and the loop
                // goes on to the next one.
                MyLog.log("获取打印列表", e.getMessage(), 'v', context);
            }

        }
        MyLog.log("获取打印列表", "usbPrinterInfos1.size:" + usbPrinterInfos.size(), 'v', context);
        // Called exactly once per scan, with an empty list when no printer qualified.
        invoke(usbPrinterInfos);
        MyLog.log("获取打印列表", "执行完finish", 'v', context);

    }

    /**
     * 方法公用
     *
     * @param object
     */
    public void invoke(Object object) {
        // With a null callback the result is dropped.
        if (callback != null) callback.invoke(object);
    }

}
