/*
 * Formats the device's current time as "yyyy-MM-dd HH:mm:ss". run stores that text for
 * getTimesStamp, which returns an empty string until run has executed.
 */
package uni.dcloud.io.usbprinter.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ServerTime implements Runnable {

    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private String timesStamp = "";

    @Override
    public void run(){
        synchronized (this){
            timesStamp = getServerTimestamp();
        }
    }

    /**
     * Static synchronization serializes use of the shared formatter.
     */
    public static synchronized String getServerTimestamp(){
        return dateFormat.format(new Date());
    }

    public String getTimesStamp() {
        return timesStamp;
    }
}
