/*
 * Drives Google's User Messaging Platform consent flow for the Unity side. InitUMP must run first:
 * it requests a consent info update and reports the outcome to a Unity object through
 * UnitySendMessage. If the update fails it clears consentInformation, which turns LoadConsentForm,
 * ShowConsentForm and ResetConsentStatus into no-ops. LoadConsentForm loads a form on the UI
 * thread and shows it at once when consent is required. Each dismissal loads a new form, so
 * consentForm is replaced after every showing. GetTCString reads the IAB TCF string kept in
 * default SharedPreferences.
 */
package com.zenbeno.unitysdk.utils;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.zenbeno.unitysdk.SDKProxyHelper;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.unity3d.player.UnityPlayer;

public class GoogleCMP {

    /**
     * Shared by all methods: InitUMP sets it and nulls it when the update fails, and every other
     * consent method checks it first.
     */
    private static ConsentInformation consentInformation;
    /**
     * Last form that loaded successfully; it stays null until a load succeeds, so ShowConsentForm
     * before that only logs.
     */
    private static ConsentForm consentForm;

    /**
     * 初始化Google UMP服务
     */
    public static void InitUMP(final String objectName, final String successMethodName, final String failedMethodName) {
        // No options are set on the request, so the SDK's defaults apply.
        ConsentRequestParameters params = new ConsentRequestParameters
                .Builder()
                .build();
        consentInformation = UserMessagingPlatform.getConsentInformation(SDKProxyHelper.getActivity());
        consentInformation.requestConsentInfoUpdate(
                SDKProxyHelper.getActivity(),
                params,
                new ConsentInformation.OnConsentInfoUpdateSuccessListener() {
                    @Override
                    public void onConsentInfoUpdateSuccess() {
                        Log.d("TaiyouSDK", "GoogleCMP: ConsentStatus = " + consentInformation.getConsentStatus());
                        // Success is sent for any consent status; the Unity side decides whether
                        // to call LoadConsentForm next.
                        UnityPlayer.UnitySendMessage(objectName, successMethodName, "");
                    }
                },
                new ConsentInformation.OnConsentInfoUpdateFailureListener() {
                    @Override
                    public void onConsentInfoUpdateFailure(FormError formError) {
                        // Clearing the field makes the other methods return early until InitUMP
                        // succeeds again.
                        consentInformation = null;
                        Log.d("TaiyouSDK", "GoogleCMP: Consent Info Update Failed. Code: " + formError.getErrorCode() + ", Message: " + formError.getMessage());
                        UnityPlayer.UnitySendMessage(objectName, failedMethodName, "");
                    }
                });
    }

    /**
     * 加载Consent Form
     */
    public static void LoadConsentForm() {
        if (consentInformation == null)
            return;
        // Loading is posted to the UI thread, so this method returns before the form has loaded or
        // been shown.
        SDKProxyHelper.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Loads a consent form.
                    if (consentInformation.isConsentFormAvailable()) {
                        UserMessagingPlatform.loadConsentForm(
                                SDKProxyHelper.getActivity(),
                                new UserMessagingPlatform.OnConsentFormLoadSuccessListener() {
                                    @Override
                                    public void onConsentFormLoadSuccess(ConsentForm loadedForm) {
                                        consentForm = loadedForm;
                                        // Only a REQUIRED status opens the form automatically;
                                        // otherwise the form waits in consentForm for an explicit
                                        // ShowConsentForm.
                                        if (consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED) {
                                            ShowConsentForm();
                                        }
                                    }
                                },
                                new UserMessagingPlatform.OnConsentFormLoadFailureListener() {
                                    @Override
                                    public void onConsentFormLoadFailure(FormError formError) {
                                        Log.d("TaiyouSDK", "GoogleCMP: Consent Form Load Failed. Code: " + formError.getErrorCode() + ", Message: " + formError.getMessage());
                                    }
                                });
                    } else {
                        Log.d("TaiyouSDK", "GoogleCMP: ConsentFormAvailable is false");
                    }
                } catch (Exception e) {
                    // Any exception from the load call is only logged; no message goes to Unity.
                    Log.d("TaiyouSDK", "should run on UI thread: " + e.getMessage());
                }
            }
        });
    }

    /**
     * 打开Consent Form界面
     */
    public static void ShowConsentForm() {
        if (consentInformation == null)
            return;
        // Nothing is shown without a loaded form, for example when ShowConsentForm runs before
        // LoadConsentForm's callback has fired.
        if (consentForm == null) {
            Log.d("TaiyouSDK", "GoogleCMP: consent form is null.");
            return;
        }
        SDKProxyHelper.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    consentForm.show(
                            SDKProxyHelper.getActivity(),
                            new ConsentForm.OnConsentFormDismissedListener() {
                                @Override
                                public void onConsentFormDismissed(FormError formError) {
                                    if (formError != null) {
                                        Log.d("TaiyouSDK", "GoogleCMP: Consent Form Dismissed. ErrorCode: " + formError.getErrorCode() + ", Message: " + formError.getMessage());
                                    }
                                    // A new form is loaded after every dismissal, with or without
                                    // an error; if the status is still REQUIRED, that load shows
                                    // it again.
                                    LoadConsentForm();
                                }
                            });
                } catch (Exception e) {
                    Log.d("TaiyouSDK", "should run on UI thread: " + e.getMessage());
                }
            }
        });
    }

    /**
     * 获取TCString
     */
    public static String GetTCString(){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SDKProxyHelper.getActivity().getApplicationContext());
        // Missing keys give an empty string and 2 for gdprApplies; gdprApplies is only logged, not
        // returned.
        String tcString = prefs.getString("IABTCF_TCString", "");
        int gdprApplies = prefs.getInt("IABTCF_gdprApplies", 2);

        Log.d("TaiyouSDK", "GoogleCMP: gdprApplies: " + gdprApplies);
        return tcString;
    }

    /**
     * 调试用，重置UMP服务。
     */
    public static void ResetConsentStatus() {
        if (consentInformation == null)
            return;
        // reset clears the consent state the SDK has stored; consentForm keeps whatever form it
        // last held.
        consentInformation.reset();
    }
}
