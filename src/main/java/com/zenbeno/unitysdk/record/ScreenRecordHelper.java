/*
 * Singleton bridge that lets Unity drive screen recording. It stores the Unity game object name
 * and forwards start, stop, pause, resume, replay listing, deletion and screenshot calls to one
 * ScreenRecord. It reports each completion back through UnitySendMessage. InitRecord must run
 * first, because it creates the ScreenRecord that every other call uses. Activity and permission
 * results reach that same object through the static forwarders.
 */
package com.zenbeno.unitysdk.record;

import android.content.Intent;

import com.unity3d.player.UnityPlayer;

public class ScreenRecordHelper {

    private String unityObjectName;
    static private final ScreenRecordHelper instance = new ScreenRecordHelper();
    static public ScreenRecordHelper getInstance() { return instance; }

    /**
     * Both static forwarders read instance.screenRecord, so they depend on InitRecord having
     * already run.
     */
    static public void onActivityResult(int resultCode, Intent data) { instance.screenRecord.onActivityResult(resultCode, data); }
    static public void onRequestPermissionsResult(int requestCode, int[] grantResults) { instance.screenRecord.onRequestPermissionsResult(requestCode, grantResults); }

    public ScreenRecord screenRecord;
    public interface RequestScreenCaptureResult { public void success(); public void cancel(); }
    /**
     * Calling this again replaces the ScreenRecord with a new one, and later calls then go to the
     * new object.
     */
    public void InitRecord(String objectName) { this.unityObjectName = objectName; screenRecord = new ScreenRecord(); }
    public void startRecording() {
        screenRecord.startRecord(new RequestScreenCaptureResult(){
            @Override
            public void success() {
                // Unity receives "true" on RecordCompletionHandler when capture is granted, and
                // "false" through cancel below.
                UnityPlayer.UnitySendMessage(instance.unityObjectName, "RecordCompletionHandler", "true");
            }

            @Override
            public void cancel(){
                UnityPlayer.UnitySendMessage(instance.unityObjectName, "RecordCompletionHandler", "false");
            }
        });
    }

    public interface StopCaptureHandler { public void complete(String fileName); }
    public void stopRecording(){
        screenRecord.stopRecord(new StopCaptureHandler(){
            @Override
            public void complete(String fileName) {
                // The file name from the stop callback is passed unchanged as the message
                // argument.
                UnityPlayer.UnitySendMessage(instance.unityObjectName, "StopCaptureHandler", fileName);
            }
        });
    }

    public void pausedRecording(){
        // Pause and resume do nothing before InitRecord. Start, stop, listing, deletion and
        // screenshot dereference screenRecord directly.
        if(screenRecord != null){
            screenRecord.pauseRecord();
        }
    }

    public void resumeRecording(){
        if(screenRecord != null){
            screenRecord.resumeRecord();
        }
    }

    public String getAllReplayPath(){
        return screenRecord.getAllReplayPath();
    }

    public void deleteReplayFile(String fileName){
        screenRecord.deleteReplayFile(fileName);
    }

    public interface CaptureScreenHandler { public void complete(String filePath); }
    public void captureScreenShot(){ screenRecord.captureScreenShot(new CaptureScreenHandler(){
        @Override
        public void complete(String filePath) {
            UnityPlayer.UnitySendMessage(instance.unityObjectName, "CaptureScreenHandler", filePath);

        }
    }); }
}
