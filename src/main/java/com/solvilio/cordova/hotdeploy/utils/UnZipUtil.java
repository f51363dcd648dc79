package com.solvilio.cordova.hotdeploy.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Message;
import android.util.JsonReader;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.apache.cordova.CallbackContext;
import org.json.JSONException;
import org.json.JSONObject;

public class UnZipUtil {

    private Context myContext;
    private Handler mHandler;


    public UnZipUtil(Context context, Handler mHandler) {
        this.myContext = context;
        this.mHandler = mHandler;
    }

    public void unzip(String zipName, String uuid, CallbackContext callbackContext) {
        ZipFile zipFile = null;
        Logger.Log("UNZIP", uuid);
        try {
            // Entries are read through this stream. The ZipFile opened below is used only for its
            // entry count.
            FileInputStream is = myContext.openFileInput(zipName);
            ZipInputStream inZip = new ZipInputStream(is);
            ZipEntry zipEntry;
            String szName = "";
            // getDir creates the directory if needed, and Android adds the prefix app_ to its
            // name.
            File tempDir = myContext.getDir(uuid, Context.MODE_PRIVATE);
            Logger.Log("COPY_APP_WWW_DIR", tempDir.getAbsolutePath());
            // Assets are copied before extraction so that zip entries overwrite them. An exception
            // thrown here ends the unzip with status 13.
            copyWWWDirByAsset(tempDir.getPath());
            Logger.Log("UNZIP_DIR", tempDir.getAbsolutePath());
            File unZipFile = myContext.getFileStreamPath(zipName);
            zipFile = new ZipFile(unZipFile.getAbsolutePath());
            float entriesCounts = zipFile.size();
            Logger.Log("ENTRIES", "Total: " + (int) entriesCounts);
            // The trailing separator stops a sibling directory whose name merely starts with the
            // same text from passing the prefix check.
            String tempDirPath = tempDir.getCanonicalPath() + File.separator;
            float progress = 0;
            while ((zipEntry = inZip.getNextEntry()) != null) {
                szName = zipEntry.getName();
                File outZipFile = new File(tempDir + File.separator + szName);
                // skip entries that would be written outside the target directory
                if (!outZipFile.getCanonicalPath().startsWith(tempDirPath)) {
                    // Skipped entries do not advance the progress count, so the final percentage
                    // can stay below 100.
                    continue;
                }
                if (zipEntry.isDirectory()) {
                    // A plain file standing where a directory entry goes is deleted first, so
                    // mkdirs can create the directory.
                    if (outZipFile.exists() && outZipFile.isDirectory() == false) {
                        outZipFile.delete();
                    }
                    outZipFile.mkdirs();
                }

                if (!zipEntry.isDirectory()) {
                    // Likewise, a directory standing at a file entry's path is deleted.
                    // File.delete only removes empty directories.
                    if (outZipFile.exists() && outZipFile.isDirectory()) {
                        outZipFile.delete();
                    }
                    // Parent directories are created because a zip can list a file without listing
                    // its directory.
                    outZipFile.getParentFile().mkdirs();

                    byte buff[] = new byte[2048];
                    FileOutputStream fos = new FileOutputStream(outZipFile);
                    BufferedOutputStream buffOut = new BufferedOutputStream(fos, buff.length);
                    int realLength;
                    // read on a ZipInputStream stops at the end of the current entry, so this loop
                    // copies exactly one entry.
                    while ((realLength = inZip.read(buff, 0, buff.length)) != -1) {
                        buffOut.write(buff, 0, realLength);
                    }
                    buffOut.flush();
                    buffOut.close();
                    inZip.closeEntry();
                }
                //float进行计算
                progress++;
                // zipFile.size() is the total. For example, entry 3 of 12 gives 25.0, which is
                // sent as arg1 = 25.
                float percentage = progress/entriesCounts * Float.valueOf("100.0f");
                Logger.Log("EXTRACT", "Progress: " + (int) percentage + "%");
                Message msg = new Message();
                msg.what = 3;
                msg.arg1 = (int) percentage;
                mHandler.sendMessage(msg);
            }
            // Reached only when every entry was read without an exception.
            mHandler.sendEmptyMessage(5);
            inZip.close();
        }
        catch (Exception e) {
            Logger.Log("UNZIP", "Exception: " + e.getMessage());
            try {
                JSONObject body = new JSONObject();
                body.put("status", 13);
                body.put("process", "ZIP DOWNLOADING");
                body.put("errorMessage", "解压失败");
                callbackContext.error(body);
            }
            catch (JSONException e1) { }
        }
        finally {
            if (zipFile != null) {
                try {
                    zipFile.close();
                }
                catch (IOException ignored) { }
            }
        }
        // Runs after success and failure alike.
        String zipPath = myContext.getFileStreamPath(zipName).getAbsolutePath();
        if (myContext.getFileStreamPath(zipName).exists()) {
            // The file is removed through a shell rm. Runtime.exec returns without waiting for it,
            // so the log line below does not confirm that the file is gone.
            String cmd = "rm -r " + zipPath;
            // 执行命令行
            Runtime run = Runtime.getRuntime();
            try {
                run.exec(cmd);
                Logger.Log("REMOVE", "Removed www.zip");
            }
            catch (IOException e) {
                Logger.Log("REMOVE", "Failed to remove " + zipPath + ". Error: " + e.getMessage());
            }
        }
    }

    /**
     * With the index, each path is copied from under www, and a file that fails is logged and
     * skipped. If the index cannot be read, the www asset tree is walked instead. Errors in that
     * walk propagate up to unzip.
     */
    private void copyWWWDirByAsset(String dest) throws IOException {
        AssetManager assetManager = myContext.getAssets();
        String path = "www";
        List<String> fileIndexs = null;
        try {
            fileIndexs = readJSONFileByAsset(assetManager, "www.fileindex.json");
        }
        catch (Exception e) {
            copyDirByAsset(assetManager, path, dest);
        }
        if (fileIndexs != null) {
            for (int i = 0, len = fileIndexs.size(); i < len; i++) {
                try {
                    String assetPath = fileIndexs.get(i);
                    String newPath = path + File.separator + assetPath;
                    String localPath = dest + File.separator + assetPath;
                    copyFileByAsset(assetManager, newPath, localPath);
                }
                catch (Exception e) {
                    Logger.Log("Deploy: copye file error.", e.getMessage());
                }
            }
        }
    }

    private List<String> readJSONFileByAsset(AssetManager assetManager, String assetPath) throws IOException, JSONException {
        JsonReader jsonReader = null;
        List<String> messages = new ArrayList<String>();
        try {
            jsonReader =new JsonReader(new BufferedReader(new InputStreamReader(assetManager.open(assetPath), "UTF-8")));
            jsonReader.beginArray();
            while (jsonReader.hasNext()) {
                messages.add(jsonReader.nextString());
            }
            jsonReader.endArray();
        }
        finally {
            if(jsonReader != null) {
                jsonReader.close();
            }
        }
        return messages;
    }

    private void copyDirByAsset(AssetManager assetManager, String path, String dest) throws IOException {
        // An empty listing copies nothing; that is the result for a file or a missing path.
        String[] fileLists = assetManager.list(path);
        if(fileLists.length > 0){
            File file =new File(dest);
            file.mkdirs();
            for (String fileName:fileLists) {
                String newPath;
                // An empty path means the asset root, so no separator is added in front.
                if (path.length() == 0) {
                    newPath = fileName;
                } else {
                    newPath = path + File.separator + fileName;
                }
                String localPath = dest + File.separator + fileName;
                try {
                    // Each name is first tried as a file. Opening a directory as an asset throws
                    // IOException, and that exception triggers recursion into it.
                    copyFileByAsset(assetManager, newPath, localPath);
                }
                catch (IOException i) {
                    copyDirByAsset(assetManager, newPath, localPath);
                }
            }
        }

    }

    private void copyFileByAsset(AssetManager assetManager, String path, String dest) throws IOException {
        InputStream in = null;
        OutputStream out = null;
        File file = new File(dest);
        try {
            in = assetManager.open(path);
            try {
                out = new FileOutputStream(file);
            }
            catch (FileNotFoundException ex) {
                File parentDir = file.getParentFile();
                // If the parent directory already exists, the failure has some other cause and is
                // rethrown.
                if (parentDir.exists()) {
                    throw ex;
                }
                // parent directory was missing: create it and retry once
                file.getParentFile().mkdirs();
                out = new FileOutputStream(file);
            }
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.close();
            }
        }
    }
}
