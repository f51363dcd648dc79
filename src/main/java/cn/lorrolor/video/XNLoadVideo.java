/*
 * Downloads one video on an AsyncTask worker and reports the result on the main thread. params[0]
 * is handed to NHttpUitls.doGetFile with the localPath file, and the listener receives either the
 * file's absolute path or an empty string.
 */
package cn.lorrolor.video;

import android.os.AsyncTask;

import java.io.File;

import cn.lorrolor.http.NHttpUitls;

/**
 * 下载视频 params[0] 到 localPath；完成后回调本地路径，失败回调 ""
 */
public class XNLoadVideo extends AsyncTask<String, Void, String> {

    private final String localPath;
    private final LoadFinish loadFinish;

    public XNLoadVideo(String localPath, LoadFinish loadFinish) {
        this.localPath = localPath;
        this.loadFinish = loadFinish;
    }

    @Override
    protected String doInBackground(String... params) {
        // Only params[0] is read. A null result from the helper becomes "", so the listener never
        // receives null.
        File file = NHttpUitls.getInstance().doGetFile(params[0], new File(localPath));
        return file == null ? "" : file.getAbsolutePath();
    }

    @Override
    protected void onPostExecute(String filePath) {
        // A null listener is allowed; the download still runs, but its result is dropped.
        if (loadFinish != null) {
            loadFinish.onFininshed(filePath == null ? "" : filePath);
        }
    }

    /**
     * The callback receives an absolute path on success and "" on failure, so it should test for
     * the empty string.
     */
    public interface LoadFinish {
        void onFininshed(String filePath);
    }
}
