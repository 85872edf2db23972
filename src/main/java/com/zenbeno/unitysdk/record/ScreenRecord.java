/*
 * Records the screen into an MP4 file, adding app playback audio on Android 10 and later, and
 * saves JPEG screenshots of the Unity SurfaceView. A recording goes through startRecord(callback),
 * an optional RECORD_AUDIO request, the capture-consent activity and onActivityResult. On Q and
 * later that path runs through a foreground service and comes back through startRecord(service,
 * projection); onStartRecord then builds the muxer, the video encoder fed by a virtual display,
 * and the AAC encoder fed by an AudioRecord. Encoder callbacks run on their own HandlerThreads,
 * copy each output and post it to a muxer thread, where writeFile rebases timestamps, removes
 * paused time and writes samples once both format callbacks have added tracks and started the
 * muxer. stopRecord ends both streams, and release() tears everything down and reports the file
 * path. The atomics and flags are shared by the main, encoder and muxer threads; release() nulls
 * them, so onStartRecord recreates them for each session.
 */
package com.zenbeno.unitysdk.record;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioPlaybackCaptureConfiguration;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionConfig;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.PixelCopy;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.zenbeno.unitysdk.SDKProxyHelper;
import com.zenbeno.unitysdk.utils.FileUtils;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class ScreenRecord {

    /**
     * Public request code for the capture-consent activity that requestScreenCapture starts with
     * startActivityForResult.
     */
    public static final int RC_SCREEN_RECORD = 10006;
    /**
     * onRequestPermissionsResult compares against this code and ignores results carrying any
     * other.
     */
    private static final int REQUEST_RECORD = 10007;  // 申请录制权限请求码

    // screen record options
    private final int frameRate = 24;

    // audio options
    private final int sampleRate = 44100;
    /**
     * 16-bit PCM means two bytes per sample per channel, which the audio input callback hard-codes
     * as the factor 2 in its duration formula.
     */
    private final int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
    private final int channelConfig = AudioFormat.CHANNEL_IN_STEREO;
    /**
     * Must agree with the stereo channelConfig; it sets the AAC channel count and the byte-rate
     * divisor for input timestamps, 44100 * 2 * 2 = 176,400 bytes per second.
     */
    private final int channelCount = 2;

    // state flags
    private final AtomicBoolean isRecording = new AtomicBoolean(false);   // 是否正在录制
    /**
     * Set true in onStartRecord on Q and later; it gates the audio track, the audio thread and
     * callback, and the end condition in writeFile.
     */
    private boolean isAudioRecord = false;     // 是否使用声音录制
    /**
     * Set by onStopRecord. Both output callbacks then mark their next buffer END_OF_STREAM, which
     * is how audio, fed by buffers rather than a surface, reaches its end.
     */
    private boolean audioRecordEnd;        // 音频录制是否结束
    /**
     * Null before onStartRecord and again after release, false until the muxer starts; stopRecord
     * and pause/resume use the null-versus-false difference to tell "no session" from "muxer not
     * started".
     */
    private AtomicBoolean isOutput;      // 是否正在输出到文件
    /**
     * Once set, the video output callback and writeFile drop every later video sample.
     */
    private AtomicBoolean isVideoPreEnd;    // 视频的Pre-end是否发来(停止录制)
    private AtomicBoolean isAudioPreEnd;    // 音频的Pre-end是否发来(停止录制)
    /**
     * Plain field read from the encoder and muxer threads; while true both the output callbacks
     * and writeFile drop frames after their codec buffers are returned.
     */
    private boolean isPause;            // 是否暂停

    // activity and MediaProjection and VirtualDisplay and ScreenRecordService
    private final Activity currentActivity;
    /**
     * Set only by startRecord(service, projection), on Q and later; release stops its foreground
     * state and service.
     */
    private ScreenRecordService recordService;
    private MediaProjection mediaProjection;
    /**
     * Mirrors the screen into the video encoder's input surface at the encoder format's width and
     * height, so the screen is scaled into each frame.
     */
    private VirtualDisplay virtualDisplay;
    /**
     * Created in requestScreenCapture when still null; before Q, onActivityResult obtains the
     * projection from it.
     */
    public MediaProjectionManager manager;

    // MediaCodec
    private MediaCodec videoEncoder;
    private MediaCodec audioEncoder;

    // MediaMuxer
    private MediaMuxer mediaMuxer;
    /**
     * -1 until the video format callback adds the track; the audio format callback checks it to
     * decide whether the muxer may start.
     */
    private AtomicInteger videoTrackIndex;
    /**
     * Created only when audio is recorded; stays null otherwise.
     */
    private AtomicInteger audioTrackIndex;

    // audio capture
    private AudioRecord audioRecord;

    /**
     * Step by which writeFile advances the synthetic audio output clock for each written audio
     * frame.
     */
    private long perFrameTime;         // 每帧音频数据对应的时间，单位：US

    // handler thread
    private Handler videoEncoderHandler;
    private Handler audioEncoderHandler;

    /**
     * One HandlerThread per encoder, so the MediaCodec callbacks run off the main thread and a
     * slow encoder does not hold up the other.
     */
    private HandlerThread videoEncoderThread;
    private HandlerThread audioEncoderThread;

    // handler thread media muxer
    private Handler mediaMuxerHandler;
    /**
     * Every writeSampleData call on the callback path runs on this single thread, so samples reach
     * the muxer in posting order and the muxer is not touched concurrently by writers.
     */
    private HandlerThread mediaMuxerThread;

    // time
    private long currentInputPresentationTime;    // audio输入时时间戳
    /**
     * Audio output clock in microseconds: writeFile stamps audio frames with it instead of the
     * encoder's own timestamps.
     */
    private long currentOutputPresentationTime;   // audio输出时时间戳

    /**
     * Last written video timestamp, relative to videoOutputStartTime and before the pause offset
     * is removed; writeFile keeps audio within 100 ms of it.
     */
    private long videoCurrentPresentationTime;
    /**
     * Zero means no video written yet; writeFile drops audio until it is set.
     */
    private long videoOutputStartTime;            // 视频输出时起始时间戳
    /**
     * In nanoseconds. While paused it holds the pause start time less the earlier pauses; after
     * resume it holds the length of all pauses of the recording together.
     */
    private long timeOffset;                       // 时间偏移

    // thread
    private Thread processMedia;

    // buffer
    private ByteBuffer videoOutputBuffer;
    /**
     * Reused copy buffer for audio output, handed to the muxer thread and then replaced, as for
     * video.
     */
    private ByteBuffer audioOutputBuffer;

    // path
    private String currentFilePath;

    // callback
    private ScreenRecordHelper.RequestScreenCaptureResult captureCallback;
    /**
     * Held from stopRecord until release, which completes and nulls it, so a stop is reported
     * once.
     */
    private ScreenRecordHelper.StopCaptureHandler stopCallback;
    /**
     * Field rather than local, so the PixelCopy listener reports to whatever callback is stored
     * when the copy finishes.
     */
    private ScreenRecordHelper.CaptureScreenHandler screenShotCallback;

    /**
     * Also used as the virtual display's name.
     */
    private final String TAG = "TaiyouSDK";

    /**
     * Binds to the Activity Unity reports at construction; permission requests, the consent
     * intent, the service start and display metrics all use it.
     */
    ScreenRecord() {
        currentActivity = UnityPlayer.currentActivity;
        timeOffset = 0;
    }

    /**
     * A result other than RESULT_OK, missing data, or a stop during the dialogs counts as
     * cancellation. On Q and later the projection has to be obtained inside a foreground service,
     * so here only the service is started with code and data as extras. Recording then begins in
     * startRecord(service, projection). Before Q the projection is taken directly.
     */
    void onActivityResult(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null || !isRecording.get()) {
            captureCallback.cancel();
            release();
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Build Service and Start Notification
            Intent intent = new Intent(currentActivity, ScreenRecordService.class);
            intent.putExtra("code", resultCode);
            intent.putExtra("data", data);
            currentActivity.startForegroundService(intent);
            Log.e(TAG, "ScreenRecord startForegroundService");
        } else {
            mediaProjection = manager.getMediaProjection(resultCode, data);
            if (mediaProjection == null) {
                Log.e(TAG, "get media projection fail");
                captureCallback.cancel();
                release();
                return;
            }
            onStartRecord();
        }
    }

    /**
     * Only the first grant result is checked, matching the single RECORD_AUDIO request. A denial
     * clears isRecording so that a later startRecord can run again, and the caller is told through
     * cancel().
     */
    void onRequestPermissionsResult(int requestCode, int[] grantResults) {
        if (requestCode == REQUEST_RECORD) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                requestScreenCapture();
            } else {
                Log.i(TAG, "screen record, permissions denied");
                isRecording.set(false);
                captureCallback.cancel();
            }
        }
    }

    /**
     * RECORD_AUDIO is required for the playback-capture AudioRecord built in
     * createAudioEncoderAndAudioRecord.
     */
    private boolean checkPermission() {
        return ContextCompat.checkSelfPermission(currentActivity, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    private void requestPermissions() {
        ActivityCompat.requestPermissions(
                currentActivity, new String[]{Manifest.permission.RECORD_AUDIO},
                REQUEST_RECORD);
    }

    /**
     * Asks the user to consent to screen capture; on UPSIDE_DOWN_CAKE and later the request
     * carries a config for the default display. The answer comes back to the activity with
     * RC_SCREEN_RECORD.
     */
    private void requestScreenCapture() {
        if (manager == null) {
            manager = (MediaProjectionManager) currentActivity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        }
        Intent captureIntent = null;
        if (manager != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                MediaProjectionConfig config = MediaProjectionConfig.createConfigForDefaultDisplay();
                captureIntent = manager.createScreenCaptureIntent(config);
            } else {
                captureIntent = manager.createScreenCaptureIntent();
            }

        }
        currentActivity.startActivityForResult(captureIntent, RC_SCREEN_RECORD);
    }

    /**
     * isRecording is set at request time, before any frame exists, so a second call during the
     * permission or consent dialogs is cancelled at once. On Q and later the consent dialog waits
     * for onRequestPermissionsResult when RECORD_AUDIO is not yet granted.
     */
    void startRecord(ScreenRecordHelper.RequestScreenCaptureResult callback) {
        if (isRecording.get()) {
            callback.cancel();
            return;
        }
        isRecording.set(true);
        captureCallback = callback;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (!checkPermission()) {
                requestPermissions();
            } else {
                requestScreenCapture();
            }
        } else {
            requestScreenCapture();
        }
    }

    /**
     * Entry point for the Q-and-later path. The service is kept so that release can stop it, and a
     * null projection is handled like a refused consent: cancel, then release.
     */
    public void startRecord(ScreenRecordService service, MediaProjection projection) {
        recordService = service;
        mediaProjection = projection;
        if (mediaProjection == null) {
            Log.e(TAG, "get media projection fail");
            captureCallback.cancel();
            release();
            return;
        }
        onStartRecord();
    }

    /**
     * Without an active recording the callback gets an empty path at once. A paused recording is
     * resumed first, so its last samples reach writeFile. isRecording is cleared before the end
     * signals, because writeFile releases only when it is false. release() reports the path once
     * the muxer has written the last samples and closed the file.
     */
    void stopRecord(ScreenRecordHelper.StopCaptureHandler callback) {
        if (!isRecording.get()) {
            callback.complete("");
            return;
        }
        // Must come before isRecording is cleared: resumeRecord returns early when isRecording is
        // false, which would leave isPause set and make writeFile drop the end markers.
        resumeRecord();
        isRecording.set(false);
        stopCallback = callback;
        Log.i(TAG, "screen record stop");
        if (isOutput == null) {
            // Still in the permission or consent dialog: there is no file yet, and
            // onActivityResult cancels the capture that follows.
            stopCallback.complete("");
            stopCallback = null;
        } else if (!isOutput.get()) {
            // The muxer has not started, so no end of stream would reach writeFile.
            release();
        } else {
            onStopRecord();
        }
    }

    /**
     * Ignored unless a recording is active, the muxer has started and no pause is running. A
     * second pause would subtract twice and corrupt timeOffset.
     */
    void pauseRecord() {
        if (!isRecording.get() || isOutput == null || !isOutput.get() || isPause)
            return;

        isPause = true;
        Log.i(TAG, "screen record pause");
        timeOffset = System.nanoTime() - timeOffset;
    }

    /**
     * Turns the stored value into the length of all pauses so far. A first pause from
     * 5,000,000,000 ns to 8,000,000,000 ns gives 3,000,000,000 ns; a second one of 1,000,000,000 ns
     * gives 4,000,000,000 ns, which writeFile subtracts from every later timestamp.
     */
    void resumeRecord() {
        // Same guards as pauseRecord, so an unmatched resume leaves timeOffset untouched.
        if (!isRecording.get() || isOutput == null || !isOutput.get() || !isPause)
            return;
        isPause = false;
        Log.i(TAG, "screen record resume");
        timeOffset = System.nanoTime() - timeOffset;
    }

    /**
     * Returns a comma-joined list of every file in Movies/ZenbeNo. It returns an empty string
     * when the folder is missing or unreadable, or on any exception. A path containing a comma
     * cannot be told apart in the result.
     */
    String getAllReplayPath() {
        String paths = "";
        try {
            String replayPath = FileUtils.getExternalPath(Environment.DIRECTORY_MOVIES) + "/ZenbeNo/";
            File file = new File(replayPath);
            File[] tempList = file.listFiles();

            if (tempList == null) {
                return "";
            }
            List<String> list = new ArrayList<>();
            for (File temp : tempList) {
                list.add(temp.getAbsolutePath());
            }
            String[] paraArray = new String[list.size()];
            list.toArray(paraArray);
            paths = TextUtils.join(",", paraArray);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return paths;
    }

    /**
     * A missing file is not an error; a failed delete or any exception is only logged, and the
     * caller gets no result either way.
     */
    void deleteReplayFile(String path) {
        try {
            File file = new File(path);
            if (file.exists()) {
                boolean result = file.delete();
                if (!result) {
                    Log.e(TAG, "replay file delete failed.");
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Copies the Unity SurfaceView's pixels with PixelCopy on a short-lived HandlerThread and
     * saves them as a JPEG named by a random UUID. The callback gets the file path, or an empty
     * string when no SurfaceView is found, the copy fails or the file cannot be written.
     */
    public void captureScreenShot(ScreenRecordHelper.CaptureScreenHandler callback) {
        // 设置callback
        screenShotCallback = callback;

        SurfaceView unitySurface = null;
        // 获取Unity SurfaceView对象
        final ViewGroup mUnityPlayer = SDKProxyHelper.instance().mUnityPlayer;
        // If several children are SurfaceViews, the last one in child order is used.
        for (int i = 0; i < mUnityPlayer.getChildCount(); i++) {
            if (mUnityPlayer.getChildAt(i) instanceof SurfaceView) {
                unitySurface = (SurfaceView) mUnityPlayer.getChildAt(i);
            }
        }
        // 截图
        if (unitySurface != null) {
            // Sized to the view's current width and height; a view not yet laid out has zero size,
            // and Bitmap.createBitmap throws for a zero dimension.
            final Bitmap bitmap = Bitmap.createBitmap(unitySurface.getWidth(), unitySurface.getHeight(), Bitmap.Config.ARGB_8888);
            // The copy listener runs on this thread, so JPEG encoding and file writing stay off
            // the caller's thread; the listener quits the thread after reporting.
            final HandlerThread handlerThread = new HandlerThread("PixelCopier");
            handlerThread.start();

            PixelCopy.request(unitySurface, bitmap, new PixelCopy.OnPixelCopyFinishedListener() {
                @Override
                public void onPixelCopyFinished(int copyResult) {
                    if (copyResult == PixelCopy.SUCCESS) {
                        try {
                            // 保存截图到本地
                            String filePath = getFilePath(Environment.DIRECTORY_PICTURES, ".jpg");
                            File file = new File(filePath);
                            FileOutputStream fos = new FileOutputStream(file);
                            // JPEG quality 90 out of 100.
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                            fos.flush();
                            fos.close();
                            screenShotCallback.complete(filePath);
                        } catch (Exception ex) {
                            Log.e(TAG, "capture screen fail. error: " + ex.getLocalizedMessage());
                            screenShotCallback.complete("");
                        }
                    } else {
                        Log.e(TAG, "capture screen fail. error: pixel copy failed. copyResult: " + copyResult);
                        screenShotCallback.complete("");
                    }
                    handlerThread.quitSafely();
                }
            }, new Handler(handlerThread.getLooper()));
        } else {
            Log.e(TAG, "capture screen fail. error: SurfaceView = null");
            screenShotCallback.complete("");
        }
    }

    /**
     * Builds the session in a fixed order: muxer first (it fixes the output path), then video
     * encoder and virtual display (they need the projection), then audio encoder and AudioRecord,
     * then threads and callbacks, and starts capture last. Any failure cancels the request and
     * releases whatever exists so far. success() is reported only after both encoders have
     * started.
     */
    private void onStartRecord() {
        // Android 10 及其以上才支持录制音频
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            isAudioRecord = true;
        }

        // init data
        videoTrackIndex = new AtomicInteger(-1);
        if (isAudioRecord) {
            audioTrackIndex = new AtomicInteger(-1);
        }
        isVideoPreEnd = new AtomicBoolean(false);
        if (isAudioRecord) {
            isAudioPreEnd = new AtomicBoolean(false);
        }
        isOutput = new AtomicBoolean(false);
        isPause = false;
        // Reset so pauses from an earlier session do not shift this file's timestamps.
        timeOffset = 0;

        currentInputPresentationTime = 0;
        videoCurrentPresentationTime = 0;
        videoOutputStartTime = 0;
        currentOutputPresentationTime = 0;

        // create video muxer
        if (!createMuxer()) {
            Log.e(TAG, "onStartRecord: create mediaMuxer failed");
            captureCallback.cancel();
            release();
            return;
        }
        // create video encoder and virtual display
        if (!createVideoEncoderAndVirtualDisplay()) {
            Log.e(TAG, "onStartRecord: create videoEncoder and virtualDisplay failed");
            captureCallback.cancel();
            release();
            return;
        }
        // create audio encoder and audio record
        // Android 10 或以上才支持录制声音
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (!createAudioEncoderAndAudioRecord()) {
                Log.e(TAG, "onStartRecord: create audioEncoder and audioRecord failed");
                captureCallback.cancel();
                release();
                return;
            }
        }

        // Handlers and callbacks are in place before start(), so events from the started encoders
        // arrive on the handler threads.
        createThread();

        // start audio record
        if (isAudioRecord) {
            // Capture starts before the audio encoder so its first input callbacks can already
            // read PCM; the reads do not block, so a short read only queues fewer bytes.
            audioRecord.startRecording();
        }
        audioRecordEnd = false;
        try {
            // video encoder start
            videoEncoder.start();
            // audio encoder start
            if (isAudioRecord)
                audioEncoder.start();
        } catch (RuntimeException ex) {
            Log.e(TAG, "encoder start failed. error: " + ex.getLocalizedMessage());
            ex.printStackTrace();
            captureCallback.cancel();
            release();
            return;
        }

        captureCallback.success();
    }

    /**
     * Tries HEVC at the scaled screen size, then AVC at the same size, then the AVC 1280x720 or
     * 1024x576 format from createVideoFormat. The chosen format then gets a color format,
     * configures the encoder, and its width and height size the virtual display. Returns false on
     * any step that finds nothing; the caller releases what was created.
     */
    private boolean createVideoEncoderAndVirtualDisplay() {
        try {
            MediaFormat formatHevc = createDefaultVideoFormat(MediaFormat.MIMETYPE_VIDEO_HEVC);
            Log.i(TAG, "created video default format: " + formatHevc);

            MediaCodecList mcl = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
            String videoCodecName = mcl.findEncoderForFormat(formatHevc);
            MediaFormat format = formatHevc;
            if (videoCodecName == null) {
                MediaFormat formatAvc = createDefaultVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC);
                Log.i(TAG, "created video default format: " + formatAvc);
                videoCodecName = mcl.findEncoderForFormat(formatAvc);
                format = formatAvc;
            }
            if (videoCodecName == null) {
                Log.i(TAG, "find encoder for default format");
                MediaFormat customFormat = createVideoFormat();
                if (customFormat == null)
                    return false;
                Log.i(TAG, "created video format: " + customFormat);
                format = customFormat;
                videoCodecName = mcl.findEncoderForFormat(customFormat);
            }
            if (videoCodecName == null)
                return false;
            // create MediaCodec
            Log.i(TAG, "video codec: " + videoCodecName);
            // Looked up for the chosen encoder and mime type; 0 means the encoder name was not
            // found in the codec list.
            int videoColorFormat = getSupportColorFormat(format.getString(MediaFormat.KEY_MIME), videoCodecName);     // 视频色彩格式
            if (videoColorFormat == 0) {
                return false;
            }
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, videoColorFormat);
            Log.i(TAG, "set color format " + videoColorFormat);
            videoEncoder = MediaCodec.createByCodecName(videoCodecName);
            // createInputSurface is valid only between configure and start, so this order is
            // required.
            videoEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);

            // create for input surface
            DisplayMetrics displayMetrics = currentActivity.getResources().getDisplayMetrics();
            Surface inputSurface = null;
            try {
                inputSurface = videoEncoder.createInputSurface();
            } catch (IllegalStateException ex) {
                Log.e(TAG, "created video encoder error: " + ex.getLocalizedMessage());
                ex.printStackTrace();
                return false;
            }
            if (inputSurface == null) {
                Log.e(TAG, "created video encoder error: create Input Surface failed");
                return false;
            }

            // Registered before createVirtualDisplay, which Android 14 and later require. If the
            // projection stops, the whole session is released.
            mediaProjection.registerCallback(new MediaProjection.Callback() {
                @Override
                public void onStop() {
                    Log.d(TAG, "MediaProjection onStop, releasing");
                    release();
                }
            }, null);

            // virtual display
            virtualDisplay = mediaProjection.createVirtualDisplay(TAG,
                    format.getInteger(MediaFormat.KEY_WIDTH), format.getInteger(MediaFormat.KEY_HEIGHT), displayMetrics.densityDpi,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC, inputSurface, null, null);
            return true;
        } catch (IOException ex) {
            Log.e(TAG, "created video encoder error: " + ex.getLocalizedMessage());
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Scales large screens down and sets the bit rate to the frame's pixel count. Examples:
     * 1440x3200 has a short side of 1440, so it halves to 720x1600 at 1,152,000 bit/s; 1080x2400
     * has a short side of at least 900, so 0.8 gives 864x1920; 720x1600 keeps full size.
     */
    private MediaFormat createDefaultVideoFormat(String mimeType) {
        DisplayMetrics displayMetrics = currentActivity.getResources().getDisplayMetrics();
        int infoWidth = displayMetrics.widthPixels;
        int infoHeight = displayMetrics.heightPixels;
        int minSize =  Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);
        if (minSize >= 1440) {
            infoWidth = displayMetrics.widthPixels/2;
            infoHeight = displayMetrics.heightPixels/2;
        } else if (minSize >= 900) {
            infoWidth = (int)(displayMetrics.widthPixels * 0.8);
            infoHeight = (int)(displayMetrics.heightPixels * 0.8);
        }

        // Only logged; the sizes are used as computed.
        Log.i(TAG, "info width mod 16: " + infoWidth%16);
        Log.i(TAG, "info height mod 16: " + infoHeight%16);
        int bit_rate = infoWidth * infoHeight;

        MediaFormat format;
        if (mimeType.equals(MediaFormat.MIMETYPE_VIDEO_HEVC)) {
            format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_HEVC, infoWidth, infoHeight);
        } else {
            format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, infoWidth, infoHeight);
        }
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 0);
        // One-second key-frame interval.
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bit_rate);
        format.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR);
        return format;
    }

    /**
     * 根据手机支持度 定制后格式
     */
    private MediaFormat createVideoFormat() {
        // Capabilities come from the first encoder that lists AVC, and the format built here is
        // always AVC.
        MediaCodecInfo codecInfo = selectCodec();
        if (codecInfo == null)
            return null;
        // 支持度
        MediaCodecInfo.CodecCapabilities capabilities = codecInfo.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC);
        MediaCodecInfo.EncoderCapabilities encoderCapabilities = capabilities.getEncoderCapabilities();
        MediaCodecInfo.VideoCapabilities videoCapabilities = capabilities.getVideoCapabilities();

        DisplayMetrics dm = currentActivity.getResources().getDisplayMetrics();

        Log.i(TAG, "info frameRate: " + frameRate);

        int infoWidth;
        int infoHeight;
        // Follows the screen orientation: landscape gets the larger value as width.
        if (dm.widthPixels > dm.heightPixels) {
            infoWidth = 1280;
            infoHeight = 720;
        } else {
            infoWidth = 720;
            infoHeight = 1280;
        }
        Log.i(TAG, "info 720 areSizeAndRateSupported: " + videoCapabilities.areSizeAndRateSupported(infoWidth, infoHeight, frameRate));
        // Falls back from 720p to 1024x576 at frameRate; if that is unsupported too, null ends the
        // video setup.
        if (!videoCapabilities.areSizeAndRateSupported(infoWidth, infoHeight, frameRate)) {
            if (dm.widthPixels > dm.heightPixels) {
                infoWidth = 1024;
                infoHeight = 576;
            } else {
                infoWidth = 576;
                infoHeight = 1024;
            }
            Log.i(TAG, "info 576 areSizeAndRateSupported: " + videoCapabilities.areSizeAndRateSupported(infoWidth, infoHeight, frameRate));
            if (!videoCapabilities.areSizeAndRateSupported(infoWidth, infoHeight, frameRate)) {
                return null;
            }
        }
        // One bit per pixel per second, e.g. 1280 * 720 = 921,600 bit/s.
        int bit_rate = infoWidth * infoHeight;
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, infoWidth, infoHeight);
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 0);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bit_rate);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        // Bit-rate mode preference is VBR, then CQ, then CBR; if the encoder reports none of
        // these, the key is left unset.
        if (encoderCapabilities.isBitrateModeSupported(MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR)) {
            Log.i(TAG, "info isBitrateModeSupported: BITRATE_MODE_VBR");
            format.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR);
        } else if (encoderCapabilities.isBitrateModeSupported(MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CQ)) {
            Log.i(TAG, "info isBitrateModeSupported: BITRATE_MODE_CQ");
            format.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CQ);
        } else if (encoderCapabilities.isBitrateModeSupported(MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR)) {
            Log.i(TAG, "info isBitrateModeSupported: BITRATE_MODE_CBR");
            format.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR);
        }
        // The finished format is checked as a whole against the encoder's capabilities before it
        // is returned.
        if (!capabilities.isFormatSupported(format)) {
            return null;
        }
        return format;
    }

    /**
     * Captures playback of media and game usages through the projection as 44.1 kHz stereo 16-bit
     * PCM, with an AudioRecord buffer twice the minimum size, and configures an AAC encoder for
     * it. Returns false when no encoder fits the AAC format or creating it fails.
     */
    @SuppressLint("WrongConstant")
    @RequiresApi(api = Build.VERSION_CODES.Q)
    private boolean createAudioEncoderAndAudioRecord() {
        int minBufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);
        int buffSize = minBufferSize * 2;

        AudioPlaybackCaptureConfiguration configuration = new AudioPlaybackCaptureConfiguration.Builder(mediaProjection)
                .addMatchingUsage(AudioAttributes.USAGE_MEDIA)
                .addMatchingUsage(AudioAttributes.USAGE_GAME)
                .build();
        audioRecord = new AudioRecord.Builder()
                .setAudioPlaybackCaptureConfig(configuration)
                .setBufferSizeInBytes(buffSize)
                .setAudioFormat(new AudioFormat.Builder()
                        .setEncoding(audioFormat)
                        .setSampleRate(sampleRate)
                        .setChannelMask(channelConfig)
                        .build())
                .build();
        Log.i(TAG, "audio minBuffsize: " + minBufferSize);
        Log.i(TAG, "audio getBufferSizeInFrames: " + audioRecord.getBufferSizeInFrames());
        Log.i(TAG, "audio getAudioSource: " + audioRecord.getAudioSource());

        // 使用AAC编码 根据 1024 sample_per_frame 以及 44100 sample_per_second  每帧音频数据对应的时间：
        // 1024/44100 约为 23220US
        perFrameTime = 23220;
        Log.i(TAG, "audio AAC perFrameTime: " + perFrameTime);

        // The encoder's input size limit is the minimum record buffer, not the doubled one.
        MediaFormat format = createAudioFormat(minBufferSize);
        Log.i(TAG, "created audio format: " + format);
        try {
            MediaCodecList mcl = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
            String audioCodecName = mcl.findEncoderForFormat(format);
            Log.i(TAG, "audio codec: " + audioCodecName);
            if (audioCodecName == null)
                return false;

            // 根据编码创建对应的编码器
            audioEncoder = MediaCodec.createByCodecName(audioCodecName);
            audioEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        } catch (IOException ex) {
            Log.e(TAG, "created audio encoder error: " + ex.getLocalizedMessage());
            ex.printStackTrace();
            return false;
        }
        return true;
    }

    private MediaFormat createAudioFormat(int minBufferSize) {
        // 使用AAC编码
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channelCount);
        // AAC at 96,000 bit/s.
        format.setInteger(MediaFormat.KEY_BIT_RATE, 96000);

        // 设置输入音频最大的大小
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, minBufferSize);

        return format;
    }

    /**
     * The path is assigned before the muxer is built, and release() checks with exists() whether
     * a file was actually written there.
     */
    private boolean createMuxer() {
        currentFilePath = getFilePath(Environment.DIRECTORY_MOVIES, ".mp4");
        try {
            mediaMuxer = new MediaMuxer(currentFilePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Starts one HandlerThread per encoder plus a muxer thread, and routes each encoder's
     * callbacks to its own thread. The muxer handler unpacks SampleData, with what 1 for video and
     * 2 for audio, and passes it to writeFile.
     */
    private void createThread() {
        // create thread
        videoEncoderThread = new HandlerThread("videoEncoderThread");
        if (isAudioRecord) {
            audioEncoderThread = new HandlerThread("audioEncoderThread");
        }

        videoEncoderThread.start();
        if (isAudioRecord) {
            audioEncoderThread.start();
        }

        // create handler
        videoEncoderHandler = new Handler(videoEncoderThread.getLooper());
        if (isAudioRecord) {
            audioEncoderHandler = new Handler(audioEncoderThread.getLooper());
        }

        // set callback
        videoEncoder.setCallback(createVideoEncoderCallback(), videoEncoderHandler);
        if (isAudioRecord) {
            audioEncoder.setCallback(createAudioEncoderCallback(), audioEncoderHandler);
        }

        // create handler thread for media muxer
        mediaMuxerThread = new HandlerThread("mediaMuxerThread");
        mediaMuxerThread.start();
        mediaMuxerHandler = new Handler(mediaMuxerThread.getLooper()) {
            @Override
            public void handleMessage(@NonNull Message msg) {
                // 在封装线程中写文件
                super.handleMessage(msg);
                SampleData data = (SampleData)msg.obj;
                ByteBuffer outputBuffer = data.getByteBuffer();
                MediaCodec.BufferInfo bufferInfo = data.getBufferInfo();
                writeFile(outputBuffer, bufferInfo, msg.what);
            }
        };
    }

    // 写文件
    private void writeFile(ByteBuffer buffer, MediaCodec.BufferInfo bufferInfo, int what) {
        // Runs on the muxer thread. It returns while paused, so it only ever sees timeOffset as
        // the pause total. Video keeps the encoder's timestamps rebased to the first written video
        // frame; audio takes the synthetic output clock held within 100 ms of the latest video
        // timestamp. Empty or codec-config buffers are not written, but their end-of-stream flags
        // still count.
        try {
            // 基于时间偏移，用于处理暂停时的处理
            if (isPause)
                return;
            // 丢弃未录制的帧
            if (!isOutput.get()) {
                Log.i(TAG, "discard video or audio frame");
                return;
            }

            // 判断封装数据
            if (buffer != null && bufferInfo.size > 0 && ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0)) {
                // video frame
                if (what == 1) {
                    // video Pre-end
                    if (isVideoPreEnd.get())
                        return;
                    // 将第一帧视频输出时间戳作为起始时间 输出时间戳均为相对时间(videoOutputStartTime基准时间)
                    if (videoOutputStartTime == 0)
                        videoOutputStartTime = bufferInfo.presentationTimeUs;
                    // Example: a first video frame at 5,000,000 µs is written at 0, and a frame at
                    // 5,500,000 at 500,000.
                    bufferInfo.presentationTimeUs -= videoOutputStartTime;

                    // 记录当前视频的时间戳
                    videoCurrentPresentationTime = bufferInfo.presentationTimeUs;

                    // 减去时间偏移
                    bufferInfo.presentationTimeUs -= (timeOffset / 1000);
                    // timeOffset is in nanoseconds, hence the division by 1000: a pause total of
                    // 3,000,000,000 ns moves later samples back by 3,000,000 µs.
                    mediaMuxer.writeSampleData(videoTrackIndex.get(), buffer, bufferInfo);
                } else if (what == 2 && isAudioRecord) {
                    // audio Pre-end
                    if (isAudioPreEnd.get())
                        return;
                    // 视频未开始，丢弃音频
                    if (videoOutputStartTime == 0) {
                        Log.i(TAG, "video no start. discard audio frame");
                        return;
                    }

                    // 根据音频的时间计算时间戳
                    bufferInfo.presentationTimeUs = currentOutputPresentationTime;
                    // 音频输出时戳 超过 视频输出时戳100ms 则丢弃该音频帧
                    if (bufferInfo.presentationTimeUs > videoCurrentPresentationTime + 100000) {
                        // Example: video at 2,000,000 µs and an audio clock at 2,150,000 lands
                        // here. The clock is not advanced, so audio is dropped until video passes
                        // 2,050,000.
                        Log.i(TAG, "audio over video. discard audio frame");
                        return;
                    } else if (bufferInfo.presentationTimeUs < videoCurrentPresentationTime - 100000) {
                        // 音频输出时戳 小于 视频输出时戳100ms 则将视频输出时戳作为音频输出时戳
                        Log.i(TAG, "video over audio.");
                        // Example: video at 2,000,000 µs and an audio clock at 1,850,000 fall
                        // below the window, so this frame is stamped 2,000,000 and the clock jumps
                        // to 2,023,220.
                        bufferInfo.presentationTimeUs = videoCurrentPresentationTime;
                        currentOutputPresentationTime = videoCurrentPresentationTime + perFrameTime;
                    } else {
                        // 音频下一帧时戳
                        currentOutputPresentationTime += perFrameTime;
                    }

                    // 减去时间偏移
                    bufferInfo.presentationTimeUs -= (timeOffset / 1000);
                    mediaMuxer.writeSampleData(audioTrackIndex.get(), buffer, bufferInfo);
                }
            } else {
                Log.i(TAG, "discard video or audio frame");
            }

            // Recorded even when the buffer itself was skipped as empty, so a bare end marker
            // still ends its track.
            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                if (what == 1) {
                    isVideoPreEnd.set(true);
                    Log.i(TAG, "video Pre-end");
                } else if (what == 2 && isAudioRecord) {
                    isAudioPreEnd.set(true);
                    Log.i(TAG, "audio Pre-end");
                }
            }

            // Release needs the end of every recorded track and a cleared isRecording; stopRecord
            // clears isRecording before it signals the end.
            if ((isAudioRecord && isAudioPreEnd.get() && !isRecording.get() && isVideoPreEnd.get())  ||
                    (!isAudioRecord && !isRecording.get() && isVideoPreEnd.get())) {
                release();
            }
        } catch (Exception ex) {
            // A write error is only logged; the session goes on and later samples are still
            // written.
            Log.e(TAG, "mediaMuxer write sample data error: " + ex.getLocalizedMessage());
            ex.printStackTrace();
        }
    }

    /**
     * Encoder output is copied into videoOutputBuffer and the codec buffer is released at once, so
     * the encoder never waits for the muxer thread. The copy buffer goes to the muxer thread with
     * its SampleData, and the next output gets a new one with its own capacity. A dropped output
     * leaves the buffer to the next; one larger than it makes put throw, and the catch logs it and
     * that frame is not posted.
     */
    private MediaCodec.Callback createVideoEncoderCallback() {
        return new MediaCodec.Callback() {
            @Override
            public void onInputBufferAvailable(@NonNull MediaCodec codec, int index) {
                // ignore
            }

            @Override
            public void onOutputBufferAvailable(@NonNull MediaCodec codec,
                                                int index,
                                                @NonNull MediaCodec.BufferInfo info) {
                if (codec == null)
                    return;
                try {
                    ByteBuffer buffer = codec.getOutputBuffer(index);

                    // 拷贝编码数据，以便释放输出缓冲区
                    if (videoOutputBuffer == null) {
                        videoOutputBuffer = buffer.isDirect() ? ByteBuffer.allocateDirect(buffer.capacity()) : ByteBuffer.allocate(buffer.capacity());
                        copyData(buffer, videoOutputBuffer);
                    } else {
                        copyData(buffer, videoOutputBuffer);
                    }

                    // Copied so the flag change below and writeFile's timestamp edits act on a
                    // private object handed to the muxer thread.
                    MediaCodec.BufferInfo bufferInfo = deepCopy(info);
                    codec.releaseOutputBuffer(index, false);

                    // 基于时间偏移，用于处理暂停时的处理
                    if (isPause)
                        return;

                    // These filters mirror writeFile's and drop frames before posting them;
                    // writeFile checks again because state can change while a message waits in the
                    // queue.
                    if (isVideoPreEnd.get())
                        return;

                    if (!isOutput.get()) {
                        Log.i(TAG, "discard video frame");
                        return;
                    }

                    // After stopRecord the next video output is marked END_OF_STREAM even if the
                    // encoder's own end has not arrived yet, so writeFile sees the video end.
                    if (audioRecordEnd && bufferInfo.flags != MediaCodec.BUFFER_FLAG_END_OF_STREAM) {
                        bufferInfo.flags = MediaCodec.BUFFER_FLAG_END_OF_STREAM;
                        Log.i(TAG, "video encoder send BUFFER_FLAG_END_OF_STREAM");
                    }

                    // what = 1 tells the muxer handler and writeFile that the sample is video.
                    Message message = Message.obtain();
                    message.what = 1;
                    message.obj = new SampleData(videoOutputBuffer, bufferInfo);
                    mediaMuxerHandler.sendMessage(message);
                    videoOutputBuffer = null;

                    // The encoder is stopped here, once its end has been posted; it is released
                    // only in release().
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        Log.i(TAG, "video encoder stop");
                        videoEncoder.stop();
                    }
                } catch (Exception ex) {
                    Log.e(TAG, "video encoder output error: " + ex.getLocalizedMessage());
                    ex.printStackTrace();
                }
            }

            @Override
            public void onError(@NonNull MediaCodec codec, @NonNull MediaCodec.CodecException e) {
                if (e != null) {
                    Log.e(TAG, "video encoder error: " + e.getDiagnosticInfo());
                }
            }

            // The track is added from the encoder's actual output format. Whichever track is added
            // second starts the muxer and sets isOutput, which opens the gates in the callbacks
            // and in writeFile.
            @Override
            public void onOutputFormatChanged(@NonNull MediaCodec codec, @NonNull MediaFormat format) {
                // Both format callbacks take this lock, so the muxer starts only once.
                synchronized (ScreenRecord.this) {
                    if (format != null) {
                        Log.i(TAG, "video encoder changed. mediaMuxer addTrack format: " + format);
                        videoTrackIndex.set(mediaMuxer.addTrack(format));
                        if (isAudioRecord) {    // 使用声音录制
                            // 音轨和视轨都添加时才能启动writer，否则会有异常
                            if (audioTrackIndex.get() != -1) {
                                mediaMuxer.start();
                                isOutput.set(true);
                            }
                        } else {               // 不使用声音录制
                            // 视轨添加时启动writer
                            mediaMuxer.start();
                            isOutput.set(true);
                        }
                    }
                }
            }
        };
    }

    /**
     * Audio runs fully through callbacks: input buffers are filled by non-blocking AudioRecord
     * reads and timestamped by byte count, and outputs are copied and posted to the muxer thread
     * like video, with what = 2.
     */
    private MediaCodec.Callback createAudioEncoderCallback() {
        return new MediaCodec.Callback() {
            @Override
            public void onInputBufferAvailable(@NonNull MediaCodec codec, int index) {
                try {
                    ByteBuffer inputBuffer = codec.getInputBuffer(index);
                    // Reads at most up to the buffer's limit without blocking; a negative error
                    // code counts as zero bytes, so an empty buffer is still queued and the
                    // encoder keeps cycling.
                    int readBytes = audioRecord.read(inputBuffer, inputBuffer.limit(), AudioRecord.READ_NON_BLOCKING);
                    if (readBytes < 0) {
                        Log.e(TAG, "fetchPcmFromDevice: audio ignore, no data to read size: " + readBytes);
                        readBytes = 0;
                    }

                    // 未开始输出时发送空包数据
                    if (!isOutput.get()) {
                        // Before the muxer starts, the PCM just read is discarded and an empty
                        // buffer at time 0 is queued, so the input clock does not advance.
                        codec.queueInputBuffer(index, 0, 0, 0L, 0);
                    } else {
                        // 根据读取的字节数计算时长：采样率 * 声道数 * 2字节(16位)
                        codec.queueInputBuffer(index, 0, readBytes, currentInputPresentationTime, 1);
                        // Example: 4,096 bytes / 176,400 bytes per second = 23,219 µs after
                        // integer division.
                        long sampleTimeUs = 1000000L * readBytes / (sampleRate * channelCount * 2);
                        currentInputPresentationTime += sampleTimeUs;
                    }
                } catch (Exception ex) {
                    Log.e(TAG, "audio encoder input error: " + ex.getLocalizedMessage());
                    ex.printStackTrace();
                }
            }

            @Override
            public void onOutputBufferAvailable(@NonNull MediaCodec codec,
                                                int index,
                                                @NonNull MediaCodec.BufferInfo info) {
                if (codec == null)
                    return;
                try {
                    ByteBuffer buffer = codec.getOutputBuffer(index);

                    // 拷贝编码数据，以便释放输出缓冲区
                    if (audioOutputBuffer == null) {
                        audioOutputBuffer = buffer.isDirect() ? ByteBuffer.allocateDirect(buffer.capacity()) : ByteBuffer.allocate(buffer.capacity());
                        copyData(buffer, audioOutputBuffer);
                    } else {
                        copyData(buffer, audioOutputBuffer);
                    }

                    MediaCodec.BufferInfo bufferInfo = deepCopy(info);
                    codec.releaseOutputBuffer(index, false);

                    // 基于时间偏移，用于处理暂停时的处理
                    if (isPause)
                        return;

                    if (isAudioPreEnd.get())
                        return;

                    if (!isOutput.get()) {
                        Log.i(TAG, "discard audio frame");
                        return;
                    }

                    // Unlike video, every audio output after stopRecord is set to END_OF_STREAM,
                    // replacing its other flags.
                    if (audioRecordEnd) {
                        bufferInfo.flags = MediaCodec.BUFFER_FLAG_END_OF_STREAM;
                        Log.i(TAG, "audio encoder send BUFFER_FLAG_END_OF_STREAM");
                    }

                    Message message = Message.obtain();
                    // what = 2 marks the sample as audio for writeFile.
                    message.what = 2;
                    message.obj = new SampleData(audioOutputBuffer, bufferInfo);
                    mediaMuxerHandler.sendMessage(message);
                    audioOutputBuffer = null;

                    // The encoder is stopped once its end has been posted; release() frees it.
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        Log.i(TAG, "audio encoder stop");
                        audioEncoder.stop();
                    }
                } catch (Exception ex) {
                    Log.e(TAG, "audio encoder output error: " + ex.getLocalizedMessage());
                    ex.printStackTrace();
                }
            }

            @Override
            public void onError(@NonNull MediaCodec codec, @NonNull MediaCodec.CodecException e) {
                if (null != e) {
                    Log.e(TAG, "audio encoder error: " + e.getDiagnosticInfo());
                }
            }

            @Override
            public void onOutputFormatChanged(@NonNull MediaCodec codec, @NonNull MediaFormat format) {
                // The video format callback takes the same lock.
                synchronized (ScreenRecord.this) {
                    // Mirror of the video side: when the audio track is added second, it starts
                    // the muxer.
                    if (format != null) {
                        Log.i(TAG, "audio encoder changed. mediaMuxer addTrack format: " + format);
                        audioTrackIndex.set(mediaMuxer.addTrack(format));
                        // 音轨和视轨都添加时才能启动writer，否则会有异常
                        if (videoTrackIndex.get() != -1) {
                            mediaMuxer.start();
                            isOutput.set(true);
                        }
                    }
                }
            }
        };
    }

    /**
     * Synchronous alternative to the video callback path: it polls the video encoder, adds the
     * track and starts the muxer on a format change, and posts copied frames to the muxer thread
     * like the callback does. It handles video only and adds no audio track. The loop runs until
     * mIsQuit is true, and every exit, normal or by exception, tears down through
     * releaseForSynchronize.
     */
    final void startCodecMux() {
        Log.i(TAG, "startCodecMux");
        try {
            while (true) {
                if (mIsQuit.get()) break;

                MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                // Waits up to 33,333 µs for output; a timeout is logged and followed by a 10 ms
                // sleep before the next poll.
                int outputBufferIndex = videoEncoder.dequeueOutputBuffer(bufferInfo, 33333L);
                if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // Here the muxer starts on the video track alone, with no audio check.
                    videoTrackIndex.set(mediaMuxer.addTrack(videoEncoder.getOutputFormat()));
                    mediaMuxer.start();
                    isOutput.set(true);
                } else if (outputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    Log.i(TAG, "video retrieving buffers time out!");
                    try {
                        // wait 10ms
                        Thread.sleep(1000 / 100);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                } else {
                    if (outputBufferIndex >= 0) {
                        ByteBuffer buffer = videoEncoder.getOutputBuffer(outputBufferIndex);
                        if (videoOutputBuffer == null) {
                            videoOutputBuffer = buffer.isDirect() ?
                                    ByteBuffer.allocateDirect(buffer.capacity()) :
                                    ByteBuffer.allocate(buffer.capacity());
                            copyData(buffer, videoOutputBuffer);
                        } else {
                            copyData(buffer, videoOutputBuffer);
                        }

                        // The BufferInfo is copied before the codec buffer is returned, because
                        // the original object is reused on the next dequeue of this loop.
                        MediaCodec.BufferInfo infoCopy = deepCopy(bufferInfo);
                        videoEncoder.releaseOutputBuffer(outputBufferIndex, false);

                        // 基于时间偏移，用于处理暂停时的处理
                        if (isPause)
                            return;

                        // video Pre-end
                        if (isVideoPreEnd.get())
                            return;

                        // 录制未开启
                        if (!isOutput.get()) {
                            Log.i(TAG, "discard video frame");
                            return;
                        }

                        Message message = Message.obtain();
                        message.what = 1;
                        message.obj = new SampleData(videoOutputBuffer, infoCopy);
                        mediaMuxerHandler.sendMessage(message);
                        videoOutputBuffer = null;
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            releaseForSynchronize();
        }
    }

    /**
     * Checked at the top of each startCodecMux iteration; the loop ends once it reads true.
     */
    private AtomicBoolean mIsQuit = new AtomicBoolean(false);

    /**
     * Video is ended with signalEndOfInputStream on its input surface; audio ends through
     * audioRecordEnd in its output callback. If signalling throws, the caller gets an empty path
     * and the session is released at once.
     */
    private void onStopRecord() {
        try {
            Log.i(TAG, "video and audio send signalEndOfInputStream");
            audioRecordEnd = true;
            if (videoEncoder != null) {
                videoEncoder.signalEndOfInputStream();
            }
        } catch (Exception ex) {
            stopCallback.complete("");
            stopCallback = null;
            release();
            ex.printStackTrace();
        }
    }

    /**
     * isOutput is cleared first, so callbacks still in flight drop their frames. Each resource is
     * null-checked and then nulled, so repeated calls (projection onStop, end of writeFile, start
     * failures) only act on what remains. Muxer stop() finalizes the MP4 before release; a muxer
     * that never started is released all the same. Any other exception skips the remaining steps;
     * the catch only stops the foreground service. quit() discards messages still queued on the
     * threads.
     */
    private void release() {
        try {
            isRecording.set(false);
            if (isOutput != null)
                isOutput.set(false);

            if (mediaProjection != null) {
                // Stopping the projection triggers the onStop callback registered in
                // createVideoEncoderAndVirtualDisplay, which calls release() again.
                mediaProjection.stop();
                mediaProjection = null;
            }

            if (virtualDisplay != null) {
                virtualDisplay.release();
                virtualDisplay = null;
            }

            if (videoEncoder != null) {
                videoEncoder.release();
                videoEncoder = null;
            }

            if (mediaMuxer != null) {
                try {
                    mediaMuxer.stop();
                } catch (IllegalStateException ex) {
                    // Never started, or nothing written: there is nothing to finalize.
                    Log.e(TAG, "mediaMuxer stop error: " + ex.getLocalizedMessage());
                }
                mediaMuxer.release();
                mediaMuxer = null;
            }

            // A stop gets the path only now, with the last samples written and the file closed.
            if (stopCallback != null) {
                File file = new File(currentFilePath);
                if (file.exists()) {
                    stopCallback.complete(currentFilePath);
                } else {
                    stopCallback.complete("");
                }
                stopCallback = null;
            }
            // Cleared after reporting, so a later release does not refer to this session's file.
            currentFilePath = null;

            if (audioEncoder != null) {
                audioEncoder.release();
                audioEncoder = null;
            }

            if (audioRecord != null) {
                audioRecord.stop();
                audioRecord.release();
                audioRecord = null;
            }

            // release handler thread and null handler
            if (audioEncoderThread != null) {
                audioEncoderThread.quit();
                audioEncoderThread = null;
            }
            if (videoEncoderThread != null) {
                videoEncoderThread.quit();
                videoEncoderThread = null;
            }

            if (mediaMuxerThread != null) {
                mediaMuxerThread.quit();
                mediaMuxerThread = null;
            }

            audioEncoderHandler = null;
            videoEncoderHandler = null;
            mediaMuxerHandler = null;

            if (videoTrackIndex != null) {
                videoTrackIndex = null;
            }

            if (audioTrackIndex != null) {
                audioTrackIndex = null;
            }

            isOutput = null;

            if (isAudioPreEnd != null) {
                isAudioPreEnd = null;
            }

            if (isVideoPreEnd != null) {
                isVideoPreEnd = null;
            }

            if (audioOutputBuffer != null) {
                audioOutputBuffer = null;
            }

            if (videoOutputBuffer != null) {
                videoOutputBuffer = null;
            }

            // Only the Q-and-later path runs under the foreground service.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (recordService != null) {
                    recordService.stopForegroundAndService();
                    recordService = null;
                }
            }

            Log.i(TAG, "screen record release");
        } catch (Exception ex) {
            ex.printStackTrace();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (recordService != null) {
                    recordService.stopForegroundAndService();
                    recordService = null;
                }
            }
        }
    }

    // 同步处理的释放
    private void releaseForSynchronize() {
        // Teardown for the startCodecMux path: it stops the projection, display, video encoder and
        // muxer itself, but does not touch the audio objects or the encoder threads, which only
        // release() frees.
        isOutput.set(false);

        if (processMedia != null) {
            processMedia = null;
        }

        if (mediaProjection != null) {
            mediaProjection.stop();
            mediaProjection = null;
        }

        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }

        if (videoEncoder != null) {
            videoEncoder.stop();
            videoEncoder.release();
        }

        if (mediaMuxer != null) {
            try {
                // MediaMuxer.stop throws IllegalStateException when the muxer was never started;
                // that case is logged and the muxer is still released.
                mediaMuxer.stop();
            } catch (IllegalStateException ex) {
                Log.e(TAG, "mediaMuxer stop error: " + ex.getLocalizedMessage());
            }
            mediaMuxer.release();
            mediaMuxer = null;
        }

        // release handler thread and null handler
        if (mediaMuxerThread != null) {
            mediaMuxerThread.quit();
            mediaMuxerThread = null;
        }

        mediaMuxerHandler = null;
        videoTrackIndex = null;
        isVideoPreEnd = null;
        videoOutputBuffer = null;
    }

    /**
     * Asks FileUtils for a new path under the given standard directory, in a ZenbeNo folder with a
     * random UUID name, so each recording and screenshot gets its own file.
     */
    private String getFilePath(String path, String suffix) {
        return FileUtils.getNewFilePath(
                path,
                "/ZenbeNo/" + UUID.randomUUID().toString() + suffix
        );
    }

    /**
     * Looks the encoder up by name (the last match wins). The encoder is fed through its input
     * surface, so it takes the surface format when the codec lists it. Otherwise it takes the first
     * listed format that is one of the five YUV or surface formats, and else the codec's first
     * listed format. It returns 0 only when no encoder has that name.
     */
    private int getSupportColorFormat(String mime, String codecName) {
        int supportedColorFormat = 0;
        MediaCodecList mediaCodecList = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
        MediaCodecInfo[] mediaCodecInfos = mediaCodecList.getCodecInfos();
        MediaCodecInfo mediaCodecInfo = null;
        for (MediaCodecInfo mci : mediaCodecInfos) {
            if (!mci.isEncoder()) {
                continue;
            }
            if (mci.getName().equalsIgnoreCase(codecName)) {
                mediaCodecInfo = mci;
            }
        }
        if (mediaCodecInfo == null) {
            return 0;
        }
        MediaCodecInfo.CodecCapabilities capabilities = mediaCodecInfo.getCapabilitiesForType(mime);
        for (int colorFormat : capabilities.colorFormats) {
            if (colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface) {
                return colorFormat;
            }
        }
        for (int i = 0; i < capabilities.colorFormats.length; i++) {
            int colorFormat = capabilities.colorFormats[i];
            // 优先选择的颜色格式，否则取第一个
            if (colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar ||
                    colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar ||
                    colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface ||
                    colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible ||
                    colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV422Flexible) {
                supportedColorFormat = capabilities.colorFormats[i];
                break;
            }
        }
        if (supportedColorFormat == 0) {
            supportedColorFormat = capabilities.colorFormats[0];
        }
        return supportedColorFormat;
    }

    // for videos

    private MediaCodecInfo selectCodec() {
        // Returns the first encoder in MediaCodecList order whose supported types include AVC, or
        // null; createVideoFormat builds its fallback from that encoder's capabilities.
        MediaCodecList mcl = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
        for (MediaCodecInfo codecInfo : mcl.getCodecInfos()) {   // 遍历所有媒体编解码器
            if (!codecInfo.isEncoder()) {    // 判断是否为编码器，是则判断是否包含指定mime类型，是则直接返回
                continue;
            }

            String[] types = codecInfo.getSupportedTypes();
            for (String type : types) {
                // 判断Codec Info是否支持指定的mime类型
                if (MediaFormat.MIMETYPE_VIDEO_AVC.equalsIgnoreCase(type)) {
                    return codecInfo;
                }
            }
        }
        return null;
    }

    /**
     * Diagnostic helper: logs the name of each encoder supporting mimeType and prints its
     * capabilities through printCodecSupportInfo.
     */
    private void selectCodecTest(String mimeType) {
        MediaCodecList mediaCodecList = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
        for (MediaCodecInfo codecInfo : mediaCodecList.getCodecInfos()) {
            // 判断是否是 encoder
            if (!codecInfo.isEncoder()) {
                continue;
            }
            // 打印所有支持指定 mime 的 encoder 的信息
            String[] types = codecInfo.getSupportedTypes();
            for (String type : types) {
                if (mimeType.equalsIgnoreCase(type)) {
                    Log.i(TAG, "mime: " + mimeType + "Codec: " + codecInfo.getName());
                    printCodecSupportInfo(mimeType, codecInfo);
                }
            }
        }
    }

    /**
     * Logs frame rate, bit rate, size and alignment ranges, complexity and quality ranges,
     * bit-rate modes, color formats and profile levels for one codec. getVideoCapabilities returns
     * null for non-video types, so only video mime types fit here.
     */
    private void printCodecSupportInfo(String mimeType, MediaCodecInfo codecInfo) {
        // getCapabilitiesForType获取支持度
        MediaCodecInfo.CodecCapabilities mediaCodecInfo = codecInfo.getCapabilitiesForType(mimeType);
        MediaCodecInfo.EncoderCapabilities encoderCapabilities = mediaCodecInfo.getEncoderCapabilities();
        // getVideoCapabilities 视频支持度
        MediaCodecInfo.VideoCapabilities videoCapabilities = mediaCodecInfo.getVideoCapabilities();

        Log.i(TAG, "info getSupportedFrameRates: " + videoCapabilities.getSupportedFrameRates());
        Log.i(TAG, "info getBitrateRange: " + videoCapabilities.getBitrateRange().toString());
        Log.i(TAG, "info getSupportedHeights: " + videoCapabilities.getSupportedHeights().toString());
        Log.i(TAG, "info getSupportedWidths: " +  videoCapabilities.getSupportedWidths().toString());
        Log.i(TAG, "info getHeightAlignment: " + videoCapabilities.getHeightAlignment());
        Log.i(TAG, "info getWidthAlignment: " + videoCapabilities.getWidthAlignment());

        Log.i(TAG, "info getComplexityRange: " + encoderCapabilities.getComplexityRange());
        // getQualityRange needs API 28; the hardware, software-only and vendor flags below need
        // API 29.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Log.i(TAG, "info getQualityRange: " + encoderCapabilities.getQualityRange());
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Log.i(TAG, "info isHardwareAccelerated: " + codecInfo.isHardwareAccelerated());
            Log.i(TAG, "info isSoftwareOnly: " + codecInfo.isSoftwareOnly());
            Log.i(TAG, "info isVendor: " + codecInfo.isVendor());
        }

        // Reports only the first supported mode, checked in the order VBR, CBR, CQ;
        // createVideoFormat prefers CQ over CBR instead.
        if (encoderCapabilities.isBitrateModeSupported(MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR)) {
            Log.i(TAG, "info isBitrateModeSupported: BITRATE_MODE_VBR");
        } else if (encoderCapabilities.isBitrateModeSupported(MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR)) {
            Log.i(TAG, "info isBitrateModeSupported: BITRATE_MODE_CBR");
        } else if (encoderCapabilities.isBitrateModeSupported(MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CQ)) {
            Log.i(TAG, "info isBitrateModeSupported: BITRATE_MODE_CQ");
        }

        Log.i(TAG, "info colorFormats: " + Arrays.toString(mediaCodecInfo.colorFormats));
        MediaCodecInfo.CodecProfileLevel[] profileLevels = mediaCodecInfo.profileLevels;
        for (MediaCodecInfo.CodecProfileLevel profileLevel : profileLevels) {
            Log.i(TAG, "info profile: " + profileLevel.profile);
            Log.i(TAG, "info level: " + profileLevel.level);
        }
        Log.i(TAG, "info getDefaultFormat: " + mediaCodecInfo.getDefaultFormat());
    }

    /**
     * Copies offset, size, timestamp and flags into a new BufferInfo, so the copy can be changed
     * without touching the original.
     */
    private MediaCodec.BufferInfo deepCopy(MediaCodec.BufferInfo info) {
        MediaCodec.BufferInfo newInfo = new MediaCodec.BufferInfo();
        newInfo.set(info.offset, info.size, info.presentationTimeUs, info.flags);
        return newInfo;
    }

    /**
     * Clears dst, copies src's remaining bytes and flips dst so it reads from 0 to the copied
     * length. put advances src's position and throws BufferOverflowException when src holds more
     * than dst can take.
     */
    private void copyData(ByteBuffer src, ByteBuffer dst) {
        dst.clear();
        dst.put(src);
        dst.flip();
    }

    /**
     * Immutable pair posted as Message.obj from an output callback to the muxer thread: the copied
     * payload and its BufferInfo. The poster drops its own reference to the payload right after
     * posting.
     */
    private static class SampleData {
        private final ByteBuffer byteBuffer;
        private final MediaCodec.BufferInfo bufferInfo;

        SampleData(ByteBuffer byteBuffer, MediaCodec.BufferInfo bufferInfo) {
            this.byteBuffer = byteBuffer;
            this.bufferInfo = bufferInfo;
        }

        ByteBuffer getByteBuffer() {
            return byteBuffer;
        }

        MediaCodec.BufferInfo getBufferInfo() {
            return bufferInfo;
        }

    }
}
