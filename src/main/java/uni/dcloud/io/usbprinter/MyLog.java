/*
 * Static logger that sends each line to logcat and appends it to a file of the current day. Each
 * tag gets the thread id and name added. The file directory is shared static state: it is taken
 * from the Context of the latest call that passes one, and while it is still empty no file is
 * written. File names are printLog_ plus the date in yyyy-MM-dd; delFile removes the single file
 * dated SDCARD_LOG_FILE_SAVE_DAYS days back.
 */
package uni.dcloud.io.usbprinter;

import android.content.Context;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class MyLog {

    private static Boolean MYLOG_SWITCH = true; // 日志文件总开关
    /**
     * Copied once when the class loads; changing MYLOG_SWITCH later does not change this flag.
     */
    private static Boolean MYLOG_WRITE_TO_FILE = MYLOG_SWITCH;// 日志写入文件开关
    /**
     * With 'v', every level passes its own branch in log.
     */
    private static char MYLOG_TYPE = 'v';// 输入日志类型，w代表只输出告警信息等，v代表输出所有信息
    private static String MYLOG_PATH_SDCARD_DIR = "";// 日志文件在sdcard中的路径
    private static int SDCARD_LOG_FILE_SAVE_DAYS = 10;// sd卡中日志文件的最多保存天数
    /**
     * SimpleDateFormat is not thread-safe; after class load both formats are only used inside the
     * two static synchronized methods, which share the class lock.
     */
    private static SimpleDateFormat myLogSdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");// 日志的输出格式
    private static SimpleDateFormat logfile = new SimpleDateFormat("yyyy-MM-dd");// 日志文件格式
    /**
     * Fixed when the class loads; writeLogtoFile computes the name again for each line, so logging
     * that runs past midnight moves to the next day's file.
     */
    private static String MYLOGFILEName = "printLog_" + logfile.format(new Date()) + ".log";// 本类输出的日志文件名称



    /**
     * These shortcuts pass a null context, so the line goes to logcat, and to the file only in the
     * folder that an earlier call with a context set.
     */
    public static void w(String tag, Object msg) { // 警告信息
        log(tag, msg.toString(), 'w',null);
    }

    public static void e(String tag, Object msg) { // 错误信息
        log(tag, msg.toString(), 'e',null);
    }

    public static void d(String tag, Object msg) {// 调试信息
        log(tag, msg.toString(), 'd',null);
    }

    public static void i(String tag, Object msg) {
        log(tag, msg.toString(), 'i',null);
    }

    public static void v(String tag, Object msg) {
        log(tag, msg.toString(), 'v',null);
    }

    public static void w(String tag, String text) {
        log(tag, text, 'w',null);
    }

    public static void e(String tag, String text) {
        log(tag, text, 'e',null);
    }

    public static void d(String tag, String text) {
        log(tag, text, 'd',null);
    }

    public static void i(String tag, String text) {
        log(tag, text, 'i',null);
    }

    public static void v(String tag, String text) {
        log(tag, text, 'v',null);
    }

    /**
     * log日志
     *
     * @param tag
     * @param msg
     * @param level
     */
    public static void log(String tag, String msg, char level, Context context) {
        // For tag "Print" on thread 1 named main this gives "Print|1|main".
        String myTag=tag+"|"+Thread.currentThread().getId()+"|"+Thread.currentThread().getName();
        // Reset on every call with a context, so files always go to the directory of the most
        // recent caller's context.
        if (context != null) {
            MYLOG_PATH_SDCARD_DIR = context.getExternalFilesDir(null).getPath();
        }
        if (MYLOG_SWITCH) {
            // A level whose branch does not match MYLOG_TYPE falls through to Log.i, so no line is
            // dropped, only its level changes; with type 'w', an 'e' line goes out through Log.i.
            if ('e' == level && ('e' == MYLOG_TYPE || 'v' == MYLOG_TYPE)) { // 输出错误信息
                Log.e(myTag, msg);
            } else if ('w' == level && ('w' == MYLOG_TYPE || 'v' == MYLOG_TYPE)) {
                Log.w(myTag, msg);
            } else if ('d' == level && ('d' == MYLOG_TYPE || 'v' == MYLOG_TYPE)) {
                Log.d(myTag, msg);
            } else if ('i' == level && ('d' == MYLOG_TYPE || 'v' == MYLOG_TYPE)) {
                Log.i(myTag, msg);
            } else {
                Log.i(myTag, msg);
            }

            // The level is written to the file as its single character, e.g. "v".
            if (MYLOG_WRITE_TO_FILE && !"".equals(MYLOG_PATH_SDCARD_DIR))
                writeLogtoFile(String.valueOf(level), myTag, msg);
        }
    }

    /**
     * 打开日志文件并写入日志
     */
    public static synchronized void writeLogtoFile(String mylogtype, String tag, String text) {// 新建或打开日志文件
        // The yyyy-MM-dd pattern yields exactly 10 characters, so the substring below keeps the
        // whole date.
        String needWriteFiel = logfile.format(new Date());
        String needWriteMessage = myLogSdf.format(new Date()) + "    " + mylogtype
                + "    " + tag + "    " + text;
        File dir = new File(MYLOG_PATH_SDCARD_DIR);
        //创建文件夹
        if (!dir.exists()) {
            // The result of mkdirs is ignored; a folder that cannot be created shows up as an
            // IOException from FileWriter, which is only printed.
            dir.mkdirs();
        }
        File file = new File(dir.toString(), "printLog_"+ needWriteFiel.substring(0, 10) + ".log");
        if (!file.exists()) {
            try {
                // A failure here is ignored, since FileWriter in append mode creates the file
                // anyway.
                file.createNewFile();
            } catch (Exception e) {
            }
        }
        try {
            //BufferedWriter用于包装OutputStreamWriter对象，将多次的write方法调用,不会导致每次出发实际的IO操作,更高效.
            FileWriter filerWriter = new FileWriter(file, true);// 后面这个参数代表是不是要接上文件中原来的数据，不进行覆盖
            BufferedWriter bufWriter = new BufferedWriter(filerWriter);
            bufWriter.write(needWriteMessage);
            bufWriter.newLine();
            // Closing the BufferedWriter also closes the FileWriter, so the second close has no
            // further effect.
            bufWriter.close();//在完成写入之后一定要进行关闭，否则无法写入文件
            filerWriter.close();

        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * 删除制定的日志文件
     */
    public static synchronized void delFile() {// 删除日志文件
        // Only the one file exactly that many days old is removed; older files stay, and the
        // folder is whatever the last context set.
        String needDelFiel = logfile.format(getDateBefore());
        File file = new File(MYLOG_PATH_SDCARD_DIR, "printLog_" + needDelFiel + ".log");
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * 得到现在时间前的几天日期，用来得到需要删除的日志文件名
     */
    private static Date getDateBefore() {
        Date myDate = new Date();
        Calendar now = Calendar.getInstance();
        now.setTime(myDate);
        // Calendar rolls over across months: day 3 minus 10, with a previous month of 31 days,
        // gives day 24 of that month.
        now.set(Calendar.DATE, now.get(Calendar.DATE) - SDCARD_LOG_FILE_SAVE_DAYS);
        return now.getTime();
    }
}
