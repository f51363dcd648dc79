/*
 * Lets the user pick one image from the system gallery and sends it as a picture message. onCreate
 * first asks the push manager to treat the app as in the background, then opens the picker with
 * request code 1000. onActivityResult turns the returned URI into a local file path, builds a
 * thumbnail and passes both paths to the message sender. On cancel, error or success it finishes
 * both the picker and itself, and shows a toast on failure.
 */
package cn.lorrolor.album;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import cn.lorrolor.chatuicore.NSDKMsgUtils;
import cn.lorrolor.push.IPushManager;
import cn.lorrolor.push.PushManagerFactory;
import cn.lorrolor.utils.imageutil.BitmapUtil;

import com.lorrolor.xnchatui.R;

import java.io.File;

public class ShowAlbumActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The factory can return null, so the background flag is only set when a push manager
        // exists.
        IPushManager pushManager = PushManagerFactory.getInstance();
        if (pushManager != null)
            pushManager.setFakeBackground(true);
        openSystemAlbum();
    }

    /**
     * 调用系统相册选择图片
     */
    private void openSystemAlbum() {
        try {
            Intent intent;
            if (Build.VERSION.SDK_INT < 19) {
                intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
            } else {
                intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            }
            // Request code 1000 must match the check in onActivityResult and the finishActivity
            // calls.
            startActivityForResult(intent, 1000);
        } catch (Exception e) {
            // Covers cases such as no app handling the intent, so the activity never stays open
            // with nothing to show.
            e.printStackTrace();
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // A result other than RESULT_OK, such as a cancel, skips all handling and falls
            // through to the finish calls with no toast.
            if (resultCode == RESULT_OK) {
                if (requestCode != 1000) {
                    finishActivity(1000);
                    finish();
                    return;
                }
                if (data == null) {
                    finishActivity(1000);
                    finish();
                    return;
                }
                String picturePath = null;
                Uri uri = data.getData();
                if (uri != null) {
                    Cursor cursor = null;
                    String uripath = null;
                    try {
                        String[] proj = {MediaStore.Images.Media.DATA};
                        cursor = getContentResolver().query(uri, proj, null, null, null);
                        if (cursor != null) {
                            // The loop keeps the last column whose value starts with "/". With the
                            // single DATA column projected, that is the file path.
                            cursor.moveToFirst();
                            for (int i = 0; i < cursor.getColumnCount(); ++i) {
                                if (cursor.getString(i).startsWith("/")) {
                                    uripath = cursor.getString(i);
                                }
                            }
                            picturePath = uripath;
                            // An empty path or the literal text "null" counts as a failed lookup.
                            if (picturePath == null || picturePath.trim().length() == 0 || picturePath.equals("null")) {
                                showGetPicturefailedTips(R.string.xn_toast_getpicturefailed);
                                finishActivity(1000);
                                finish();
                                return;
                            }
                        } else {
                            // With no cursor from the resolver, the URI's own path is tried as a
                            // file on disk.
                            File file = new File(uri.getPath());
                            if (file.exists()) {
                                picturePath = file.getAbsolutePath();
                            } else {
                                showGetPicturefailedTips(R.string.xn_toast_getpicturefailed);
                                finishActivity(1000);
                                finish();
                                return;
                            }
                        }
                    } catch (Exception e) {
                        if (!"file".equals(uri.getScheme())) {
                            showGetPicturefailedTips(R.string.xn_toast_getpicturefailed);
                            finishActivity(1000);
                            finish();
                            return;
                        }
                        picturePath = uri.toString().replace("file://", "");//如果是"文件管理器"选择的，则可能返回file://路径
                    } finally {
                        // Runs on the early returns as well, so the cursor is closed on every
                        // path.
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                    String thumblocalpath = BitmapUtil.getImageThumbnail(picturePath);
                    long st = System.currentTimeMillis();
                    NSDKMsgUtils.getInstance().sendPicMsg(picturePath, thumblocalpath, 0);
                    long end = System.currentTimeMillis();
                    // The size is the thumbnail file's length in whole kilobytes, e.g. 51200 bytes
                    // logs 50.
                    Log.i("处理图片", "时长" + (end - st) + "  大小 : " + new File(thumblocalpath).length() / 1024L);
                }
            }

            finishActivity(1000);
            finish();

        } catch (Exception e) {
            e.printStackTrace();
            // Any error while resolving or sending gets the send-failed message rather than the
            // get-picture one.
            showGetPicturefailedTips(R.string.xn_toast_sendfail);
            finishActivity(1000);
            finish();
        }
    }

    /**
     * 获取图片失败提示
     */
    private void showGetPicturefailedTips(int strResourceID) {
        // Shows a short toast with the given string resource, using the base context.
        Toast.makeText(getBaseContext(), getResources().getString(strResourceID), Toast.LENGTH_SHORT).show();
    }
}
