/*
 * Logs an exception with its stack trace at error level under TaiyouSDK.
 */
package com.zenbeno.unitysdk.utils;

import android.util.Log;

public class Trace {
    public static void printStackTrace(Exception e) {
        Log.e("TaiyouSDK", e.toString(), e);
    }
}
