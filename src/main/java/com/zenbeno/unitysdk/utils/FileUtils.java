/*
 * Static file helpers that report failure through a return value (false, an empty string or null)
 * or a log line rather than by throwing. They copy a file through FileChannel, choose the app's
 * external or internal files directory, and build a full path under it while creating its parent
 * folders. They also list a directory's entries and delete a file.
 */
package com.zenbeno.unitysdk.utils;

import android.os.Environment;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.Objects;

public class FileUtils {
    public static boolean copyFileUsingFileChannels(String source, String target) {
        File sourceFile = new File(source);
        if (!sourceFile.exists()) {
            return false;
        }

        File targetFile = new File(target);
        // FileOutputStream truncates an existing target, and try-with-resources closes both
        // channels even when the transfer throws.
        try  (
              FileChannel inputChannel = new FileInputStream(sourceFile).getChannel();
              FileChannel outputChannel = new FileOutputStream(targetFile).getChannel();
        ){
            outputChannel.transferFrom(inputChannel, 0, inputChannel.size());
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    // 从环境中找到一个合适的路径用来放文件
    public static String getExternalPath(String type) {
        String path = "";
        // True when shared storage is mounted or is built in (not removable); only otherwise is
        // the internal files directory used.
        boolean externalStorageAvailable = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                || !Environment.isExternalStorageRemovable();
        if (externalStorageAvailable) {
            // getExternalFilesDir gives the app-specific folder for type, or its root for null. If
            // it returns null, requireNonNull throws NullPointerException to the caller.
            path = Objects.requireNonNull(UnityPlayer.currentActivity.getExternalFilesDir(type)).getAbsolutePath();
            Log.i("TaiyouSDK", "get External Path");
        } else {
            path = UnityPlayer.currentActivity.getFilesDir().getAbsolutePath();
            Log.i("TaiyouSDK", "get Internal Path");
        }
        return path;
    }

    // 根据 正确的 路径获取新文件的全路径（多级也支持）
    // 如果父路径不存在，会自动创建
    public static String getNewFilePath(String topType, String filePath) {
        String path = "";
        try {
            // Plain concatenation with no separator, so filePath needs a leading slash: base
            // ".../files" plus "/cache/a.png" gives ".../files/cache/a.png" and creates
            // ".../files/cache".
            path = getExternalPath(topType) + filePath;
            File curFile = new File(path);

            File dir = curFile.getParentFile();
            if (!dir.exists()) {
                //create dir
                if (!dir.mkdirs()) {
                    Log.e("TaiyouSDK", "Directory creation failed.");
                }
            }
        } catch (Exception e) {
            // A failure inside getExternalPath, such as its NullPointerException, ends up here and
            // yields an empty string.
            e.printStackTrace();
            return "";
        }
        return path;
    }

    public static String[] getAllPath(String path) {
        try {
            File dir = new File(path);
            // Returns bare entry names, not full paths, and null when path is not a readable
            // directory.
            return dir.list();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    // 删除指定文件
    public static void deleteFile(String path) {
        try {
            File curFile = new File(path);
            if (curFile.exists()) {
                if (!curFile.delete()) {
                    Log.e("TaiyouSDK", "file delete failed. path: " + path);
                }
            } else {
                // A missing file only produces a warning; callers get no result either way.
                Log.w("TaiyouSDK", "file delete failed. file not exists. path: " + path);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
