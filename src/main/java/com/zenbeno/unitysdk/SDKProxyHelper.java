/*
 * Relays the host activity's lifecycle, activity results and permission results into the SDK, and
 * carries billing outcomes back to Unity. One shared instance holds the player view between
 * onCreate and onDestroy. Pause and resume go to the screen recorder, and activity results are
 * sorted by request code. Each notify method picks a Unity method name from its ok flag and sends
 * msg to the object named in SDK_IAP_OBJ.
 */
package com.zenbeno.unitysdk;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;

import com.zenbeno.unitysdk.record.ScreenRecord;
import com.zenbeno.unitysdk.record.ScreenRecordHelper;
import com.unity3d.player.UnityPlayer;

/**
 * The hub between the game's activity and the SDK: SDKProxyActivity hands it the Unity player and
 * its lifecycle, and the SDK reports billing results through it.
 */
public class SDKProxyHelper {
    /**
     * Built on the first instance() call and never replaced, so every caller shares one helper.
     */
    private static SDKProxyHelper INSTANCE = null;

    // Set by the game's scripts.
    public static String SDK_BANNER_MENU_OBJ = "";
    public static boolean SDK_USE_GAME_DOMAIN_NAME = false;
    public static String SDK_GAME_CODE = "";
    /**
     * Unity object that receives billing results; each BillingHelper sets it.
     */
    public static String SDK_IAP_OBJ = "";

    /**
     * Non-null only between onCreate and onDestroy; the plugin test checks that it is the
     * activity's UnityPlayer and that it is null after destroy.
     */
    public ViewGroup mUnityPlayer;

    public static SDKProxyHelper instance() {
        if (INSTANCE == null) {
            INSTANCE = new SDKProxyHelper();
        }
        return INSTANCE;
    }

    public static Activity getActivity() {
        return UnityPlayer.currentActivity;
    }

    public void onCreate(UnityPlayer player) {
        mUnityPlayer = player;
    }

    public void onDestroy() {
        mUnityPlayer = null;
    }

    public void onPause() {
        ScreenRecordHelper.getInstance().pausedRecording();
    }

    public void onResume() {
        ScreenRecordHelper.getInstance().resumeRecording();
    }

    /**
     * A screen-capture result goes to the recorder whatever its resultCode, the 10002 branch needs
     * both codes to match, and any other result is ignored.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == ScreenRecord.RC_SCREEN_RECORD) {
            ScreenRecordHelper.onActivityResult(resultCode, data);
        } else if (requestCode == 10002 && resultCode == 10003) {
            // ShareActivity answers SocialWorker's chooser with the app the user picked.
            getActivity().startActivity(data);
        }
    }

    /**
     * Permission results are passed on only while a screen recording object exists; otherwise they
     * are dropped.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (ScreenRecordHelper.getInstance().screenRecord != null) {
            ScreenRecordHelper.onRequestPermissionsResult(requestCode, grantResults);
        }
    }

    public void onNewIntent(Intent intent) {
        getActivity().setIntent(intent);
    }

    public void notifyUnityBillingState(boolean ok, String msg) {
        UnityPlayer.UnitySendMessage(SDK_IAP_OBJ, ok ? Const.VAL_ANDROID_PLAYSERVICE_SUCCESS : Const.VAL_ANDROID_PLAYSERVICE_FAILED, msg);
    }

    /**
     * A metadata failure uses the same failure method name as a failed purchase, so Unity tells
     * the two apart only by msg.
     */
    public void notifyUnityProductMetadata(boolean ok, String msg) {
        UnityPlayer.UnitySendMessage(SDK_IAP_OBJ, ok ? Const.VAL_UNITY_IAP_METHOD_PRODUCT_DATA : Const.VAL_UNITY_IAP_METHOD_FAILED, msg);
    }

    public void notifyUnityIAPResult(boolean ok, String msg) {
        UnityPlayer.UnitySendMessage(SDK_IAP_OBJ, ok ? Const.VAL_UNITY_IAP_METHOD_SUCCESS : Const.VAL_UNITY_IAP_METHOD_FAILED, msg);
    }
}
