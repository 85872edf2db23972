/*
 * Downloads each image item's URL in a background task and saves it as a PNG in the app's private
 * files directory. The file name is built from the prefix, the item id and the URL's last path
 * segment, and the resulting file Uri is stored back on the item. A file that already exists under
 * that name is reused without a network request. After the last item, files whose name contains
 * the prefix but were not chosen in this run are deleted. Then onPostExecute runs the callback on
 * the UI thread; the result is always true and errors are only printed.
 */
package com.zenbeno.unitysdk.task;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.zenbeno.unitysdk.protocol.ImageItem;
import com.zenbeno.unitysdk.protocol.ImageItemList;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class ImageItemDownloader extends AsyncTask<String, Integer, Boolean> {
    /**
     * Filled in doInBackground from imageList; entries are removed as they are processed.
     */
    private Queue<ImageItem> waitQueue;

    private ImageItem curItem;
    private ImageItemList imageList;
    private Activity parentAct;
    private Runnable runnable;
    private String namePrefix;

    /**
     * Bare names, not paths, of every file chosen in this run, including ones whose download
     * failed; removeUnusedFile keeps exactly these.
     */
    private List<String> reservedFileName = new ArrayList<>();

    public ImageItemDownloader(Activity act, ImageItemList imageItemList, String prefix, Runnable callBackRun) {
        parentAct = act;
        imageList = imageItemList;
        namePrefix = prefix;
        runnable = callBackRun;
    }

    @Override
    protected Boolean doInBackground(String... strings) {
        // Copying into a queue leaves imageList itself intact, but the item objects are shared, so
        // setLocalFilePath updates the caller's items.
        waitQueue = new LinkedList<ImageItem>(imageList);
        return startDownload();
    }

    @Override
    protected void onPostExecute(Boolean flag) {
        super.onPostExecute(flag);
        runnable.run();
    }

    private Boolean startDownload() {
        try {
            // An exception anywhere in the loop ends the run early and skips removeUnusedFile, so
            // nothing is deleted in that case; the task still reports true.
            while (!waitQueue.isEmpty()) {
                curItem = waitQueue.remove();
                String url = curItem.getImageUrl();
                String filePath = transFileName(curItem.getImageId(), url);
                reservedFileName.add(filePath);

                Uri localUrl = downloadOne(url, filePath);
                if (localUrl != null) {
                    curItem.setLocalFilePath(localUrl);
                }
            }
            removeUnusedFile();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return true;
    }

    /**
     * Example: prefix "news", id 7 and a URL ending in "/img/a.png" give "news_7_a.png". A URL
     * without '/' is used whole, since lastIndexOf returns -1 and substring(0) is the full string.
     */
    private String transFileName(Long imgId, String urlPath) {
        int pos = urlPath.lastIndexOf('/');
        String curName = urlPath.substring(pos + 1);
        return String.format("%s_%d_%s", namePrefix, imgId, curName);
    }

    private Uri downloadOne(String url, String fileName) {
        File testFile = new File(parentAct.getFilesDir(), fileName);
        // A file of that name counts as already downloaded, so a half-written or stale file would
        // be returned as is.
        if (testFile.exists()) {
            return Uri.fromFile(testFile);
        }

        try {
            Bitmap imgData = downloadBitmap(url);
            if (imgData != null) {
                try (FileOutputStream fo = parentAct.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                    // Whatever format was fetched is re-encoded as PNG; the quality value has no
                    // effect on lossless PNG.
                    imgData.compress(Bitmap.CompressFormat.PNG, 100, fo);
                    fo.flush();
                }
                // openFileOutput writes into getFilesDir(), where testFile points, so this Uri
                // names the file just written.
                return Uri.fromFile(testFile);
            }
            return null;
        } catch (Exception e) {
            Log.e("TaiyouSDK", "downloadOne: " + e.getLocalizedMessage());
            e.printStackTrace();
            // A partial file would otherwise be reused as is by the next run.
            testFile.delete();
            return null;
        }
    }

    private Bitmap downloadBitmap(String url) {
        Bitmap img;
        try {
            HttpURLConnection conn = (HttpURLConnection)new URL(url).openConnection();
            conn.setDoInput(true);
            conn.connect();
            InputStream is = conn.getInputStream();
            // decodeStream returns null for bytes that are not a decodable image; that null
            // reaches downloadOne, which then writes nothing and returns null.
            img = BitmapFactory.decodeStream(is);
            is.close();
            conn.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return img;
    }

    private void removeUnusedFile() {
        File workDir = parentAct.getFilesDir();
        for (File curFile : workDir.listFiles()) {
            if (curFile.isFile()) {
                String  curName = curFile.getName();
                // Matching uses contains, so a file with the prefix anywhere in its name, such as
                // one from an earlier run with another id or URL, is removed unless reserved in
                // this run.
                if (curName.contains(namePrefix)
                        && !reservedFileName.contains(curName)) {
                    curFile.delete();
                }
            }
        }
    }
}
