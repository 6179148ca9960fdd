/*
 * Sends a byte array to a network printer on TCP port 9100 in one connection, meant to run on its
 * own thread as a Runnable. run connects and then prints while holding this object's lock. open
 * sets IFOpen, and print writes only when it is true, then closes the stream and the socket in
 * every case. The outcome is reported only through the log and the static msg, which all instances
 * share.
 */
package uni.dcloud.io.usbprinter;

import android.content.Context;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public class NetPrinter implements Runnable {
    public int POS_OPEN_NETPORT;//打开网口
    public boolean IFOpen;//网口打开状态
    /**
     * Static, so the last outcome of any instance overwrites it.
     */
    public static String msg = "";//异常信息
    public OutputStream stream;
    public Socket socket;
    public byte[] content;
    public String url;
    public Context context;
    public int Net_ReceiveTimeout;
    public int connectTimeout;

    public NetPrinter(String url, String timeout, byte[] content, Context context) {
        this.POS_OPEN_NETPORT = 9100;//打开网口
        this.IFOpen = false;//网口打开状态
        // Read timeout in milliseconds; nothing is read from the socket in this class.
        this.Net_ReceiveTimeout = 1500;
        this.connectTimeout = 500;
        this.url = url;
        this.content = content;
        this.context = context;
        // The timeout string is in milliseconds, e.g. "3000"; an unparsable value is printed and
        // leaves the 500 ms default.
        if (timeout != null) {
            try {
                //设置超时时间,需要设置为int类型
                this.connectTimeout = Integer.parseInt(timeout);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void run() {
        // The lock on this keeps two runs of the same instance from interleaving open and print on
        // the shared socket field.
        synchronized (this) {
            this.open(url);
            this.print(content);
        }
    }

    /**
     * 打开网口
     */
    public void open(String ip) {
        // The first open connects directly; later calls close the old socket and connect a new one
        // on the same port.
        if (socket == null) {
            try {
                // 初始化Socket对象，创建连接连接
                MyLog.log("网口打印机", "打印机连接中！", 'v', context);
                InetSocketAddress inetSocketAddress = new InetSocketAddress(ip, POS_OPEN_NETPORT);
                socket = new Socket();
                //设置连接多久退出未响应
                socket.connect(inetSocketAddress, connectTimeout);
                socket.setSoTimeout(Net_ReceiveTimeout);//设置如果获取数据多久退出未响应
                IFOpen = true;
                MyLog.log("网口打印机", "打印机连接成功！", 'v', context);
            } catch (Exception e) {
                msg = "打印机连接失败，请检查打印机IP是否正确！";
                MyLog.log("网口打印机", "打印机连接失败！" + e.getMessage(), 'v', context);
                e.printStackTrace();
                IFOpen = false;
            }
        } else {
            try {
                socket.close();
                // 初始化Socket对象，创对连接连接
                InetSocketAddress inetSocketAddress = new InetSocketAddress(ip, POS_OPEN_NETPORT);
                socket = new Socket();
                //设置连接多久退出未响应
                socket.connect(inetSocketAddress, connectTimeout);
                socket.setSoTimeout(Net_ReceiveTimeout);//设置如果获取数据多久退出未响应
                IFOpen = true;
            } catch (Exception e) {
                msg = "打印机连接失败，请检查打印机IP是否正确！2";
                MyLog.log("网口打印机", "打印机重新连接失败！" + e.getMessage(), 'v', context);
                e.printStackTrace();
                IFOpen = false;
            }
        }
    }

    /**
     * 打印方法
     *
     * @param content 打印字节数组
     */
    public void print(byte[] content) {
        try {
            // When the connection failed, nothing is sent and msg keeps the failure text set by
            // open.
            if (IFOpen) {

                try {
                    //获取输出流
                    stream = socket.getOutputStream();
                    stream.write(content);
                    msg = "打印成功！";
                    MyLog.log("网口打印机", "打印成功！", 'v', context);
                } catch (IOException e) {
                    e.printStackTrace();
                    msg = "打印机打印失败！";
                    MyLog.log("网口打印机", "打印失败！", 'v', context);
                } finally {
                    try {
                        stream.close();
                    } catch (Exception e) {
                        MyLog.log("网口打印机", "stream Close error！", 'v', context);
                        e.printStackTrace();
                    }

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                // Runs whether or not anything was written, so each print needs a fresh connection
                // from open.
                socket.close();
            } catch (Exception e) {
                MyLog.log("网口打印机", "socket Close error！", 'v', context);
                e.printStackTrace();
            }
        }
    }

}
