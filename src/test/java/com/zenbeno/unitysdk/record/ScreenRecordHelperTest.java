/*
 * Tests ScreenRecordHelper and its ScreenRecord: the start flow from the audio permission through
 * the capture request to ScreenRecordService, pause timing, muxer writes and stop reports, the
 * encoder callback, colour format choice, replay files and screenshots. Many tests put
 * ScreenRecord into a given state by setting private fields through ReflectionHelpers, and call
 * private methods such as writeFile directly. Results reach the test as strings collected by the
 * UnityMessages rule, each prefixed with the name given to InitRecord.
 */
package com.zenbeno.unitysdk.record;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaCodec;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zenbeno.unitysdk.SDKProxyActivity;
import com.zenbeno.unitysdk.UnityMessages;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class ScreenRecordHelperTest {
    @Rule
    public UnityMessages unity = new UnityMessages();
    private Activity activity;
    /**
     * Taken from getInstance once for each test instance; its screenRecord field is the object
     * whose private fields the tests set.
     */
    private final ScreenRecordHelper recorder = ScreenRecordHelper.getInstance();

    @Before
    public void launch() {
        activity = Robolectric.setupActivity(SDKProxyActivity.class);
        // "Recorder" becomes the prefix of every message checked below.
        recorder.InitRecord("Recorder");
    }

    /**
     * Checks that the request was for RECORD_AUDIO alone, then hands the result back under the
     * same request code, as the system would.
     */
    private void answerPermission(int grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{grant});
    }

    @Test
    public void recordingAsksForAudioAndCaptureThenStartsTheRecordService() {
        // The capture request comes only after the audio permission has been answered.
        recorder.startRecording();
        answerPermission(PackageManager.PERMISSION_GRANTED);
        ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ScreenRecord.RC_SCREEN_RECORD, capture.requestCode);

        Intent granted = new Intent();
        // RESULT_OK starts ScreenRecordService with that result in the "code" extra.
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, granted);
        Intent service = shadowOf(activity).getNextStartedService();
        assertEquals(ScreenRecordService.class.getName(), service.getComponent().getClassName());
        assertEquals(Activity.RESULT_OK, service.getIntExtra("code", 0));

        // This machine's projection service hands out no projection, so the recorder cancels.
        Robolectric.buildService(ScreenRecordService.class, service).create().startCommand(0, 1);
        // The completion handler reports false when no projection is available.
        assertEquals(Collections.singletonList("Recorder RecordCompletionHandler false"), unity.all());
        // Stopping while nothing is recording reports an empty path.
        recorder.stopRecording();
        assertEquals("Recorder StopCaptureHandler ", unity.last());
    }

    @Test
    public void deniedAudioOrCancelledCaptureSendsFalse() {
        recorder.startRecording();
        // A denial reports false. Granting the permission to the application lets the second start
        // skip the request and go straight to capture, and cancelling that reports false again.
        answerPermission(PackageManager.PERMISSION_DENIED);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        recorder.startRecording();
        ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_CANCELED, null);
        assertEquals(Arrays.asList("Recorder RecordCompletionHandler false", "Recorder RecordCompletionHandler false"), unity.all());
    }

    @Test
    public void aSecondStartWhileOneRunsIsCancelled() {
        // The second start, made while the first still waits on the permission answer, reports
        // false; the first sends nothing yet.
        recorder.startRecording();
        recorder.startRecording();
        assertEquals(Collections.singletonList("Recorder RecordCompletionHandler false"), unity.all());
    }

    @Test
    public void everyPauseCountsInTheTimeOffset() throws Exception {
        // Sets the recording and output flags directly, so pausing works without an encoder.
        ScreenRecord record = recorder.screenRecord;
        ReflectionHelpers.<AtomicBoolean>getField(record, "isRecording").set(true);
        ReflectionHelpers.setField(record, "isOutput", new AtomicBoolean(true));
        // The two pauses total at least 150 ms, which is 150,000,000 ns, so the offset passes only
        // if both pauses are added to it.
        for (long pause : new long[]{100, 50}) {
            recorder.pausedRecording();
            Thread.sleep(pause);
            recorder.resumeRecording();
        }
        long offset = ReflectionHelpers.getField(record, "timeOffset");
        assertTrue(offset >= 150_000_000L);
    }

    /** Puts the recorder in its recording state with a muxer writing to path, started or not. */
    private ScreenRecord recordingInto(String path, boolean started) throws Exception {
        ScreenRecord record = recorder.screenRecord;
        // The muxer writes to path; when started is false it is never started and has no track.
        MediaMuxer muxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        // A started muxer needs a track added before start(), and its index is stored where
        // ScreenRecord looks for it when writing.
        if (started) {
            int track = muxer.addTrack(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 720, 1280));
            muxer.start();
            ReflectionHelpers.setField(record, "videoTrackIndex", new AtomicInteger(track));
        }
        ReflectionHelpers.setField(record, "mediaMuxer", muxer);
        ReflectionHelpers.setField(record, "currentFilePath", path);
        // isVideoPreEnd false means the end of the video has not yet been seen.
        ReflectionHelpers.setField(record, "isVideoPreEnd", new AtomicBoolean(false));
        ReflectionHelpers.setField(record, "isOutput", new AtomicBoolean(started));
        ReflectionHelpers.<AtomicBoolean>getField(record, "isRecording").set(true);
        return record;
    }

    /**
     * Feeds writeFile one three-byte sample at the given time in microseconds with the given
     * flags; the final int argument is 1.
     */
    private static void writeVideo(ScreenRecord record, long time, int flags) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        info.set(0, 3, time, flags);
        ReflectionHelpers.callInstanceMethod(record, "writeFile", from(ByteBuffer.class, ByteBuffer.wrap(new byte[]{1, 2, 3})),
                from(MediaCodec.BufferInfo.class, info), from(int.class, 1));
    }

    @Test
    public void aPausedRecordingIsReportedOnceItsLastSampleIsWritten() throws Exception {
        String path = new File(activity.getFilesDir(), "replay.mp4").getAbsolutePath();
        ScreenRecord record = recordingInto(path, true);
        writeVideo(record, 1_000L, 0);
        // Pausing and then stopping sends nothing while the stream has not ended.
        recorder.pausedRecording();
        recorder.stopRecording();
        assertEquals(Collections.emptyList(), unity.all());
        // The end-of-stream sample triggers the report with the file path, and the file holds both
        // three-byte samples, six bytes in all.
        writeVideo(record, 1_000_000L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        assertEquals("Recorder StopCaptureHandler " + path, unity.last());
        assertEquals(6, new File(path).length());
    }

    @Test
    public void aStopBeforeTheMuxerStartsReleasesItAtOnce() throws Exception {
        String path = new File(activity.getFilesDir(), "early.mp4").getAbsolutePath();
        ScreenRecord record = recordingInto(path, false);
        // With the muxer never started, stopping clears mediaMuxer and reports the path at once,
        // without waiting for an end-of-stream sample.
        recorder.stopRecording();
        assertNull(ReflectionHelpers.getField(record, "mediaMuxer"));
        assertEquals("Recorder StopCaptureHandler " + path, unity.last());
    }

    @Test
    public void eachQueuedVideoSampleKeepsItsOwnBytes() {
        ScreenRecord record = recorder.screenRecord;
        ReflectionHelpers.setField(record, "isOutput", new AtomicBoolean(true));
        ReflectionHelpers.setField(record, "isVideoPreEnd", new AtomicBoolean(false));
        List<Message> queued = new ArrayList<>();
        // Every sendMessage and post variant goes through sendMessageAtTime, so overriding it
        // captures the messages instead of running them.
        ReflectionHelpers.setField(record, "mediaMuxerHandler", new Handler(Looper.getMainLooper()) {
            @Override
            public boolean sendMessageAtTime(Message message, long uptimeMillis) {
                return queued.add(message);
            }
        });
        // The mocked codec returns a different buffer for index 0 and index 1, and the same
        // BufferInfo is reused for both calls.
        MediaCodec.Callback callback = ReflectionHelpers.callInstanceMethod(record, "createVideoEncoderCallback");
        MediaCodec codec = mock(MediaCodec.class);
        when(codec.getOutputBuffer(0)).thenReturn(ByteBuffer.wrap(new byte[]{1, 2}));
        when(codec.getOutputBuffer(1)).thenReturn(ByteBuffer.wrap(new byte[]{3, 4}));
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        info.set(0, 2, 0, 0);
        callback.onOutputBufferAvailable(codec, 0, info);
        callback.onOutputBufferAvailable(codec, 1, info);
        // The first queued sample still holds byte 1 after the second buffer arrives, so each
        // message keeps its own bytes.
        ByteBuffer first = ReflectionHelpers.getField(queued.get(0).obj, "byteBuffer");
        assertEquals(1, first.get(0));
    }

    @Test
    public void theEncoderIsGivenTheSurfaceColorFormat() {
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 720, 1280);
        // Registers an encoder named "video.encoder" offering flexible YUV and Surface; the
        // expected choice is Surface even though it is listed second.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("video.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).setIsEncoder(true)
                        .setColorFormats(new int[]{CodecCapabilities.COLOR_FormatYUV420Flexible, CodecCapabilities.COLOR_FormatSurface})
                        .build()).build());
        int chosen = ReflectionHelpers.callInstanceMethod(recorder.screenRecord, "getSupportColorFormat",
                from(String.class, MediaFormat.MIMETYPE_VIDEO_AVC), from(String.class, "video.encoder"));
        assertEquals(CodecCapabilities.COLOR_FormatSurface, chosen);
    }

    @Test
    public void replayFilesAreListedAndDeleted() throws Exception {
        // Replays live in a folder under the app's external Movies directory.
        File folder = new File(activity.getExternalFilesDir(Environment.DIRECTORY_MOVIES), "ZenbeNo");
        assertTrue(folder.mkdirs());
        File first = new File(folder, "a.mp4");
        File second = new File(folder, "b.mp4");
        assertTrue(first.createNewFile() && second.createNewFile());
        // The paths come back comma-joined in no fixed order, so they are sorted before comparing.
        String[] paths = recorder.getAllReplayPath().split(",");
        Arrays.sort(paths);
        assertArrayEquals(new String[]{first.getAbsolutePath(), second.getAbsolutePath()}, paths);
        recorder.deleteReplayFile(first.getAbsolutePath());
        assertFalse(first.exists());
        // With one file left, the result is its path alone with no comma.
        assertEquals(second.getAbsolutePath(), recorder.getAllReplayPath());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void screenshotIsSavedAsJpeg() throws Exception {
        // The capture finishes later, so the loop polls for up to 100 rounds of 50 ms and drains
        // the looper each round.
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
        // A JPEG file begins with the start-of-image marker 0xFF 0xD8.
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xD8}, head);
    }
}
