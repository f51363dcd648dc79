/*
 * Owns one android.hardware.Camera and at most one MediaRecorder, and drives them through preview,
 * facing switch, zoom, still capture and short recording. Zoom, capture and recording do nothing
 * until openCamera has succeeded. openCamera closes whatever was open, opens the first camera of
 * the current facing, derives the display orientation from the screen rotation, and picks preview
 * and picture sizes. startMediaRecord unlocks the open camera for the recorder, and
 * releaseRecorder (reached from stopMediaRecord and closeCamera) locks it back. The camera,
 * cameraId and displayOrientation fields are set by openCamera and read by the recording, zoom and
 * capture methods.
 */
package cn.lorrolor.video.camera;

import android.app.Application;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.view.Surface;
import android.view.TextureView;
import android.view.WindowManager;

import java.io.IOException;
import java.util.List;

/**
 * 相机控制：预览、切换前后摄像头、缩放、拍照和小视频录制（android.hardware.Camera + MediaRecorder）
 */
public class CameraManager {

    /**
     * 录制上限（毫秒），与界面10秒进度一致
     */
    private static final int MAX_DURATION = 10 * 1000;

    /**
     * Used only to reach the WindowManager for the screen rotation.
     */
    private final Application context;
    /**
     * 预览所在的控件（相机画面通过 openCamera 的 SurfaceTexture 输出到它上面）
     */
    private TextureView textureView;
    /**
     * Null before openCamera and after closeCamera; every method that uses the camera checks for
     * null first.
     */
    private Camera camera;
    /**
     * Non-null only between a successful startMediaRecord and the next releaseRecorder.
     */
    private MediaRecorder mediaRecorder;
    /**
     * 1 录像和拍照，0 只拍照
     */
    private int cameraType = 1;
    /**
     * Decides which side openCamera opens; only changeCameraFacing changes it.
     */
    private int cameraFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
    /**
     * Stays -1 until openCamera finds a camera; the recorder uses it to look up a
     * CamcorderProfile.
     */
    private int cameraId = -1;
    /**
     * The value passed to setDisplayOrientation, reused to derive the recording orientation hint.
     */
    private int displayOrientation;
    private Camera.Size previewSize;

    public CameraManager(Application context) {
        this.context = context;
    }

    public void setTextureView(TextureView textureView) {
        this.textureView = textureView;
    }

    public void setCameraType(int cameraType) {
        this.cameraType = cameraType;
    }

    public boolean isCameraFrontFacing() {
        return cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    /**
     * 打开当前朝向的摄像头并在 surface 上预览；无法打开时抛出 RuntimeException
     */
    public void openCamera(SurfaceTexture surface, int width, int height) {
        // Releasing any previous camera and recorder first means repeated calls, such as those
        // from changeCameraFacing, never hold two cameras at once.
        closeCamera();
        cameraId = findCamera(cameraFacing);
        if (cameraId < 0) {
            throw new RuntimeException("no camera facing " + cameraFacing);
        }
        if ((width <= 0 || height <= 0) && textureView != null) {
            // 尺寸未知时按预览控件的大小选预览尺寸
            width = textureView.getWidth();
            height = textureView.getHeight();
        }
        camera = Camera.open(cameraId);
        if (camera == null) {
            throw new RuntimeException("camera " + cameraId + " not available");
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        // Example: a back camera mounted at 90 with the screen unrotated gives 90, so the portrait
        // preview appears upright.
        displayOrientation = displayOrientation(info);
        camera.setDisplayOrientation(displayOrientation);

        Camera.Parameters parameters = camera.getParameters();
        // 预览是竖屏，相机尺寸是横向的：宽高对调后比较
        previewSize = chooseSize(parameters.getSupportedPreviewSizes(), Math.max(width, height), Math.min(width, height));
        if (previewSize != null) {
            parameters.setPreviewSize(previewSize.width, previewSize.height);
        }
        Camera.Size pictureSize = chooseSize(parameters.getSupportedPictureSizes(), Math.max(width, height), Math.min(width, height));
        if (pictureSize != null) {
            parameters.setPictureSize(pictureSize.width, pictureSize.height);
        }
        List<String> focusModes = parameters.getSupportedFocusModes();
        // Type 1 prefers continuous-video focus and any other value prefers continuous-picture; if
        // the camera lacks that mode, its default focus mode is kept.
        String focus = cameraType == 1 ? Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO : Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE;
        if (focusModes != null && focusModes.contains(focus)) {
            parameters.setFocusMode(focus);
        }
        if (cameraType == 1) {
            parameters.setRecordingHint(true);
        }
        try {
            // A rejected parameter set is only logged, and the preview still starts with the
            // camera's current settings.
            camera.setParameters(parameters);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        try {
            camera.setPreviewTexture(surface);
        } catch (IOException e) {
            // The camera cannot preview without a surface, so it is released before the failure
            // propagates.
            closeCamera();
            throw new RuntimeException(e);
        }
        camera.startPreview();
    }

    public void closeCamera() {
        releaseRecorder();
        if (camera != null) {
            // A failing stopPreview is only logged so that release still runs and the field is
            // cleared.
            try {
                camera.stopPreview();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            camera.release();
            camera = null;
        }
    }

    /**
     * 切换前后摄像头（只有一个摄像头时不变）
     */
    public void changeCameraFacing(SurfaceTexture surface, int width, int height) {
        int other = isCameraFrontFacing() ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
        if (findCamera(other) < 0 || surface == null) {
            return;
        }
        // The facing is stored before opening. If the open fails, the exception is logged and
        // later openCamera calls still use the new side.
        cameraFacing = other;
        try {
            openCamera(surface, width, height);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * @param zoomIn true 放大一级，false 缩小一级
     */
    public void handleZoom(boolean zoomIn) {
        if (camera == null) {
            return;
        }
        try {
            Camera.Parameters parameters = camera.getParameters();
            if (!parameters.isZoomSupported()) {
                return;
            }
            // Moves one zoom index. Example: at 0, zooming out gives -1 and is ignored; at
            // getMaxZoom, zooming in is ignored.
            int zoom = parameters.getZoom() + (zoomIn ? 1 : -1);
            if (zoom < 0 || zoom > parameters.getMaxZoom()) {
                return;
            }
            parameters.setZoom(zoom);
            camera.setParameters(parameters);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * 开始录制到 path，失败（无相机、无权限）返回 false
     */
    public boolean startMediaRecord(String path) {
        if (camera == null) {
            return false;
        }
        try {
            // The camera must be unlocked before the recorder can take it over; releaseRecorder
            // locks it again.
            camera.unlock();
            mediaRecorder = new MediaRecorder();
            mediaRecorder.setCamera(camera);
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            // Uses 480P when this camera offers it and the lowest-quality profile otherwise. Only
            // its size, frame rate, bit rates and sample rate are used; format and encoders are
            // fixed below.
            CamcorderProfile profile = CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_480P)
                    ? CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_480P)
                    : CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_LOW);
            // MediaRecorder requires this order: sources first, then the output format, then
            // encoders and encoding settings, then prepare and start.
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mediaRecorder.setVideoSize(profile.videoFrameWidth, profile.videoFrameHeight);
            mediaRecorder.setVideoFrameRate(profile.videoFrameRate);
            mediaRecorder.setVideoEncodingBitRate(profile.videoBitRate);
            mediaRecorder.setAudioEncodingBitRate(profile.audioBitRate);
            mediaRecorder.setAudioSamplingRate(profile.audioSampleRate);
            // The front image is mirrored, so the opposite angle is used: a display orientation of
            // 90 becomes 270, and 0 stays 0.
            mediaRecorder.setOrientationHint(isCameraFrontFacing() ? (360 - displayOrientation) % 360 : displayOrientation);
            // The recorder stops by itself once this limit is reached.
            mediaRecorder.setMaxDuration(MAX_DURATION);
            mediaRecorder.setOutputFile(path);
            mediaRecorder.prepare();
            mediaRecorder.start();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            // Any setup failure frees the partial recorder and relocks the camera, so the preview
            // keeps working.
            releaseRecorder();
            return false;
        }
    }

    public void stopMediaRecord() {
        if (mediaRecorder != null) {
            try {
                mediaRecorder.stop();
            } catch (RuntimeException e) {
                // 录制时间过短时 stop 会抛异常，文件无效
                e.printStackTrace();
            }
        }
        // Runs even when stop threw, so the recorder is always freed and the camera relocked.
        releaseRecorder();
    }

    /**
     * 拍照，结果回调给 callback
     */
    public void takePhoto(Camera.PictureCallback callback) {
        if (camera == null) {
            return;
        }
        try {
            // Preview stays stopped after a capture until restartPreview is called.
            camera.takePicture(null, null, callback);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * 拍照后重新开始预览
     */
    public void restartPreview() {
        if (camera != null) {
            try {
                camera.startPreview();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    private void releaseRecorder() {
        if (mediaRecorder != null) {
            mediaRecorder.reset();
            mediaRecorder.release();
            mediaRecorder = null;
            // Returns the camera from the recorder to this object; this is skipped when
            // closeCamera has already released the camera.
            if (camera != null) {
                try {
                    camera.lock();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private static int findCamera(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Returns the first index with the requested facing, or -1. Example: a phone with only a
        // back camera gives -1 for the front facing.
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                return i;
            }
        }
        return -1;
    }

    private int displayOrientation(Camera.CameraInfo info) {
        int degrees = 0;
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            switch (wm.getDefaultDisplay().getRotation()) {
                case Surface.ROTATION_90:
                    degrees = 90;
                    break;
                case Surface.ROTATION_180:
                    degrees = 180;
                    break;
                case Surface.ROTATION_270:
                    degrees = 270;
                    break;
                default:
                    break;
            }
        }
        // Front cameras are mirrored, so the angle is added and then negated: sensor 270 with
        // rotation 0 gives 90. Back cameras subtract: sensor 90 with rotation 90 gives 0.
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (360 - (info.orientation + degrees) % 360) % 360;
        }
        return (info.orientation - degrees + 360) % 360;
    }

    /**
     * 选宽高比最接近、面积不小于目标的尺寸；都小于目标时取最大的
     */
    private static Camera.Size chooseSize(List<Camera.Size> sizes, int width, int height) {
        // With no sizes the result is null and the caller leaves the camera's size unchanged; with
        // an unknown target the first listed size is used.
        if (sizes == null || sizes.isEmpty()) {
            return null;
        }
        if (width <= 0 || height <= 0) {
            return sizes.get(0);
        }
        double target = (double) width / height;
        Camera.Size best = null;
        double bestDiff = Double.MAX_VALUE;
        for (Camera.Size size : sizes) {
            // Sizes smaller in area than the target are not considered.
            if (size.width * size.height < width * height) {
                continue;
            }
            double diff = Math.abs((double) size.width / size.height - target);
            // Ratio differences within 0.001 count as equal, and the smaller area wins the tie.
            // Example, target 1920x1080: 1280x720 is skipped as too small, 1920x1080 differs by 0,
            // and 2560x1440 ties but is larger, so 1920x1080 is chosen.
            if (best == null || diff < bestDiff - 0.001
                    || (Math.abs(diff - bestDiff) <= 0.001 && size.width * size.height < best.width * best.height)) {
                best = size;
                bestDiff = diff;
            }
        }
        // When every size is below the target area, the largest area is taken regardless of aspect
        // ratio.
        if (best == null) {
            for (Camera.Size size : sizes) {
                if (best == null || size.width * size.height > best.width * best.height) {
                    best = size;
                }
            }
        }
        return best;
    }
}
