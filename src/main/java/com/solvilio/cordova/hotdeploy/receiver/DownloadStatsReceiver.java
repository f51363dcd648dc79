/*
 * Turns a system download-complete broadcast into a handler message for the tracked download. It
 * ignores other actions and looks up the row for Constant.DOWNLOAD_ID rather than an ID carried in
 * the intent. Only when that row is STATUS_SUCCESSFUL does it post what=7 with the saved file name
 * under "fileName". The failed, paused, pending and running states post nothing.
 */
package com.solvilio.cordova.hotdeploy.receiver;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.solvilio.cordova.hotdeploy.utils.Constant;

public class DownloadStatsReceiver extends BroadcastReceiver {

    private Context mContext;
    private Handler handler;

    private DownloadManager downloadManager;

    public DownloadStatsReceiver(DownloadManager downloadManager, Context context, Handler mHandler) {
        this.downloadManager = downloadManager;
        this.mContext = context;
        this.handler = mHandler;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The action is compared case-insensitively against the download-complete action. Any
        // other broadcast this receiver gets is ignored.
        if (intent.getAction().equalsIgnoreCase(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
            queryDownloadStatus();
        }
    }

    private void queryDownloadStatus() {
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(Constant.DOWNLOAD_ID);
        Cursor cursor = downloadManager.query(query);
        // If there is no row, for example when DOWNLOAD_ID is still 0 or the entry was removed, no
        // message is sent.
        if (cursor.moveToFirst()) {
            int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
            int status = cursor.getInt(columnIndex);
            switch (status) {
                case DownloadManager.STATUS_FAILED:
                    //下载失败
                    break;
                case DownloadManager.STATUS_PAUSED:
                    //下载暂停
                    break;
                case DownloadManager.STATUS_PENDING:
                    //下载延迟
                    break;
                case DownloadManager.STATUS_RUNNING:
                    //正在下载
                    break;
                // The file name comes from Constant.DOWNLOAD_FILENAME, which downloadApp set when
                // it enqueued the request. This lets whoever handles what=7 find the file in the
                // public Downloads directory.
                case DownloadManager.STATUS_SUCCESSFUL:
                    //下载完成
                    Message msg = new Message();
                    msg.what = 7;
                    Bundle bundle = new Bundle();
                    bundle.putString("fileName", Constant.DOWNLOAD_FILENAME);
                    msg.setData(bundle);
                    handler.sendMessage(msg);
                    break;
            }
        }
    }
}
