/*
 * Shows and hides one shared blocking spinner overlay on top of the Unity player view. The overlay
 * is a full-size translucent RelativeLayout with a centered, indeterminate large ProgressBar. It
 * is built on the first show with UnityPlayer.currentActivity and reused by every later call. show
 * adds it to SDKProxyHelper.instance().mUnityPlayer only when it has no parent, and hide removes
 * it only when it has one, so repeated calls change nothing.
 */
package com.zenbeno.unitysdk.ui;

import android.graphics.Color;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.zenbeno.unitysdk.SDKProxyHelper;
import com.unity3d.player.UnityPlayer;

public class ProgressView {
    private static ProgressBar pb;
    private static RelativeLayout rootView;
    private static RelativeLayout.LayoutParams position;

    public static void show() {
        if (rootView == null) {
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
            rootView = new RelativeLayout(UnityPlayer.currentActivity);
            rootView.setLayoutParams(layoutParams);
            // Being clickable, the overlay takes touches so they do not reach the views beneath it
            // while it is shown.
            rootView.setClickable(true);
            // Alpha 40 of 255 dims the screen with about 16 percent black.
            rootView.setBackgroundColor(Color.argb(40,0,0,0));

            pb = new ProgressBar(UnityPlayer.currentActivity,null,android.R.attr.progressBarStyleLarge);
            pb.setIndeterminate(true);
            position = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
            position.addRule(RelativeLayout.CENTER_IN_PARENT);
            rootView.addView(pb, position);
        }

        try {
            if (rootView.getParent() == null) {
                SDKProxyHelper.instance().mUnityPlayer.addView(rootView);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void hide() {
        // Before the first show there is no overlay to remove.
        if (rootView == null) {
            return;
        }
        try {
            if (rootView.getParent() != null) {
                SDKProxyHelper.instance().mUnityPlayer.removeView(rootView);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
