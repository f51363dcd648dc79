/*
 * Chat input panel that hosts a camera/album picker view and relays its actions. Camera and album
 * taps pass a string-resource label and the activity to the NewFunctionCallBack singleton.
 * Selected images are sent as picture messages, one per timer tick. initData registers this
 * fragment as an observer on the CHAT_PHOTO_CHANGE channel, and onDetach removes the observers
 * kept under its context. Photo-change notifications and resumes reload the picker's data, and
 * becoming visible redraws it.
 */
package cn.lorrolor.chatoperator.album;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.lorrolor.album.cameraselect.bean.Image;
import cn.lorrolor.chatoperator.base.BaseChatExtensionFragment;
import cn.lorrolor.chatuicore.NSDKMsgUtils;
import cn.lorrolor.funcplus.NewFunctionCallBack;
import cn.lorrolor.uiview.CameraSelectView;
import cn.lorrolor.utils.common.ObserverTools;
import cn.lorrolor.utils.entity.ObMsgBean;

import com.lorrolor.xnchatui.R;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class CameraSelectFragment extends BaseChatExtensionFragment implements CameraSelectView.OnCameraClickListener, ObserverTools.OnObserverToolListener {

    private CameraSelectView cameraSelectView;

    @Override
    protected void initCustomData(Bundle builder) {

    }

    @Override
    public float getContainerHeight() {
        // Height requested for this panel; the base class's requestDefaultContainerHeight posts it
        // to the controller as a message with what 1.
        return 235f;
    }

    @Override
    protected View initView(LayoutInflater inflater, ViewGroup conteiner, Bundle savedInstanceState) {
        // Inflated without attaching so the base onCreateView can take this root, reapply its
        // layout params and return it.
        View view = inflater.inflate(R.layout.nt_fragment_camera_select, conteiner, false);
        cameraSelectView = view.findViewById(R.id.xn_camera_select);
        return view;
    }

    @Override
    protected void initListener() {
        // Runs from the base onViewCreated, after initView has assigned cameraSelectView, so the
        // field is non-null here.
        cameraSelectView.setCameraClickListener(this);
    }

    @Override
    protected void initData() {
        // The base class calls this once the activity exists and the fragment is user-visible; the
        // registration is keyed by context, which is what onDetach removes.
        ObserverTools.getInstance(ObMsgBean.CHAT_PHOTO_CHANGE).addXNObserver(getContext(), this);
    }

    @Override
    protected void recycle() {

    }

    /**
     * 打开相机
     */
    @Override
    public void onClickCamera() {
        // getActivity() must be non-null, so this works only while the fragment is attached.
        NewFunctionCallBack.getInstance().lorrolorCallBack(getActivity(), getActivity().getResources().getString(R.string.xn_function_camera));
    }

    /**
     * 打开相册
     */
    @Override
    public void onClickAlbum() {
        NewFunctionCallBack.getInstance().lorrolorCallBack(getActivity(), getActivity().getResources().getString(R.string.xn_function_picture));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads the picker's data on each resume; the view already exists because initView runs
        // earlier in the lifecycle.
        cameraSelectView.refreshData();
    }

    /**
     * 发送
     * @param list
     */
    @Override
    public void onClickSendPhoto(List<Image> list) {
        // A null or empty selection sends nothing and starts no timer.
        if (list != null && list.size() > 0) {
            final Timer timer = new Timer();
            // No initial delay and a 100 ms period: three images go out at about 0, 100 and 200
            // ms, and index lives in the task so each tick sends the next one.
            timer.schedule(new TimerTask() {
                private int index = 0;

                @Override
                public void run() {
                    // Runs on the Timer thread and reads the list handed over for this send
                    // (the grid passes its own copy).
                    NSDKMsgUtils.getInstance().sendPicMsg(list.get(index).path,list.get(index).path, 0);
                    index++;
                    // The timer stops only once every picture has been sent; the list is then
                    // emptied.
                    if (index == list.size()) {
                        // Cancelling ends the schedule; otherwise the next tick would call
                        // list.get with an index equal to the size.
                        timer.cancel();
                        list.clear();
                    }
                }
            }, 0, 100);
        }
    }

    @Override
    public void onVisiabilityChanged(boolean visiable) {
        super.onVisiabilityChanged(visiable);
        if (visiable) {
            // Redraws the existing grid when the panel is shown; hiding does nothing extra.
            cameraSelectView.notifyData();
        }
    }

    @Override
    public void onNext(int what, Object... obj) throws Exception {
        // A notification can arrive before initView assigns the view, hence the null check; what
        // and obj are ignored and every notification triggers a reload.
        if (cameraSelectView != null) {
            cameraSelectView.refreshData();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Removes every observer registered under this context on the photo-change channel,
        // matching the addXNObserver call in initData.
        ObserverTools.getInstance(ObMsgBean.CHAT_PHOTO_CHANGE).deleteContextObservers(getContext());
    }
}
