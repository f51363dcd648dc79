package cn.lorrolor.video;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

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
        File file = new File(localPath);
        File tmp = new File(localPath + ".tmp");
        HttpURLConnection connection = null;
        InputStream is = null;
        FileOutputStream fos = null;
        try {
            File dir = file.getParentFile();
            if (dir != null && !dir.exists()) {
                dir.mkdirs();
            }
            connection = (HttpURLConnection) new URL(params[0]).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(30000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return "";
            }
            is = connection.getInputStream();
            fos = new FileOutputStream(tmp);
            byte[] buffer = new byte[8192];
            int len;
            while ((len = is.read(buffer)) != -1) {
                fos.write(buffer, 0, len);
            }
            fos.close();
            fos = null;
            // 下载完整后才改成正式文件名，半个文件不会被当成已下载
            if (tmp.length() == 0 || (file.exists() && !file.delete()) || !tmp.renameTo(file)) {
                return "";
            }
            return file.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (connection != null) {
                connection.disconnect();
            }
            if (tmp.exists()) {
                tmp.delete();
            }
        }
    }

    @Override
    protected void onPostExecute(String filePath) {
        if (loadFinish != null) {
            loadFinish.onFininshed(filePath == null ? "" : filePath);
        }
    }

    public interface LoadFinish {
        void onFininshed(String filePath);
    }
}
