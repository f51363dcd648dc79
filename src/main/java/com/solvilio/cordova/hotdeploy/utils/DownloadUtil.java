/*
 * Static helpers for the APK update path: reading the installed version, checking files in the
 * Downloads folder, validating an APK, checking for Wi-Fi, and enqueueing the APK with
 * DownloadManager. downloadApp fills Constant.DOWNLOAD_FILENAME and Constant.DOWNLOAD_ID, which
 * the progress observer and completion receiver later filter on. It also stores the ID in
 * SharedPreferences.
 */
package com.solvilio.cordova.hotdeploy.utils;

import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import java.io.File;

public class DownloadUtil {

    public static boolean Debug = true;

    /**
     * Returns "" if the package lookup throws.
     */
    public static String getVersion(Context mContext) {
        String versionStr = "";
        try {
            PackageManager manager = mContext.getPackageManager();
            PackageInfo info = manager.getPackageInfo(mContext.getPackageName(), 0);
            versionStr = info.versionName;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return versionStr;
    }

    public static boolean fileExist(String fileName) {
        // The path is the external storage root plus the Downloads folder, the folder downloadApp
        // saves into.
        String filePath = Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_DOWNLOADS + "/" + fileName;
        File file = new File(filePath);
        return file.exists();
    }

    public static long getFileSize(String fileName) {
        String filePath = Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_DOWNLOADS + "/" + fileName;
        File file = new File(filePath);
        // File.length returns 0 for a missing file, so a result of 0 can mean either absent or
        // empty.
        return file.length();
    }

    /**
     * The APK counts as complete when the package manager can parse it. fileName is used as a full
     * archive path, and any exception gives false.
     */
    public static boolean isFileIntegrity(Context context, String fileName) {
        boolean result = false;
        try {
            if (context.getPackageManager().getPackageArchiveInfo(fileName, PackageManager.GET_ACTIVITIES) != null) {
                result = true;
            }
        }
        catch (Exception e) { }
        return result;
    }

    /**
     * Inserts the version before the last four characters of the URL's final path segment, which
     * fits a four-character extension such as .apk. For example, a URL ending in /app.apk with
     * version "2.1" gives app2.1.apk.
     */
    public static String fixApkName(String url, String version) {
        int start = url.lastIndexOf("/");
        int end = url.length();
        String name = url.substring(start + 1, end);
        int pos = name.length() - 4;
        return name.substring(0, pos) + version + name.substring(pos, name.length());
    }

    public static void downloadApp(String url, DownloadManager downloadManager, String updataVersion, SharedPreferences sp) {
        Uri resource = Uri.parse(url);
        String fileName = "";
        // A null url leaves fileName empty and leaves DOWNLOAD_FILENAME unchanged.
        if (url != null) {
            fileName = fixApkName(url, updataVersion);
            Constant.DOWNLOAD_FILENAME = fileName;
        }
        DownloadManager.Request request = new DownloadManager.Request(resource);
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
        request.setAllowedOverRoaming(false);//漫游网络是否可以下载
        //设置文件类型
        MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
        // The MIME type comes from the URL's extension. MimeTypeMap returns null for an extension
        // it does not know.
        String mimeString = mimeTypeMap.getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(url));
        request.setMimeType(mimeString);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setVisibleInDownloadsUi(true);
        // Saves to the public Downloads folder under the versioned name, which is where
        // ApkInstaller.Install looks for the file.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
        request.setTitle(fileName);
        //将下载请求加入下载队列
        long id = downloadManager.enqueue(request);
        // The ID goes into Constant for the observer and receiver to query. It is also written to
        // prefs under "DOWNLOAD_ID", so it is kept across process restarts.
        Constant.DOWNLOAD_ID = id;
        //保存ID到SharedPreferences
        sp.edit().putLong("DOWNLOAD_ID", id).apply();
    }

    /**
     * Returns true only when there is an active network and its type is Wi-Fi. With no connection
     * the result is false.
     */
    public static boolean isWifi(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activNetInfo = connectivityManager.getActiveNetworkInfo();
        if (activNetInfo != null && activNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            return true;
        }
        return false;
    }
}
