package com.zenbeno.unitysdk.share;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.zenbeno.unitysdk.ui.ProgressView;
import com.zenbeno.unitysdk.utils.FileUtils;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SocialWorker {
    public static final String TAG = "TaiyouSDK";

    /**
     * Must run first. Every Unity result from createChooser and ShareActivity goes to this static
     * object name.
     */
    public void Init(String gameObjectName)
    {
        ShareDefine.UNITY_SEND_GAMEOBJECT = gameObjectName;
    }

    /**
     * Unity gets "1" when no app handles a text/plain send, and "2" on any exception. imagePath
     * must not be null; an empty string simply omits the image extra.
     */
    public void createChooser(String appName, String appDesc, String[] linkList, String imagePath)
    {
        try
        {
            Intent test = createAppIntent("android.intent.action.SEND", "text/plain");

            if (test != null) {
                ArrayList<String> localLinkList = new ArrayList<String>();
                for (int i = 0; i < linkList.length; ++i) {
                    localLinkList.add(linkList[i]);
                }

                Intent data = new Intent();
                // The class is named by string, so it must stay in step with ShareActivity's real
                // package and name.
                data.setClassName(UnityPlayer.currentActivity.getPackageName(), "com.zenbeno.unitysdk.share.ShareActivity");
                data.putExtra("linkList", localLinkList);
                data.putExtra("appName", appName);
                data.putExtra("appDesc", appDesc);
                if (!imagePath.equals("")) {
                    data.putExtra("android.intent.extra.STREAM", imagePath);

                }
                UnityPlayer.currentActivity.startActivityForResult(data, 10002);
            }
            else
            {
                UnityPlayer.UnitySendMessage(ShareDefine.UNITY_SEND_GAMEOBJECT, "OnSocialWorkerResult", String.valueOf(1));
            }
        }
        catch (Exception e) {
            Log.e(TAG, "createChooser", e);
            UnityPlayer.UnitySendMessage(ShareDefine.UNITY_SEND_GAMEOBJECT, "OnSocialWorkerResult", String.valueOf(2));
        }
    }

    private Intent createAppIntent(String action, String type)
            throws Exception
    {
        try
        {
            Intent intent = new Intent(action);
            intent.setType(type);
            PackageManager pm = UnityPlayer.currentActivity.getPackageManager();
            List<ResolveInfo> list = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            // The intent is returned only as a "some handler exists" signal; the caller tests it
            // for null.
            return list.isEmpty() ? null : intent;
        }
        catch (Exception ex)
        {
            throw ex;
        }
    }


    /**
     * Shares the media file through the Android native chooser. A file outside the expected
     * folder is first copied there, then shared from the new location.
     * @param imagePath - the file path of the target media
     */
    public void otherShareVideo(final String imagePath) {
        otherShare(imagePath, false);
    }

    public void otherShareImage(final String imagePath) {
        otherShare(imagePath, true);
    }

    /**
     * When the file lies outside the ZenbeNo folders, CheckFilePath starts a background copy
     * and this call returns. The copy then calls back with the new path, which passes the check. A
     * missing file is only logged.
     */
    public void otherShare(final String path, final boolean isImage) {

        try {
            File file = new File(path);
            if (file.exists()) {
                if (CheckFilePath(path, isImage)) {
                    return;
                }

                // The authority is the package name plus ".fileprovider" and must match a
                // FileProvider declared by the app.
                Uri imgURI = FileProvider.getUriForFile(UnityPlayer.currentActivity, UnityPlayer.currentActivity.getPackageName() + ".fileprovider", file);
                startChooser(imgURI, isImage);
            } else {
                Log.e(TAG, "other share. error: file not exist");
            }
        } catch (Exception e) {
            Log.e(TAG, "other share. error: " + e.getLocalizedMessage());
        }
    }

    public void startChooser(Uri uri, boolean isImage) {
        Intent sharingIntent = new Intent();
        sharingIntent.setAction(Intent.ACTION_SEND);
        sharingIntent.setType(isImage ? "image/*" : "video/*");
        sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);

        // A null title leaves the chooser's heading to the system.
        Intent chooser = Intent.createChooser(sharingIntent, null);

        try {
            UnityPlayer.currentActivity.startActivity(chooser);
        } catch (ActivityNotFoundException ex) {
            Log.e(TAG, "other share. error: " + ex.getLocalizedMessage());
        }
    }

    /**
     * Returns true when a copy was started and the caller must stop, and false when the file can
     * be shared in place. The folder test is a substring match: "Movies/ZenbeNo" also accepts a
     * path under "Movies/ZenbeNoX".
     */
    public boolean CheckFilePath(final String path, final boolean isImage) {
        // only copy the file to the new folder
        // if it is not already in the ZenbeNo folders
        if (path.contains("Movies/ZenbeNo") || path.contains("Pictures/ZenbeNo/") ) {
            return false;
        }

        // show loading
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ProgressView.show();
                // The copy runs on a worker thread. The progress view and the second share call
                // are posted back to the UI thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        File file = new File(path);
                        String fileName = file.getName();
                        // For example, an image "shot.png" goes to the Pictures directory under
                        // "/ZenbeNo/shot.png".
                        final String toPath = FileUtils.getNewFilePath(isImage ? Environment.DIRECTORY_PICTURES : Environment.DIRECTORY_MOVIES, "/ZenbeNo/" + fileName);
                        Log.i(TAG, "other share. copy file start");
                        if (FileUtils.copyFileUsingFileChannels(path, toPath)) {
                            Log.i(TAG, "other share. copy file success");
                            // copy success
                            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ProgressView.hide();
                                    otherShare(toPath, isImage);
                                }
                            });
                        } else {
                            Log.e(TAG, "other share. error: copy file failed");
                            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ProgressView.hide();
                                }
                            });
                        }
                    }
                }).start();
            }
        });

        return true;
    }
}
