/*
 * parseMsg finds every field by a fixed offset. It takes the payload length from the array's size
 * rather than from the two length bytes.
 */
package com.rt.printerlibrary.pn10print;

/**
 * One framed reply: 0x02, command, a byte, payload length low and high, the payload, a check
 * byte and 0x03, so the payload length plus 7 bytes in all.
 */
public class MsgData {
    private int msgCmd;
    private int msgEnd;
    private byte[] msgMain;

    public static MsgData parseMsg(byte[] btMsgs) {
        MsgData msgData = new MsgData();
        msgData.msgCmd = btMsgs[1] & 0xFF;
        // A 10-byte frame gives the 3 payload bytes at indexes 5 to 7. An array under 7 bytes
        // makes the length negative, and the copy throws.
        msgData.msgMain = ParseUtil.subByte(btMsgs, 5, btMsgs.length - 7);
        msgData.msgEnd = btMsgs[btMsgs.length - 1] & 0xFF;
        return msgData;
    }

    public int getMsgCmd() {
        return msgCmd;
    }

    public byte[] getMsgMain() {
        return msgMain;
    }

    public int getMsgEnd() {
        return msgEnd;
    }
}
