/*
 * Drives one Bluetooth printer connection through a lazily created singleton. connectDev builds
 * the RTPrinter and starts the connection, and addPrinterObserver records the result, clears the
 * handshake and asks for the command mode. printerReadMsgCallback treats the first reply as the
 * mode answer; later replies go either through frame reassembly (parsePackage, parseMsg) or
 * straight to parseLegacyMsg, where the shared static oprtetype set by the most recent query
 * decides how bytes are decoded. Bitmap printing turns the image into compressed chunks, sends a
 * header, polls for a ready reply and then streams one chunk per 50 ms tick. Firmware updates send
 * a header and chunk 0, then send each further chunk when the printer acknowledges the previous
 * index, while timeout runnables on the same Handler fail the update if acknowledgements stop.
 */
package com.rt.printerlibrary.pn10print;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.rt.printerlibrary.bean.BluetoothEdrConfigBean;
import com.rt.printerlibrary.cmd.Cmd;
import com.rt.printerlibrary.cmd.EscFactory;
import com.rt.printerlibrary.connect.PrinterInterface;
import com.rt.printerlibrary.enumerate.BmpPrintMode;
import com.rt.printerlibrary.enumerate.ESCFontTypeEnum;
import com.rt.printerlibrary.exception.SdkException;
import com.rt.printerlibrary.factory.connect.BluetoothFactory;
import com.rt.printerlibrary.factory.printer.PinPrinterFactory;
import com.rt.printerlibrary.printer.RTPrinter;
import com.rt.printerlibrary.setting.BitmapSetting;
import com.rt.printerlibrary.setting.CommonSetting;
import com.rt.printerlibrary.setting.TextSetting;
import com.rt.printerlibrary.utils.BitmapUtil;
import com.rt.printerlibrary.utils.FuncUtils;
import com.rt.printerlibrary.utils.Pn10CompressPicUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RTPrintHelper {
    /**
     * Most logging in the parse and update paths is gated by logEnabled, which starts false; the
     * Log.i calls in parseMsg, parseMode and the MAC branch run regardless.
     */
    String logTag = "rongtaPrintH";
    boolean logEnabled = false;
    /**
     * Reset to 0 by connectDev; a state-0 report raises it to 1, so connectDevFail fires at most
     * once per connect attempt.
     */
    private int connectFailCount = 0;
    /**
     * These static device fields hold defaults until a reply overwrites them: connecting copies
     * the Bluetooth name and address, and the info parsers replace serial, battery, version,
     * density and auto-close values.
     */
    public static String device_name = "Q1";
    public static String device_mac;

    RTPrinter printer;
    Activity activity;
    IPrintPaperStatus paperStatusListener;
    private IPrintInfo printInfoListener;
    private IPrintAllInfo allInfoListener;
    IUpdateSystemListen updateListener;

    public static boolean isConnected;

    public static String device_mode;
    public static String device_sn = "123456";
    public static String device_batvol = "94";
    public static String device_version = "1.1.10";
    public static String device_density = "适中";
    /**
     * The parsers divide the printer's raw close-time value by 60 and setDeviceCloseTime
     * multiplies by 60 before sending, so this field is in sixtieths of the printer's unit.
     */
    public static int AutoCloseTime = 5;
    public static int AutoCloseSwitch = 1;
    public static int AutoPrint;
    /**
     * Written as parsed decimal text by parseAllInfo and as a raw signed byte by
     * parseEquipmentAllInfo.
     */
    public static int CurrentDensity = 1;
    public static String device_twoname = "Q1";
    public static String device_address;

    // 文件更新
    private int err_package_size = 1;
    /**
     * Supplied by startUpdata; sendUpdateChunk sends element index and treats index equal to the
     * size as completion.
     */
    private List<byte[]> updateChunks;

    /**
     * Static and shared: each query method sets it before writing its command, and parseLegacyMsg
     * reads it to choose the decoder, so a reply is read according to whichever query was issued
     * last.
     */
    public static OPERTETYPE oprtetype = OPERTETYPE.OPETATE_PRINT;
    /**
     * Volatile so the double-checked locking in getInstance publishes a fully constructed instance
     * to other threads.
     */
    private static volatile RTPrintHelper instance;

    /**
     * Replaced by prepareBitmapPrint; sendDataChunk sends the element at its index and treats
     * index equal to the size as the end of data.
     */
    ArrayList<byte[]> printDataChunks = new ArrayList<byte[]>();
    private int retryLimit = 10;
    /**
     * Shared counter for headUpRunnable and printWaitRunnable; resetPrintState, resetUpdateState
     * and the acknowledgement of update index 0 reset it.
     */
    int retryCount = 0;
    /**
     * Base period for the timeout runnables: updateTimeoutRunnable fails after more than 3500 ms
     * (1000 + 2500) without an acknowledgement, statusReleaseRunnable disconnects after more than
     * 2500 ms (1000 * 2 + 500) without a status report.
     */
    final static int retryDelayMs = 1000;
    /**
     * Gap between print chunks: the chunk sender posts msgSendChunk every 50 ms.
     */
    final static int pollIntervalMs = 50;
    /**
     * The message codes handled by handler.
     */
    private final int msgSendChunk = 1;
    private final int msgUpdateFail = 2;
    private final int msgPrintEnd = 3;
    private final int msgWaitPrintReady = 4;
    private final int msgStopSending = 5;
    private final int msgPrintSuccess = 6;
    private final int msgDisconnect = 7;
    private final int msgSendUpdateChunk = 8;

    /**
     * Set by the OPETATE_PRINT branch of parseLegacyMsg when a single 0xC0 byte arrives while
     * sendIndex is 0; printWaitRunnable polls it before starting the chunk loop.
     */
    boolean printCompleteFlag = false;

    IPrintConnectStatus connectStatusListener;

    BluetoothDevice bluetoothDevice;

    /**
     * Index of the next print chunk; msgSendChunk passes it to sendDataChunk and then increments
     * it. escDotPicPrint sets it to the chunk count, which also stops the OPETATE_PRINT ready
     * check (sendIndex == 0) from matching.
     */
    int sendIndex = 0;

    private int printedCount = 0;
    private int lastIndex = -1;
    /**
     * Copied from the chunk list size in resetPrintState; prepareBitmapPrint sends the header only
     * when it is above zero.
     */
    private int totalChunks = 0;

    private boolean updateActive = false;
    /**
     * True from resetUpdateState until stopUpdate or a new connection; while true, a
     * PAGER_STATUS_255 report starts statusReleaseRunnable.
     */
    boolean updateInProgress = false;

    /**
     * Set to the acknowledged index plus one, so msgSendUpdateChunk sends the chunk after the one
     * the printer confirmed.
     */
    int updateIndex = 0;
    /**
     * Refreshed on each acknowledgement that is not the second-to-last; updateTimeoutRunnable
     * measures silence from it.
     */
    long lastUpdateTime = 0;


    /**
     * Suppresses repeated progress callbacks; resetUpdateState sets it to 0, so chunk 0 (progress
     * 0) fires no callback.
     */
    private int lastProgress = 1;

    public static String SP_EQUITMENT_CONNECT = "SP_EQUITMENT_CONNECT";

    /**
     * Static print width in dots: parseDpiType sets 576 when the DPI byte is 1 and 384 otherwise.
     * It limits simplePrint and the ESC bitmap width and is passed to chunk conversion.
     */
    private static int printWidthDots = 576;
    /**
     * Computed by setPreBitmapLength and only read through getmPrePrintLength.
     */
    private int prePrintLength = 0;
    /**
     * Line feeds written after each copy's end command and after the ESC bitmap jobs;
     * setFeedNumber changes it.
     */
    int feedLineCount = 4;
    /**
     * Number of msgPrintEnd messages escDotPicPrint posts.
     */
    private int copies = 1;
    /**
     * Starts at 300 and parseDpiType overwrites it with byte 3 of the DPI reply.
     */
    private int printDpiType = 300;

    private int paperStatus = 0;
    /**
     * -1 until the first reply after a handshake reset; 1 routes replies to parseLegacyMsg, 2
     * routes them through parsePackage.
     */
    private int cmdMode = -1;
    /**
     * Cleared on connect and on loss of connection so the next reply is taken as the answer to
     * getCmdMode.
     */
    boolean handshakeDone = false;
    /**
     * These three keep their defaults until parseMode reads a reply with at least three
     * comma-separated parts.
     */
    private String protocolVersion = "V02";
    private String modelName = "PN12";
    private String hardwareVersion = "HW02";
    /**
     * Reassembly state: pendingPackage holds an incomplete frame, msgLength the expected frame
     * size, and waitingSubpackage whether a following fragment should be appended.
     */
    byte[] pendingPackage = null;
    private int msgLength = 0;
    boolean waitingSubpackage = false;
    /**
     * Compared with the text of command-125 frames in parseMsg; an exact match triggers a
     * disconnect.
     */
    private String bleDisconnectCmd = "RTCMD:BLE-DISCONNECT";

    /**
     * Widens a signed byte to 0..255 so comparisons against values such as 0xAA or 0xC0 work;
     * (byte) 0xAA is -86 before widening.
     */
    private final int unsignedByte(byte b) {
        return b & 0xFF;
    }

    // 发送打印文件
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case msgSendChunk: // 启动发送
                    try {
                        // Post-increment: this tick sends the chunk at sendIndex and the next tick
                        // sends the following one; a failure posts msgStopSending to end the 50 ms
                        // loop.
                        sendDataChunk(sendIndex++);
                    } catch (SdkException e) {
                        handler.sendEmptyMessage(msgStopSending);
                        e.printStackTrace();
                    }
                    break;
                case msgUpdateFail:
                    // Cancels the update timers before telling the listener, so no timer fires a
                    // second failure afterwards.
                    stopUpdate();
                    if (updateListener != null)
                        updateListener.updataFail();
                    break;
                case msgPrintEnd: // 打印结束指令
                    try {
                        // Sent once per copy: the compressed-image end command followed by
                        // feedLineCount line feeds.
                        printer.writeMsg(Pn10CompressPicUtils.getInstance().getEndCmd());
                        if (printer != null) {

                            printer.writeMsg(getFeedBytes(feedLineCount));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case msgWaitPrintReady:
                    // Starts polling printCompleteFlag every 100 ms; chunks are sent only once the
                    // printer's ready reply arrives.
                    handler.post(printWaitRunnable);
                    break;
                case msgStopSending:
                    // Stops only the chunk loop; printWaitRunnable and already queued msgSendChunk
                    // messages are not touched.
                    handler.removeCallbacks(sendChunkRunnable);
                    break;
                case msgPrintSuccess: // 打印成功
                    handler.removeCallbacks(sendChunkRunnable);
                    if (paperStatusListener != null)
                        paperStatusListener.opetate_print_complate(true);
                    break;
                case msgDisconnect:
                    disconnectPrinter();
                    break;
                case msgSendUpdateChunk: // 发送升级数据
                    try {
                        // Post-increment as for print chunks; any exception ends in msgUpdateFail.
                        sendUpdateChunk(updateIndex++);
                    } catch (Exception e) {
                        handler.sendEmptyMessage(msgUpdateFail);
                        e.printStackTrace();
                    }
                    break;
            }
        }
    };

    final void disconnectPrinter() {
        if (printer != null) {
            printer.disConnect();
        }
    }

    /**
     * Sends chunk index and reports index * 100 / size only when that value changes; index equal
     * to the size reports 100, stops the timers and calls updataComplete, and larger indexes do
     * nothing. Example: with 50 chunks, index 10 reports 20 and index 11 reports 22.
     */
    private void sendUpdateChunk(int index) {
        try {
            if (logEnabled)
                Log.i(logTag, "updataSYS: index=" + index);
            if (index < updateChunks.size()) {
                printer.writeMsg(updateChunks.get(index));
                if (updateListener != null) {
                    int progress = index * 100 / updateChunks.size();
                    if (progress != lastProgress) updateListener.updataProgress(progress);
                    lastProgress = progress;
                }
            } else if (index == updateChunks.size()) {
                // 100% 的进度更新
                if (updateListener != null) updateListener.updataProgress(100);
                stopUpdate();
                if (updateListener != null) updateListener.updataComplete();
            }
        } catch (Exception e) {
            if (logEnabled)
                Log.i(logTag, "updataSYS: Exception");
            handler.sendEmptyMessage(msgUpdateFail);
            e.printStackTrace();
        }
    }

    /**
     * Clears the update flag and cancels the first-acknowledgement wait, the acknowledgement
     * timeout and the status release timer.
     */
    final void stopUpdate() {
        updateInProgress = false;
        handler.removeCallbacks(headUpRunnable);
        removeUpdateTimeout();
        removeStatusReleaseCallback();
    }

    public void updataFail() {
        handler.sendEmptyMessage(msgUpdateFail);
    }

    /**
     * Index -1 writes the ESC header, centred alignment and the compressed-image head command and
     * stamps lastInitTime. Indexes below the chunk count write one chunk each. The index equal to
     * the count stops the chunk loop and ready poll, reports the data as sent and calls
     * escDotPicPrint to post the end command for each copy.
     */
    private void sendDataChunk(int index) throws SdkException {
        // A fresh Cmd per call, so appended commands never carry over into the next chunk's write.
        Cmd cmd = new EscFactory().create();
        if (index == -1) {
            cmd.append(cmd.getHeaderCmd());
            CommonSetting commSet = new CommonSetting();
            commSet.setAlign(1);
            cmd.append(cmd.getCommonSettingCmd(commSet));
            cmd.append(Pn10CompressPicUtils.getInstance().getHeadCmd());
            printer.writeMsg(cmd.getAppendCmds());
            lastInitTime = System.currentTimeMillis();
        } else {
            try {
                if (index < printDataChunks.size()) {
                    cmd.append(printDataChunks.get(index));
                    printer.writeMsg(cmd.getAppendCmds());
                } else if (index == printDataChunks.size()) {
                    handler.removeCallbacks(sendChunkRunnable);
                    if (printWaitRunnable != null) {
                        handler.removeCallbacks(printWaitRunnable);
                    }
                    if (paperStatusListener != null) {
                        paperStatusListener.opetate_print_data_send_complate(true);
                    }
                    escDotPicPrint();
                }
            } catch (Exception e) {
                handler.sendEmptyMessage(msgStopSending);
                e.printStackTrace();
            }
        }
    }

    final void removeUpdateTimeout() {
        if (updateTimeoutRunnable != null) {
            handler.removeCallbacks(updateTimeoutRunnable);
        }
    }

    final void removeStatusReleaseCallback() {
        if (statusReleaseRunnable != null) {
            handler.removeCallbacks(statusReleaseRunnable);
        }
    }

    /**
     * Each runnable below is built in the instance initializer and re-posts itself on handler
     * until its limit or condition is met; removeCallbacks is the only other way to stop it.
     */
    Runnable headUpRunnable;
    Runnable updateTimeoutRunnable;
    Runnable printWaitRunnable;
    Runnable sendChunkRunnable;
    Runnable statusReleaseRunnable;
    private Runnable packageTimeoutRunnable;
    /**
     * Set when a partial frame is stored; packageTimeoutRunnable measures its age from here.
     */
    long packageStartTime = 0;

    // 超时检测与数据发送任务
    {
        // Waits for the acknowledgement of update index 0: re-posts every 100 ms and after 300
        // ticks, about 30 s, fails the update; parseLegacyMsg removes it when index 0 is
        // acknowledged.
        headUpRunnable = new Runnable() {
            @Override
            public void run() {
                retryCount++;
                if (retryCount > 300) {
                    if (logEnabled)
                        Log.i(logTag, "updataSYS: headRunnableUp" + retryCount);
                    handler.removeCallbacks(headUpRunnable);
                    handler.sendEmptyMessage(msgUpdateFail);
                } else handler.postDelayed(headUpRunnable, 100);
            }
        };
        // Re-checks every 1000 ms; once more than 3500 ms have passed since lastUpdateTime it
        // posts msgUpdateFail, zeroes the stamp and stops re-posting.
        updateTimeoutRunnable = new Runnable() {
            @Override
            public void run() {
                long diff = System.currentTimeMillis() - lastUpdateTime;
                if (diff > retryDelayMs + 2500) {
                    if (logEnabled)
                        Log.i(logTag, "updataTimeRunnable: ");
                    handler.sendEmptyMessage(msgUpdateFail);
                    lastUpdateTime = 0;
                } else handler.postDelayed(updateTimeoutRunnable, retryDelayMs);
            }
        };
        // Polls every 100 ms; when printCompleteFlag is set it resets the counter and
        // setSendIndex(0) starts the chunk loop at chunk 0. After 200 polls, about 20 s, it gives
        // up with msgStopSending.
        printWaitRunnable = new Runnable() {
            @Override
            public void run() {
                retryCount++;
                if (retryCount > 200) {
                    handler.removeCallbacks(printWaitRunnable);
                    handler.sendEmptyMessage(msgStopSending);
                    return;
                }
                if (printCompleteFlag) {
                    handler.removeCallbacks(printWaitRunnable);
                    setSendIndex(0);
                    retryCount = 0;
                } else {
                    handler.postDelayed(printWaitRunnable, 100);
                }
            }
        };
        // 开始发送命令
        sendChunkRunnable = new Runnable() {
            @Override
            public void run() {
                // Each tick queues one msgSendChunk and re-posts itself 50 ms later, so chunks
                // leave at a fixed pace without per-chunk acknowledgement.
                handler.sendEmptyMessage(msgSendChunk);
                handler.postDelayed(sendChunkRunnable, pollIntervalMs);
            }
        };
        // Started by a PAGER_STATUS_255 report during an update; each newer report refreshes
        // paperStatusTime. If more than 2500 ms pass without one, it posts msgDisconnect and
        // stops.
        statusReleaseRunnable = new Runnable() {
            @Override
            public void run() {
                if (logEnabled) {
                    Log.i(logTag, "rlpaperStatusRelease: ");
                }
                long diff = System.currentTimeMillis() - paperStatusTime;
                if (diff > retryDelayMs * 2 + 500) {
                    handler.sendEmptyMessage(msgDisconnect);
                    removeStatusReleaseCallback();
                    paperStatusTime = 0;
                } else {
                    handler.postDelayed(statusReleaseRunnable, retryDelayMs);
                }
            }
        };
        // Ages out a partial frame: it runs immediately, then at about 1000 ms and 2000 ms; at the
        // 2000 ms check (over 1500) it clears waitingSubpackage, so later fragments are ignored
        // until a frame starting with 2 arrives.
        packageTimeoutRunnable = new Runnable() {
            @Override
            public void run() {
                if (logEnabled) {
                    Log.i(logTag, "packageRunnable: ");
                }
                long diff = System.currentTimeMillis() - packageStartTime;
                if (diff > 1500) {
                    removeStatusReleaseCallback();
                    packageStartTime = 0;
                    waitingSubpackage = false;
                } else {
                    handler.postDelayed(packageTimeoutRunnable, retryDelayMs);
                }
            }
        };
    }

    /**
     * Double-checked locking: the lock is taken only while no instance exists, and the second
     * check stops two racing callers from both constructing one.
     */
    public static RTPrintHelper getInstance() {
        if (instance == null) {
            synchronized (RTPrintHelper.class) {
                if (instance == null) {
                    instance = new RTPrintHelper();
                }
            }
        }
        return instance;
    }

    private RTPrintHelper() {
        // isConnected is static, so creating the singleton resets it.
        isConnected = false;
    }

    /**
     * State 0 reports a failed or lost connection: connectDevFail fires once per connectDev call
     * and, if connected, the printer reference and handshake are cleared. State 1 is ignored while
     * already connected; otherwise the UI-thread block records the device and asks for the command
     * mode. Other states do nothing.
     */
    public void addPrinterObserver(Activity activity, PrinterInterface printerInterface, int deviceState) {
        this.activity = activity;
        if (deviceState == 0) {
            if (connectStatusListener != null) {
                if (connectFailCount == 0) {
                    connectFailCount += 1;
                    connectStatusListener.connectDevFail();
                }
            }
            if (isConnected) {
                isConnected = false;
                setRtPrinter(null);
                handshakeDone = false;
            }
        } else if (deviceState == 1) {
            if (isConnected) {
                return;
            }
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The device comes from connectDev; without it, a state-1 report changes
                    // nothing and isConnected stays false.
                    if (bluetoothDevice != null) {
                        isConnected = true;
                        RTPrintHelper.this.setRtPrinter(RTPrintHelper.this.printer);
                        updateInProgress = false;
                        device_mac = device_address = bluetoothDevice.getAddress();
                        device_twoname = device_name = bluetoothDevice.getName();
                        handshakeDone = false;
                        // Runs after handshakeDone is cleared, so the printer's next reply is
                        // taken as the mode answer in printerReadMsgCallback.
                        getCmdMode();
                        if (connectStatusListener != null) {
                            connectStatusListener.connectDevSuccess();
                        }
                        // Appends on every successful connection, so the list grows by four each
                        // time; indexes 0 to 3 still reach the same matrices in this order.
                        initColorMatrices();
                    }
                }
            });
            return;
        }
    }

    List<float[]> colormatrix = new ArrayList<>();

    /**
     * The order here defines the colorType values used by toCoverColorArrayImage.
     */
    final void initColorMatrices() {
        colormatrix.add(ColormatrixUtil.colormatrix_danya);
        colormatrix.add(ColormatrixUtil.colormatrix_complex);
        colormatrix.add(ColormatrixUtil.colormatrix_huidu);
        colormatrix.add(ColormatrixUtil.colormatrix_heibai);
    }

    /**
     * With isFloyd true no conversion happens: only the end command and feeds are posted per copy.
     * Otherwise the bitmap is chunked with true passed to setFloyd.
     */
    public void beginPrint(Bitmap bitmap, int copies, boolean isFloyd) {
        this.copies = copies;
        if (isFloyd) {
            escDotPicPrint();
        } else
            prepareBitmapPrint(bitmap, true);
    }

    long lastInitTime = 0;

    /**
     * Converts the bitmap into compressed chunks at the current print width. The header is sent
     * only when there is at least one chunk. The data itself waits for the printer's ready reply
     * through msgWaitPrintReady.
     */
    private void prepareBitmapPrint(final Bitmap bitmapData, boolean needInvert) {
        if (paperStatusListener != null) {
            // Reports the send as not finished before conversion; sendDataChunk reports true after
            // the last chunk.
            paperStatusListener.opetate_print_data_send_complate(false);
        }
        Pn10CompressPicUtils.getInstance().setFloyd(needInvert);
        this.printDataChunks = Pn10CompressPicUtils.getInstance().getBibmapDotList(
                bitmapData, printWidthDots);
        // Set before the header is written so the printer's ready reply reaches the OPETATE_PRINT
        // branch.
        oprtetype = OPERTETYPE.OPETATE_PRINT;
        // Also clears printCompleteFlag, so an earlier job's ready reply does not start this one.
        this.resetPrintState();
        if (this.totalChunks > 0) {
            try {
                this.sendDataChunk(-1);
                this.handler.sendEmptyMessage(msgWaitPrintReady);
            } catch (SdkException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Posting sendChunkRunnable starts the 50 ms loop from the given index.
     */
    private void setSendIndex(int index) {
        this.sendIndex = index;
        this.handler.post(this.sendChunkRunnable);
    }

    long paperStatusTime = 0;

    /**
     * Reassembles frames that begin with byte 2; ParseUtil.parseMsgLength reads the payload length
     * from bytes 3 and 4, and the frame is that plus 7. Example: length 4 gives an 11-byte frame;
     * 15 bytes split into one frame for parseMsg plus 4 bytes parsed again, 8 bytes are stored
     * until more arrive. Under 5 bytes is stored too.
     */
    private void parsePackage(PrinterInterface printerInterface, byte[] btMsgs) {
        if (btMsgs == null || btMsgs.length == 0) {
            return;
        }
        int mMsgPrefix = unsignedByte(btMsgs[0]);
        int msgLength = btMsgs.length;
        if (mMsgPrefix == 2) {
            this.waitingSubpackage = false;
            if (msgLength < 5) {
                this.waitingSubpackage = true;
                this.pendingPackage = btMsgs;
                this.packageStartTime = System.currentTimeMillis();
                this.handler.post(packageTimeoutRunnable);
                return;
            }
            this.msgLength = ParseUtil.parseMsgLength(btMsgs[4], btMsgs[3]) + 7;
            if (this.logEnabled) {
                Log.i(this.logTag, "goToMsgSubpackage: mMsgLength=" + this.msgLength + ";btMsgsLength=" + msgLength);
            }
            if (msgLength > this.msgLength) {
                try {
                    byte[] subBt = ParseUtil.subByte(btMsgs, 0, this.msgLength);
                    this.parseMsg(printerInterface, subBt);
                    subBt = ParseUtil.subByte(btMsgs, this.msgLength, msgLength - this.msgLength);
                    // Pauses the calling thread 50 ms before parsing the trailing bytes.
                    Thread.sleep(50);
                    this.parsePackage(printerInterface, subBt);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            }
            if (this.msgLength == msgLength) {
                this.parseMsg(printerInterface, btMsgs);
            } else {
                this.waitingSubpackage = true;
                this.pendingPackage = btMsgs;
                this.packageStartTime = System.currentTimeMillis();
                this.handler.post(packageTimeoutRunnable);
            }
        } else if (this.waitingSubpackage && this.pendingPackage != null) {
            byte[] combined = ParseUtil.concatAll(this.pendingPackage, btMsgs);
            this.parsePackage(printerInterface, combined);
        }
    }

    /**
     * Frames whose MsgData end value is not 3 are ignored. Command 125 carries text that can
     * trigger a disconnect; any other command's payload goes to parseLegacyMsg, so framed and
     * unframed replies share one decoder.
     */
    private void parseMsg(PrinterInterface printerInterface, byte[] btMsgs) {
        MsgData msgData = MsgData.parseMsg(btMsgs);
        if (msgData.getMsgEnd() != 3) {
            return;
        }
        if (msgData.getMsgCmd() == 125) {
            String msgText = this.bytesToText(msgData.getMsgMain());
            Log.i(this.logTag, "parseMsg: " + msgText + ";" + this.bleDisconnectCmd.equals(msgText));
            if (this.bleDisconnectCmd.equals(msgText)) {
                this.handler.sendEmptyMessage(msgDisconnect);
            }
            return;
        }
        this.parseLegacyMsg(printerInterface, msgData.getMsgMain());
    }

    /**
     * Expects comma-separated protocol, model and hardware text; with fewer than three parts the
     * defaults stay. getAllInfo is requested either way.
     */
    private void parseMode(byte[] btMsgs) {
        String content = bytesToText(btMsgs);
        Log.i(this.logTag, "parseMode: " + content);

        String[] parts = content.split(",");
        if (parts.length > 2) {
            this.protocolVersion = parts[0];
            this.modelName = parts[1];
            this.hardwareVersion = parts[2];
        }
        this.getAllInfo();
    }

    /**
     * Replies longer than two bytes whose hex text begins with AA are paper status whatever
     * oprtetype is; everything else is decoded by the branch for the last query.
     */
    private void parseLegacyMsg(PrinterInterface printerInterface, byte[] btMsgs) {
        int length = btMsgs.length;
        String hexStr;
        if (length > 2) {
            hexStr = FuncUtils.ByteArrToHex(btMsgs);
            if (hexStr.startsWith("AA")) {
                this.parsePaperStatus(btMsgs);
                return;
            }
        }
        if (this.logEnabled) {
            Log.i(this.logTag, "goToOldParse oprtetype=" + oprtetype);
        }
        if (this.logEnabled) {
            Log.i(this.logTag, "goToOldParse btMsgs=" + FuncUtils.ByteArrToHex(btMsgs));
        }
        switch (oprtetype) {
            case OPETATE_ALLINFO:
                parseAllInfo(btMsgs);
                break;
            case OPETATE_PRINTALLINFO:
                if (length == 4) {
                    parseEquipmentAllInfo(printerInterface, btMsgs);
                }
                break;
            case OPETATE_PRINTNAME:
                // parsingText is true only while bytesToText runs, so these guards skip a reply
                // only when another thread is converting text at that moment.
                if (!this.parsingText) {
                    device_name = bytesToText(btMsgs);
                    if (printInfoListener != null) {
                        printInfoListener.opetate_printname(device_name);
                    }
                }
                break;
            case OPETATE_PRINTERSN:
                if (!this.parsingText) {
                    device_sn = this.bytesToText(btMsgs);
                    if (printInfoListener != null) {
                        printInfoListener.opetate_printersn(device_sn);
                    }
                }
                break;
            case OPETATE_BATVOL:
                if (!this.parsingText && length > 0) {
                    // The first byte is turned into decimal text, so a byte of 94 becomes "94".
                    device_batvol = String.valueOf(btMsgs[0]);
                    if (printInfoListener != null) {
                        printInfoListener.opetate_batvol(device_batvol);
                    }
                }
                break;
            case OPETATE_LICHENG:
                // Replied text is passed on only when the first byte is above 7.
                if (length > 0 && this.unsignedByte(btMsgs[0]) > 7) {
                    if (printInfoListener != null) {
                        printInfoListener.opetate_licheng(bytesToText(btMsgs));
                    }
                }
                break;
            case OPETATE_BTMAC:
                hexStr = FuncUtils.ByteArrToHex(btMsgs);
                // The MAC reply is only logged; no field or listener receives it.
                Log.i(logTag, "mac: " + hexStr);
                break;
            case OPETATE_PRINTVERSION:
                if (!this.parsingText) {
                    device_version = this.bytesToText(btMsgs);
                    if (printInfoListener != null) {
                        printInfoListener.opetate_printversion(device_version);
                    }
                }
                break;
            case OPETATE_STATUS:
                if (length == 0) {
                    break;
                }
                // Only three values are reported; 0 is reported as PAGER_STATUS_120 and also
                // resets paperStatus, and any other value is ignored.
                int i = btMsgs[0] & 0xFF;
                if (i == PrintConstant.PAGER_STATUS_96) {
                    if (this.paperStatusListener != null) {
                        this.paperStatusListener.device_paper_status(i);
                    }
                } else if (i == PrintConstant.PAGER_STATUS_64) {
                    if (this.paperStatusListener != null) {
                        this.paperStatusListener.device_paper_status(i);
                    }
                } else if (i == 0) {
                    if (this.paperStatusListener != null) {
                        this.paperStatusListener.device_paper_status(PrintConstant.PAGER_STATUS_120);
                    }
                    this.paperStatus = 0;
                }
                break;
            case OPETATE_PRINTDPITYPE:
                if (length == 4) {
                    parseDpiType(btMsgs);
                }
                break;
            case OPETATE_PRINT:
                // The ready reply counts only once per job and only before streaming starts,
                // because sendIndex leaves 0 as soon as chunks are sent.
                if (length == 1 && !this.printCompleteFlag &&
                        this.sendIndex == 0 &&
                        this.unsignedByte(btMsgs[0]) == 0xC0) {
                    this.printCompleteFlag = true;
                }
                break;
            case OPETATE_UPDATA:
                // A two-byte acknowledgement: FF FF (-1, -1 as signed bytes) fails the update;
                // anything else is a big-endian chunk index.
                if (length == 2) {
                    if (btMsgs[0] == -1 && btMsgs[1] == -1) {
                        if (this.logEnabled) {
                            Log.i(this.logTag, "printerReadMsgCallback: ");
                        }
                        this.handler.sendEmptyMessage(msgUpdateFail);
                    } else {
                        // Example: bytes 0x01 0x02 give index 258, so updateIndex becomes 259.
                        int index = ((btMsgs[0] & 0xff) << 8) |
                                btMsgs[1] & 0xff;
                        // The first acknowledgement ends the 30 s wait started by startUpdata.
                        if (index == 0) {
                            this.handler.removeCallbacks(this.headUpRunnable);
                            this.retryCount = 0;
                        }
                        this.updateIndex = index + 1;

                        this.handler.sendEmptyMessage(msgSendUpdateChunk);
                        // At the second-to-last index, msgSendUpdateChunk is posted twice: once for the
                        // last chunk and once with index equal to the count, which completes the
                        // update.
                        if (this.updateIndex == this.updateChunks.size() - 1) {
                            this.removeUpdateTimeout();
                            this.handler.sendEmptyMessage(msgSendUpdateChunk);
                        } else {
                            // Restamp and restart the timeout so it measures silence from this
                            // acknowledgement.
                            this.lastUpdateTime = System.currentTimeMillis();
                            this.removeUpdateTimeout();
                            this.handler.post(this.updateTimeoutRunnable);
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Fields are zero-terminated; anything after the last zero is dropped. At least eight fields
     * are required. Density must be
     * decimal digits, or Integer.valueOf throws NumberFormatException.
     */
    private void parseAllInfo(byte[] btMsgs) {

        int length = btMsgs.length;
        int i = 0;
        List<byte[]> mList = new ArrayList<>();
        // Example: bytes 'A', 0, 'B', 0, 'C' give fields "A" and "B"; "C" has no terminator and is
        // dropped.
        for (int idx = 0; idx < length; ++idx) {
            if (btMsgs[idx] == 0) {
                byte[] mMesgByte = Arrays.copyOfRange(btMsgs, i, idx);
                mList.add(mMesgByte);
                i = idx + 1;
            }
        }
        if (mList.size() > 7) {
            device_version = this.bytesToText(mList.get(0));
            CurrentDensity = Integer.valueOf(this.bytesToText(mList.get(1)));
            device_batvol = "" + FuncUtils.HexToInt(this.bytesToText(mList.get(2)));
            // Integer division by 60, so a field of 300 gives 5 and anything below 60 gives 0.
            AutoCloseTime = FuncUtils.HexToInt(this.bytesToText(mList.get(3))) / 60;
            device_sn = this.bytesToText(mList.get(4));
            String tmpsn = this.bytesToText(mList.get(5));
            device_name = this.bytesToText(mList.get(6));
            String tmpname = this.bytesToText(mList.get(7));
            if (this.allInfoListener != null) {
                this.allInfoListener.opetate_allinfo(device_version, CurrentDensity, device_batvol, AutoCloseTime, device_sn, tmpsn, device_name, tmpname);
            }
        }
        // Runs whether or not enough fields arrived, and moves oprtetype to OPETATE_PRINTDPITYPE.
        this.requestDpiType();
    }

    /**
     * Called after the chunk list is replaced so totalChunks matches it and the ready flag and
     * retry counter start fresh.
     */
    private void resetPrintState() {
        this.totalChunks = this.printDataChunks.size();
        this.sendIndex = 0;
        this.printedCount = 0;
        this.lastIndex = -1;
        this.retryCount = 0;
        this.printCompleteFlag = false;
    }

    /**
     * Widens each byte to one char and skips zero bytes, so only single-byte ASCII text comes out
     * as written; parsingText is raised for the duration.
     */
    private String bytesToText(byte[] bytes) {
        this.parsingText = true;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            char ch = (char) bytes[i];
            if (ch != 0) {
                sb.append(ch);
            }
        }
        this.parsingText = false;
        return sb.toString();
    }

    /**
     * Reads four bytes: density, auto-close switch, then a big-endian close time divided by 60.
     * Example: 0x01 0x2C is 300, giving AutoCloseTime 5.
     */
    private void parseEquipmentAllInfo(PrinterInterface printerInterface, byte[] btMsgs) {
        AutoCloseTime = (((btMsgs[2] & 0xFF) << 8) + (btMsgs[3] & 0xFF)) / 60;
        CurrentDensity = btMsgs[0];
        AutoCloseSwitch = btMsgs[1];
        if (printInfoListener != null) {
            printInfoListener.opetate_printallinfo(AutoCloseTime, (byte) CurrentDensity, (byte) AutoCloseSwitch);
        }
    }

    /**
     * Acts only when the first byte is 31: byte 3 equal to 1 selects 576 dots, any other value
     * 384, and that byte is stored as printDpiType.
     */
    private void parseDpiType(byte[] btMsgs) {
        if ((btMsgs[0] & 0xFF) == 31) {
            int dpi = btMsgs[3] & 0xFF;
            printWidthDots = (dpi == 1) ? 576 : 384;
            printDpiType = dpi;
        }
    }

    boolean parsingText = false;

    /**
     * The first reply after a handshake reset picks the mode: three bytes starting 0xAA select
     * mode 1 and request all info. Anything else selects mode 2; with at least 5 bytes, prefix
     * 0x1F has its text length at byte 3 and text from byte 4, prefix 2 with over 13 bytes has it
     * at byte 13 and text from 14.
     */
    public void printerReadMsgCallback(PrinterInterface printerInterface, byte[] btMsgs) {
        if (btMsgs == null || btMsgs.length == 0) {
            return;
        }
        if (this.logEnabled) {
            Log.i(this.logTag, "printerReadMsgCallback btMsgs=" + FuncUtils.ByteArrToHex(btMsgs));
        }
        if (!this.handshakeDone) {
            // Set before parsing, so even a reply too short to read is consumed as the mode
            // answer.
            this.handshakeDone = true;
            int prefix = this.unsignedByte(btMsgs[0]);
            if (btMsgs.length == 3 && prefix == 0xAA) {
                this.cmdMode = 1;
                this.getAllInfo();
            } else {
                this.cmdMode = 2;
                if (btMsgs.length < 5) {
                    return;
                }
                byte[] payload;
                if (prefix == 0x1F) {
                    int payloadLength = this.unsignedByte(btMsgs[3]);
                    if (btMsgs.length >= 4 + payloadLength) {
                        payload = ParseUtil.subByte(btMsgs, 4, payloadLength);
                        this.parseMode(payload);
                    }
                } else if (prefix == 2 && btMsgs.length > 13) {
                    int payloadLength = this.unsignedByte(btMsgs[13]);
                    if (btMsgs.length >= 14 + payloadLength) {
                        payload = ParseUtil.subByte(btMsgs, 14, payloadLength);
                        this.parseMode(payload);
                    }
                }
            }
            return;
        }
        if (this.cmdMode == 2) {
            this.parsePackage(printerInterface, btMsgs);
        } else if (this.cmdMode == 1) {
            this.parseLegacyMsg(printerInterface, btMsgs);
        }
    }

    /**
     * Throws when the bitmap is wider than printWidthDots. needInvert true posts only the end
     * commands; false chunks the bitmap with false passed to setFloyd.
     */
    public void simplePrint(Bitmap bitmap, int copies, boolean needInvert) throws SdkException {
        if (bitmap.getWidth() > printWidthDots) {
            throw new SdkException("Bitmap width error");
        }
        this.copies = copies;
        if (needInvert) {
            escDotPicPrint();
        } else
            prepareBitmapPrint(bitmap, false);
    }

    public void addPrinterObserver(Activity activity, PrinterInterface printerInterface,
                                   int deviceState, IPrintConnectStatus listener) {
        // Stored before delegating so the state report can reach the new listener.
        this.connectStatusListener = listener;
        addPrinterObserver(activity, printerInterface, deviceState);
    }

    public void getAllInfo() {
        oprtetype = OPERTETYPE.OPETATE_ALLINFO;
        if (this.activity != null) {
            // Writes only when a printer is set; otherwise oprtetype still changes and nothing is
            // sent.
            writeCmdAsync(this.activity, PrintCmd.getAllInfo());
        }
    }

    public void getEquipmentAllInfo() {
        oprtetype = OPERTETYPE.OPETATE_PRINTALLINFO;
        if (activity != null) {
            writeCmdAsync(activity, PrintCmd.getEquipmentAllInfo());
        }
    }

    public void prePrint(Activity activity) {
        oprtetype = OPERTETYPE.OPETATE_STATUS;
        // The activity passed here is also stored as the helper's activity by writeCmdAsync.
        writeCmdAsync(activity, PrintCmd.getEquipmentPaperStatus());
    }

    public void getCmdMode() {
        // cmdMode goes back to -1, but only a cleared handshake makes the next reply count as the
        // mode answer.
        this.cmdMode = -1;
        oprtetype = OPERTETYPE.OPETATE_CMDMODE;
        if (this.activity != null) {
            writeCmdAsync(this.activity, PrintCmd.getCmdMode());
        }
    }

    public void getSYSversion() {
        oprtetype = OPERTETYPE.OPETATE_PRINTVERSION;
        if (this.activity != null) {
            writeCmdAsync(this.activity, PrintCmd.getSYSversion());
        }
    }

    /**
     * Clamped to 0 or 1 before sending.
     */
    public void setLinghtSwitch(int lightSwitch) {
        if (lightSwitch > 1) {
            lightSwitch = 1;
        }
        if (lightSwitch < 0) {
            lightSwitch = 0;
        }
        if (this.activity != null) {
            writeCmdAsync(this.activity, PrintCmd.setLinghtSwitch(lightSwitch));
        }
    }

    /**
     * Clamped to 0..2 before sending.
     */
    public void setDeviceDensity(int level) {
        if (level > 2) {
            level = 2;
        }
        if (level < 0) {
            level = 0;
        }
        if (this.activity != null) {
            writeCmdAsync(this.activity, PrintCmd.setDeviceDensity(level));
        }
    }

    /**
     * Clamped to 1..1092 and multiplied by 60, so the sent value is at most 65520, which fits the
     * two bytes parseEquipmentAllInfo reads back.
     */
    public void setDeviceCloseTime(int closeTime) {
        if (closeTime > 1092) {
            closeTime = 1092;
        }
        if (closeTime < 1) {
            closeTime = 1;
        }
        oprtetype = OPERTETYPE.OPETATE_AUTOCLOSETIME;
        if (this.activity != null) {
            writeCmdAsync(this.activity, PrintCmd.setDeviceCloseTime(closeTime * 60));
        }
    }

    public void getPrintfLiCheng() {
        oprtetype = OPERTETYPE.OPETATE_LICHENG;
        if (this.activity != null) {
            writeCmdAsync(this.activity, PrintCmd.getPrintfLiCheng());
        }
    }

    /**
     * Queries the serial first, then after 1000 ms sends the name together with device_sn; if the
     * serial reply has not arrived by then, the earlier device_sn is sent.
     */
    public void setEquipmentName(final String deviceName) {
        if (this.activity != null) {
            oprtetype = OPERTETYPE.OPETATE_PRINTERSN;
            writeCmdAsync(this.activity, PrintCmd.getEquipmentSN());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    oprtetype = OPERTETYPE.OPETATE_PRINTNAME;
                    writeCmdAsync(activity, PrintCmd.setEquipmentName(deviceName, device_sn));
                }
            }, 1000);
        }
    }

    /**
     * Builds a new printer on every call and starts the connection; the outcome arrives through
     * addPrinterObserver, which needs bluetoothDevice set here. Exceptions from connect reach the
     * caller.
     */
    public void connectDev(BluetoothDevice device) throws Exception {
        this.bluetoothDevice = device;
        connectFailCount = 0;
        PrinterInterface printerInterface = new BluetoothFactory().create();
        PinPrinterFactory printerFactory = new PinPrinterFactory();
        printer = printerFactory.create();
        printer.setPrinterInterface(printerInterface);
        BluetoothEdrConfigBean config = new BluetoothEdrConfigBean(device);
        printer.connect(config);
    }


    public void setiPrintConnectStatus(Activity activity, int deviceState, IPrintConnectStatus status) {
        this.activity = activity;
        this.connectStatusListener = status;
        // Passes a null interface, which addPrinterObserver does not use.
        addPrinterObserver(activity, null, deviceState);
    }

    public void setiPrintPaperStatus(Activity activity, IPrintPaperStatus status) {
        this.activity = activity;
        this.paperStatusListener = status;
    }

    public void setiPrintInfo(Activity activity, IPrintInfo info) {
        this.activity = activity;
        this.printInfoListener = info;
    }

    public void setiPrintAllInfo(Activity activity, IPrintAllInfo allInfo) {
        this.activity = activity;
        this.allInfoListener = allInfo;
    }

    public void getEquipmentMAC() {
        oprtetype = OPERTETYPE.OPETATE_BTMAC;
        if (this.activity != null) {
            writeCmdAsync(this.activity, PrintCmd.getEquipmentMAC());
        }
    }

    public void CleanPrintFlash() {
        if (this.activity != null) {
            writeCmdAsync(this.activity, PrintCmd.CleanPrintFlash());
        }
    }

    public void getEquipmentBattery() {
        oprtetype = OPERTETYPE.OPETATE_BATVOL;
        if (this.activity != null) {
            writeCmdAsync(this.activity, PrintCmd.getEquipmentBattery());
        }
    }

    public void getEquipmentSN() {
        oprtetype = OPERTETYPE.OPETATE_PRINTERSN;
        if (this.activity != null) {
            writeCmdAsync(this.activity, PrintCmd.getEquipmentSN());
        }
    }

    public Bitmap bitmap2Gray(Bitmap orgBitmap) {
        return BitmapUtil.bitmap2Gray(orgBitmap);
    }

    public Bitmap bitmap2Compress(Bitmap orgBitmap, int zipFactor) {
        return BitmapUtil.compressBitmap(orgBitmap, zipFactor);
    }

    public void doDisConnect() {
        disconnectPrinter();
    }

    /**
     * Each command is written from a new thread, so the caller is not blocked; nothing is sent
     * when no printer is set.
     */
    private void writeCmdAsync(final Activity activity, final byte[] content) {
        this.activity = activity;
        if (this.printer != null) {
            new Thread(new WriteMsgThread(activity, content)).start();
        }
    }

    /**
     * Sends the header and chunk 0 at once, then waits for acknowledgements, each of which
     * triggers the next chunk. Without a printer the listener and chunks are stored but nothing is
     * sent and no callback fires.
     */
    public void startUpdata(final byte[] updata_header, List<byte[]> chunks, IUpdateSystemListen listener) {
        updateListener = listener;
        updateChunks = chunks;
        if (this.printer != null) {

            oprtetype = OPERTETYPE.OPETATE_UPDATA;
            this.resetUpdateState();
            this.printer.writeMsg(updata_header);

            this.sendUpdateChunk(0);
            this.handler.post(this.headUpRunnable);
        }
    }

    /**
     * Posts msgPrintEnd once per copy. A copy count of 0 or less sends nothing.
     */
    public void escDotPicPrint() {
        // Moving sendIndex to the chunk count keeps the OPETATE_PRINT ready check from matching
        // while end commands go out.
        sendIndex = printDataChunks.size();
        for (int idx = 0; idx < copies; ++idx) {
            handler.sendEmptyMessage(msgPrintEnd);
        }
    }

    /**
     * Passes printWidthDots to compressBitmap, converts the result to grey, then dithers it.
     */
    public Bitmap convertGreyImgByFloyd(Bitmap img) {
        return BitmapUtil.convertGreyImgByFloyd(
                BitmapUtil.bitmap2Gray(BitmapUtil.compressBitmap(img, printWidthDots)));
    }

    public void setFeedNumber(int number) {
        this.feedLineCount = number;
    }

    /**
     * Writes the ESC header before the feeds; getFeedBytes writes feeds alone.
     */
    public void printFeedNum(int number) {
        Cmd cmd = new EscFactory().create();
        cmd.append(cmd.getHeaderCmd());
        for (int idx = 0; idx < number; ++idx) {
            cmd.append(cmd.getLFCRCmd());
        }
        if (this.printer != null) {
            this.printer.writeMsg(cmd.getAppendCmds());
        }
    }

    private byte[] getFeedBytes(int lines) {
        Cmd feedCmd = new EscFactory().create();
        for (int i = 0; i < lines; i++) {
            feedCmd.append(feedCmd.getLFCRCmd());
        }
        return feedCmd.getAppendCmds();
    }

    /**
     * Scales length by printWidthDots / bitmap width, then divides by 12 bytes per line at 576
     * dots or 8 otherwise. Example: width 288, length 240 at 576 dots gives 480 / 12 = 40. A
     * bitmap width of 0 throws ArithmeticException.
     */
    public void setPreBitmapLength(Bitmap bitmap, int length) {
        int bytePerLine = (printWidthDots == 576) ? 12 : 8;
        int inputWidth = bitmap.getWidth();
        this.prePrintLength = (printWidthDots * length / inputWidth) / bytePerLine;
    }

    /**
     * Sends the DPI query, blocks the caller 300 ms, then returns printDpiType as parsed so far; a
     * reply that has not arrived leaves the previous value.
     */
    public int getPrintDpiType() {
        try {
            requestDpiType();
            Thread.sleep(300);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return this.printDpiType;
    }

    private void requestDpiType() {
        oprtetype = OPERTETYPE.OPETATE_PRINTDPITYPE;
        if (this.activity != null) {
            writeCmdAsync(this.activity, PrintCmd.getPrintDpiType());
        }
    }

    public int getmPrePrintLength() {
        return this.prePrintLength;
    }

    /**
     * Marks the update as running and cancels any pending status release timer from an earlier
     * update.
     */
    private void resetUpdateState() {
        this.updateActive = false;
        this.updateIndex = 0;
        this.retryCount = 0;
        this.lastProgress = 0;
        this.updateInProgress = true;
        this.removeStatusReleaseCallback();
    }

    /**
     * Called only for replies longer than two bytes. Byte 1 is checked first: PAGER_STATUS_17 and
     * PAGER_STATUS_34 are reported as-is, 0 reports byte 0, and PAGER_STATUS_51 signals print
     * completion and queries the counter.
     */
    private void parsePaperStatus(byte[] data) {
        int presetNum = data[1] & 0xFF;
        int currentNum = data[0] & 0xFF;
        if (presetNum == PrintConstant.PAGER_STATUS_17) {
            if (this.paperStatusListener != null) {
                this.paperStatusListener.device_paper_status(presetNum);
            }
        } else if (presetNum == PrintConstant.PAGER_STATUS_34) {
            if (this.paperStatusListener != null) {
                this.paperStatusListener.device_paper_status(presetNum);
            }
        } else if (presetNum == 0) {
            if (this.paperStatusListener != null) {
                this.paperStatusListener.device_paper_status(currentNum);
            }
        } else if (presetNum == PrintConstant.PAGER_STATUS_51) {
            if (this.paperStatusListener != null) {
                this.paperStatusListener.opetate_print_complate(true);
            }
            this.getPrintfLiCheng();
        } else if (currentNum == 0xAA && presetNum == PrintConstant.PAGER_STATUS_255) {
            if (this.handler != null) {
                this.paperStatusTime = System.currentTimeMillis();
                this.removeStatusReleaseCallback();
                if (this.updateInProgress) {
                    this.handler.post(this.statusReleaseRunnable);
                }
            }
        }
    }

    public void setRtPrinter(RTPrinter rTPrinter) {
        this.printer = rTPrinter;
    }

    public RTPrinter getRtPrinter() {
        return this.printer;
    }

    public Bitmap toColorArrayImage(Bitmap bitmap, float[] colorMatrix) {
        return BitmapUtil.toColorArrayImage(bitmap, colorMatrix);
    }

    /**
     * colorType 0..3 follows initColorMatrices order; before any connection the list is empty and
     * get throws IndexOutOfBoundsException.
     */
    public Bitmap toCoverColorArrayImage(Bitmap bitmap, int colorType) {
        return toColorArrayImage(bitmap, this.colormatrix.get(colorType));
    }

    /**
     * Builds one ESC job and writes it in a single call: header, centred alignment, a
     * colour-matrix bitmap capped at printWidthDots, then feedLineCount feeds. If getBitmapCmd
     * throws, the trace is printed and the rest is still written.
     */
    public void escPrintImg(Bitmap bitmap) throws SdkException {
        Cmd cmd = new EscFactory().create();
        cmd.append(cmd.getHeaderCmd());
        CommonSetting commSet = new CommonSetting();
        commSet.setAlign(1);
        cmd.append(cmd.getCommonSettingCmd(commSet));
        BitmapSetting bmpSet = new BitmapSetting();
        bmpSet.setBmpPrintMode(BmpPrintMode.MODE_COLORMATRIX);

        int printWidth = bitmap.getWidth() <= printWidthDots ?
                bitmap.getWidth() : printWidthDots;
        bmpSet.setBimtapLimitWidth(printWidth);

        try {
            cmd.append(cmd.getBitmapCmd(bmpSet, bitmap));
        } catch (SdkException e) {
            e.printStackTrace();
        }
        for (int i = 0; i < feedLineCount; i++) {
            cmd.append(cmd.getLFCRCmd());
        }

        printer.writeMsg(cmd.getAppendCmds());
    }

    /**
     * Same job as escPrintImg but with single-colour bitmap mode.
     */
    public void escPrint(Bitmap bitmap) throws SdkException {
        Cmd cmd = new EscFactory().create();
        cmd.append(cmd.getHeaderCmd());
        CommonSetting commSet = new CommonSetting();
        commSet.setAlign(1);
        cmd.append(cmd.getCommonSettingCmd(commSet));
        BitmapSetting bmpSet = new BitmapSetting();
        bmpSet.setBmpPrintMode(BmpPrintMode.MODE_SINGLE_COLOR);

        int printWidth = bitmap.getWidth() <= printWidthDots ?
                bitmap.getWidth() : printWidthDots;
        bmpSet.setBimtapLimitWidth(printWidth);

        try {
            cmd.append(cmd.getBitmapCmd(bmpSet, bitmap));
        } catch (SdkException e) {
            e.printStackTrace();
        }
        for (int i = 0; i < feedLineCount; i++) {
            cmd.append(cmd.getLFCRCmd());
        }

        printer.writeMsg(cmd.getAppendCmds());
    }

    /**
     * Encodes text as GBK in font 12x24 with left alignment, prefixes one space and adds four line
     * feeds regardless of feedLineCount.
     */
    public void escPrintText(String text) {
        Cmd cmd = new EscFactory().create();
        cmd.append(cmd.getHeaderCmd());
        cmd.setChartsetName("GBK");
        CommonSetting commSet = new CommonSetting();
        commSet.setAlign(0);
        cmd.append(cmd.getCommonSettingCmd(commSet));
        TextSetting txtSet = new TextSetting();
        txtSet.setEscFontType(ESCFontTypeEnum.FONT_A_12x24);
        try {
            cmd.append(cmd.getTextCmd(txtSet, " " + text));

            cmd.append(cmd.getLFCRCmd());
            cmd.append(cmd.getLFCRCmd());
            cmd.append(cmd.getLFCRCmd());
            cmd.append(cmd.getLFCRCmd());

            printer.writeMsg(cmd.getAppendCmds());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the helper's printer when the thread runs, so a printer cleared after the thread was
     * started is skipped.
     */
    class WriteMsgThread implements Runnable {
        Activity activity;
        byte[] data;

        public WriteMsgThread(Activity activity, byte[] data) {
            this.data = data;
            this.activity = activity;
        }

        public void run() {
            if (printer != null) {
                printer.writeMsg(this.data);
            }
        }
    }
}
