/*
 * Checks before recording whether the storage holding the video has at least MIN_FREE_SPACE (20
 * MiB) available.
 */
package cn.lorrolor.video;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;

/**
 * 小视频录制的配置：录制前检查存储空间
 */
public class XNVideoConfig {

    /**
     * 录制一段视频（最长10秒）至少需要的剩余空间
     */
    public static final long MIN_FREE_SPACE = 20L * 1024 * 1024;

    /**
     * 检查视频所在存储的剩余空间是否足够
     */
    public boolean checkFreeSpace() {
        // Uses external storage when it is mounted and the internal data directory otherwise, so
        // the check follows whichever one is usable.
        File dir = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                ? Environment.getExternalStorageDirectory() : Environment.getDataDirectory();
        try {
            StatFs statFs = new StatFs(dir.getPath());
            return statFs.getAvailableBytes() >= MIN_FREE_SPACE;
        } catch (IllegalArgumentException e) {
            // 无法读取时不阻止录制
            return true;
        }
    }
}
