/*
 * Reports progress for the one system download whose ID is held in Constant.DOWNLOAD_ID. When the
 * observed content changes, it queries DownloadManager for that row. It then posts a what=1
 * message to the handler, with the total size in arg1 and the bytes received so far in arg2.
 */
package com.solvilio.cordova.hotdeploy.observer;

import android.app.DownloadManager;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;

import com.solvilio.cordova.hotdeploy.utils.Constant;

public class DownloadChangeObserver extends ContentObserver {

    private Context mContext;
    private Handler mHandler;
    private DownloadManager downloadManager;

    /**
     * Sets only the superclass handler. queryDownloadStatus relies on the handler and download
     * manager that only the three-argument constructor stores.
     */
    public DownloadChangeObserver(Handler handler) {
        super(handler);
    }

    public DownloadChangeObserver(Handler handler, Context context, DownloadManager dm) {
        super(handler);
        mHandler = handler;
        mContext = context;
        downloadManager = dm;
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        this.queryDownloadStatus();
    }

    private void queryDownloadStatus() {
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(Constant.DOWNLOAD_ID);
        // The lookup always uses the shared ID and never uses anything from the change
        // notification, so any change triggers a query for the tracked download.
        Cursor cursor = downloadManager.query(query);
        if (cursor.moveToFirst()) {

            // DownloadManager reports the total size as -1 until it is known, so arg1 can be
            // negative. Both sizes are read as int.
            int fileLength = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
            int progress = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
            Message msg = new Message();
            msg.what = 1;
            msg.arg1 = fileLength;
            msg.arg2 = progress;
            mHandler.sendMessage(msg);
        }
        cursor.close();
    }
}
