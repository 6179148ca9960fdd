/*
 * Builds the raw byte commands for the printer as static methods that share no state. Thirteen
 * methods return a new fixed array. Twelve methods' arrays begin with 0x1f 0x42 and are told apart
 * by the third byte, and the setters among them add one or two argument bytes after it. The name
 * and number setters append UTF-8 text through getBytes and byteMerger, and getPrintCmdInit takes
 * its bytes from a Cmd made by EscFactory.
 */
package com.rt.printerlibrary.pn10print;

import com.rt.printerlibrary.cmd.Cmd;
import com.rt.printerlibrary.cmd.EscFactory;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;

public class PrintCmd {

    public static byte[] CleanPrintFlash() {
        byte[] cmdCleanPrintFlash = new byte[]{0x1d, 0x30, 0x01};
        return cmdCleanPrintFlash;
    }

    /**
     * Returns a new array holding bt1 followed by bt2; for example, lengths 3 and 4 give 7, with
     * bt2 starting at index 3. Neither input is changed, and a null input throws
     * NullPointerException when its length is read.
     */
    public static byte[] byteMerger(byte[] bt1, byte[] bt2) {
        byte[] bt3 = new byte[bt1.length + bt2.length];
        System.arraycopy(bt1, 0, bt3, 0, bt1.length);
        System.arraycopy(bt2, 0, bt3, bt1.length, bt2.length);
        return bt3;
    }

    public static byte[] getAllInfo() {
        byte[] cmdAllInfo = new byte[]{0x1f, 0x42, 0x00};
        return cmdAllInfo;
    }

    /**
     * The encoding is fixed to UTF-8, so the text bytes do not depend on the device's default
     * charset.
     */
    public static byte[] getBytes(char[] chars) {
        Charset cs = Charset.forName("UTF-8");
        // The buffer is sized to the input, filled, then flipped so encode reads from index 0 up
        // to the chars written. flip is called through Buffer so the compiled call does not depend
        // on the covariant CharBuffer.flip of newer JDKs. The encoder's array may be longer than
        // what it wrote, so only the bytes up to its limit are returned.
        CharBuffer cb = CharBuffer.allocate(chars.length);
        cb.put(chars);
        ((Buffer) cb).flip();
        ByteBuffer bb = cs.encode(cb);
        return Arrays.copyOf(bb.array(), bb.limit());
    }

    public static byte[] getCmdMode() {
        byte[] cmdMode = new byte[]{0x1f, 0x42, 0x10};
        return cmdMode;
    }

    public static byte[] getDeviceDensity() {
        byte[] cmdDeviceDensity = new byte[]{0x1f, 0x42, 0x0f};
        return cmdDeviceDensity;
    }

    public static byte[] getEquipmentAllInfo() {
        byte[] cmdAllInfo = new byte[]{0x1f, 0x42, 0x02};
        return cmdAllInfo;
    }

    public static byte[] getEquipmentBattery() {
        byte[] cmdAllInfo = new byte[]{0x1f, 0x42, 0x04};
        return cmdAllInfo;
    }

    public static byte[] getEquipmentMAC() {
        byte[] cmdAllInfo = new byte[]{0x1f, 0x42, 0x05};
        return cmdAllInfo;
    }

    public static byte[] getEquipmentPaperStatus() {
        byte[] cmdPaperStatus = new byte[]{0x1f, 0x42, 0x0c};
        return cmdPaperStatus;
    }

    public static byte[] getEquipmentSN() {
        byte[] cmdSn = new byte[]{0x1f, 0x42, 0x06};
        return cmdSn;
    }

    /**
     * Each call makes a new Cmd from EscFactory, runs clear, getHeaderCmd and getAppendCmds on it
     * in that order, and returns what getAppendCmds gives.
     */
    public static byte[] getPrintCmdInit() {
        Cmd cmdFar = new EscFactory().create();
        cmdFar.clear();
        cmdFar.getHeaderCmd();
        byte[] cmdInit = cmdFar.getAppendCmds();
        return cmdInit;
    }

    public static byte[] getPrintDpiType() {
        byte[] cmdPrintDpiType = new byte[]{0x1f, 0x42, 0x0e};
        return cmdPrintDpiType;
    }

    public static byte[] getPrintfLiCheng() {
        byte[] cmdLichengs = new byte[]{0x1f, 0x62, 0x74, 0x01};
        return cmdLichengs;
    }

    public static byte[] getSYSversion() {
        byte[] cmdSysversion = new byte[]{0x1d, 0x49, 0x0a};
        return cmdSysversion;
    }

    public static byte[] setDeviceCloseTime(int time) {
        // time is sent as two bytes, low byte first: 300 (0x012C) gives 0x2C then 0x01. Bits above
        // the lowest 16 are dropped, so 65536 sends 0x00 0x00.
        byte[] cmdDeviceCloseTime = new byte[]{0x1f, 0x42, 0x08, (byte) (time & 0xff),
                (byte) ((time >> 8) & 0xff)};
        return cmdDeviceCloseTime;
    }

    public static byte[] setDeviceDensity(int param) {
        // param is turned into hex text, and that text is parsed as a decimal byte: 9 gives 9, and
        // 16 gives "10" and so 10. Ten gives "a", and parseByte throws NumberFormatException.
        byte[] cmdDeviceDensity = new byte[]{0x1f, 0x42, 0x07, Byte.parseByte(Integer.toHexString(param))};
        return cmdDeviceDensity;
    }

    public static byte[] setEquipmentName(String shortname, String name) {
        byte[] cmdName = new byte[]{0x1f, 0x53, 0x01};
        char[] cname = name.toCharArray();
        // No separator or length is written between the header, shortname and name, so the bytes
        // form one unbroken run of UTF-8.
        cmdName = byteMerger(cmdName, PrintCmd.getBytes(shortname.toCharArray()));
        cmdName = byteMerger(cmdName, PrintCmd.getBytes(cname));
        return cmdName;
    }

    public static byte[] setEquipmentNo(String equipmentNo) {
        // The fixed six-byte prefix is followed directly by the UTF-8 bytes of equipmentNo.
        byte[] cmdEquipmentNo = new byte[]{0x1f, 0x53, 0x02, 0x31, 0x30, 0x00};
        char[] cno = equipmentNo.toCharArray();
        cmdEquipmentNo = byteMerger(cmdEquipmentNo, PrintCmd.getBytes(cno));
        return cmdEquipmentNo;
    }

    public static byte[] setLinghtSwitch(int param) {
        // This uses the same conversion as setDeviceDensity, so only values whose hex form is all
        // digits and reads as at most 127 in decimal get through.
        byte[] cmdLightSwitch = new byte[]{0x1f, 0x42, 0x03, Byte.parseByte(Integer.toHexString(param))};
        return cmdLightSwitch;
    }

    public static byte[] setPrintSelf() {
        byte[] cmdPrintself = new byte[]{0x12, 0x54};
        return cmdPrintself;
    }
}
