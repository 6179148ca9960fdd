/*
 * Sends one raw byte job to a USB printer picked by vendor id, product id and serial, and reports
 * the outcome through a JS callback. The constructor runs the steps in order: enumeraterDevices
 * picks the device, getDeviceInterface takes its first interface, assignEndpoint sorts that
 * interface's endpoints, and openDeviceNew claims the interface and writes to the bulk OUT
 * endpoint. Each step stores its result in a field that the next step reads. A null at any stage
 * ends in openDeviceNew reporting a connection failure.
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

import java.util.List;

import uni.dcloud.io.usbprinter.utils.HexUtils;

public class RealPrinterUtil {
	/**
	 * The permission request and UsbPermissionReceiver.waitFor both use this action, so they have
	 * to stay equal.
	 */
	private static final String ACTION_USB_PERMISSION_GRANTED = "com.yanvn.ymycy.USB_PERMISSION_GRANTED";
	private UsbManager usbManager;
	private UsbDevice myUsbdevice;
	private UsbInterface usbInterface;
	private UsbEndpoint epControl;
	private UsbEndpoint epBulkOut;
	private UsbEndpoint epBulkIn;
	private UsbEndpoint epIntEndpointIn;
	private UsbEndpoint epIntEndpointOut;
	private Context context;
	private JSCallback callback;
	private JSONObject json;

	public RealPrinterUtil(Context context, JSCallback callback, JSONObject json) {
		this.context = context;
		this.callback = callback;
		this.json = json;
		MyLog.log("打印","打印：开始",'v',context);
		usbManager = (UsbManager) context
				.getSystemService(Context.USB_SERVICE);
		MyLog.log("打印", "进入打印usbManager:" + usbManager,'v',context);
		// Only the parse failure is caught, so the constructor goes on. With myUsbdevice still
		// null, the later steps leave usbInterface null and openDeviceNew reports the failure
		// through the callback.
		try {
			this.enumeraterDevices(json);
		} catch (NumberFormatException e) {
			MyLog.log("打印", "vendorId或productId无效:" + e.getMessage(),'v',context);
		}
		this.getDeviceInterface();
		this.assignEndpoint();
		openDeviceNew(json);
	}

	public void enumeraterDevices(JSONObject json) {
		String existVid = null;
		String existPid = null;
		String existSerial = null;
		try {
			// 需连接的打印机的信息
			existPid = (String) json.get("productId");
			existVid = (String) json.get("vendorId");
			existSerial = (String) json.get("mySerial");
			// A missing serial becomes the empty string, so the equals check below has a receiver.
			if (null==existSerial){
				existSerial = "";
			}
			MyLog.log("TAG","获取到门店绑定打印机信息：vid:" + existVid + ",pid:" + existPid + ",mySerial:" + existSerial,'v',context);
		} catch (Exception e) {
			MyLog.log("TAG","未能获取到门店绑定打印机信息",'v',context);
			e.printStackTrace();
		}
		// If productId or vendorId is missing or not a decimal string, parseInt throws
		// NumberFormatException, and the constructor goes on without a device.
		int existProductId = Integer.parseInt(existPid);
		int existVendorId = Integer.parseInt(existVid);
		int index = 0;
		for (UsbDevice device : usbManager.getDeviceList().values()) {
			MyLog.log("打印", index++ + "循环，vid:" + device.getVendorId() + "，pid:"
					+ device.getProductId(),'v',context);
			if (existProductId == device.getProductId()
					&& existVendorId == device.getVendorId()) {
				// Permission is requested for each device whose ids match, before its serial is
				// read. Any exception skips only this device, and the loop goes on to the next
				// one.
				try{
					usbManager
					.requestPermission(
							device,
							PendingIntent
									.getBroadcast(
											context,
											0,
											new Intent(
													ACTION_USB_PERMISSION_GRANTED),
											0));
					MyLog.log("打印", "能否获得device.getSerialNumber()？？",'v',context);
					MyLog.log("打印", "device.getSerialNumber():"
							+ device.getSerialNumber(),'v',context);
					// The serial is compared in its hex form, so mySerial must hold the same hex
					// text.
					String innerSerial = HexUtils.toHexString(device.getSerialNumber());
					MyLog.log("打印", "innerSerial1:"
							+ innerSerial,'v',context);
					// For this one hex serial on product 22339, the product id is appended, so
					// "c3bf" becomes "c3bf22339". A stored mySerial must carry that suffix to
					// match.
					if ("c3bf".equalsIgnoreCase(innerSerial)&&device.getProductId()==22339){
						innerSerial = innerSerial +"22339";
					}
					MyLog.log("打印", "innerSerial:"
							+ innerSerial,'v',context);
					// A null hex serial accepts the first id match without checking mySerial.
					// Otherwise the search continues until one serial equals mySerial exactly,
					// with case counting.
					if (innerSerial == null) {
						MyLog.log("打印", "innerSerial为null,匹配设备成功！",'v',context);
						this.myUsbdevice = device;
						break;
					} else {
						if (existSerial.equals(innerSerial)){
							MyLog.log("打印", "匹配设备成功！",'v',context);
							this.myUsbdevice = device;
							break;
						}else{
							MyLog.log("打印", "匹配设备失败！",'v',context);
						}
					}
				}catch (Exception ex){
					MyLog.log("TAG", "打印机信息报错11" + ex.getMessage(),'v',context);
					ex.printStackTrace();
				}
			}
		}
		if (this.myUsbdevice==null){
			MyLog.log("打印", "匹配设备不成功！",'v',context);
		}
	}

	private void getDeviceInterface() {
		if (this.myUsbdevice != null) {
			this.usbInterface = myUsbdevice.getInterface(0);
			MyLog.log("打印","成功获得设备接口！usbInterface" + usbInterface,'v',context);
			MyLog.log("打印","调用connectUSB完毕！",'v',context);
		} else {
			MyLog.log("打印","未成功获得设备接口！",'v',context);
		}
	}

	private void assignEndpoint() {
		if (usbInterface != null) {
			// If two endpoints share a type and direction, the one at the later index overwrites
			// the earlier one.
			for (int index = 0; index < usbInterface.getEndpointCount(); index++) {
				UsbEndpoint ep = usbInterface.getEndpoint(index);
				MyLog.log("打印","ep.getType()" + ep.getType(),'v',context);
				switch (ep.getType()) {
				case UsbConstants.USB_ENDPOINT_XFER_BULK:
					if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
						this.epBulkOut = ep;
						MyLog.log("打印", "Find the BulkEndpointOut,index:"
								+ index + ",使用端点号：" + epBulkOut.getEndpointNumber(),'v',context);
					} else {
						this.epBulkIn = ep;
						MyLog.log("打印", "Find the BulkEndpointIn:index:" + index
								+ ",使用端点号：" + epBulkIn.getEndpointNumber(),'v',context);
					}
					break;
				case UsbConstants.USB_ENDPOINT_XFER_CONTROL:
					this.epControl = ep;
					MyLog.log("打印","find the ControlEndPoint:index:" + index
							+ "," + epControl.getEndpointNumber(),'v',context);
					break;
				case UsbConstants.USB_ENDPOINT_XFER_INT:
					if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
						epIntEndpointOut = ep;
						MyLog.log("打印", "find the InterruptEndpointOut:index:"
								+ index + ","
								+ epIntEndpointOut.getEndpointNumber(),'v',context);
					}
					if (ep.getDirection() == UsbConstants.USB_DIR_IN) {
						epIntEndpointIn = ep;
						MyLog.log("打印", "find the InterruptEndpointIn:index:"
								+ index + ","
								+ epIntEndpointIn.getEndpointNumber(),'v',context);
					}
					break;

				default:
					break;
				}
			}

		}
	}

	public void openDeviceNew(JSONObject json) {
		// usbInterface is non-null only when a device was matched, so this check also guards
		// myUsbdevice.
		if (usbInterface != null) {
			// requestPermission only shows the prompt and returns at once. hasPermission below
			// reflects the state before the user answers; without a grant the job waits for the
			// answer, and a refusal gets the no-permission message.
			usbManager
					.requestPermission(
							myUsbdevice,
							PendingIntent
									.getBroadcast(
											context,
											0,
											new Intent(
													ACTION_USB_PERMISSION_GRANTED),
											0));			
			MyLog.log("打印","openDeviceNew获取打印权限之后",'v',context);
			if (usbManager.hasPermission(myUsbdevice)) {
				MyLog.log("打印","openDeviceNew获取打印权限",'v',context);
				UsbDeviceConnection conn = null;
				try {
					conn = usbManager.openDevice(myUsbdevice);
					MyLog.log("打印","openDeviceNew获取打印权限，conn=" + conn,'v',context);

					// The true flag asks Android to detach any kernel driver holding the
					// interface. If openDevice returned null, this call throws and the catch
					// reports "500".
					MyLog.log("获取到的连接是否可用", "" + conn.claimInterface(usbInterface,true),'v',context);
					MyLog.log("打印", "内容拼接之前",'v',context);

					System.out.println("---------json.get(\"content\"):" + json.get("content"));

					// Each integer is narrowed with byteValue, which keeps its low eight bits: 27
					// stays 27, and 200 becomes -56, the same byte on the wire. An empty list
					// prints a fixed GBK message instead.
					List<Integer> contentList = (List<Integer>) json.get("content");
					byte[] contentByte;
					if (0 != contentList.size()) {
						contentByte = new byte[contentList.size()];
						for (int index2 = 0; index2 < contentList.size(); index2++) {
							contentByte[index2] = contentList.get(index2).byteValue();
						}
					} else {
						String contentString = "打印内容丢失！";
						contentByte = contentString.getBytes("gbk");
					}
					MyLog.log("打印", "内容拼接之后:\n" + new String(contentByte,"gbk"),'v',context);
					// The timeout grows with the job: 2000 ms plus 10 ms per byte, so 300 bytes
					// allow 5000 ms.
					int timeOut = 2000 + contentByte.length * 10;
					int transferResult = conn.bulkTransfer(epBulkOut, contentByte, contentByte.length, timeOut);
					// bulkTransfer returns the number of bytes written, or a negative value on
					// failure. That integer goes to the callback unchanged, while exceptions send
					// the string "500".
					invoke(transferResult);
				} catch (Exception e) {
					String msg = "500";//500表示打印异常
					MyLog.log("打印", "打印异常" + e.getMessage(),'v',context);
					invoke(msg);
				} finally {
					if (null != conn) {
						conn.close();
					}
				}
			} else {
				MyLog.log("打印", "没有使用usb设备的权限",'v',context);
				// The retry runs this method again with the same json. The refusal path reports
				// the message through invoke.
				UsbPermissionReceiver.waitFor(context, ACTION_USB_PERMISSION_GRANTED,
						() -> openDeviceNew(json), () -> invoke("没有使用usb设备的权限"));
			}
		} else {
			MyLog.log("打印", "openDeviceNew连接设备失败",'v',context);
			invoke("openDeviceNew连接设备失败");
		}
	}

	/**
	 * 打印后回调业务系统
	 */
	public void invoke(Object msg){
		if (callback!=null){
			callback.invoke(msg);
		}
	}
}
