/*
 * Shows loaded photos in a horizontal strip that the user can tick, plus album, camera and send
 * controls that report to an OnCameraClickListener. refreshData restarts a photo loader, and each
 * load result replaces folders and gives the same list to the adapter. selectImgList holds the
 * ticked images across reloads and is matched against new results with contains, so it relies on
 * Image equality. Send passes the listener a copy of the selection and then clears every tick.
 * Nothing is loaded or selectable unless the view was built with an Activity context.
 */
package cn.lorrolor.uiview;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.lorrolor.album.cameraselect.CameraPhotoAdapter;
import cn.lorrolor.album.cameraselect.PhotoLoader;
import cn.lorrolor.album.cameraselect.bean.Image;
import cn.lorrolor.utils.common.XNThemeManager;

import com.lorrolor.xnchatui.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CameraSelectView extends LinearLayout implements AdapterView.OnItemClickListener, View.OnClickListener {
    private Activity activity;
    private CameraPhotoAdapter adapter;
    private Button btnSend;
    private TextView tvSelectNum;
    private List<Image> folders;
    /**
     * Ticked images in the order they were tapped. The list outlives reloads, and each new result
     * is checked against it to restore the isChecked flags.
     */
    private ArrayList<Image> selectImgList = new ArrayList<>();
    private OnCameraClickListener cameraClickListener;

    public CameraSelectView(Context context) {
        super(context);
        init(context);
    }

    public CameraSelectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CameraSelectView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }


    /**
     * The header is inflated into this view. The adapter, the item listener and the activity field
     * are set only for an Activity context, so with any other context taps on items never arrive
     * and refreshData does nothing.
     */
    private void init(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.xn_layout_camera_view, this, true);
        btnSend = view.findViewById(R.id.xn_btn_send);
        HorizontalListView listView = view.findViewById(R.id.xn_list_photo);
        TextView tvAlbum = view.findViewById(R.id.xn_tv_album);
        TextView tvCamera = view.findViewById(R.id.xn_tv_camera);
        tvSelectNum = view.findViewById(R.id.xn_tv_select_num);
        tvAlbum.setOnClickListener(this);
        tvCamera.setOnClickListener(this);
        btnSend.setOnClickListener(this);
        if (context instanceof Activity) {
            activity = ((Activity) context);
            adapter = new CameraPhotoAdapter(activity);
            listView.setOnItemClickListener(this);
            listView.setAdapter(adapter);
            hasPermission(activity);
        }
    }

    public void refreshData() {
        if (activity != null) {
            loadData(activity);
        }
    }

    /*
     * load image
     */
    private void loadData(Activity context) {
        // Loader id 0 is restarted on every refresh, so an earlier load with the same id is
        // replaced rather than joined.
        context.getLoaderManager().restartLoader(0, null, new PhotoLoader(context, new PhotoLoader.LoadPhotoListener() {
            @Override
            public void loadSuccess(List<Image> list) {
                folders = list;
                int selectNum = 0;
                for (Image image : folders) {
                    image.isChecked = selectImgList.contains(image);
                    if (image.isChecked) {
                        selectNum++;
                    }
                }
                // The selection is cleared and send disabled only when no loaded image matches it.
                // If at least one still matches, selectImgList is kept unchanged.
                if (selectNum == 0) {
                    selectImgList.clear();
                    setSendClickBable(0, false);
                }
                adapter.setList(list);
            }
        }));
    }

    private boolean hasPermission(Activity context) {
        int ret = context.checkCallingPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
        return (ret == PackageManager.PERMISSION_GRANTED);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes folders directly, which is the same list the adapter holds. A second
        // tap on an item removes it from the selection again.
        Image tag = folders.get(position);
        tag.isChecked = !tag.isChecked;
        if (tag.isChecked) {
            if (!selectImgList.contains(tag)) {
                selectImgList.add(tag);
            }
        } else {
            if (selectImgList.contains(tag)) {
                selectImgList.remove(tag);
            }
        }
        // Send becomes clickable exactly when at least one image is ticked. For example, ticking
        // two images passes 2 to the label.
        boolean hasSelected = selectImgList.size() > 0;
        setSendClickBable(selectImgList.size(), hasSelected);
        adapter.notifyDataSetChanged();

    }

    /**
     * Sets the send button's clickability, its blue or grey background, and the count label. This
     * reads strings through activity, so it must only run once an Activity context is known.
     */
    private void setSendClickBable(int num, boolean clickable) {
        btnSend.setClickable(clickable);
        btnSend.setBackground(XNThemeManager.getDrawable(clickable ?
                R.drawable.nt_fillet_button_blue : R.drawable.nt_radius_gray_gb));
        tvSelectNum.setText(String.format(Locale.getDefault(), activity.getResources().getString(R.string.xn_camera_select), num));
    }


    /**
     * Refreshes the adapter 200 ms later on this view's message queue. The call is skipped when no
     * adapter was built.
     */
    public void notifyData() {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            }
        }, 200);
    }

    @Override
    public void onClick(View v) {
        if (cameraClickListener != null) {
            int id = v.getId();
            if (id == R.id.xn_tv_album) {
                cameraClickListener.onClickAlbum();
            } else if (id == R.id.xn_tv_camera) {
                cameraClickListener.onClickCamera();
            } else if (id == R.id.xn_btn_send) {
                // Send does nothing until a load has produced at least one photo.
                if (folders != null && folders.size() != 0) {
                    cameraClickListener.onClickSendPhoto(new ArrayList<>(selectImgList));
                    // After handing a copy of the list to the listener the check marks are reset
                    // and selectImgList itself is cleared.
                    selectImgList.clear();
                    for (Image folder : folders) {
                        folder.isChecked = false;
                    }
                    setSendClickBable(0, false);
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public void setCameraClickListener(OnCameraClickListener cameraClickListener) {
        this.cameraClickListener = cameraClickListener;
    }

    /**
     * Callbacks for the three controls. onClickSendPhoto receives its own list, separate from the
     * view's selection.
     */
    public interface OnCameraClickListener {

        void onClickSendPhoto(List<Image> list);

        void onClickCamera();

        void onClickAlbum();
    }
}
