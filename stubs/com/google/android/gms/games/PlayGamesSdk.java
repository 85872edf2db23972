// Stand-in for Play Games sign-in (a sign-in service, not rebuilt; no registry serves it).
package com.google.android.gms.games;

import android.content.Context;

public class PlayGamesSdk {
    public static void initialize(Context context) {
    }
}
