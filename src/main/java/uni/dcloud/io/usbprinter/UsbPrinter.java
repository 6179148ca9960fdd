/*
 * Exposes printer, cash drawer, display, speech and firmware-update operations to JS as Weex
 * module methods. Each method first renames the calling thread to its own name plus a random UUID.
 * Most methods pass the context, callback and request data to a helper class whose constructor
 * does the work. updateUSBPrinter and speak instead start an activity and keep the JS callback in
 * a static map keyed by method name. That activity later calls the static callback method, which
 * looks the entry up again. netPrint builds the raw byte payload here and sends it on a background
 * thread.
 */
package uni.dcloud.io.usbprinter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class UsbPrinter extends WXModule {

    //request code for updateUSBPrinter
    public static int updateUSBPrinterCode = 1080;

    // 保存方法的回调函数
    static Map<String, JSCallback> jsCallBackMap = new HashMap<>();

    /**
     * 统一处理method回调函数
     */
    public static void callback(String method, Intent data, Context context) {
        // The updateCode branch applies only to updateUSBPrinter; otherwise msg is sent. If the
        // intent has neither extra, no callback is invoked, e.g. a speak result without msg.
        JSCallback callBack = jsCallBackMap.get(method);
        if (callBack == null) {
            MyLog.log("callback方法", method + "方法没有回调!", 'v', context);
        } else {
            if ("updateUSBPrinter".equals(method) && data.hasExtra("updateCode")) {
                String updateCode = data.getStringExtra("updateCode");
                // updateUSBPrinter回调 返回updateCode码
                MyLog.log("打印接口", "UsbPrinter.onActivityResult.updateCode:" + updateCode, 'v', context);
                callBack.invoke(updateCode);
            } else if (data.hasExtra("msg")) {
                String msg = data.getStringExtra("msg");
                MyLog.log("打印接口", "UsbPrinter.onActivityResult.msg:" + msg, 'v', context);
                callBack.invoke(msg);
            }
        }
    }


    /**
     * 获取USB打印机列表
     *
     * @param call 回调函数
     */
    @JSMethod(uiThread = true)
    public void getUsbPrinterList(JSCallback call) {
        // The name is the method name with a bracketed random UUID, and it stays on the thread
        // until another call renames it.
        Thread.currentThread().setName("getUsbPrinterList[" + UUID.randomUUID() + "]");
        try {
            // Without a Weex instance whose context is an Activity nothing runs, and call is never
            // invoked.
            if (mWXSDKInstance != null && mWXSDKInstance.getContext() instanceof Activity) {
                MyLog.log("打印接口", "打印日志", 'v', mWXSDKInstance.getContext());
                // The object is created only for its constructor's work; no reference is kept.
                new GetUsbPrinterListUtil(mWXSDKInstance.getContext(), call);
            }
        } catch (Exception e) {
            e.printStackTrace();
            MyLog.log("打印接口", "调用GetUsbPrinterList方法异常:" + e.getMessage(), 'v', mWXSDKInstance.getContext());
        }
    }


    /**
     * 打印小票
     *
     * @param info 打印请求数据
     * @param call 回调函数
     */
    @JSMethod(uiThread = true)
    public void print(JSONObject info, JSCallback call) {
        Thread.currentThread().setName("print[" + UUID.randomUUID() + "]");
        if (mWXSDKInstance != null && mWXSDKInstance.getContext() instanceof Activity) {
            new PrinterUtil(mWXSDKInstance.getContext(), call, info);
        }
    }


    /**
     * 实际发送打印
     *
     * @param info 打印请求数据
     * @param call 回调函数
     */
    @JSMethod(uiThread = true)
    public void realSend(JSONObject info, JSCallback call) {
        Thread.currentThread().setName("realPrint[" + UUID.randomUUID() + "]");
        if (mWXSDKInstance != null && mWXSDKInstance.getContext() instanceof Activity) {
            new RealPrinterUtil(mWXSDKInstance.getContext(), call, info);
        }
    }

    @JSMethod(uiThread = true)
    public void netPrint(JSONObject info, JSCallback call) {
        Thread.currentThread().setName("netPrint[" + UUID.randomUUID() + "]");
        // context stays null when there is no Activity; sending goes ahead anyway, and the log
        // calls below receive null.
        Context context = null;
        if (mWXSDKInstance != null && mWXSDKInstance.getContext() instanceof Activity) {
            context = mWXSDKInstance.getContext();
        }
        String ipAddress = info.getString("url");
        String timeout = (String) info.get("timeout");
        // content must hold Integer elements; the byte cast keeps the low 8 bits, e.g. 300 becomes
        // 44.
        List intList = (List) info.get("content");
        if (ipAddress == null || "".equals(ipAddress)) {
            MyLog.log("网口打印机", "ipAddress为空", 'v', context);
            call.invoke("ipAddress为空");
            return;
        }
        MyLog.log("网口打印机", "内容拼接之前", 'v', context);
        // 切纸
        byte[] bytes2 = new byte[]{0x1D, 0x56, 0x01};

        byte[] cutBytes = null;
        // With empty content the GB2312-encoded text is sent alone, without the cut bytes.
        if (intList.size() == 0) {
            cutBytes = "打印内容丢失".getBytes(Charset.forName("GB2312"));
        }else {
            byte[] byte1 = new byte[intList.size()];
            // For 5 content values cutBytes has length 8, with the content at indices 0–4 and the
            // cut command at 5–7.
            cutBytes = new byte[intList.size() + bytes2.length];
            for (int i = 0; i < intList.size(); i++) {
                int intIndex = (int) intList.get(i);
                byte1[i] = (byte)intIndex;
            }
            System.arraycopy(byte1, 0, cutBytes, 0, byte1.length);
            System.arraycopy(bytes2, 0, cutBytes, byte1.length, bytes2.length);
        }
        MyLog.log("网口打印机", "内容拼接之后", 'v', context);
        NetPrinter netPrinter = new NetPrinter(ipAddress, timeout, cutBytes, context);
        // The send runs on its own thread, so the UI thread does not wait for the printer. Sends
        // take turns, so NetPrinter.msg is read before another send can change it.
        Thread sendThread = new Thread(() -> {
            synchronized (NetPrinter.class) {
                netPrinter.run();
                // The callback is invoked from the background thread, not the UI thread.
                call.invoke(NetPrinter.msg);
            }
        });
        sendThread.start();

    }

    /**
     * 开钱箱
     *
     * @param info 请求数据
     * @param call 回调函数
     */
    @JSMethod(uiThread = true)
    public void toggleCashBox(JSONObject info, JSCallback call) {
        Thread.currentThread().setName("toggleCashBox[" + UUID.randomUUID() + "]");
        if (mWXSDKInstance != null && mWXSDKInstance.getContext() instanceof Activity) {
            new CashBoxUtil(mWXSDKInstance.getContext(), call, info);
        }
    }

    @JSMethod(uiThread = true)
    public void sendDisplay(JSONObject info, JSCallback call) {
        Thread.currentThread().setName("sendDisplay[" + UUID.randomUUID() + "]");
        try {
            if (mWXSDKInstance != null && mWXSDKInstance.getContext() instanceof Activity) {
                new PavoDisplayUtil(mWXSDKInstance.getContext(), call, info);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // The exception message is passed to JS as the result.
            call.invoke(e.getMessage());
        }
    }

    /**
     * 升级打印机固件
     *
     * @param info 请求数据
     * @param call 回调函数
     */
    @JSMethod(uiThread = true)
    public void updateUSBPrinter(JSONObject info, JSCallback call) {
        Thread.currentThread().setName("updatePrinter[" + UUID.randomUUID() + "]");
        MyLog.log("测试", "进入updateUSBPrinter方法", 'v', mWXSDKInstance.getContext());
        // 获取前端入参，升级设备的路径
        String path = info.getString("path");
        // 获取前端入参 设备型号，用于获取要连接的设备
        String vendorId = info.getString("vendorId");
        MyLog.log("测试", "接收到前端传入参数，vendorId：" + vendorId, 'v', mWXSDKInstance.getContext());
        String productId = info.getString("productId");
        MyLog.log("测试", "接收到前端传入参数，productId：" + productId, 'v', mWXSDKInstance.getContext());
        MyLog.log("测试", "接收到前端传入参数：" + path, 'v', mWXSDKInstance.getContext());

        try {
            if (mWXSDKInstance != null && mWXSDKInstance.getContext() instanceof Activity) {

                // The ids stay strings here and are parsed as decimal integers by the activity.
                Intent intent = new Intent(mWXSDKInstance.getContext(), UpdateUSBPrinterActivity.class);
                intent.putExtra("path", path);
                intent.putExtra("productId", productId);
                intent.putExtra("vendorId", vendorId);
                // Stored before the activity starts so UpdateUSBPrinterActivity finds it through
                // callback when it finishes.
                jsCallBackMap.put("updateUSBPrinter", call);
                ((Activity) mWXSDKInstance.getContext()).startActivityForResult(intent, updateUSBPrinterCode);
            }
        } catch (Exception e) {
            // 捕获异常信息
            e.printStackTrace();
            MyLog.log("测试", "执行updateUSBPrinter方法报错："+e.getMessage(), 'v', mWXSDKInstance.getContext());
        }
    }

    /**
     * 跳转语音合成页面并合成
     *
     * @param info 请求数据
     * @param call 回调函数
     */
    @JSMethod(uiThread = true)
    public void speak(JSONObject info, JSCallback call) {
        Thread.currentThread().setName("speak[" + UUID.randomUUID() + "]");
        if (mWXSDKInstance != null && mWXSDKInstance.getContext() instanceof Activity) {
            Intent intent = new Intent(mWXSDKInstance.getContext(), SpeakUtilActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("info", info);
            intent.putExtras(bundle);
            // Kept under "speak" and launched with request code 1001; callback delivers only a msg
            // extra for this key.
            jsCallBackMap.put("speak", call);
            ((Activity) mWXSDKInstance.getContext()).startActivityForResult(intent, 1001);
        }
    }

    /**
     * 打印机监控
     *
     * @param call 回调函数
     */
    @JSMethod(uiThread = true)
    public void androidMonitor(JSCallback call) {
        Thread.currentThread().setName("androidMonitor[" + UUID.randomUUID() + "]");
        try {
            if (mWXSDKInstance != null && mWXSDKInstance.getContext() instanceof Activity) {
                new AndroidMonitorUtil(mWXSDKInstance.getContext(), call);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @JSMethod(uiThread = true)
    public void getBitmapPrintData(JSONObject info, JSCallback call) {
        Thread.currentThread().setName("getBitmapPrintData[" + UUID.randomUUID() + "]");
        if (mWXSDKInstance != null && mWXSDKInstance.getContext() instanceof Activity) {
            // A static helper is called directly here instead of a constructor.
            PrinterUtil.getBitmapPrintData(info, call, mWXSDKInstance.getContext());
        }
    }
    @JSMethod(uiThread = true)
    public void getSPRTBitmapPrintData(JSONObject info, JSCallback call) {
        // The thread name uses the getBitmapPrintData prefix, the same as the method above.
        Thread.currentThread().setName("getBitmapPrintData[" + UUID.randomUUID() + "]");
        if (mWXSDKInstance != null && mWXSDKInstance.getContext() instanceof Activity) {
            PrinterUtil.getSPRTBitmapPrintData(info, call, mWXSDKInstance.getContext());
        }
    }
}
