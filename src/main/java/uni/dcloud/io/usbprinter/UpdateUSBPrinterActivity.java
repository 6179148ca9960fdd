/*
 * Runs a printer firmware update over USB. onCreate finds the attached device that matches the
 * vendor and product ids in the launch intent and builds a UsbConfigBean for it. connectUSB then
 * connects, or asks for USB permission first. The library reports the connection through
 * printerObserverCallback, which goes on to connectDevSuccess or connectDevFail. On success,
 * storage permission is checked and the file at path is sent through UpSystemVersionUtils. Every
 * outcome puts an updateCode or msg extra on the launch intent, finishes, and passes that intent
 * to UsbPrinter.callback, which answers the waiting JS callback.
 */
package uni.dcloud.io.usbprinter;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.rt.printerlibrary.bean.UsbConfigBean;
import com.rt.printerlibrary.connect.PrinterInterface;
import com.rt.printerlibrary.factory.connect.UsbFactory;
import com.rt.printerlibrary.factory.printer.UniversalPrinterFactory;
import com.rt.printerlibrary.observer.PrinterObserver;
import com.rt.printerlibrary.observer.PrinterObserverManager;
import com.rt.printerlibrary.pn10print.IPrintConnectStatus;
import com.rt.printerlibrary.pn10print.IUpdateSystemListen;
import com.rt.printerlibrary.pn10print.UpSystemVersionUtils;
import com.rt.printerlibrary.printer.RTPrinter;

import java.util.Collection;

import uni.dcloud.io.usbprinter.utils.HexUtils;

/**
 * Connection results come through PrinterObserver, and IPrintConnectStatus supplies
 * connectDevSuccess and connectDevFail; rtPrinter and path are shared by the callbacks below.
 */
public class UpdateUSBPrinterActivity extends Activity implements PrinterObserver, IPrintConnectStatus {
    private RTPrinter rtPrinter;
    private String path;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        path = intent.getStringExtra("path");
        String vid = intent.getStringExtra("vendorId");
        String pid = intent.getStringExtra("productId");
        // parseInt needs decimal text in both extras; a missing or non-numeric value throws here.
        int vendorId = Integer.parseInt(vid);
        int productId = Integer.parseInt(pid);
        // 添加USB连接回调
        PrinterObserverManager.getInstance().add(this);
        UsbDevice myUsbDevice = null;
        UsbManager usbman = (UsbManager) getSystemService(Context.USB_SERVICE);
        // 根据型号获取要连接的USB设备
        Collection<UsbDevice> usbDeviceList = usbman.getDeviceList().values();
        for (UsbDevice device : usbDeviceList) {
            if (productId == device.getProductId() && vendorId == device.getVendorId()) {
                // Only a device for which HexUtils.toHexString of its serial number returns null
                // is taken; the first such match ends the loop.
                if (HexUtils.toHexString(device.getSerialNumber()) == null) {
                    myUsbDevice = device;
                    break;
                }
            }
        }
        MyLog.log("TAG", "myUsbDevice：" + myUsbDevice, 'v', this);
        if (myUsbDevice == null) {
            // No updateCode is set, so UsbPrinter.callback takes its msg branch and JS receives
            // this text.
            intent.putExtra("msg", "未找到需要更新的打印设备！");
            setResult(UsbPrinter.updateUSBPrinterCode, intent);
            finish();
            UsbPrinter.callback("updateUSBPrinter", intent, this);
            return;
        }
        // The broadcast action is the package name, the same string handed to
        // UsbPermissionReceiver.waitFor, so the permission reply can be matched to this request.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, new Intent(this.getApplicationInfo().packageName), 0);
        // 构造连接所需对象
        UsbConfigBean bean = new UsbConfigBean(this, myUsbDevice, pendingIntent);

        connectUSB(bean);
    }


    private void connectUSB(UsbConfigBean bean) {
        // 创建打印指令类实例
        rtPrinter = new UniversalPrinterFactory().create();
        UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);

        // 创建usb连接对象
        PrinterInterface printerInterface = new UsbFactory().create();
        // 设置连接参数
        printerInterface.setConfigObject(bean);
        // 指定打印指令类渲染控制的连接对象
        rtPrinter.setPrinterInterface(printerInterface);
        MyLog.log("TAG", "rtPrinter：" + rtPrinter, 'v', this);
        // A connection is attempted when USB permission is already held. Otherwise permission is
        // requested, and the user's grant connects while a refusal fails.
        if (usbManager.hasPermission(bean.usbDevice)) {
            // 开始连接
            try {
                // An exception is only printed; success or failure is reported later through
                // printerObserverCallback, not by this call.
                rtPrinter.connect(bean);
                MyLog.log("TAG", "rtPrinter.connect", 'v', this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // 没有权限询问用户是否授予权限
            MyLog.log("TAG", "无usb权限", 'v', this);
            usbManager.requestPermission(bean.usbDevice, bean.pendingIntent); // 该代码执行后，系统弹出一个对话框
            // On grant, connectUSB runs again with the same bean and now takes the hasPermission
            // branch; on refusal connectDevFail ends the activity.
            UsbPermissionReceiver.waitFor(this, getApplicationInfo().packageName,
                    () -> connectUSB(bean), this::connectDevFail);
        }
    }

    @Override
    public void printerObserverCallback(final PrinterInterface printerInterface, final int stat) {
        MyLog.log("TAG", "printerObserverCallback.stat:" + stat, 'v', this);
        // connectDevSuccess may request permissions and both outcomes finish the activity, so the
        // switch is posted to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only stat 1 (connected) and 0 (failed) are handled; any other value is ignored.
                switch (stat) {
                    case 1:
                        // The interface reported by the callback replaces the one set in
                        // connectUSB before the file is sent.
                        rtPrinter.setPrinterInterface(printerInterface);
                        connectDevSuccess();
                        break;
                    case 0:
                        connectDevFail();
                        break;
                    default:
                        break;
                }
            }
        });
    }

    @Override
    public void printerReadMsgCallback(PrinterInterface printerInterface, byte[] bytes) {
        MyLog.log("TAG", "printerReadMsgCallback", 'v', this);
    }



    @Override
    public void connectDevSuccess() {
        MyLog.log("TAG", "connectDevSuccess获取打印设备成功", 'v', this);

        // The firmware is sent only on API 23 or later when storage write permission is granted.
        // Otherwise permission is requested with code 101, and onRequestPermissionsResult sends
        // it once granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
            int permissionCheck = checkSelfPermission(permissions[0]);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(permissions, 101);
            } else {

                // The final launch intent is captured by the listener below and carries updateCode
                // back to UsbPrinter.
                final Intent intent = getIntent();

                UpSystemVersionUtils.getInstance().sendFileToPrinter(path, rtPrinter, new IUpdateSystemListen() {
                    String TAG = "升级打印机固件";
                    @Override
                    public void updataStart() {
                        Log.i(TAG, "updataStart: ");
                        MyLog.log(TAG, "updataStart", 'v', UpdateUSBPrinterActivity.this);
                    }

                    @Override
                    public void updataProgress(int progress) {
                        Log.i(TAG, "updataProgress: " + progress);
                        MyLog.log(TAG, "updataProgress：" + progress, 'v', UpdateUSBPrinterActivity.this);
                    }

                    @Override
                    public void updataComplete() {
                        Log.i(TAG, "updataComplete: ");
                        MyLog.log(TAG, "updataComplete", 'v', UpdateUSBPrinterActivity.this);

                        // UsbPrinter.callback prefers updateCode for this method, so JS receives
                        // "200" on success and "500" on failure.
                        intent.putExtra("updateCode", "200");
                        setResult(UsbPrinter.updateUSBPrinterCode, intent);
                        finish();
                        UsbPrinter.callback("updateUSBPrinter", intent, UpdateUSBPrinterActivity.this);
                    }

                    @Override
                    public void updataFail() {
                        Log.i(TAG, "updataFail: ");
                        MyLog.log(TAG, "updataFail", 'v', UpdateUSBPrinterActivity.this);

                        intent.putExtra("updateCode", "500");
                        setResult(UsbPrinter.updateUSBPrinterCode, intent);
                        finish();
                        UsbPrinter.callback("updateUSBPrinter", intent, UpdateUSBPrinterActivity.this);
                    }
                });
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // requestCode is not checked; 101 is the only request made. On grant, connectDevSuccess
        // runs again, now passes the permission check and sends the file. A denial, or an empty
        // result when the dialog is cancelled, reports "500".
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            connectDevSuccess();
        } else {
            Intent intent = getIntent();
            intent.putExtra("updateCode", "500");
            setResult(UsbPrinter.updateUSBPrinterCode, intent);
            finish();
            UsbPrinter.callback("updateUSBPrinter", intent, this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removal keeps the observer manager from calling into an activity that has finished.
        PrinterObserverManager.getInstance().remove(this);
    }

    @Override
    public void connectDevFail() {

        MyLog.log("TAG", "connectDevFail获取打印设备失败", 'v', this);

        Intent intent = getIntent();
        // Only msg is set, so JS receives this text rather than an update code.
        intent.putExtra("msg", "获取打印设备失败");
        setResult(UsbPrinter.updateUSBPrinterCode, intent);
        finish();
        UsbPrinter.callback("updateUSBPrinter", intent, this);
    }
}
