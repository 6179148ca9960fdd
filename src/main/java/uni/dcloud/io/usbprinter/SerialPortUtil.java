/*
 * Opens /dev/ttyS1 at 2400 baud as one lazily created shared instance. A background ReadThread
 * passes incoming bytes to a listener, and sendCmds and sendBuffer write out. closeSerialPort
 * stops the reader, closes the port and streams, and clears the shared instance so the next
 * getInstance opens the port again.
 */
package uni.dcloud.io.usbprinter;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SerialPortUtil {

    private String TAG = "SerialPortUtil";
    private SerialPort mSerialPort;

    private OutputStream mOutputStream ;
    private InputStream mInputStream;
    private ReadThread mReadThread;

    private static SerialPortUtil portUtil;

    private String path = "/dev/ttyS1";
    private int baudrate = 2400;

    private OnDataReceiveListener onDataReceiveListener =null;

    private boolean isStop = false;



    public void setOnDataReceiveListener(
            OnDataReceiveListener dataReceiveListener) {
        onDataReceiveListener = dataReceiveListener;
    }

    public static SerialPortUtil getInstance(){
        if (portUtil == null ){
            portUtil = new SerialPortUtil();
            portUtil.onCreate();
        }
        return portUtil;
    }
    public void onCreate(){
        try{
            // A failure here is only printed. The streams stay null, so both send methods then
            // return false and no reader thread runs.
            mSerialPort = new SerialPort(new File(path), baudrate);
            mOutputStream = mSerialPort.getOutputStream();
            mInputStream = mSerialPort.getInputStream();
            mReadThread = new ReadThread();
            mReadThread.start();
            isStop = false;

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public boolean sendCmds(String str) {
        boolean result = true;
        // The bytes come from the platform default charset.
        byte[] mBuffer = str.getBytes();
        try {
            if (mOutputStream != null) {
                mOutputStream.write(mBuffer);
            } else {
                result = false;
            }
        } catch (IOException e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    public boolean sendBuffer(byte[] mBuffer) {
        boolean result = true;
        try {
            if (mOutputStream != null) {
                Log.e("aa","执行写方法");
                // The byte 0x0C is written ahead of every buffer, so each call sends one byte more
                // than mBuffer holds.
                mOutputStream.write(0x0C);
                mOutputStream.write(mBuffer);
            } else {
                result = false;
            }
        } catch (IOException e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    public void closeSerialPort(){
        try{
            if (mReadThread != null){
                mReadThread.interrupt();
            }
            if (mSerialPort != null){
                mSerialPort.close();
            }
            if (mInputStream != null){
                mInputStream.close();
            }
            if (mOutputStream != null){
                mOutputStream.close();
            }
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            // These run even when a close throws, so the next getInstance starts with a new
            // instance.
            portUtil = null;
            isStop = true;
        }
    }


    private class ReadThread extends Thread{
        @Override
        public void run() {
            super.run();
            while (!isStop && !isInterrupted()){
                try {
                    if (mInputStream == null) {
                        return;
                    }
                    // A new 512-byte array is made on each pass, so a listener may keep it. Only
                    // its first size bytes are valid.
                    byte[] buffer = new byte[512];
                    int size = mInputStream.read(buffer);
                    if (size > 0) {
                        Log.e("msg", new String(buffer, 0, size));
                        if (onDataReceiveListener != null) {
                            onDataReceiveListener.onDataReceive(buffer, size);
                        }
                    }
                    // Any exception ends the thread. This includes the InterruptedException that
                    // this sleep throws after closeSerialPort interrupts it, and a read on a
                    // closed stream.
                    Thread.sleep(10);
                }catch (Exception e){
                    e.printStackTrace();
                    return;
                }
            }
        }
    }

    public interface OnDataReceiveListener{
        public void onDataReceive(byte[] buffer, int size);
    }

}
