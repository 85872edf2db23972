/*
 * Drives SocialWorker's sharing the way the game does and checks what reaches other apps and what
 * goes back to the game. createChooser starts ShareActivity for a result. pick rebuilds that
 * activity from the captured intent, clicks a grid entry in its dialog and relays a 10003 result
 * to the proxy activity, whose started intents then show what was shared. Messages to the game are
 * read from the UnityMessages rule as "object method message" strings. otherShareVideo finishes
 * asynchronously, so its tests poll the main looper.
 */
package com.zenbeno.unitysdk.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;

import com.zenbeno.unitysdk.R;
import com.zenbeno.unitysdk.SDKProxyActivity;
import com.zenbeno.unitysdk.UnityMessages;
import com.zenbeno.unitysdk.ui.ProgressView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SocialWorkerTest {
    @Rule
    public UnityMessages unity = new UnityMessages();
    private Activity activity;
    private final SocialWorker worker = new SocialWorker();

    @Before
    public void launch() {
        activity = Robolectric.setupActivity(SDKProxyActivity.class);
        // Init names the game object "Share", which is why each result message asserted here
        // starts with that word.
        worker.Init("Share");
    }

    /**
     * Makes an app look installed: Robolectric's package manager will return this entry for a
     * plain-text ACTION_SEND intent.
     */
    private void install(String packageName, String activityName) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = activityName;
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = packageName;
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).setType("text/plain"), info);
    }

    /** Opens the chooser as the game does and picks the app at position in its grid; null if it lists no app. */
    private ShareActivity pick(String image, int position, int listed) {
        worker.createChooser("Zen Quest", "Come and play", new String[]{"zenbeno.example/invite"}, image);
        // The chooser must be started for a result with request code 10002; that code is how its
        // answer is routed back later.
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(10002, chooser.requestCode);
        // Robolectric also records a for-result start among the plain started activities. Clearing
        // them means later getNextStartedActivity calls see only what the pick caused, and null
        // when nothing was started.
        shadowOf(activity).clearNextStartedActivities();
        // setup() takes the activity through create, start and resume, so its chooser dialog is
        // already showing when the grid is looked up.
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, chooser.intent).setup().get();
        GridView grid = ShadowDialog.getLatestDialog().findViewById(R.id.chooseView);
        assertEquals(listed, grid.getAdapter().getCount());
        // The position doubles as the item id, and the click carries no view.
        grid.performItemClick(null, position, position);
        assertTrue(share.isFinishing());
        // Only a 10003 result is passed back. receiveResult matches the chooser intent to its
        // 10002 request, so the proxy activity gets the result as that request's answer. With any
        // other code the proxy activity hears nothing.
        if (shadowOf(share).getResultCode() == 10003) {
            shadowOf(activity).receiveResult(chooser.intent, 10003, shadowOf(share).getResultIntent());
        }
        return share;
    }

    @Test
    public void pickedAppIsStartedWithTheTextAndImage() {
        install("com.twitter.android", "com.twitter.composer.ComposerActivity");
        install("com.twitter.android", "com.twitter.app.dm.DMActivity");
        install("org.example.chat", "org.example.chat.Send");
        // Three activities are registered, yet the grid must list one entry, and position 0 must
        // start the first package's ComposerActivity.
        pick("/sdcard/shot.png", 0, 1);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.twitter.composer.ComposerActivity", started.getComponent().getClassName());
        assertEquals("Zen Quest Come and play http://zenbeno.example/invite", started.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(Uri.fromFile(new File("/sdcard/shot.png")), started.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("image/*", started.getType());
        // A successful share sends nothing to the game.
        assertEquals(Collections.emptyList(), unity.all());
    }

    @Test
    public void withNoImageThePickedAppGetsTheTextAlone() {
        install("com.whatsapp", "com.whatsapp.ContactPicker");
        // An empty string means there is no image.
        pick("", 0, 1);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("Zen Quest Come and play http://zenbeno.example/invite", started.getStringExtra(Intent.EXTRA_TEXT));
        assertFalse(started.hasExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void facebookIsLeftToTheGame() {
        install("com.facebook.katana", "com.facebook.composer.shareintent.ImplicitShareIntentHandlerDefaultAlias");
        install("com.facebook.katana", "com.facebook.composer.shareintent.ShareIntentHandler");
        // These two entries also give one grid entry. Picking it starts no app; the game gets
        // result code 3 instead.
        pick("/sdcard/shot.png", 0, 1);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("Share OnSocialWorkerResult 3", unity.last());
    }

    @Test
    public void noAppForTextSendsOne() {
        // Nothing is registered in this test, so the worker reports result code 1 straight away,
        // with no looper idling needed.
        worker.createChooser("Zen Quest", "Come and play", new String[]{"zenbeno.example/invite"}, "");
        assertEquals("Share OnSocialWorkerResult 1", unity.last());
    }

    @Test
    public void fileOutsideTheZenbeNoFoldersIsCopiedThenShared() throws Exception {
        // The app's internal files folder counts as outside, so sharing from it requires a copy
        // first.
        File outside = new File(activity.getFilesDir(), "clip.mp4");
        try (FileOutputStream out = new FileOutputStream(outside)) {
            out.write(new byte[]{1, 2, 3});
        }
        worker.otherShareVideo(outside.getAbsolutePath());
        Intent chooser = null;
        // Polls up to 100 rounds of 50 ms, about 5 seconds. Each round idles the main looper so
        // work posted back from the copy can run, then checks for a started activity.
        for (int i = 0; i < 100 && chooser == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            chooser = shadowOf(activity).getNextStartedActivity();
        }
        // The copy lands in ZenbeNo under the app-specific external Movies folder and keeps its
        // file name.
        File copy = new File(activity.getExternalFilesDir(Environment.DIRECTORY_MOVIES), "ZenbeNo/clip.mp4");
        assertTrue(copy.exists());
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("video/*", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The copy is shared as a content URI through the FileProvider authority, not as a file
        // URI. Only the end of its path is fixed.
        assertEquals("content", uri.getScheme());
        assertEquals("com.zenbeno.unitysdk.fileprovider", uri.getAuthority());
        assertTrue(uri.getPath().endsWith("/clip.mp4"));

        // A file already inside the ZenbeNo folder needs no copy: the chooser is started at once,
        // with no polling.
        worker.otherShareImage(copy.getAbsolutePath());
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void aFailedCopyTakesTheProgressAway() throws Exception {
        File outside = new File(activity.getFilesDir(), "scene.mp4");
        assertTrue(outside.createNewFile());
        // A folder where the copy should go makes the copy fail.
        assertTrue(new File(activity.getExternalFilesDir(Environment.DIRECTORY_MOVIES), "ZenbeNo/scene.mp4").mkdirs());
        worker.otherShareVideo(outside.getAbsolutePath());
        // ProgressView keeps its view in the static field rootView. Having a parent means the view
        // is on screen.
        View progress = ReflectionHelpers.getStaticField(ProgressView.class, "rootView");
        assertNotNull(progress.getParent());
        // Uses the same 5-second polling as above and stops once the view is detached.
        for (int i = 0; i < 100 && progress.getParent() != null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNull(progress.getParent());
        // After a failed copy, no chooser is started.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
