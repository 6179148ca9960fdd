/*
 * Reads a system upgrade file from disk and sends it to a printer behind a six-byte header: 0x1F,
 * a command letter, then the file length as four big-endian bytes. The first overload cuts only
 * the file into 256-byte packets and hands header and packets to RTPrintHelper.startUpdata. The
 * second builds header plus file as one buffer and writes it straight to the given RTPrinter in
 * 1024-byte slices. One lazily created instance is shared through getInstance.
 */
package com.rt.printerlibrary.pn10print;

import android.text.TextUtils;
import android.util.Log;

import com.rt.printerlibrary.printer.RTPrinter;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class UpSystemVersionUtils {

    /**
     * Volatile so that the double-checked locking in getInstance never hands out a partly
     * constructed instance.
     */
    private static volatile UpSystemVersionUtils instance;

    private UpSystemVersionUtils(){

    }
    /**
     * Copies in 4 KB chunks until read returns -1; the stream is left open for the caller to
     * close.
     */
    private byte[] readStream(InputStream is) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buff = new byte[1024 * 4] ;
        int len;
        while((len=is.read(buff))!=-1){
            bo.write(buff,0,len);
        }
        bo.flush();
        return bo.toByteArray();
    }

    private byte[] readFile(String path) throws IOException {
        InputStream is = new FileInputStream(path);
        byte[] b = readStream(is);
        // Reached only if readStream succeeds; on an IOException the stream is not closed here and
        // the exception propagates.
        is.close();
        return b;
    }

    /**
     * The outer check skips locking once the instance exists; the inner check stops two threads
     * that both passed the outer check from each constructing one.
     */
    public static UpSystemVersionUtils getInstance(){
        if(instance==null){
            synchronized (UpSystemVersionUtils.class){
                if(instance==null){
                    instance = new UpSystemVersionUtils();
                }
            }
        }
        return instance;
    }

    public void sendFileToPrinter(String filePath,IUpdateSystemListen callback){
        // An empty path or missing callback returns before updataStart; failure is reported only
        // when a callback exists.
        if(TextUtils.isEmpty(filePath)||callback==null){
            if(callback!=null) callback.updataFail();
            return;
        }
        callback.updataStart();
        try {
            byte[] file = readFile(filePath);
            final int UPDATA_SIZE = 256;
            //查看文件长度
            int fileLength = file.length;
            Log.i("rongtaPrint","sendFileToPrinter:"+fileLength);
            byte[] command = new byte[6];
            command[0] = (byte) 0x1F;
            command[1] = (byte) 'I';
            // For a 1000-byte file, bytes 2 to 5 are 00 00 03 E8.
            command[2] = (byte) (fileLength >>24&0xff);
            command[3] = (byte) (fileLength >>16&0xff);
            command[4] = (byte) (fileLength >>8&0xff);
            command[5] = (byte) (fileLength &0xff);
            List<byte[]> dataList = new ArrayList<>();
            // For 600 bytes: divisor 2, remainder 88, giving packets of 256, 256 and 88. With a
            // zero remainder an empty final packet is still added.
            int divisor = fileLength/UPDATA_SIZE;//商
            int remainder = fileLength%UPDATA_SIZE;//余数
            //商，文件按每256个字节分为一包，加入队列
            for (int i = 0; i < divisor; i++) {
                byte[] bytes = new byte[UPDATA_SIZE];
                for (int j = 0; j < UPDATA_SIZE; j++) {
                    bytes[j] = file[i * UPDATA_SIZE + j];
                }
                dataList.add(bytes);
            }
            byte[] remainderBytes = new byte[remainder];//余数部分，当余数为0时，remainderBytes也为空
            for (int i = 0; i < remainder; i++) {
                remainderBytes[i] = file[divisor * UPDATA_SIZE + i];
            }
            dataList.add(remainderBytes);
            RTPrintHelper.getInstance().startUpdata(command,dataList,callback);
        } catch (IOException e) {
            // A read failure here is reported through RTPrintHelper.updataFail, not directly
            // through the callback.
            RTPrintHelper.getInstance().updataFail();
            e.printStackTrace();
        }
    }

    /***
     *
     * 发送系统升级文件
     * @param filePath
     */
    public void sendFileToPrinter(String filePath, RTPrinter rtPrinter, IUpdateSystemListen callback){
        if(TextUtils.isEmpty(filePath)||callback==null){
            if(callback!=null) callback.updataFail();
            return;
        }
        callback.updataStart();
        try {
            byte[] file = readFile(filePath);
            final int UPDATA_SIZE = 1024;
            //查看文件长度
            int fileLength = file.length;
            Log.i("rongtaPrint","sendFileToPrinter:"+fileLength);
            // For a 2042-byte file, cmdSumLen is 2048: two full 1024-byte slices, remainder 0, so
            // the final write sends an empty array.
            int cmdSumLen = fileLength+6; //加了6个字节头文件

            byte[] command = new byte[6+fileLength];
            command[0] = (byte) 0x1F;
            command[1] = (byte) 'u';
            command[2] = (byte) (fileLength >>24&0xff);
            command[3] = (byte) (fileLength >>16&0xff);
            command[4] = (byte) (fileLength >>8&0xff);
            command[5] = (byte) (fileLength &0xff);
            for (int j = 0; j < fileLength; j++) {
                command[j+6] = file[j];
            }

            int divisor = cmdSumLen/UPDATA_SIZE;//商
            int remainder = cmdSumLen%UPDATA_SIZE;//余数
            //商，命令按每1024个字节分为一包，逐包发送
            for (int i = 0; i < divisor; i++) {
                byte[] bytes = new byte[UPDATA_SIZE];
                for (int j = 0; j < UPDATA_SIZE; j++) {
                    bytes[j] = command[i * UPDATA_SIZE + j];
                }

                rtPrinter.writeMsg(bytes);
                // Pauses 20 ms after each full slice; an interruption during the sleep ends the
                // transfer as a failure.
                Thread.sleep(20);
            }
            byte[] remainderBytes = new byte[remainder];//余数部分，当余数为0时，remainderBytes也为空
            for (int i = 0; i < remainder; i++) {
                remainderBytes[i] = command[divisor * UPDATA_SIZE + i];
            }
            Log.i("rongtaPrint","cmdSumLen:"+(divisor * UPDATA_SIZE+remainder));
            rtPrinter.writeMsg(remainderBytes);
            // Called once the last write returns; no reply from the printer is read before
            // reporting completion.
            callback.updataComplete();
        } catch (IOException e) {
            callback.updataFail();
            e.printStackTrace();
        } catch (InterruptedException e) {
            callback.updataFail();
            e.printStackTrace();
        }

    }
}
