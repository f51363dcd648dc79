/*
 * Queries the media store for images on external storage with a nonzero size, newest first by date
 * added, and turns the rows into Image objects for a LoadPhotoListener. Rows whose path is empty
 * or whose file no longer exists are dropped. The class is the callback object for a
 * LoaderManager: onCreateLoader builds the query and onLoadFinished converts the result. Nothing
 * is held on reset, because every load builds a fresh list.
 */
package cn.lorrolor.album.cameraselect;

import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;

import cn.lorrolor.album.cameraselect.bean.Image;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 从媒体库读取本机图片（最新的在前），交给 LoadPhotoListener
 */
public class PhotoLoader implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * The order matters: onLoadFinished reads path, name and time through indexes 0, 1 and 2 of
     * this array.
     */
    private static final String[] PROJECTION = {
            MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.DISPLAY_NAME,
            MediaStore.Images.Media.DATE_ADDED
    };

    private final Context context;
    private final LoadPhotoListener listener;

    public PhotoLoader(Context context, LoadPhotoListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The selection "size>0" skips zero-byte entries, and the sort order on DATE_ADDED puts
        // the newest image first.
        return new CursorLoader(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, PROJECTION,
                MediaStore.Images.Media.SIZE + ">0", null, MediaStore.Images.Media.DATE_ADDED + " DESC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        List<Image> images = new ArrayList<>();
        // On an empty or null cursor the loop is skipped, but the listener is still called with an
        // empty list.
        if (cursor != null && cursor.moveToFirst()) {
            do {
                String path = cursor.getString(cursor.getColumnIndexOrThrow(PROJECTION[0]));
                if (TextUtils.isEmpty(path) || !new File(path).exists()) {
                    // Inside a do-while, continue jumps to the moveToNext condition, so a skipped
                    // row still advances the cursor.
                    continue;
                }
                String name = cursor.getString(cursor.getColumnIndexOrThrow(PROJECTION[1]));
                long time = cursor.getLong(cursor.getColumnIndexOrThrow(PROJECTION[2]));
                images.add(new Image(path, name, time));
            } while (cursor.moveToNext());
        }
        if (listener != null) {
            listener.loadSuccess(images);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    public interface LoadPhotoListener {
        void loadSuccess(List<Image> list);
    }
}
