/*
 * Shows a short toast from any thread by posting it to the activity's UI thread, so callers need
 * not be on that thread.
 */
package com.zenbeno.unitysdk.utils;

import android.app.Activity;
import android.widget.Toast;

public class ToastHelper {
    public static void ShowToast(final Activity activity, final String message) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
