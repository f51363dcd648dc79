/*
 * Runs a full-screen camera screen that records a short video while the shoot button is held, or
 * takes a single photo when it is tapped, chosen by the boolean intent extra "isSupportRecord".
 * The integer videoType drives the flow: setButtonState switches the controls between preview (1),
 * recording (2) and finished (3 or 4), and onTouch, the send button and the retake button read it
 * to decide what to do. While recording, a 20 ms tick timer advances the progress bar and calls
 * endRecord at 500 ticks. endRecord rejects and deletes a clip that is too small or too short, and
 * plays an accepted one back in a loop on the same TextureView while the activity is resumed. send
 * hands a finished photo or video to NSDKMsgUtils, and a non-null photoPath or recorderPath tells
 * the lifecycle methods to show that result instead of reopening the camera.
 */
package cn.lorrolor.video;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.lorrolor.base.NBaseActivity;
import cn.lorrolor.chatuicore.NSDKMsgUtils;
import cn.lorrolor.http.NtThreadPools;
import cn.lorrolor.utils.base.GlobalUtil;
import cn.lorrolor.utils.base.GlobalUtilFactory;
import cn.lorrolor.utils.common.ObserverTools;
import cn.lorrolor.utils.common.ToastUtils;
import cn.lorrolor.utils.common.XNTimer;
import cn.lorrolor.utils.entity.ObMsgBean;
import cn.lorrolor.utils.imageutil.BitmapUtil;
import cn.lorrolor.utils.permisions.PermisionUtils;
import cn.lorrolor.video.camera.CameraManager;
import cn.lorrolor.video.camera.CameraView;
import cn.lorrolor.video.camera.FileUtils;
import cn.lorrolor.video.camera.MediaPlayerManager;

import com.lorrolor.xnchatui.R;

import java.io.File;
import java.io.FileNotFoundException;

public class RecordVideoActivity extends NBaseActivity implements View.OnTouchListener, Camera.PictureCallback, MediaPlayer.OnCompletionListener, OnMediaplayerPrepared {

    /**
     * Set in onResume and cleared in onPause; endRecord starts playback only while it is true.
     */
    private boolean isResume;

    @Override
    protected int initLayout() {
        return R.layout.nt_activity_record_video_2;
    }

    private MySensorHelper mySensorHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initView must run before initDatas and checkPermission, because both read
        // isSupportRecord and initDatas also hands mTextureView to the camera manager.
        initOri();
        initView();
        initDatas();

        checkPermission();
        check();

    }

    private void initOri(){
        mySensorHelper = new MySensorHelper(this);
    }

    private void checkPermission() {
        // In record mode the check passes only when cameraIsCanUse returns true and
        // checkAudioPermission returns false; in photo mode only the camera result counts. On
        // failure the matching permission toast is shown and the activity finishes.
        boolean is = isSupportRecord ? PermisionUtils.cameraIsCanUse() && !PermisionUtils.checkAudioPermission(context)
                : PermisionUtils.cameraIsCanUse();
        if (!is) {
            ToastUtils.getInstance().showToast(getApplicationContext(),
                    getApplicationContext().getResources().getString(isSupportRecord ? R.string.xn_toast_videoauthority : R.string.xn_toast_storecamauthority));
            finish();
        }
    }

    private void initView() {
        // The extra defaults to true, so a caller that omits it gets video recording; false
        // switches the screen to photo mode.
        isSupportRecord = getIntent().getBooleanExtra("isSupportRecord", true);
        if (isSupportRecord) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            //不允许旋转
        }
        mTextureView = (TextureView) findViewById(R.id.mTextureView);
        mCameraView = (CameraView) findViewById(R.id.mCameraView);
        buttonShoot = (Button) findViewById(R.id.btn_shoot);
        buttonShoot.setOnTouchListener(this);// 录制和拍照

        progressVideo = (ProgressBar) findViewById(R.id.pb_loading);
        // 500 ticks of 20 ms each make the ten-second recording limit that startRecorder counts
        // to.
        progressVideo.setMax(500);
        pb_time = findViewById(R.id.pb_time);
        tv_time_remind = (TextView) findViewById(R.id.tv_time_remind);

        DisplayMetrics dm = getApplicationContext().getResources().getDisplayMetrics();
        int width = dm.widthPixels;
        // Places the time bar one tenth of the screen width from the left, and the reminder text a
        // quarter of its own measured width further left. For a 1080-pixel-wide screen and a text
        // 80 pixels wide, the bar sits at 108 and the text at 88.
        setLayoutX(pb_time, (width / 10) * 1);
        setLayoutX(tv_time_remind, (width / 10) * 1 - getViewHeight(tv_time_remind, false) / 4);

        textViewCountDown = (TextView) findViewById(R.id.tv_count_down);
        xnTimer = new XNTimer();
        clickTimer = new XNTimer();
        xnLoadingTimer = new XNTimer();
        tv_changevideo = (ImageView) findViewById(R.id.tv_changevideo);
        tv_changevideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switches facing only when doOnceTime returns true for a 1000 ms window; the
                // current surface and its size are passed to changeCameraFacing.
                if (clickTimer.doOnceTime(context, 1000, "点的太快啦!"))
                    cameraManager.changeCameraFacing(mTextureView.getSurfaceTexture(), mTextureView.getWidth(), mTextureView.getHeight());
            }
        });
        btn_exit = (ImageView) findViewById(R.id.btn_exit);
        btn_exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        btn_re = (Button) findViewById(R.id.btn_re);
        btn_re.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The retake button discards the current video or photo through backClose and
                // returns to preview; the boolean result is ignored here.
                backClose();
            }
        });

        btn_send = (Button) findViewById(R.id.btn_send);
        btn_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the finished state 3 sends. In photo mode sending also waits until the
                // background save in onPictureTaken sets saveFinish and doOnceTime allows it
                // within 2000 ms. State 4 is not accepted until the finger release in onTouch
                // turns it into 3.
                if (!isSupportRecord && videoType == 3) {
                    if (saveFinish && clickTimer.doOnceTime(context, 2000, "正在上传图片"))
                        send();
                } else if (videoType == 3) send();
            }
        });
        tv_shoot = (TextView) findViewById(R.id.tv_shoot);
    }

    /**
     * 检测剩余存储空间
     */
    private void check() {
        // Only warns about low free space; recording is still allowed.
        XNVideoConfig config = new XNVideoConfig();
        boolean checkFreeSpace = config.checkFreeSpace();
        if (!checkFreeSpace) Toast.makeText(this, "您的内存不足!", Toast.LENGTH_SHORT).show();
    }

    /**
     * Its doOnceTime result gates the shoot button, the camera switch and photo sending.
     */
    private XNTimer clickTimer;

    protected void initDatas() {
        cameraManager = new CameraManager(getApplication());
        cameraManager.setTextureView(mTextureView);
        playerManager = MediaPlayerManager.getInstance();
        // Camera type 1 is passed in record mode and 0 in photo mode.
        cameraManager.setCameraType(isSupportRecord ? 1 : 0);
        mCameraView.setOnViewTouchListener(new CameraView.OnViewTouchListener() {
            @Override
            public void handleFocus(float x, float y) {

            }

            @Override
            public void handleZoom(boolean zoom) {
                cameraManager.handleZoom(zoom);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        isResume = true;
        isRecording = false;
        // When the surface already exists, a stored recording is replayed, no result means the
        // preview is opened again, and a taken photo leaves the screen as it is; otherwise the
        // listener below does the same work once the surface appears.
        if (mTextureView.isAvailable()) {
            if (recorderPath != null) {
                setButtonState(3);
                playerManager.playMedia(new Surface(mTextureView.getSurfaceTexture()), recorderPath, this, this);
            } else if (photoPath == null) {
                setButtonState(1);
                openCamera(mTextureView.getSurfaceTexture(), mTextureView.getWidth(), mTextureView.getHeight());
            }
        } else // 监听
            mTextureView.setSurfaceTextureListener(listener);
    }

    @Override
    protected void onPause() {
        isResume = false;
        // A recording cut off by pausing is stopped and its path dropped, so the next onResume
        // reopens the camera instead of replaying a partial clip.
        if (isRecording) {// 停止录制
            stopRecorder();
            recorderPath = null;
        }
        // Camera and player are released on every pause; onResume or the surface listener set them
        // up again.
        cameraManager.closeCamera();
        playerManager.stopMedia();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        mCameraView.removeOnZoomListener();
        cameraManager.closeCamera();
        xnTimer.cancel();
        mySensorHelper.disable();
        // A taken photo is inserted into the system image gallery on a pool thread, and the
        // finally block posts the CHAT_PHOTO_CHANGE message on the UI thread whether or not the
        // insert succeeded.
        if (photoPath != null) {
            NtThreadPools.getInstance().getThread().execute(new Runnable() {
                @Override
                public void run() {
                    String photoDirName = photoPath.substring(0, photoPath.lastIndexOf("/") + 1);
                    String photoName = photoPath.substring(photoPath.lastIndexOf("/") + 1, photoPath.length());
                    try {
                        MediaStore.Images.Media.insertImage(getContentResolver(), photoPath, photoName, "description");
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } finally {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ObserverTools.getInstance(ObMsgBean.CHAT_PHOTO_CHANGE).setMsg(ObMsgBean.CHAT_PHOTO_CHANGE);
                            }
                        });
                    }
                }
            });
        }
        super.onDestroy();
    }

    /**
     * Returns true when a video or photo was discarded and false when there was nothing to undo. A
     * video is stopped if still recording, otherwise its playback is stopped; either way the file
     * is deleted, the path cleared and the camera reopened when the surface is available.
     */
    private boolean backClose() {
        boolean isBackClose = true;
        if (recorderPath != null) {
            if (isRecording) {
                stopRecorder();
                progressVideo.setProgress(0);
                recordFile.delete();
                recorderPath = null;
                if (mTextureView != null && mTextureView.isAvailable()) {
                    openCamera(mTextureView.getSurfaceTexture(), mTextureView.getWidth(), mTextureView.getHeight());
                }
            } else {
                playerManager.stopMedia();
                recordFile.delete();
                recorderPath = null;
                if (mTextureView != null && mTextureView.isAvailable()) {
                    openCamera(mTextureView.getSurfaceTexture(), mTextureView.getWidth(), mTextureView.getHeight());
                }
            }
        } else {
            isBackClose = deletePhoto(false);
        }
        return isBackClose;
    }

    /**
     * Clearing photoPath is what marks the photo as discarded; the preview restart and state reset
     * happen only when isOnDestroy is false. Returns false when no photo existed.
     */
    private boolean deletePhoto(boolean isOnDestroy) {
        boolean isBackClose = true;
        if (photoPath != null) {
            photoPath = null;
            if (!isOnDestroy) {
                cameraManager.restartPreview();
                setButtonState(1);
            }
        } else {
            isBackClose = false;
        }
        return isBackClose;
    }

    private void createRecordDir() {
        // When getGlobalUtil returns null no file is created and recordFile keeps its earlier
        // value. Otherwise the file is named after the current time in milliseconds with an .mp4
        // ending inside the configured video directory.
        GlobalUtil globalUtil = GlobalUtilFactory.getGlobalUtil();
        if (globalUtil != null) {
            final String path = globalUtil.videodir;
            File sampleDir = new File(path);
            if (!sampleDir.exists()) {
                sampleDir.mkdirs();
            }
            try {
                // 创建文件
                recordFile = new File(sampleDir, System.currentTimeMillis() + ".mp4");
                recordFile.createNewFile();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void startRecorder() {
        // Any exception while creating the file, reading its path or starting the recorder
        // finishes the activity; a false result from startMediaRecord only shows a toast and
        // leaves isRecording false.
        try {
            // 创建录制文件
            createRecordDir();
            // 获取绝对文件的地址
            recorderPath = recordFile.getAbsolutePath();
            // 开启录制
            boolean isOpenSuccess = cameraManager.startMediaRecord(recorderPath);
            if (!isOpenSuccess) {
                toast("权限异常,请检查!");
            } else {
                // 开启成功
                isRecording = true;
                progressVideo.setProgress(0);
                progressVideo.setMax(500);
                // The earlier loading timer is cancelled first so an old tick loop does not keep
                // driving the bar.
                xnLoadingTimer.cancel();
                xnLoadingTimer.intervalTimeEndSchedule(20, 500, 500, new XNTimer.OnIntervalTimeEndListener() {
                    @Override
                    public void OnIntervalTimeEnd(int implementNumber) {
                        // Each tick counts as 20 ms, so the tick number converts to whole seconds:
                        // tick 250 gives 250 * 20 / 1000 = 5 and shows "5'". Tick 50 is the
                        // one-second mark, where the reminder text is hidden.
                        int tempimplementNumber = (implementNumber * 20) / 1000;
                        textViewCountDown.setText(tempimplementNumber + "'");
                        progressVideo.setProgress(implementNumber);
                        if (50 == implementNumber) {
                            tv_time_remind.setVisibility(View.GONE);
                        }
                        // At 500 ticks, ten seconds, endRecord stops the recording; videoType is
                        // set to 4 after it so the later finger release in onTouch only switches
                        // the buttons to state 3 instead of calling endRecord again.
                        if (implementNumber >= 500) {
                            endRecord();
                            videoType = 4;
                        }
                    }
                });
            }
        } catch (Exception e) {
            finish();
        }
    }

    /**
     * Drives the progress bar during playback from the clip length in milliseconds, one step per
     * 20 ms, leaving out the first 500 ms. A 10500 ms clip gives (10500 - 500) / 20 + 1 = 501
     * steps. The shown seconds start at 1 and are capped at 10: tick 0 shows "1'", tick 450 shows
     * 450 * 20 / 1000 + 1 = 10.
     */
    private void startPlay(int duartion) {
        // Cancelled first because each new playback start calls this method again.
        xnTimer.cancel();
        progressVideo.setProgress(0);
        progressVideo.setMax((duartion - 500) / 20 + 1);
        xnTimer.intervalTimeEndSchedule(20, 0, (duartion - 500) / 20 + 1, new XNTimer.OnIntervalTimeEndListener() {
            @Override
            public void OnIntervalTimeEnd(int implementNumber) {
                progressVideo.setProgress(implementNumber + 1);
                int tempimplementNumber = (implementNumber * 20) / 1000 + 1;
                if (tempimplementNumber > 10) {
                    tempimplementNumber = 10;
                }
                Log.i("录制视频", " 百分比 :  " + implementNumber);
                textViewCountDown.setText(tempimplementNumber + "'");
            }
        });
    }

    private void stopRecorder() {
        // The tick timer is cancelled before the recorder stops so no later tick can reach
        // endRecord on a stopped recording.
        xnLoadingTimer.cancel();
        cameraManager.stopMediaRecord();
        isRecording = false;
    }

    private void openCamera(SurfaceTexture surface, int width, int height) {
        // The controls are set to preview before the camera opens; a RuntimeException from
        // openCamera is caught and not rethrown.
        setButtonState(1);
        try {
            cameraManager.openCamera(surface, width, height);
        } catch (RuntimeException e) {

        }
    }

     /**
     * 状态指示  1 预览  2 录制  3 结束  4 录制到达最大时长
     */

    private void setButtonState(int type) {
        // The state is stored before the switch, so any value sets videoType even when no case
        // matches. Cases 4 and 3 share the finished layout, with the progress bar and seconds kept
        // visible only in record mode so the playback loop can show on them.
        videoType = type;
        switch (type) {
            case 1:
                // Photo mode hides the time reminder and the time bar; record mode shows the
                // reminder, which the tick loop hides again after one second.
                if (!isSupportRecord) {
                    tv_shoot.setText("轻按拍照");
                    tv_time_remind.setVisibility(View.GONE);
                    pb_time.setVisibility(View.GONE);
                } else {
                    tv_time_remind.setVisibility(View.VISIBLE);
                    tv_shoot.setText("长按录制");
                }
                buttonShoot.setVisibility(View.VISIBLE);
                btn_send.setVisibility(View.GONE);
                tv_shoot.setVisibility(View.VISIBLE);
                textViewCountDown.setVisibility(View.GONE);
                buttonShoot.setBackgroundResource(R.drawable.start_record);
                btn_exit.setVisibility(View.VISIBLE);
                btn_re.setVisibility(View.GONE);
                tv_changevideo.setVisibility(View.VISIBLE);
                progressVideo.setVisibility(View.GONE);
                progressVideo.setProgress(0);
                // Stops any playback progress loop left from a discarded video.
                xnTimer.cancel();
                break;
            case 2:
                buttonShoot.setBackgroundResource(R.drawable.recording);
                tv_shoot.setText("");
                btn_exit.setVisibility(View.GONE);
                btn_re.setVisibility(View.GONE);
                tv_changevideo.setVisibility(View.GONE);
                progressVideo.setVisibility(View.VISIBLE);
                textViewCountDown.setVisibility(View.VISIBLE);
                break;
            case 4:
            case 3:
                btn_send.setVisibility(View.VISIBLE);
                buttonShoot.setVisibility(View.GONE);
                tv_shoot.setVisibility(View.GONE);
                btn_exit.setVisibility(View.VISIBLE);
                btn_re.setVisibility(View.VISIBLE);
                tv_changevideo.setVisibility(View.GONE);
                progressVideo.setVisibility(isSupportRecord ? View.VISIBLE : View.GONE);
                textViewCountDown.setVisibility(isSupportRecord ? View.VISIBLE : View.GONE);
                break;
        }
    }


    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // ACTION_DOWN starts recording in record mode or takes a photo in photo mode, but only
        // from the preview state 1. ACTION_UP is handled only in record mode: it ends a running
        // recording, or just settles the buttons to state 3 when the ten-second limit already
        // ended it. Returning true for every event means the button's own touch handling never
        // runs.
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            // 开始录制视频或照相
            if (isSupportRecord && videoType == 1) {
                // Recording starts only when doOnceTime allows it within a 1000 ms window.
                if (clickTimer.doOnceTime(RecordVideoActivity.this, 1000, "点的太快啦~")) {
                    // 视频录制
                    startRecorder();
                    setButtonState(2);
                }
            } else if (videoType == 1) {  // 拍照
                cameraManager.takePhoto(this);
            }
        } else if (isSupportRecord && motionEvent.getAction() == MotionEvent.ACTION_UP) {// 结束录制
            if (videoType == 2 && isRecording) {
                setButtonState(3);
                endRecord();
            } else if (videoType == 4) {
                setButtonState(3);
            }
        }
        return true;
    }

    /**
     * Used when the surface was not ready in onResume: it replays a stored recording when
     * recorderPath is set and otherwise opens the camera.
     */
    private TextureView.SurfaceTextureListener listener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            if (recorderPath != null) {
                setButtonState(3);
                playerManager.playMedia(new Surface(surface), recorderPath, RecordVideoActivity.this, RecordVideoActivity.this);
            } else {
                openCamera(surface, width, height);
            }
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            // Returning true lets the TextureView release its SurfaceTexture once the view is
            // destroyed.
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        }
    };

    private void send() {
        try {
            // Photo mode sends the saved photo path with an empty second argument and 0. Record
            // mode takes a frame from the clip as its cover image, saves it under the current time
            // plus "v", and sends it with the clip path and its length in seconds; if saving the
            // frame throws, a null cover is sent.
            if (!isSupportRecord) {
                NSDKMsgUtils.getInstance().sendPicMsg(photoPath, "", 0);
                onBackPressed();
            } else {
                // The video branch runs only when xnTimer.doOnceTime returns true for a 5000 ms
                // window.
                if (xnTimer.doOnceTime(context, 5000, "")) {
                    MediaMetadataRetriever media = new MediaMetadataRetriever();
                    media.setDataSource(recorderPath);
                    Bitmap bitmap = media.getFrameAtTime();
                    String firstImg = null;
                    try {
                        firstImg = BitmapUtil.saveImg(bitmap, System.currentTimeMillis() + "v");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The length sent is parsed from the countdown text kept at the end of
                    // recording, so that text must stay a whole number followed by an apostrophe.
                    String replace = recordTimeText.replace("'", "");
                    float timeLong = Integer.valueOf(replace);
                    NSDKMsgUtils.getInstance().sendVideoMsg(firstImg, recorderPath, timeLong);
                    // RES_CODE tells the caller a video was sent; the photo branch returns without
                    // setting a result.
                    setResult(RES_CODE);
                    onBackPressed();
                }
            }
        } catch (Exception e) {
            // Any exception from reading the frame, parsing the length or sending ends the
            // activity with the video permission toast.
            finish();
            ToastUtils.getInstance().showToast(getApplicationContext(), getApplicationContext().getResources().getString(R.string.xn_toast_videoauthority));
        }
    }

    /**
     * The countdown text is saved here because send later parses it as the length. Checks run in
     * order: a file under 10000 bytes fails first, then a progress under 50 ticks (49 * 20 = 980
     * ms) is too short; both delete the clip and return to preview. An accepted clip is played
     * back only when resumed and the surface is available; otherwise the state is left unchanged.
     */
    private void endRecord() {
        stopRecorder();
        recordTimeText = textViewCountDown.getText().toString();
        int recordSecond = progressVideo.getProgress() * 20;
        if (recordFile.length() < 10000) {
            toast("录制失败!");
            restore();
        } else if (recordSecond < 1000) {
            Toast.makeText(context, "录制时间不可小于1秒", Toast.LENGTH_SHORT).show();
            restore();
        } else if (isResume) {
            if (mTextureView != null && mTextureView.isAvailable()) {
                setButtonState(3);
                cameraManager.closeCamera();
                playerManager.playMedia(new Surface(mTextureView.getSurfaceTexture()), recorderPath, this, this);
            }
        }
    }

    /**
     * The file is deleted only when a path is set, so a recording already dropped by onPause or
     * backClose is not touched again; the controls always return to preview.
     */
    private void restore() {
        if (recorderPath != null) {
            recordFile.delete();
            recorderPath = null;
        }
        setButtonState(1);
    }

    /**
     * Maps device rotation into four buckets: (0, 45] and (315, 360] give 0, (45, 135] gives 3,
     * (135, 225] gives 2 and (225, 315] gives 1, so a reading of 100 degrees gives 3.
     * onPictureTaken passes the value to FileUtils.savePhoto.
     */
    public static class MySensorHelper {
        private String DEBUG_TAG = "MySensorHelper";

        /**
         * Stays -1 until the first reading lands in a bucket; a reading of exactly 0, or one
         * outside 0 to 360, leaves the last bucket in place.
         */
        public int mOrientation = -1;

        private final OrientationEventListener mOrientationListener;

        public MySensorHelper(Activity activity) {
            mOrientationListener = new OrientationEventListener(activity, SensorManager.SENSOR_DELAY_NORMAL) {
                @Override
                public void onOrientationChanged(int orientation) {
                    Log.v(DEBUG_TAG, "Orientation changed to " + orientation);
                    if ((orientation > 0 && orientation <= 45) || (orientation > 315 && orientation <= 360)) {
                        mOrientation = 0;
                    } else if (45 < orientation && orientation <= 135) {
                        mOrientation = 3;
                    } else if (225 < orientation && orientation <= 315) {
                        mOrientation = 1;
                    } else if (135 < orientation && orientation <= 225) {
                        mOrientation = 2;
                    }
                }
            };

            // The listener is enabled only when the device can detect orientation; disable, called
            // from onDestroy, stops it.
            if (mOrientationListener.canDetectOrientation()) {
                mOrientationListener.enable();
            } else {
                mOrientationListener.disable();
            }
        }

        public void disable() {
            mOrientationListener.disable();
        }
    }

    private CameraManager cameraManager;  // 控制
    private TextureView mTextureView;
    private ImageView btn_exit;
    private Button btn_re;
    private Button btn_send;
    /**
     * Result code set after a video is sent.
     */
    private final int RES_CODE = 111;
    private ImageView tv_changevideo;
    private CameraView mCameraView;
    private Button buttonShoot;   // 视频开始 视频结束
    private TextView textViewCountDown;            //倒计时
    private MediaPlayerManager playerManager;   // 视频播放
    private ProgressBar progressVideo;
    private XNTimer xnTimer;      //倒计时
    private XNTimer xnLoadingTimer;  //倒计时
    /**
     * 状态指示  1 预览  2 录制  3 结束  4 录制到达最大时长
     */
    private int videoType;

    /**
     * True only between a successful startMediaRecord and stopRecorder.
     */
    private boolean isRecording; // 是否正在录制

    /**
     * Created by createRecordDir; endRecord reads its size and the discard paths delete it.
     */
    private File recordFile;

    /**
     * Non-null from the start of a recording until it is discarded; while set, resuming replays
     * this file instead of opening the camera.
     */
    private String recorderPath = null;

    /**
     * Countdown text such as "7'" saved by endRecord and parsed back to a number by send.
     */
    private String recordTimeText = "";

    private TextView tv_shoot;

    public final int REQUEST_PHOTO = 1;

    public final int REQUEST_VIDEO = 2;

    private final int MIN_RECORD_TIME = 1000; // 最小时间
    private final int MAX_RECORD_TIME = 10000; //最大时间

    private final int PLUSH_PROGRESS = 20;

    /**
     * Set false when a picture arrives and true once the pool thread has written it; the send
     * button waits for it in photo mode.
     */
    private boolean saveFinish;

    private boolean isSupportRecord = true;

    /**
     * Assigned on the pool thread in onPictureTaken; non-null means a photo is waiting to be sent
     * or discarded, and onDestroy adds it to the gallery.
     */
    private String photoPath;

    private TextView tv_time_remind;

    private View pb_time;

    @Override
    public void onPictureTaken(final byte[] bytes, final Camera camera) {
        saveFinish = false;
        camera.stopPreview();
        setButtonState(3);
        NtThreadPools.getInstance().getThread().execute(new Runnable() {
            @Override
            public void run() {
                photoPath = FileUtils.getUploadPhotoFile(context);
                FileUtils.savePhoto(photoPath, bytes, cameraManager.isCameraFrontFacing(), mySensorHelper.mOrientation);
                saveFinish = true;
            }
        });// 保存数据

    }

    @Override
    public void onCompletion(final MediaPlayer mediaPlayer) {
        if (!mediaPlayer.isPlaying()) {
            startPlay(mediaPlayer.getDuration());
            mediaPlayer.start();
        }
    }

    @Override
    public void onDuration(int time) {
        startPlay(time);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the first result is checked; a denied or empty result finishes the activity.
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        } else {
            finish();
        }
    }

    /**
     * Copies the current layout params, sets the left margin to x and the right margin to x plus
     * the stored width, and replaces them with RelativeLayout params built from that copy.
     */
    private void setLayoutX(View view, int x) {
        ViewGroup.MarginLayoutParams margin = new ViewGroup.MarginLayoutParams(view.getLayoutParams());
        margin.setMargins(x, margin.topMargin, x + margin.width, margin.bottomMargin);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(margin);
        view.setLayoutParams(layoutParams);
    }

    /**
     * Measures the view with no size limit in either direction; isHeight false returns the
     * measured width, which is how initView uses it. Returns 0 for a null view.
     */
    public int getViewHeight(View view, boolean isHeight){
        int with = 0;
        if(view !=null){
            if(isHeight){
                int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                view.measure(w, 0);
                with = view.getMeasuredHeight();
            }else{
                int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                view.measure(0, w);
                with = view.getMeasuredWidth();
            }
        }
        return with;
    }
}
