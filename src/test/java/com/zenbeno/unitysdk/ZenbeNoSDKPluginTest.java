/*
 * Checks ZenbeNoSDKPlugin's device queries and the activity's hand-off to SDKProxyHelper against
 * Robolectric's shadowed system services. Each test starts from a fully set-up SDKProxyActivity.
 * It then plants values in the shadows of the telephony, package, Wi-Fi and connectivity services,
 * or in the default time zone, and compares them with what the plugin's _Native getters return.
 */
package com.zenbeno.unitysdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.facebook.FacebookSdk;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class ZenbeNoSDKPluginTest {
    private ActivityController<SDKProxyActivity> controller;
    private SDKProxyActivity activity;
    private final ZenbeNoSDKPlugin plugin = ZenbeNoSDKPlugin.instance();

    @Before
    public void launch() {
        // The controller is kept so the test can later send a new intent and walk the activity
        // through pause, stop and destroy.
        controller = Robolectric.buildActivity(SDKProxyActivity.class).setup();
        activity = controller.get();
    }

    @Test
    public void startHandsThePlayerAndNewIntentsToTheHelper() {
        // After setup, the helper holds a UnityPlayer built on this activity and placed in its
        // content view.
        UnityPlayer player = (UnityPlayer) SDKProxyHelper.instance().mUnityPlayer;
        assertSame(activity, UnityPlayer.currentActivity);
        assertSame(activity, player.getContext());
        assertSame(activity.findViewById(android.R.id.content), player.getParent());

        Intent intent = new Intent("open").putExtra("from", "notification");
        // getIntent then returns the very object that was passed in.
        controller.newIntent(intent);
        assertSame(intent, activity.getIntent());

        // Destroy clears the helper's player reference.
        controller.pause().stop().destroy();
        assertNull(SDKProxyHelper.instance().mUnityPlayer);
    }

    @Test
    public void toastShowsTheMessage() {
        plugin.toast("Saved");
        // Idling first lets a toast that was posted to the UI thread appear before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void switchFacebookAppIdReportsUnderTheNewIdAndAShortIdOnlyWarns() {
        // The SDK is initialised under one id first, so the switch has an id to replace.
        FacebookSdk.setApplicationId("1111111111");
        FacebookSdk.setClientToken("client-token");
        FacebookSdk.sdkInitialize(activity.getApplicationContext());

        plugin.switchFacebookAppId_Native("2222222222");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2222222222", FacebookSdk.getApplicationId());

        // A two-character id is refused: the id set before stays, and a warning containing
        // "invalid" is logged under TaiyouSDK.
        plugin.switchFacebookAppId_Native("12");
        assertEquals("2222222222", FacebookSdk.getApplicationId());
        assertTrue(ShadowLog.getLogsForTag("TaiyouSDK").stream()
                .anyMatch(log -> log.type == Log.WARN && log.msg.contains("invalid")));
    }

    @Test
    public void operatorAndCarrierAreUrlEncoded() {
        // The SIM operator name feeds getNetworkOperator_Native and the network operator name
        // feeds getNetworkCarrier_Native; both come back form-encoded, with a space becoming + and
        // & becoming %26.
        TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setSimOperatorName("Zen Mobile");
        shadowOf(telephony).setNetworkOperatorName("Zen&Co");
        assertEquals("Zen+Mobile", plugin.getNetworkOperator_Native());
        assertEquals("Zen%26Co", plugin.getNetworkCarrier_Native());
    }

    @Test
    public void installTimeAndVersionCodeComeFromTheInstalledPackage() {
        // Edits the package info that the package manager hands out, so the plugin reads these
        // values; version code 42 comes back as the string "42".
        PackageInfo info = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName());
        info.firstInstallTime = 1700000000000L;
        info.versionCode = 42;
        assertEquals(1700000000000L, plugin.getAppInstallTime_Native());
        assertEquals("42", plugin.getAppVersionCode_Native());
    }

    @Test
    public void timeZoneIsTheShortStandardName() {
        // Sets the default zone for the whole JVM; the expected "PST" is the zone's short standard
        // name.
        TimeZone.setDefault(TimeZone.getTimeZone("America/Los_Angeles"));
        assertEquals("PST", plugin.getTimeZoneGMT_Native());
    }

    @Test
    public void ipFollowsTheActiveTransport() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        WifiManager wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi.getConnectionInfo();
        shadowOf(info).setInetAddress(InetAddress.getByAddress(new byte[]{10, 1, 2, 3}));
        shadowOf(wifi).setConnectionInfo(info);

        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        assertEquals("10.1.2.3", plugin.getIP_Native());

        // With only a Bluetooth transport, the plugin returns an empty string instead of an
        // address.
        NetworkCapabilities bluetooth = ShadowNetworkCapabilities.newInstance();
        shadowOf(bluetooth).addTransportType(NetworkCapabilities.TRANSPORT_BLUETOOTH);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), bluetooth);
        assertEquals("", plugin.getIP_Native());
    }
}
