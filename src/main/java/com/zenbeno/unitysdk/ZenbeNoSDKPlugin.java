/*
 * Process-wide singleton that gives Unity device and app information and lets it switch the
 * Facebook app id at runtime. Every call acts on the activity Unity currently records in
 * UnityPlayer.currentActivity. Each query catches its own exceptions, logs them under "TaiyouSDK"
 * and returns a fallback: an empty string, or -1 for the install time. getIP_Native picks how to
 * find the address from the active network's transport. Wi-Fi uses the Wi-Fi manager's reported
 * address, and cellular or ethernet use a scan of the network interfaces.
 */
package com.zenbeno.unitysdk;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.appevents.internal.ActivityLifecycleTracker;
import com.zenbeno.unitysdk.utils.ToastHelper;
import com.unity3d.player.UnityPlayer;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.TimeZone;

public class ZenbeNoSDKPlugin
{
    /**
     * Created on the first instance() call and never reset here, so every caller shares one
     * object.
     */
    private static ZenbeNoSDKPlugin INSTANCE = null;
    public static ZenbeNoSDKPlugin instance()
    {
        if (INSTANCE == null)
        {
            INSTANCE = new ZenbeNoSDKPlugin();
        }

        return INSTANCE;
    }

    /**
     * Read again on each call, so each method acts on whichever activity Unity holds at that
     * moment.
     */
    public static Activity getActivity()
    {
        return UnityPlayer.currentActivity;
    }

    public void toast(String message)
    {
        ToastHelper.ShowToast(getActivity(), message);
    }

    public static void log(String msg) {
        Log.d("TaiyouSDK", msg);
    }

    public void switchFacebookAppId_Native(String appId){
        // A null id or one shorter than 3 characters only logs a warning and changes nothing.
        if(null == appId || appId.length()<3) {
            Log.w("TaiyouSDK", "SwitchAppId : appId is null or invalid");
        } else {
            Log.d("TaiyouSDK", "SwitchAppId : appId is " + appId);

            FacebookSdk.setApplicationId(appId);
            AppEventsLogger.activateApp(getActivity().getApplication(), appId);
            Handler handler = new Handler(Looper.getMainLooper());
            // The tracker calls are posted to the main looper so they run on the UI thread. They
            // report the current activity as created and resumed after the id switch.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ActivityLifecycleTracker.onActivityCreated(getActivity());
                    ActivityLifecycleTracker.onActivityResumed(getActivity());
                }
            });
        }
    }

    //SIM提供会社名をURLエンコードして取得
    public String getNetworkOperator_Native(){
        String ret = "";
        try{
            TelephonyManager telephonyManager = (TelephonyManager)getActivity().getSystemService(Context.TELEPHONY_SERVICE);
            String simOperatorName = telephonyManager.getSimOperatorName();     // SimOperatorNameの取得
            String encode = "utf-8";            //文字エンコードの設定
            // URL-encoded as UTF-8, so spaces become "+" (for example "A B" becomes "A+B"). On any
            // failure, such as a null operator name, the method returns "".
            ret = URLEncoder.encode(simOperatorName, encode);
        }catch(Exception e){
            e.printStackTrace();
            Log.e("TaiyouSDK", "getNetworkOperator_Native Error! : " + e.getMessage());
        }
        return ret;
    }

    //移動体通信の事業者の名前をURLエンコードして取得
    public String getNetworkCarrier_Native(){
        String ret = "";
        try{
            TelephonyManager telephonyManager = (TelephonyManager)getActivity().getSystemService(Context.TELEPHONY_SERVICE);
            String networkOperatorName = telephonyManager.getNetworkOperatorName();     // NetworkOperatorNameの取得
            String encode = "utf-8";            //文字エンコードの設定
            // Same encoding as the SIM operator name above, but it reads the name of the network
            // currently registered on, which can differ from the SIM's provider when roaming.
            ret = URLEncoder.encode(networkOperatorName, encode);
        }catch(Exception e){
            e.printStackTrace();
            Log.e("TaiyouSDK", "getNetworkCarrier_Native Error! : " + e.getMessage());
        }
        return ret;
    }

    public long getAppInstallTime_Native(){
        // Stays -1 if the package lookup fails; otherwise firstInstallTime is milliseconds since
        // the epoch.
        long ret = -1;
        try{
            ret = getActivity().getApplicationContext().getPackageManager().getPackageInfo(getActivity().getApplicationContext().getPackageName(), PackageManager.GET_CONFIGURATIONS).firstInstallTime;
        }catch(Exception e){
            e.printStackTrace();
            Log.e("TaiyouSDK", "getAppInstallTime_Native Error! : " + e.getMessage());
        }
        return ret;
    }

    public String getAppVersionCode_Native(){
        String ret = "";
        try{
            // The int versionCode is turned into a string by adding "", so 12 becomes "12".
            ret = getActivity().getApplicationContext().getPackageManager().getPackageInfo(getActivity().getApplicationContext().getPackageName(), PackageManager.GET_CONFIGURATIONS).versionCode+"";
        }catch(Exception e){
            e.printStackTrace();
            Log.e("TaiyouSDK", "getAppVersionCode_Native Error! : " + e.getMessage());
        }
        return ret;
    }

    public String getTimeZoneGMT_Native(){
        String ret = "";
        try{
            // Passing false asks for the standard-time name, so the result does not change when
            // daylight saving starts or ends.
            ret = TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT);
        }catch(Exception e){
            e.printStackTrace();
            Log.e("TaiyouSDK", "getTimeZoneGMT_Native Error! : " + e.getMessage());
        }
        return ret;
    }

    //取得できなかった場合は空文字を返す
    public String getIP_Native(){
        // Stays "" when the active network is none of the three transports below. It also stays ""
        // when there is no active network, because the capabilities are then null and the
        // exception is caught.
        String ret = "";
        //Picks the IP address lookup based on the active network's transport
        ConnectivityManager connManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        try {
            NetworkCapabilities networkCapabilities = connManager.getNetworkCapabilities(connManager.getActiveNetwork());
            // Wi-Fi is checked first, so a network that reports several transports takes the Wi-Fi
            // path.
            if(networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)){//WIFI
                ret = getWifiIP();
            }else if(networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)){
                ret = getHostIp();
            }else if(networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)){
                ret = getHostIp();
            }

        }catch(Exception e){
            e.printStackTrace();
            Log.e("TaiyouSDK", "getIP_Native Error! : " + e.getMessage());
        }
        return ret;
    }

    private String getWifiIP(){
        WifiManager wm = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wi = wm.getConnectionInfo();
        int ipAddress = wi.getIpAddress();
        String ip = (ipAddress & 0xff) + "." + (ipAddress >> 8 & 0xff) + "." + (ipAddress >> 16 & 0xff) + "." + (ipAddress >> 24 & 0xff);
        return ip;
    }

    /**
     * Returns the first address, in interface enumeration order, that is IPv4, not loopback and
     * not link-local. Returns "" if none matches or the scan throws; errors are logged under
     * getIP_Native's label.
     */
    private String getHostIp(){
        String ret = "";
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()
                            && !inetAddress.isLinkLocalAddress()
                            && inetAddress instanceof Inet4Address) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        }catch(Exception e){
            e.printStackTrace();
            Log.e("TaiyouSDK", "getIP_Native Error! : " + e.getMessage());
        }
        return ret;
    }



}
