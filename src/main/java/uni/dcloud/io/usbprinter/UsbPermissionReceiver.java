/*
 * waitFor is the only way to create a receiver. It registers a fresh one for the given action, and
 * the first matching broadcast decides whether granted or denied runs.
 */
package uni.dcloud.io.usbprinter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbManager;

/**
 * Waits for the user's answer to a USB permission prompt, which comes as a broadcast with the
 * action of the prompt's PendingIntent, runs granted or denied once and stops listening.
 */
public class UsbPermissionReceiver extends BroadcastReceiver {
    private final Runnable granted;
    private final Runnable denied;
    /**
     * Set on the first broadcast, so any later broadcast that is delivered before unregistering
     * takes effect is ignored.
     */
    private boolean answered;

    private UsbPermissionReceiver(Runnable granted, Runnable denied) {
        this.granted = granted;
        this.denied = denied;
    }

    public static void waitFor(Context context, String action, Runnable granted, Runnable denied) {
        context.registerReceiver(new UsbPermissionReceiver(granted, denied), new IntentFilter(action));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Several prompts for one device may each be answered; only the first answer counts.
        if (answered) {
            return;
        }
        answered = true;
        // Unregistering before running a callback means the callback can start another prompt and
        // wait again without this receiver catching that answer.
        context.unregisterReceiver(this);
        // A broadcast without the extra counts as denied.
        if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
            granted.run();
        } else {
            denied.run();
        }
    }
}
