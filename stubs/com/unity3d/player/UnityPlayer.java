// Stand-in for Unity's player (the host engine, not rebuilt here): a FrameLayout holding one
// SurfaceView as the game view. UnitySendMessage delivers to the game's scripts by printing one line.
package com.unity3d.player;

import android.app.Activity;
import android.view.SurfaceView;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
    public static Activity currentActivity;

    public UnityPlayer(Activity activity) {
        super(activity);
        currentActivity = activity;
        addView(new SurfaceView(activity));
    }

    public static void UnitySendMessage(String object, String method, String message) {
        System.out.println("UnitySendMessage " + object + " " + method + " " + message);
    }
}
