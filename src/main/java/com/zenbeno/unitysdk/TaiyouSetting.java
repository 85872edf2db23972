package com.zenbeno.unitysdk;

import android.content.pm.ApplicationInfo;

public class TaiyouSetting {
    /**
     * True when the running app is debuggable; it only turns on extra logs.
     */
    public static boolean isTestMode() {
        return (SDKProxyHelper.getActivity().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
