package com.solvilio.cordova.hotdeploy;

import android.app.DownloadManager;
import android.content.Context;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.solvilio.cordova.hotdeploy.observer.DownloadChangeObserver;
import com.solvilio.cordova.hotdeploy.receiver.DownloadStatsReceiver;
import com.solvilio.cordova.hotdeploy.utils.ApkInstaller;
import com.solvilio.cordova.hotdeploy.utils.DownloadTask;
import com.solvilio.cordova.hotdeploy.utils.DownloadUtil;
import com.solvilio.cordova.hotdeploy.utils.UnZipUtil;

import org.apache.cordova.CallbackContext;

import java.util.ArrayList;
import java.util.List;

/**
 * The caller's part of the hot-deploy helpers (the plug-in that would drive them is not in the repo):
 * one Handler takes their messages, a Cordova CallbackContext takes their replies.
 * 1 APK progress (arg1 total, arg2 so far) · 2 www.zip download % · 3 unzip % · 4 www.zip saved
 * · 5 unzipped · 7 APK downloaded (data "fileName").
 */
public class HotDeployExample extends Handler {
    public final List<Message> messages = new ArrayList<Message>();
    private final Context context;
    private final CallbackContext callbackContext;
    private final String uuid;

    public HotDeployExample(Context context, CallbackContext callbackContext, String uuid) {
        // Main looper: messages from the background download and unzip work are handled on the
        // main thread, which the tests run by idling it.
        super(Looper.getMainLooper());
        this.context = context;
        this.callbackContext = callbackContext;
        this.uuid = uuid;
    }

    /** Downloads www.zip from url; when saved (4) it is unzipped into app_<uuid> (5 → success). */
    public void updateWww(String url) {
        new DownloadTask(context, this, callbackContext).execute(url);
    }

    /** Downloads the APK with DownloadManager; on completion (7) the package installer is opened. */
    public void updateApk(String url, String version) {
        DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // The receiver handles completion (7). The observer below follows the downloads table for
        // progress (1).
        context.registerReceiver(new DownloadStatsReceiver(dm, context, this),
                new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        context.getContentResolver().registerContentObserver(Uri.parse("content://downloads/my_downloads"),
                true, new DownloadChangeObserver(this, context, dm));
        DownloadUtil.downloadApp(url, dm, version, context.getSharedPreferences("hotdeploy", Context.MODE_PRIVATE));
    }

    @Override
    public void handleMessage(Message msg) {
        // Copied, because the looper recycles the original message once handleMessage returns.
        messages.add(Message.obtain(msg));
        if (msg.what == 4) {
            // The zip is saved (4), so it is unzipped into app_<uuid>. The callback gets its reply
            // only after that.
            new UnZipUtil(context, this).unzip("www.zip", uuid, callbackContext);
        } else if (msg.what == 5) {
            // Unzip finished (5): the Cordova call succeeds here, not when the download ends.
            callbackContext.success();
        } else if (msg.what == 7) {
            // The APK is downloaded (7). The installer is opened for the file name carried in the
            // message data.
            ApkInstaller.Install(msg.getData().getString("fileName"), context);
        }
    }
}
