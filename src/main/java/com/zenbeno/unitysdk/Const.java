/*
 * Holds shared constants: the log tag used by AlertMessage, preference, directory and version
 * names, Unity callback method names for billing and Play services checks, a 720 by 1280 size pair
 * and key names.
 */
package com.zenbeno.unitysdk;

public class Const {
    public static final String directoryName = "/ZenbeNo/";
    public static final String SDK_PREF = "Gtv3SDK";
    public static final String SDK_VERSION = "1.2.0";
    public static final String FIRST_OPEN_MENU = "FirstOpenMenu";
    /**
     * Each log line joins this tag with a class prefix such as "AlertMessage - ".
     */
    public static final String LOG_TAG = "TaiyouSDK";
    public static final String VAL_GOOGLE_BILLING = "googleBilling";
    public static final String VAL_ANDROID_PLAYSERVICE_SUCCESS = "CheckPLAYSuccess";
    public static final String VAL_ANDROID_PLAYSERVICE_FAILED = "CheckPLAYFailed";
    public static final String VAL_UNITY_IAP_METHOD_PRODUCT_DATA = "GetProductMetadataResponse";
    public static final String VAL_UNITY_IAP_METHOD_RE_STORING = "ReStoring";
    public static final String VAL_UNITY_IAP_METHOD_SUCCESS = "IAPSuccess";
    public static final String VAL_UNITY_IAP_METHOD_FAILED = "IAPFailed";

    public static final int WIDTH = 720;
    public static final int HEIGHT = 1280;
    public static final String KEY_UNITY_OBJECTNAME = "unityObjectName";
    public static final String KEY_ACTIVITY_ACTION_TYPE = "action";

}
