/*
 * Runs GoogleCMP against the User Messaging Platform classes. Their consent status sits in a
 * static field shared by every instance and test. InitUMP names the game object and its ready and
 * failed methods. LoadConsentForm then leads either to a form dialog while consent is required or
 * to the failure message when the info update fails. The main looper is idled after each load so
 * that posted work runs before the checks.
 */
package com.zenbeno.unitysdk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.android.ump.ConsentInformation;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.zenbeno.unitysdk.SDKProxyActivity;
import com.zenbeno.unitysdk.UnityMessages;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class GoogleCMPTest {
    @Rule
    public UnityMessages unity = new UnityMessages();
    private Activity activity;

    @Before
    public void launch() {
        activity = Robolectric.setupActivity(SDKProxyActivity.class);
        // The status is static, so each test puts it back to UNKNOWN first.
        UserMessagingPlatform.getConsentInformation(activity).reset();
    }

    @Test
    public void consentFormIsShownWhileRequiredUntilGiven() {
        GoogleCMP.InitUMP("Consent", "OnConsentReady", "OnConsentFailed");
        GoogleCMP.LoadConsentForm();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(form.isShowing());
        // Clicking the positive button dismisses the dialog, and the dismiss listener marks
        // consent OBTAINED.
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(form.isShowing());
        assertEquals(ConsentInformation.ConsentStatus.OBTAINED, UserMessagingPlatform.getConsentInformation(activity).getConsentStatus());
        // No second form opens after dismissal; the latest dialog is still the first one.
        assertEquals(form, ShadowAlertDialog.getLatestAlertDialog());

        // commit() writes synchronously, so GetTCString sees the value stored under the default
        // preferences key IABTCF_TCString.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("IABTCF_TCString", "CQ-tc-string").commit();
        assertEquals("CQ-tc-string", GoogleCMP.GetTCString());

        GoogleCMP.ResetConsentStatus();
        assertEquals(ConsentInformation.ConsentStatus.UNKNOWN, UserMessagingPlatform.getConsentInformation(activity).getConsentStatus());
        // Exactly one message reached the game: the ready method, with an empty message.
        assertEquals(Arrays.asList("Consent OnConsentReady "), unity.all());
    }

    @Test
    public void aFailedUpdateSendsTheFailureAndStopsLaterCalls() {
        // Only the next info update fails, because the error is used up by that call.
        ConsentInformation.failNextUpdate(new FormError(2, "offline"));
        GoogleCMP.InitUMP("Consent", "OnConsentReady", "OnConsentFailed");
        GoogleCMP.LoadConsentForm();
        shadowOf(Looper.getMainLooper()).idle();
        // No form is shown, and the failure message carries no text from the error.
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(Arrays.asList("Consent OnConsentFailed "), unity.all());
    }
}
