/*
 * Chooses a directory for cached image files and creates it if absent: GlobalUtil's picdir when
 * external storage is mounted and a GlobalUtil exists, otherwise the app's internal cache
 * directory. getFile maps a URL to a file inside that directory, and clear empties it.
 */
package cn.lorrolor.utils.imageutil;

import android.content.Context;
import android.os.Environment;

import cn.lorrolor.utils.base.GlobalUtil;
import cn.lorrolor.utils.base.GlobalUtilFactory;

import java.io.File;

public class ImageCache {

    private File _cacheDir;

    public ImageCache(Context context) {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            GlobalUtil globalUtil = GlobalUtilFactory.getGlobalUtil();

            if (globalUtil != null) {
                String xn_pic_dir = GlobalUtilFactory.getGlobalUtil().picdir;

                _cacheDir = new File(xn_pic_dir);
            }
        } else {
            _cacheDir = context.getCacheDir();
        }

        // If storage is mounted but GlobalUtil is null, fall back to the internal cache directory.
        if (_cacheDir == null) {
            _cacheDir = context.getCacheDir();
        }
        if (!_cacheDir.exists()) {
            _cacheDir.mkdirs();
        }
    }

    /**
     * 返回url对应的缓存文件对象（文件名为url的hashCode）
     */
    public File getFile(String url) {
        // The name is the decimal int hash, so it may start with a minus sign, and two URLs with
        // equal hashCodes map to the same file.
        String fileName = String.valueOf(url.hashCode());
        return new File(_cacheDir, fileName);
    }

    /**
     * 删除缓存文件
     */
    public void clear() {
        File[] files = _cacheDir.listFiles();
        // listFiles gives null when the directory is missing or unreadable, so there is nothing to
        // delete.
        if (files == null) {
            return;
        }

        for (File f : files) {
            // Only direct children are deleted; a non-empty subdirectory stays because File.delete
            // fails on it, and every failed delete is ignored.
            f.delete();
        }
    }
}
