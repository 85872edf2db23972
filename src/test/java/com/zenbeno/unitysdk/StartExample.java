package com.zenbeno.unitysdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: plays the game's part. It launches SDKProxyActivity as Unity's launcher would, then
 * makes one call a game script makes (an info dialog, whose button it presses). The SDK's log
 * lines and each UnitySendMessage line go to standard output.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void run() {
        ShadowLog.stream = System.out;
        Robolectric.setupActivity(SDKProxyActivity.class);

        AlertMessage alert = new AlertMessage();
        alert.Init("GameManager");
        alert.ShowMessage("Welcome to the game", "OK");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
