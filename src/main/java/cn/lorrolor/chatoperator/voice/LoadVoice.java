/*
 * Downloads a voice file on a background thread. It takes params[0] as the URL and params[1] as
 * the file name inside GlobalUtil's audio directory. The response body is written only for HTTP
 * 200. After a failed download, any partly written file is deleted. onPostExecute passes the
 * file's absolute path to OnPostLoad whenever that file exists, whatever the returned flag says.
 */
package cn.lorrolor.chatoperator.voice;

import android.os.AsyncTask;

import cn.lorrolor.network.imInf.utils.NLogger.NLogger;
import cn.lorrolor.utils.base.GlobalUtilFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class LoadVoice extends AsyncTask<String, Void, Boolean> {
    /**
     * Set in doInBackground and read in onPostExecute on the UI thread.
     */
    private File file;
    public OnPostLoad load;

    public LoadVoice(OnPostLoad load) {
        this.load = load;
    }

    @Override
    protected Boolean doInBackground(String... params) {
        FileOutputStream fos = null;
        InputStream is = null;
        try {
            NLogger.t("播放语音").i("url=" + params[0] + "local:" + params[1]);
            URL url = new URL(params[0]);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(6000);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Charset", "UTF-8");
            File file1 = new File(GlobalUtilFactory.getGlobalUtil().audiodir);
            if (!file1.exists()) {
                file1.mkdirs();
            }
            file = new File(file1, params[1]);
            // For other status codes nothing is written, yet the method still returns true.
            if (connection.getResponseCode() == 200) {
                fos = new FileOutputStream(file);
                is = connection.getInputStream();
                byte[] buffer = new byte[1024];
                int len;
                while ((len = is.read(buffer)) != -1) {
                    fos.write(buffer, 0, len);
                }
            }
            // The streams are closed here and again in finally; closing a closed stream has no
            // effect.
            if (fos != null) {
                fos.close();
            }
            if (is != null) {
                is.close();
            }
            NLogger.t("播放语音").i("file=" + file.exists());
            if (file.getName().endsWith("mp3")) {
                // The name is cut at the first dot. For example, "abc.mp3" gives "abc.amr".
                String fileName = file.getName().substring(0, file.getName().indexOf('.')) + ".amr";
                file.renameTo(new File(fileName));
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            NLogger.t("播放语音").i("异常=" + e.toString());
            // fos is non-null only once the file was opened, so only a partly written file is
            // deleted.
            if (fos != null && file != null) {
                file.delete();
            }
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
        }
        return false;

    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        if (load != null && file != null && file.exists())
            load.onPost(file.getAbsolutePath());
    }

    public interface OnPostLoad {
        void onPost(String local);
    }

}
