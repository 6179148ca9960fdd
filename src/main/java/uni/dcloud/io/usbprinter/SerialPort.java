/*
 * The constructor does all the setup in order. It checks that the path exists, runs stty to set
 * the speed and raw mode, then opens one input stream and one output stream on the same file.
 * Callers read and write through the getters and close both streams with close().
 */
package uni.dcloud.io.usbprinter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An existing serial device opened for reading and writing. The speed is set with stty where
 * that runs; a device that is missing is never created.
 */
public class SerialPort {
    private FileInputStream mFileInputStream;
    private FileOutputStream mFileOutputStream;

    public SerialPort(File device, int baudrate) throws IOException {
        if (!device.exists()) {
            throw new FileNotFoundException(device.getPath());
        }
        try {
            // waitFor blocks until stty exits, so the line settings are in place before the
            // streams open. stty's exit status is not checked.
            new ProcessBuilder("stty", "-F", device.getPath(), String.valueOf(baudrate), "raw", "-echo")
                    .redirectErrorStream(true).start().waitFor();
        } catch (Exception e) {
            // A failure to run stty is only logged, and the port still opens at whatever speed the
            // device already has.
            MyLog.e("SerialPort", "stty:" + e.getMessage());
        }
        mFileInputStream = new FileInputStream(device);
        // The append flag means opening the output never truncates the file.
        mFileOutputStream = new FileOutputStream(device, true);
    }

    public InputStream getInputStream() {
        return mFileInputStream;
    }

    public OutputStream getOutputStream() {
        return mFileOutputStream;
    }

    public void close() throws IOException {
        mFileInputStream.close();
        mFileOutputStream.close();
    }
}
