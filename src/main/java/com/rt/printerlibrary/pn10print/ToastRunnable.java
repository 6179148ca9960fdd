/*
 * Shows message as a short Toast on activity when run; set both fields first.
 */
package com.rt.printerlibrary.pn10print;

import android.app.Activity;
import android.widget.Toast;

class ToastRunnable implements Runnable {
    Activity activity;
    String message;

    @Override
    public void run() {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }
}
