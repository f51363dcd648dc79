/*
 * Uploads a local file to the file server as a multipart POST and returns one entry of the
 * server's reply. upLoadFile checks the path and puts the file under the form field "file" with a
 * fixed "path" parameter. It then picks the endpoint from the file type and reads the result from
 * the map that doPostFile returns. The instance is created lazily and holds no state of its own.
 */
package cn.lorrolor.filecenter;

import android.text.TextUtils;

import cn.lorrolor.http.NHttpUitls;
import cn.lorrolor.manager.SDKCoreManager;
import cn.lorrolor.network.imInf.utils.NLogger.NLogger;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * 上传文件管理类
 */
public class NtUploadFileManager {

    /**
     * Created on the first getInstance call and reused after that.
     */
    private static NtUploadFileManager manager = null;

    public static NtUploadFileManager getInstance() {
        if (manager == null) {
            manager = new NtUploadFileManager();
        }
        return manager;
    }


    /**
     * 上传文件到文件服务器
     *
     * @param path     文件地址
     * @param fileType 文件类型
     * @return 文件服务器返回的数据，失败时为null
     */
    public String upLoadFile(String path, FileType fileType) {
        // Stays null unless an upload returns and sets it, so an empty path, an empty existing
        // file, the FILE type or any exception all give null.
        String fileUrl = null;
        if (TextUtils.isEmpty(path)) {
            return fileUrl;
        }
        File mFile = new File(path);
        // Only an existing file is checked for length; a path to a missing file goes on to the
        // upload.
        if (mFile.exists()) {
            if (mFile.length() <= 0) {
                return fileUrl;
            }
        }

        Map<String, File> mMap = new HashMap<>();
        Map<String, String> params = new HashMap<>();
        mMap.put("file", mFile);
        params.put("path", "/guest");
        // Each case builds its URL from the "file_server" entry of the server map; for example, a
        // base of X gives X/file/image for PICTURE.
        switch (fileType) {
            case PICTURE:
                String picUrl = SDKCoreManager.getInstance().getServer("图片").get("file_server") + "/file/image";
                try {
                    Map<String, String> result = NHttpUitls.getInstance().doPostFile(picUrl, mMap, params);
                    NLogger.t("图片").i("文件服务器上传地址： %s", picUrl);
                    NLogger.t("图片").i("文件服务器返回的数据： %s", result);
                    // The reply is read from the entry under key "10"; if the map has no such
                    // entry, the result stays null.
                    fileUrl = result.get("10");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case VOICE:
                String voiceUrl = SDKCoreManager.getInstance().getServer("语音").get("file_server") + "/file/voice";
                try {
                    Map<String, String> result = NHttpUitls.getInstance().doPostFile(voiceUrl, mMap, params);
                    NLogger.t("图片").i("文件服务器上传地址： %s", voiceUrl);
                    NLogger.t("语音").i("文件服务器返回的数据： %s", result);
                    fileUrl = result.get("10");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // Adds the query terminal=android; the two put calls below write the same values
            // already set above.
            case VEDIO:
                String vedioUrl = SDKCoreManager.getInstance().getServer("视频").get("file_server") + "/file/smallVideo?terminal=android";
                try {
                    mMap.put("file", mFile);
                    params.put("path", "/guest");
                    Map<String, String> result = NHttpUitls.getInstance().doPostFile(vedioUrl, mMap, params);
                    NLogger.t("图片").i("文件服务器上传地址： %s", vedioUrl);
                    NLogger.t("视频").i("文件服务器返回的数据： %s", result);
                    fileUrl = result.get("10");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // No request is made for FILE, so it returns null.
            case FILE:
                break;

        }

        return fileUrl;
    }


    /**
     * 文件类型
     */
    public enum FileType {
        PICTURE, VOICE, VEDIO, FILE
    }
}
