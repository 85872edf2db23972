package com.zenbeno.unitysdk.record;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;

import com.zenbeno.unitysdk.SDKProxyActivity;
import com.zenbeno.unitysdk.UnityMessages;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class ScreenRecordHelperTest {
    @Rule
    public UnityMessages unity = new UnityMessages();
    private Activity activity;
    private final ScreenRecordHelper recorder = ScreenRecordHelper.getInstance();

    @Before
    public void launch() {
        activity = Robolectric.setupActivity(SDKProxyActivity.class);
        recorder.InitRecord("Recorder");
    }

    private void answerPermission(int grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{grant});
    }

    // J19
    @Test
    public void recordingAsksForAudioAndCaptureThenStartsTheRecordService() {
        recorder.startRecording();
        answerPermission(PackageManager.PERMISSION_GRANTED);
        ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ScreenRecord.RC_SCREEN_RECORD, capture.requestCode);

        Intent granted = new Intent();
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, granted);
        Intent service = shadowOf(activity).getNextStartedService();
        assertEquals(ScreenRecordService.class.getName(), service.getComponent().getClassName());
        assertEquals(Activity.RESULT_OK, service.getIntExtra("code", 0));

        // This machine's projection service hands out no projection, so the recorder cancels.
        Robolectric.buildService(ScreenRecordService.class, service).create().startCommand(0, 1);
        assertEquals(Collections.singletonList("Recorder RecordCompletionHandler false"), unity.all());
        recorder.stopRecording();
        assertEquals("Recorder StopCaptureHandler ", unity.last());
    }

    @Test
    public void deniedAudioOrCancelledCaptureSendsFalse() {
        recorder.startRecording();
        answerPermission(PackageManager.PERMISSION_DENIED);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        recorder.startRecording();
        ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_CANCELED, null);
        assertEquals(Arrays.asList("Recorder RecordCompletionHandler false", "Recorder RecordCompletionHandler false"), unity.all());
    }

    @Test
    public void aSecondStartWhileOneRunsIsCancelled() {
        recorder.startRecording();
        recorder.startRecording();
        assertEquals(Collections.singletonList("Recorder RecordCompletionHandler false"), unity.all());
    }

    @Test
    public void everyPauseCountsInTheTimeOffset() throws Exception {
        ScreenRecord record = recorder.screenRecord;
        ReflectionHelpers.<AtomicBoolean>getField(record, "isRecording").set(true);
        ReflectionHelpers.setField(record, "isOutput", new AtomicBoolean(true));
        for (long pause : new long[]{100, 50}) {
            recorder.pausedRecording();
            Thread.sleep(pause);
            recorder.resumeRecording();
        }
        long offset = ReflectionHelpers.getField(record, "timeOffset");
        assertTrue(offset >= 150_000_000L);
    }

    // J20
    @Test
    public void replayFilesAreListedAndDeleted() throws Exception {
        File folder = new File(activity.getExternalFilesDir(Environment.DIRECTORY_MOVIES), "ZenbeNo");
        assertTrue(folder.mkdirs());
        File first = new File(folder, "a.mp4");
        File second = new File(folder, "b.mp4");
        assertTrue(first.createNewFile() && second.createNewFile());
        String[] paths = recorder.getAllReplayPath().split(",");
        Arrays.sort(paths);
        assertArrayEquals(new String[]{first.getAbsolutePath(), second.getAbsolutePath()}, paths);
        recorder.deleteReplayFile(first.getAbsolutePath());
        assertFalse(first.exists());
        assertEquals(second.getAbsolutePath(), recorder.getAllReplayPath());
    }

    // J21
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void screenshotIsSavedAsJpeg() throws Exception {
        recorder.captureScreenShot();
        for (int i = 0; i < 100 && unity.all().isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        String message = unity.last();
        assertNotNull(message);
        String path = message.substring("Recorder CaptureScreenHandler ".length());
        assertTrue(path.contains("Pictures/ZenbeNo/"));
        byte[] head = new byte[2];
        try (FileInputStream in = new FileInputStream(path)) {
            assertEquals(2, in.read(head));
        }
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xD8}, head);
    }
}
