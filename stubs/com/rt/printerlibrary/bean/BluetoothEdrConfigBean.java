// Stand-in for the printer maker's SDK, written from its callers in this project.
package com.rt.printerlibrary.bean;

import android.bluetooth.BluetoothDevice;

/** What a classic Bluetooth (serial port profile) connection needs. */
public class BluetoothEdrConfigBean {
    public BluetoothDevice bluetoothDevice;

    public BluetoothEdrConfigBean(BluetoothDevice bluetoothDevice) {
        this.bluetoothDevice = bluetoothDevice;
    }
}
