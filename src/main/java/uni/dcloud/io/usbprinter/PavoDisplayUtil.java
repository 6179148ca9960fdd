/*
 * Shows a price on a customer display over a serial port, doing all its work in the constructor.
 * It reads "price" and "type", strips their whitespace, normalizes the price to two decimals and
 * left-pads it to 9 characters. Then it appends a 4-byte command whose third byte depends on the
 * type, and sends the bytes through the SerialPortUtil singleton. Errors go to the callback, and
 * on any error the serial port is closed.
 */
package uni.dcloud.io.usbprinter;

import android.content.Context;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.bridge.JSCallback;

import java.math.BigDecimal;

public class PavoDisplayUtil {
    private Context context;
    private JSCallback callback;
    private JSONObject json;

    public PavoDisplayUtil(Context context,JSCallback callback,JSONObject json){
        this.context = context;
        this.callback = callback;
        this.json = json;
        SerialPortUtil ser= null;
        try {
            ser = SerialPortUtil.getInstance();
            // b[3] is never set and stays 0.
            byte[] b = new byte[4];
            b[0] = 0x1B;
            b[1] = 0x73;
            String priceStr="0.00";
            String myPrice= json.get("price").toString();
            String myType = json.get("type").toString();
            // "\\s*" removes all whitespace, so " 12.5 " becomes "12.5".
            myPrice = myPrice.replaceAll("\\s*","");
            myType = myType.replaceAll("\\s*","");
            try {
                new BigDecimal(myPrice);

            }catch (Exception e){
                // An unparsable price is reported through the callback and then shown as 0.00.
                invoke(e.getMessage());
                myPrice = "0.00";
            }
            // "12" becomes "12.00". A fraction shorter than 2 digits is padded with "0", e.g.
            // "12.5" becomes "12.50" and "12." becomes "12.00"; a longer one is kept.
            if (myPrice.indexOf(".")== -1){
                priceStr = myPrice+".00";
            }else{

                // The -1 limit keeps the empty part after a trailing dot, so "12." splits into
                // "12" and "" instead of failing on allinfo[1].
                String[] allinfo = myPrice.split("\\.", -1);
                while(allinfo[1].length()<2){
                    allinfo[1] = allinfo[1]+"0";
                }
                priceStr = allinfo[0]+"."+allinfo[1];
            }
            if("price".equalsIgnoreCase(myType)){
                b[2] = 0x31;//单价，右侧显示单价
            }else if("total".equalsIgnoreCase(myType)){
                b[2] = 0x32;//总计，左侧显示总品种，右侧显示总价格
            }else if("receive".equalsIgnoreCase(myType)){
                b[2] = 0x33;//实收，左侧显示微信
            }else if("change".equalsIgnoreCase(myType)){
                b[2] = 0x34;//找零，左侧显示支付宝
            }else{
                b[2] = 0x30;//默认显示价格
            }

            if("".equals(priceStr)||priceStr==null){
                priceStr = "0.00";
            }
            // Pads on the left, e.g. "12.50" becomes "    12.50"; a longer string is sent as is.
            while (priceStr.length()<9) {
                priceStr = " " + priceStr;
            }
            byte[] a = priceStr.getBytes();
            // Price bytes come first and the 4 command bytes after, e.g. 9 + 4 = 13 bytes for a
            // padded price.
            byte[] allb = new byte[a.length+b.length];
            System.arraycopy(a, 0, allb, 0, a.length);
            System.arraycopy(b, 0, allb, a.length, b.length);
            ser.sendBuffer(allb);
        } catch (Exception e) {
            e.printStackTrace();
            invoke(e.getMessage());
            // The port is closed only on failure; a successful send leaves the singleton's port
            // open.
            if(ser!=null) {
                ser.closeSerialPort();
            }
        }
    }
    /**
     * 方法公用
     * @param object
     */
    public void invoke(Object object) {
        if (callback != null) callback.invoke(object);
    }

}
