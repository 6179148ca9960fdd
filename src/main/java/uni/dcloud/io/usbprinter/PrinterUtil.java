/*
 * Finds one attached USB printer by vendor id, product id and serial number, opens it and sends
 * raw byte content to it through a bulk OUT endpoint. It also turns images from a URL into
 * printable byte arrays. The constructor runs four steps in a fixed order, each reading a field
 * the one before set: myUsbDevice, then usbInterface, then the endpoints. If any step finds
 * nothing, the later steps skip their work and openDeviceNew reports the failure through the
 * callback. The callback receives "200", "404" or "500", or a text message. The static image
 * methods download and encode on a background thread and return a bracketed number list, or an
 * empty string on error.
 */
package uni.dcloud.io.usbprinter;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.bridge.JSCallback;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import uni.dcloud.io.usbprinter.utils.BitmapUtil;
import uni.dcloud.io.usbprinter.utils.HexUtils;

public class PrinterUtil {

    /**
     * Action of the broadcast PendingIntent that requestPermission uses; openDeviceNew also passes
     * it to UsbPermissionReceiver.waitFor so the answer can be matched to this request.
     */
    private final static String ACTION_USB_PERMISSION_GRANTED = "com.example.printer.USB_PERMISSION_GRANTED";
    private Context context;
    private UsbManager usbManager;
    private JSCallback callback;
    /**
     * Request object read for productId, vendorId, mySerial, printCount and content.
     */
    private JSONObject json;
    /**
     * Prints the serial number of every attached USB device to standard output; it uses its own
     * UsbManager lookup rather than the field and matches nothing.
     */
    public void 获取序列号(){
        // 获取USB管理器
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        // 获取USB设备列表
        for (UsbDevice usbDevice : usbManager.getDeviceList().values()) {
            String serialNumber = usbDevice.getSerialNumber();
            // 这里只是简单展示了如何获取USB设备的序列号
            System.out.println("获取到的序列号为："+serialNumber);
        }
    }
    /**
     * Does all the work in construction: when the constructor returns, the print job has either
     * run or been handed to the permission wait, and the callback may already have been called.
     */
    public PrinterUtil(Context context, JSCallback callback, JSONObject json){
        this.context = context;
        this.callback = callback;
        this.json = json;
        MyLog.log("打印","打印：开始",'v',context);
        this.usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        MyLog.log("打印","进入打印usbManager:"+usbManager,'v',context);
        try {
            // Catches only NumberFormatException, which also covers Integer.parseInt(null), so a
            // missing id leaves myUsbDevice null instead of aborting the constructor.
            enumeraterDevices(json);
        } catch (NumberFormatException e) {
            MyLog.log("打印", "vendorId或productId无效:" + e.getMessage(), 'v', context);
        }
        // Each of these steps does nothing when the field set by the step before is still null.
        getDeviceInterface();
        assignEndpoint();
        openDeviceNew(json);
    }

    /**
     * 查找与绑定信息匹配的设备
     */
    public void enumeraterDevices(JSONObject json) {
        // The ids are expected as decimal strings. A numeric JSON value fails the String cast, the
        // catch leaves both ids null, and parseInt then throws.
        String pid = null;
        String vid = null;
        String mySerial = null;
        try {
            pid = (String) json.get("productId");
            vid = (String) json.get("vendorId");
            mySerial = (String) json.get("mySerial");
            // An absent mySerial becomes "" so the equals check below cannot throw; a device
            // matches it only if its computed serial is also "".
            if(mySerial==null){
                mySerial = "";
            }
            MyLog.log("TAG", "获取到门店绑定打印机信息：vid:"+vid+",pid:"+pid+",mySerial:"+mySerial,'v', context);
        } catch (Exception e) {
            MyLog.log("TAG", "未能获取到门店绑定打印机信息", 'v', context);
            e.printStackTrace();
        }
        // A missing or non-numeric productId or vendorId makes parseInt throw here, outside the
        // try; the constructor then goes on without a device.
        int pid_pos = Integer.parseInt(pid);
        int vid_pos = Integer.parseInt(vid);
        int i = 0;
        // Stops at the first device that matches, so with two identical printers attached, the
        // order of getDeviceList decides which one is used.
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            MyLog.log("打印",i+"循环，vid:"+device.getVendorId()+"，pid:"+device.getProductId(),'v', context);
            // The serial is read only for devices whose product and vendor ids both match; other
            // devices are just logged and counted.
            if (pid_pos == device.getProductId() && vid_pos == device.getVendorId()) {
                // Lets the caller tell a task that ran and returned null apart from one that never
                // ran.
                Map<String,String> calledMap = new HashMap<>();
                try {
                    // 提交一个异步任务
                    MyLog.log("打印", "能否获取1：device.getSerialNumber()？", 'v', context);
                    // Reads the serial on the shared pool and converts it with HexUtils. A timeout
                    // or exception from the task lands in the catch below, and that device is
                    // skipped.
                    Future<String> future = executorService.submit(() -> {
                        MyLog.log("打印", "进入call方法执行getSerialNumber", 'v', context);
                        String innerSerial2 = HexUtils.toHexString(device.getSerialNumber());
                        MyLog.log("打印", "进入call方法执行getSerialNumber："+innerSerial2, 'v', context);
                        calledMap.put("called","1");
                        return innerSerial2;
                    });

                    MyLog.log("打印", "能否获取2：device.getSerialNumber()？", 'v', context);
                    int timeout = 1000; // 超时时间为1000秒
                    // 如果在超时时间内未完成，将抛出TimeoutException
                    String innerSerial = future.get(timeout, TimeUnit.SECONDS);
                    MyLog.log("打印", "获取到innerSerial1:"+innerSerial, 'v', context);
                    // 序列号为c3bf且pid为22339时，在后面补上22339
                    if("c3bf".equalsIgnoreCase(innerSerial) && device.getProductId() == 22339){
                        innerSerial +=22339;
                    }
                    MyLog.log("打印", "获取到innerSerial2:"+innerSerial, 'v', context);
                    // A device whose task finished with a null serial is accepted whatever
                    // mySerial holds, since it cannot be compared.
                    if(innerSerial==null && "1".equals(calledMap.get("called"))){
                        MyLog.log("打印", "innerSerial为null,匹配设备成功！", 'v', context);
                        myUsbDevice = device;
                        break;
                    }
                    // For example, with mySerial "c3bf22339", a device with product id 22339 whose
                    // serial converts to "C3BF" matches, because the suffix was appended above.
                    if(mySerial.equals(innerSerial)){
                        MyLog.log("打印", "匹配设备成功！", 'v', context);
                        myUsbDevice = device;
                        break;
                    }else{
                        MyLog.log("打印", "匹配设备失败！", 'v', context);
                    }
                } catch (Exception e) {
                    MyLog.log("TAG", "打印机信息报错"+e.getMessage(), 'v', context);
                    e.printStackTrace();
                }
            }
            i++;
        }
        if(myUsbDevice==null){
            MyLog.log("打印", "匹配设备不成功！", 'v', context);
        }
    }
    /**
     * Static, so every PrinterUtil instance shares these ten threads for serial reads.
     */
    private static final ExecutorService executorService = Executors.newFixedThreadPool(10);
    private UsbDevice myUsbDevice;
    private UsbInterface usbInterface;
    /**
     * Of these, openDeviceNew sends only through epBulkOut; the others are found and logged.
     */
    private UsbEndpoint epControl,epBulkOut,epBulkIn,epIntEndpointOut,epIntEndpointIn;
    private void getDeviceInterface() {
        if (myUsbDevice != null) {
            // Uses interface 0 only; no other interface of the device is examined.
            usbInterface = myUsbDevice.getInterface(0);
            MyLog.log("打印", "成功获得设备接口！usbInterface" + usbInterface, 'v', context);
            MyLog.log("打印", "调用connectUSB完毕！", 'v', context);
        } else {
            MyLog.log("打印", "未成功获得设备接口！", 'v', context);
        }

    }

    private void assignEndpoint() {
        if (usbInterface != null) {
            // If an interface has two endpoints of the same type and direction, the later one
            // overwrites the earlier.
            for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
                UsbEndpoint ep = usbInterface.getEndpoint(i);
                MyLog.log("打印", "ep.getType()" + ep.getType(), 'v', context);
                switch (ep.getType()) {
                    // 打印数据使用Bulk端点
                    case UsbConstants.USB_ENDPOINT_XFER_CONTROL:
                        epControl = ep;
                        MyLog.log("打印", "find the ControlEndPoint:"
                                + "index:" + i + "," + epControl.getEndpointNumber(), 'v', context);
                        break;
                    case UsbConstants.USB_ENDPOINT_XFER_INT:
                        if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
                            epIntEndpointOut = ep;
                            MyLog.log("打印", "find the InterruptEndpointOut:"
                                    + "index:" + i + "," + epIntEndpointOut.getEndpointNumber(), 'v', context);
                        }
                        if (ep.getDirection() == UsbConstants.USB_DIR_IN) {
                            epIntEndpointIn = ep;
                            MyLog.log("打印", "find the InterruptEndpointIn:"
                                    + "index:" + i + "," + epIntEndpointIn.getEndpointNumber(), 'v', context);
                        }
                        break;
                    case UsbConstants.USB_ENDPOINT_XFER_BULK:
                        if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
                            epBulkOut = ep;
                            MyLog.log("打印", "Find the BulkEndpointOut,"
                                    + "index:" + i
                                    + ",使用端点号：" + epBulkOut.getEndpointNumber(), 'v', context);
                        }
                        if (ep.getDirection() == UsbConstants.USB_DIR_IN) {
                            epBulkIn = ep;
                            MyLog.log("打印", "Find the BulkEndpointIn:"
                                    + "index:" + i
                                    + ",使用端点号：" + epBulkIn.getEndpointNumber(), 'v', context);
                        }
                        break;
                }
            }
        }
    }

    /**
     * Only the last bulkTransfer result decides the reply: "200" when it is zero or more, "404"
     * when it is negative. Any exception gives "500", and the connection is closed in every case
     * once it was opened.
     */
    public void openDeviceNew(JSONObject json) {
        if (usbInterface != null) {
            // requestPermission returns without waiting for the user, so the hasPermission check
            // just below only sees a grant made earlier. Without one, the job waits for the user's
            // answer: a grant runs it, a refusal gets the no-permission message.
            PendingIntent mPermissionIntent = PendingIntent.getBroadcast(context, 0, new Intent
                    (ACTION_USB_PERMISSION_GRANTED), 0);
            usbManager.requestPermission(myUsbDevice, mPermissionIntent);
            MyLog.log("打印", "openDeviceNew获取打印权限之后", 'v', context);
            if (usbManager.hasPermission(myUsbDevice)) {
                MyLog.log("打印", "openDeviceNew获取打印权限", 'v', context);
                // printCount defaults to 1. With 0 or a negative value the loop below never runs,
                // i stays -1, and the reply is "404".
                Integer printCount = json.getInteger("printCount");
                if(printCount==null){
                    printCount = 1;
                }
                UsbDeviceConnection conn = null;
                try {
                    // openDevice and claimInterface run only after hasPermission is true. The
                    // claim result is only logged, and transfers go ahead either way.
                    conn = usbManager.openDevice(myUsbDevice);
                    MyLog.log("打印", "openDeviceNew获取打印权限，conn=" + conn, 'v', context);
                    MyLog.log("获取到的连接是否可用", conn.claimInterface(usbInterface, true) + "", 'v', context);
                    MyLog.log("打印", "内容拼接之前", 'v', context);
                    byte[] cmd = new byte[]{0x1D, 0x56, 0x01};  // 切纸指令
                    byte[] data = null;

                    System.out.println("---------json.get(\"content\"):"+json.get("content"));
                    // A missing content key makes content null; size() then throws and the catch
                    // replies "500".
                    List<Object> content = (List) json.get("content");

                    if (content.size()!=0) {
                        //options对应的就是打印数组的byte
                        byte[] options = new byte[content.size()];
                        data = new byte[content.size() + 3];
                        for (int i = 0; i < content.size(); i++) {
                            Integer obj = (Integer)content.get(i);
                            options[i] = obj.byteValue();
                        }
                        System.arraycopy(options, 0, data, 0, options.length);
                        // The three command bytes go after the content, so data.length is
                        // content.size() + 3; for content [27, 64, 65] the array holds 6 bytes.
                        System.arraycopy(cmd, 0, data, options.length, cmd.length);
                    } else {
                        // With empty content, this GBK text is printed instead, with no command
                        // bytes appended.
                        data = "打印内容丢失！".getBytes("gbk");
                    }
                    MyLog.log("打印", "内容拼接之后:\n" + new String(data,"gbk"), 'v', context);
                    // Timeout in milliseconds for bulkTransfer: 2000 plus 10 per byte, so 100
                    // bytes give 3000 ms.
                    int totalbytes = 2000+data.length*10;
                    StringBuffer sb1 = new StringBuffer();
                    for (byte b : data) {
                        sb1.append(b).append(",");
                    }
                    MyLog.log("打印", "打印出来的totalbytes:" + sb1, 'v', context);
                    MyLog.log("打印", "长度(大于16384认为16384):" + data.length + "，计算timeOut:" + totalbytes, 'v', context);
                    int i = -1;
                    // The same buffer is sent printCount times, each transfer waiting up to
                    // totalbytes milliseconds.
                    for (int j = 0; j < printCount; j++) {
                        i = conn.bulkTransfer(epBulkOut, data, data.length, totalbytes);//计算timeOut时间
                        MyLog.log("打印", j + "次打印后硬件返回结果:" + i, 'v', context);
                    }
                    if (i >= 0) {
                        MyLog.log("打印", "打印成功！", 'v', context);
                        invoke("200");
                    } else {
                        MyLog.log("打印", "打印失败！缺纸2", 'v', context);
                        invoke("404");
                    }
                } catch (Exception ex) {
                    MyLog.log("打印", "打印异常"+ex.getMessage(), 'v', context);
                    invoke("500");
                } finally {
                    if (conn != null) {
                        conn.close();
                    }
                }
            } else {
                MyLog.log("打印", "没有使用usb设备的权限", 'v', context);
                UsbPermissionReceiver.waitFor(context, ACTION_USB_PERMISSION_GRANTED,
                        () -> openDeviceNew(json), () -> invoke("没有使用usb设备的权限"));
            }
        } else {
            MyLog.log("打印", "openDeviceNew连接设备失败", 'v', context);
            invoke("openDeviceNew连接设备失败");
        }
    }

    /**
     * Does nothing when no callback was supplied, so PrinterUtil can run without reporting back.
     */
    public void invoke(Object obj){
        if(this.callback!=null){
            callback.invoke(obj);
        }
    }

    /**
     * Width defaults to 200 and is passed on to BitmapUtil.printBitmap. The callback is called
     * from the new thread, not the caller's.
     */
    public static void getBitmapPrintData(JSONObject json,JSCallback callback,Context context){
        String url = json.getString("url");
        Integer width = 200;
        if(json.get("width")!=null){
            width = json.getInteger("width");
        }
        int finalWidth = width;

        new Thread(){
            @Override
            public void run() {
                String str = "";
                /**
                 * 1.读取数据
                 */
                InputStream is = null;
                ByteArrayOutputStream baos = null;
                Bitmap bitmap = null;
                try {
                    MyLog.log("获取图片", "前端传递url：" + url, 'v', context);
                    URL imgUrl = new URL(url);
                    is = imgUrl.openStream();
                    baos = new ByteArrayOutputStream();
                    int len;
                    // Copies the stream one byte at a time until read returns -1.
                    while((len = is.read()) != -1) {
                        baos.write(len);
                    }
                    baos.flush();
                    MyLog.log("获取图片", "获取网络图片数据完毕", 'v', context);
                    byte[] bs = baos.toByteArray();
                    // decodeByteArray yields null for data it cannot decode.
                    bitmap = BitmapFactory.decodeByteArray(bs, 0, bs.length);
                    /**
                     * 2.转码
                     */
                    str = Arrays.toString(BitmapUtil.printBitmap(bitmap, finalWidth));
                }catch (Exception e){
                    MyLog.log("获取图片", "出现异常:" + e.getMessage(), 'v', context);
                    e.printStackTrace();
                    str = "";
                }finally {
                    if(is!=null){
                        try {
                            is.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if(baos!=null){
                        try {
                            baos.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                MyLog.log("获取图片", "返回前端数据:" + str, 'v', context);
                // Runs after the finally block, so the callback is called exactly once, with
                // either the array text such as "[29, 118, ...]" or "".
                callback.invoke(str);
            }
        }.start();
    }

    /**
     * Same flow as getBitmapPrintData but encodes with printSPRTBitmap; width defaults to 264 and
     * colorType to "3".
     */
    public static void getSPRTBitmapPrintData(JSONObject json,JSCallback callback,Context context){
        String url = json.getString("url");
        Integer width = 264;
        if(json.get("width")!=null){
            width = json.getInteger("width");
        }
        String colorType = "3";
        if(json.get("colorType")!=null){
            colorType = json.getString("colorType");
        }
        int finalWidth = width;
        String finalColorType = colorType;

        new Thread(){
            @Override
            public void run() {
                String str = "";
                /**
                 * 1.读取数据
                 */
                InputStream is = null;
                ByteArrayOutputStream baos = null;
                Bitmap bitmap = null;
                try {
                    MyLog.log("获取图片", "前端传递url：" + url, 'v', context);
                    URL imgUrl = new URL(url);
                    is = imgUrl.openStream();
                    baos = new ByteArrayOutputStream();
                    int len;
                    while((len = is.read()) != -1) {
                        baos.write(len);
                    }
                    baos.flush();
                    MyLog.log("获取图片", "获取网络图片数据完毕", 'v', context);
                    byte[] bs = baos.toByteArray();
                    // A null bitmap here makes printSPRTBitmap throw, which the catch turns into
                    // an empty reply.
                    bitmap = BitmapFactory.decodeByteArray(bs, 0, bs.length);
                    /**
                     * 2.转码
                     */
                    str = Arrays.toString(printSPRTBitmap(bitmap, finalWidth, finalColorType));
                }catch (Exception e){
                    MyLog.log("获取图片", "出现异常:" + e.getMessage(), 'v', context);
                    e.printStackTrace();
                    str = "";
                }finally {
                    if(is!=null){
                        try {
                            is.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if(baos!=null){
                        try {
                            baos.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                MyLog.log("获取图片", "返回前端数据:" + str, 'v', context);
                callback.invoke(str);
            }
        }.start();
    }


    /**
     * Returns an 8-byte header followed by height rows of 2-bit dots, four dots per byte.
     */
    public static byte[] printSPRTBitmap(Bitmap bitmap, final int requestWidth, String colorType) {
        if (bitmap == null) {
            throw new RuntimeException("bitmap is null");
        }

        // Rounds the width up to whole bytes: 264 gives 33 bytes and 264 dots, while 100 gives 13
        // bytes and 104 dots.
        int byteSize = (requestWidth + 8 - 1) / 8;
        int processWidth = byteSize * 8;
        System.out.println("实际宽高（width:" + bitmap.getWidth() + ", height:" + bitmap.getHeight() + "），要求宽度requestWidth：" + requestWidth + "，计算宽度calcWidth：" + processWidth);
        //按比例放大
        bitmap = Bitmap.createScaledBitmap(bitmap, processWidth * 2, (int) (processWidth * bitmap.getHeight() / (float) bitmap.getWidth()), true);
        // The bitmap was scaled to twice processWidth across but only processWidth-proportional
        // down. A 400x200 source at 264 becomes 528x132, so width here is 66 bytes per row and
        // height is 132.
        int width = bitmap.getWidth() / 8;
        int height = bitmap.getHeight();
        // Exactly one byte per 8 scaled columns per row, matching the loops below, plus the 8
        // header bytes.
        byte[] data1 = new byte[8 + width * height];
        int pos = 0;
        // Four fixed bytes, then width and height as low/high byte pairs; a width of 300 is
        // written as 44 and 1.
        data1[pos++] = 0x1D;
        data1[pos++] = 0x75;
        data1[pos++] = 0x30;
        data1[pos++] = 0;
        data1[pos++] = (byte) (width % 256);   //宽 = xL + xH * 256
        data1[pos++] = (byte) (width / 256);
        data1[pos++] = (byte) (height % 256);   //高 = yL + yH * 256
        data1[pos++] = (byte) (height / 256);

        int while_count = bitmap.getHeight();          //位图的高
        for (int i = 0; i < while_count; i++) {     //循环位图的高
            int while_count1 = bitmap.getWidth();     //循环位图的宽
            // j steps by 8 over the doubled width, so each row yields bitmap.getWidth()/8 bytes,
            // equal to width.
            for (int j = 0; j < while_count1; j += 8) {
                byte b = 0;
                // Two bits a dot, so a byte holds four dots: every other column of the doubled width.
                for (int k = 0; k < 4; k++) {
                    // Samples columns j, j+2, j+4 and j+6. Since j+6 is below the width, which is
                    // a multiple of 16, every read stays in range.
                    int tempPixel = bitmap.getPixel(j + k * 2, i);
                    int r = Color.red(tempPixel);
                    int g = Color.green(tempPixel);
                    int b2 = Color.blue(tempPixel);

                    // Pixels with all channels at 178 or below are 1 (dark), and all at 179 or
                    // above are 0 (light). Mixed pixels such as pure red (255,0,0) stay 2.
                    int grayScale = 2;
                    if (r <= 178 && g <= 178 && b2 <= 178) {  //条件判断颜色（注意：是255里面的178）
                        grayScale = 1;
                    } else if ((r >= 179) && (g >= 179) && (b2 >= 179)) {
                        grayScale = 0;
                    }
                    // The first bit of each pair is set for dark and mixed pixels. For k=0 a black
                    // pixel sets 0x80.
                    b |= (byte) ((grayScale > 0 ? 1 : 0) << (7 - (k * 2)));
                    // With colorType "3" the second bit marks only mixed pixels, so black gives
                    // 10, red gives 11 and white gives 00. With "2" the second bit is always set.
                    // Any other value leaves it 0.
                    if ("3".equals(colorType)) {
                        b |= (byte) (((grayScale > 1 ? 1 : 0)) << (6 - (k * 2)));
                    } else if ("2".equals(colorType)) {

                        b |= (byte) ((1) << (6 - (k * 2)));  //灰度不做操作，固定黑色
                    }
                }
                // pos ends at data1.length, since rows times bytes per row equals height times
                // width.
                data1[pos++] = b;    //  数据部分    0 -255
            }
        }
        return data1;

    }


}
