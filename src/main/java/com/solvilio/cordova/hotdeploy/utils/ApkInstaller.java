package com.solvilio.cordova.hotdeploy.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;

import java.io.File;

public class ApkInstaller {

    private final static String MYME_TYPE_APK = "application/vnd.android.package-archive";

    public static void Install(String fileName, Context mContext) {
        String filePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + File.separator + fileName;
        Logger.Log("INSTALL", filePath);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        File apkFile = new File(filePath);
        // If the file is missing, the method only logs. Nothing is launched and the caller gets no
        // signal.
        if (apkFile.exists() == false) {
            Logger.Log("INSTALL", "APK FILE NOTE EXISTS!");
            return;
        }
        // NEW_TASK is what allows startActivity to be called from a context that is not an
        // Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_VIEW);
        if (Build.VERSION.SDK_INT <= 23) {
            intent.setDataAndType(Uri.fromFile(apkFile), MYME_TYPE_APK);
            intent.putExtra("android.intent.extra.ALLOW_REPLACE", true); //ALLOW COVER
        }
        else {
            Uri apkUri = FileProvider.getUriForFile(mContext, "com.foton.suichexing.mobile.fileprovider", apkFile);
            intent.setDataAndType(apkUri, MYME_TYPE_APK);
            // setFlags replaces any earlier flags, so the read/write grants are added after it to
            // let the installer open the content URI.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        mContext.startActivity(intent);
    }

    /**
     * Builds a content URI whose authority is the app package name plus ".fileprovider". That
     * authority has to match a provider declared in the manifest.
     */
    private static Uri getUri(String filePath, Context mContext) {
        File f = new File(filePath);
        return FileProvider.getUriForFile(mContext, mContext.getPackageName() + ".fileprovider", f);
    }
}
