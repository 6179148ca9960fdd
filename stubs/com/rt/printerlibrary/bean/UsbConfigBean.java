// Stand-in for the printer maker's SDK, written from its callers in this project.
package com.rt.printerlibrary.bean;

import android.app.PendingIntent;
import android.content.Context;
import android.hardware.usb.UsbDevice;

/** What a USB connection needs: the context for the UsbManager, the device, the permission intent. */
public class UsbConfigBean {
    public Context context;
    public UsbDevice usbDevice;
    public PendingIntent pendingIntent;

    public UsbConfigBean(Context context, UsbDevice usbDevice, PendingIntent pendingIntent) {
        this.context = context;
        this.usbDevice = usbDevice;
        this.pendingIntent = pendingIntent;
    }
}
