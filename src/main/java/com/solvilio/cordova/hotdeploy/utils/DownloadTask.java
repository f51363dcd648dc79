package com.solvilio.cordova.hotdeploy.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.cordova.CallbackContext;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadTask extends AsyncTask<String, Integer, String> {

    private Context mContext;
    private Handler mHandler;
    private CallbackContext callbackContext;

    public DownloadTask(Context context, Handler handler, CallbackContext callbackContext) {
        this.mContext = context;
        this.mHandler = handler;
        this.callbackContext = callbackContext;
    }

    @Override
    protected String doInBackground(String... sUrl) {
        InputStream input = null;
        FileOutputStream output = null;
        HttpURLConnection connection = null;
        try {
            // Only the first argument is used, as the URL.
            URL url = new URL(sUrl[0]);
            connection = (HttpURLConnection) url.openConnection();
            connection.connect();

            // expect HTTP 200 OK, so we don't mistakenly save error report
            // instead of the file
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Logger.Log("DOWNLOAD FAIL", connection.getRequestMethod() + " " + connection.getResponseMessage());
                throw new IOException("Server returned HTTP " + connection.getResponseCode()
                        + " " + connection.getResponseMessage());
            }

            // this will be useful to display download percentage
            // might be -1: server did not report the length
            float fileLength = connection.getContentLength();
            Logger.Log("DOWNLOAD", "File size: " + fileLength);
            // download the file
            input = connection.getInputStream();
            output = mContext.openFileOutput("www.zip", Context.MODE_PRIVATE);
            byte data[] = new byte[4096];
            float total = 0;
            int count;
            while ((count = input.read(data)) != -1) {
                total += count;
                output.write(data, 0, count);
                // Skipped when the length is -1 or 0, so no percentage is sent and the division
                // never uses zero. For example, 2048 of 8192 bytes gives 25.0, which is sent as
                // arg1 = 25.
                if (fileLength > 0) {
                    float progress = total / fileLength * Float.valueOf("100.0f");
                    Logger.Log("DOWNLOAD", "Progress: " + (int) progress + "%");
                    Message msg = new Message();
                    msg.what = 2;
                    msg.arg1 = (int) progress;
                    mHandler.sendMessage(msg);
                }
            }
            // Sent only after the whole stream has been read. An exception skips this line and
            // goes to the error callback instead.
            mHandler.sendEmptyMessage(4);
        }
        catch (Exception e) {
            // If building the JSON body throws, the exception is swallowed and no error reaches
            // the callback.
            try {
                JSONObject body = new JSONObject();
                body.put("status", 12);
                body.put("errorMessage", "下载失败");
                callbackContext.error(body);
            }
            catch (JSONException e1) { }
            return e.toString();
        }
        finally {
            // Output is closed before input. If one close throws, the rest of this try is skipped,
            // but the connection below is still disconnected.
            try {
                if (output != null) {
                    output.close();
                }
                if (input != null) {
                    input.close();
                }
            }
            catch (IOException ignored) {}
            if (connection != null) {
                connection.disconnect();
            }
        }
        return null;
    }
}
