// Stand-in for Unity's player activity (the host engine, not rebuilt here): it makes the player
// and shows it as its content.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
    protected UnityPlayer mUnityPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUnityPlayer = new UnityPlayer(this);
        setContentView(mUnityPlayer);
    }

    public void onUnityPlayerUnloaded() {
    }

    public void onUnityPlayerQuitted() {
    }
}
