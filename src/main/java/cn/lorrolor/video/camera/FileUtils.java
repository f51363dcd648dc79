/*
 * Builds paths for new photos and writes camera JPEG data to them upright. savePhoto decodes the
 * bytes, rotates them by photoRotation, and mirrors them for the front camera. It then re-encodes
 * the result as JPEG at quality 90. photoRotation combines the device-orientation code with the
 * sensor mounting angle that sensorOrientation reads from the first camera of the matching facing.
 */
package cn.lorrolor.video.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 拍照文件的路径与保存
 */
public class FileUtils {

    /**
     * 新照片的保存路径（应用的图片目录，按时间命名）
     */
    public static String getUploadPhotoFile(Context context) {
        // Falls back to a "pictures" folder under internal storage when external files are
        // unavailable; the result of mkdirs is not checked.
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null) {
            dir = new File(context.getFilesDir(), "pictures");
        }
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // Names are unique only to the millisecond; two calls in the same millisecond return the
        // same path.
        return new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg").getAbsolutePath();
    }

    /**
     * 把相机返回的 JPEG 数据按拍摄时的设备方向旋转（前置摄像头再做镜像）后保存到 path
     *
     * @param orientation 设备方向：0 竖直，3 顺时针90°，2 倒置，1 顺时针270°（RecordVideoActivity.MySensorHelper），-1 未知按0处理
     */
    public static void savePhoto(String path, byte[] jpeg, boolean frontFacing, int orientation) {
        // Null input, or bytes that fail to decode, return without writing anything.
        if (path == null || jpeg == null) {
            return;
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        if (bitmap == null) {
            return;
        }
        int rotation = photoRotation(frontFacing, orientation);
        Matrix matrix = new Matrix();
        matrix.postRotate(rotation);
        if (frontFacing) {
            // The flip is applied after the rotation, mirroring across the vertical axis of the
            // already-rotated image.
            matrix.postScale(-1, 1);
        }
        Bitmap result = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        FileOutputStream out = null;
        try {
            File file = new File(path);
            File parent = file.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            out = new FileOutputStream(file);
            result.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.flush();
        } catch (IOException e) {
            // Write errors are only logged, so the caller cannot tell that the file is missing or
            // partial.
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
            // createBitmap can return the source itself when the matrix changes nothing, so
            // recycling is skipped in that case to avoid recycling it twice.
            if (result != bitmap) {
                result.recycle();
            }
            bitmap.recycle();
        }
    }

    /**
     * 照片需要旋转的角度：传感器安装角度与设备方向合成
     */
    static int photoRotation(boolean frontFacing, int orientation) {
        int degrees;
        switch (orientation) {
            case 3:
                degrees = 90;
                break;
            case 2:
                degrees = 180;
                break;
            case 1:
                degrees = 270;
                break;
            default:
                degrees = 0;
                break;
        }
        int sensor = sensorOrientation(frontFacing);
        if (frontFacing) {
            // Example with sensors at 90 (back) and 270 (front) and code 3 (90°): back gives
            // (90+90)%360 = 180, and front gives (270-90+360)%360 = 180.
            return (sensor - degrees + 360) % 360;
        }
        return (sensor + degrees) % 360;
    }

    private static int sensorOrientation(boolean frontFacing) {
        int facing = frontFacing ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        try {
            Camera.CameraInfo info = new Camera.CameraInfo();
            for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == facing) {
                    return info.orientation;
                }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        // Used when no camera has that facing or the lookup throws: 270 for front and 90 for back.
        return frontFacing ? 270 : 90;
    }
}
