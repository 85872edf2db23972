/*
 * Unity player activity that passes lifecycle, activity-result, permission and new-intent
 * callbacks to the SDKProxyHelper singleton, usually around the matching superclass call. In
 * multi-window mode it keeps the game running: it resumes at once after a pause and treats lost
 * window focus as focus. The remaining overrides only log which hook fired under the "TaiyouSDK"
 * tag, then defer to the superclass.
 */
package com.zenbeno.unitysdk;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.unity3d.player.UnityPlayerActivity;

public class SDKProxyActivity extends UnityPlayerActivity {
    /**
     * Prefix put before every log message in this class so the entries can be told apart under the
     * shared tag.
     */
    private final static String ClassLogTitle = "SDKProxyActivity- ";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Clears any player reference from an earlier creation, so the helper below gets whatever
        // super.onCreate leaves in mUnityPlayer, not an old value.
        if (mUnityPlayer != null) {
            mUnityPlayer = null;
        }
        super.onCreate(savedInstanceState);
        // Must run after super.onCreate, because the helper needs the player the superclass has
        // just set up.
        SDKProxyHelper.instance().onCreate(mUnityPlayer);
    }

    @Override
    protected void onDestroy() {
        // The helper is torn down before the superclass destroys the activity, while the player is
        // still in place.
        SDKProxyHelper.instance().onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        SDKProxyHelper.instance().onPause();
        //マルチウィンドウ時は停止させずにすぐ再開する
        if (isInMultiWindowMode()) {
            // Calling onResume here runs super.onResume and the helper's onResume straight after
            // their pause counterparts, so in split screen each pause is followed by a resume.
            onResume();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        SDKProxyHelper.instance().onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent     data) {
        // The helper sees the result before the superclass handles it.
        SDKProxyHelper.instance().onActivityResult(requestCode, resultCode, data) ;
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        SDKProxyHelper.instance().onRequestPermissionsResult(requestCode, permissions, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onNewIntent(Intent intent){
        // The intent goes to the helper only.
        SDKProxyHelper.instance().onNewIntent(intent );
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        //マルチウィンドウ時はフォーカスを失ってもフォーカスありとして扱う
        if (isInMultiWindowMode() && !hasFocus) {
            // Super has already been told false just above; calling it again with true makes
            // focused the final state it sees. Outside multi-window, or when focus is gained, only
            // the first call happens.
            super.onWindowFocusChanged(true);
        }
    }

    //ここから下は何にフックしているのかのログ処理のみ
    @Override
    public void onUnityPlayerUnloaded() {
        Log.i("TaiyouSDK", ClassLogTitle+"onUnityPlayerUnloaded");
        super.onUnityPlayerUnloaded();
    }
    @Override
    public void onUnityPlayerQuitted() {
        Log.i("TaiyouSDK", ClassLogTitle+"onUnityPlayerQuitted");
        super.onUnityPlayerQuitted();
    }
    @Override
    public void onLowMemory() {
        Log.i("TaiyouSDK", ClassLogTitle+"onLowMemory");
        super.onLowMemory();
    }
    @Override
    public void onTrimMemory(int level) {
        Log.i("TaiyouSDK", ClassLogTitle+"onTrimMemory, level="+level);
        super.onTrimMemory(level);
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.i("TaiyouSDK", ClassLogTitle+"onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
    }
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        Log.i("TaiyouSDK", ClassLogTitle + "dispatchKeyEvent");
        return super.dispatchKeyEvent(event);
    }
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        Log.i("TaiyouSDK", ClassLogTitle + "onKeyUp");
        return super.onKeyUp(keyCode, event);
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.i("TaiyouSDK", ClassLogTitle + "onKeyDown");
        return super.onKeyDown(keyCode, event);
    }
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Log.i("TaiyouSDK", ClassLogTitle + "onTouchEvent");
        return super.onTouchEvent(event);
    }
    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        Log.i("TaiyouSDK", ClassLogTitle + "onGenericMotionEvent");
        return super.onGenericMotionEvent(event);
    }
}
