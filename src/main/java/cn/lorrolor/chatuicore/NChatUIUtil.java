/*
 * Builds and handles the chat screen's "more" panel of functions. setNewChatFunctions assembles
 * the entries from the client type and the conversation manager's enable flags, then appends the
 * SDK's default plus functions. It registers the list with NewFunctionCallBack, together with a
 * click handler that finds the chosen entry by its display name. That handler then opens a page,
 * requests permissions, sends an evaluation invitation or forwards the click to a listener. The
 * other methods read or change NewFunctionCallBack's shared functionList, matching the evaluate
 * entry by its localized name rather than by an id.
 */
package cn.lorrolor.chatuicore;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;

import cn.lorrolor.album.ShowAlbumActivity;
import cn.lorrolor.api.impl.XNSDKUICore;
import cn.lorrolor.conversation.NConversationManager;
import cn.lorrolor.conversation.cManager.ConversationInfo;
import cn.lorrolor.conversationsum.ConversationSumActivity;
import cn.lorrolor.fastresponse.FastResponseActivity;
import cn.lorrolor.funcplus.FunctionSettingsBody;
import cn.lorrolor.funcplus.NewFunctionCallBack;
import cn.lorrolor.manager.SDKCoreManager;
import cn.lorrolor.utils.base.GlobalUtilFactory;
import cn.lorrolor.utils.common.ToastUtils;
import cn.lorrolor.utils.permisions.PermisionUtils;
import cn.lorrolor.utils.rom.RomUtils;
import cn.lorrolor.valuation.ValuationActivity;
import cn.lorrolor.video.RecordVideoActivity;
import cn.lorrolor.videochat.VideoChatProxy;

import com.lorrolor.xnchatui.R;

import java.util.ArrayList;
import java.util.List;

public class NChatUIUtil {

    /**
     * Single shared instance, created lazily by getIns.
     */
    private static NChatUIUtil util = null;

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static NChatUIUtil getIns() {
        if (util == null) {
            util = new NChatUIUtil();
        }
        return util;
    }


    /**
     * 获取底部展示在最上面的5个功能
     */
    public ArrayList<FunctionSettingsBody> getChatBottomList(Context context) {
        // Walks the shared list in order and keeps at most five entries whose plusFunctionType is
        // 0. For example, types [0,1,0,0,0,0,0] give the 1st, 3rd, 4th, 5th and 6th entries, while
        // summary, quick reply and invite evaluation never appear here because setNewChatFunctions
        // marks them 1.
        List<FunctionSettingsBody> functionList = NewFunctionCallBack.getInstance().functionList;
        ArrayList<FunctionSettingsBody> functionSettingsBodies = new ArrayList<>();
        for (int i = 0; i < functionList.size(); i++) {
            FunctionSettingsBody functionSettingsBody = functionList.get(i);
            // The size check runs before adding, so the loop stops as soon as five entries are
            // collected instead of scanning the rest.
            if (functionSettingsBodies.size() >= 5) {
                break;
            }
            if (functionSettingsBody.plusFunctionType == 0) {
                functionSettingsBodies.add(functionSettingsBody);
            }
        }
        return functionSettingsBodies;
    }

    /**
     * 评价成功后将底部功能变为不可用
     */
    public void setEvaluateSuccess(Context context) {
        //1、获取底部按钮
        List<FunctionSettingsBody> functionList = NewFunctionCallBack.getInstance().functionList;
        //2、判断对应按钮 将其 ---》不可用
        for (FunctionSettingsBody functionSettingsBody : functionList) {
            //第一种方式直接判断文本名称是否一致
            if (functionSettingsBody.functionName.equals(context.getResources().getString(R.string.xn_function_evaluate))) {
                // Only the click flag changes and the entry stays in the list; the match is on
                // localized text, so the entry is found only if it was built with the same string
                // resources.
                functionSettingsBody.isClickable = false;
            }

        }
    }

    /**
     * 从外部刷新：根据当前会话信息修改底部功能list里面的是否可以评价
     */
    public void refreshEvaluateSuccess(Context context) {
        //1、获取底部按钮
        List<FunctionSettingsBody> functionList = NewFunctionCallBack.getInstance().functionList;
        //2、判断对应按钮 根据当前会话设置是否可用
        for (FunctionSettingsBody functionSettingsBody : functionList) {
            //第一种方式直接判断文本名称是否一致
            if (functionSettingsBody.functionName.equals(context.getApplicationContext().getResources().getString(R.string.xn_function_evaluate))) {

                // Re-derives the flag from the current conversation, so unlike setEvaluateSuccess
                // this can also re-enable the button; with no current conversation it is disabled.
                ConversationInfo currentConversationInfo = NSDKMsgUtils.getInstance().getCurrentConversationInfo();
                // Clickable only when evaluated is 0 and the conversation allows initiative
                // evaluation; evaluated 1 or initiative false each give false.
                functionSettingsBody.isClickable = currentConversationInfo != null && currentConversationInfo.getEvaluated() == 0 && currentConversationInfo.isInitiative_evaluate();
            }
        }
    }

    /**
     * 新版设置聊界面更多按钮的功能
     */
    public void setNewChatFunctions(final Context context) {
        // A separate ToastUtils instance, used only by the permission-denied toasts; every other
        // toast goes through ToastUtils.getInstance().
        final ToastUtils mToastUtils = new ToastUtils();
        final ArrayList<FunctionSettingsBody> functionList = new ArrayList<>();//所有的功能
        // This first body is used only for the album entry.
        FunctionSettingsBody functionSettingsBody = new FunctionSettingsBody();
        // Without the global util nothing is built and setXNFunctions is not called.
        if (GlobalUtilFactory.getGlobalUtil() != null) {
            // conversationManager is read without a null check, so this branch relies on
            // NSDKMsgUtils already holding one.
            NConversationManager conversationManager = NSDKMsgUtils.getInstance().getConversationManager();
            //第一组--》相册和照相
            //客户端类型为1，或客户端类型为2且设置接口开启图片功能时，才显示相册和拍照功能
            if (conversationManager.enable_picture == 1 && GlobalUtilFactory.getGlobalUtil().clientType == 2 || GlobalUtilFactory.getGlobalUtil().clientType == 1) {
                functionSettingsBody.functionName = context.getResources().getString(R.string.xn_function_album);
                functionSettingsBody.functionIcon = R.drawable.nt_new_chat_album_style;
                functionSettingsBody.functionClass = ShowAlbumActivity.class;
                functionList.add(functionSettingsBody);

                // 相机
                FunctionSettingsBody functionSettingsBody2 = new FunctionSettingsBody();
                functionSettingsBody2.functionName = context.getResources().getString(R.string.xn_function_camera);
                functionSettingsBody2.functionClass = RecordVideoActivity.class;
                functionSettingsBody2.functionIcon = R.drawable.nt_new_chat_camera_style;
                functionList.add(functionSettingsBody2);
            }
            //第二组 会话总结、快捷回复、邀请评价、视频、评价
            if (GlobalUtilFactory.getGlobalUtil().clientType == 1) {
                //pc端展示会话总结
                FunctionSettingsBody functionSettingsBody2 = new FunctionSettingsBody();
                functionSettingsBody2.functionName = context.getResources().getString(R.string.xn_function_conversation_sum);
                functionSettingsBody2.functionClass = ConversationSumActivity.class;
                functionSettingsBody2.functionIcon = R.drawable.nt_conversation_sum_style;
                functionSettingsBody2.plusFunctionType = 1;
                functionList.add(functionSettingsBody2);

                //会话快捷回复
                FunctionSettingsBody functionSettingsBody3 = new FunctionSettingsBody();
                functionSettingsBody3.functionName = context.getResources().getString(R.string.xn_function_conversation_fastresponse);
                functionSettingsBody3.functionClass = FastResponseActivity.class;
                functionSettingsBody3.functionIcon = R.drawable.nt_chat_btn_fastresponse_style;
                functionSettingsBody3.plusFunctionType = 1;
                functionList.add(functionSettingsBody3);


                //邀请评价
                if (GlobalUtilFactory.getGlobalUtil().isAvailableInviteEvaluate) {
                    FunctionSettingsBody functionSettingsBody4 = new FunctionSettingsBody();
                    functionSettingsBody4.functionName = context.getResources().getString(R.string.xn_function_conversation_evaluate);
                    // No page class: clicks on this entry are caught by the invite branch in the
                    // click handler, which sends the invitation instead of starting an activity.
                    functionSettingsBody4.functionClass = null;
                    functionSettingsBody4.functionIcon = R.drawable.nt_chat_bnt_invite_evaluate_style;
                    functionSettingsBody4.plusFunctionType = 1;
                    functionList.add(functionSettingsBody4);
                }

            } else if (GlobalUtilFactory.getGlobalUtil().clientType == 2) {
                //手机端 展示 视频 评价
                //视频标示
                if (conversationManager.enable_smallVideo == 1) {
                    FunctionSettingsBody functionSettingsBody2 = new FunctionSettingsBody();
                    functionSettingsBody2.functionName = context.getResources().getString(R.string.xn_function_video);
                    functionSettingsBody2.functionClass = RecordVideoActivity.class;
                    functionSettingsBody2.functionIcon = R.drawable.nt_new_chat_video_style;
                    functionList.add(functionSettingsBody2);
                }
                //主动评价按钮
                if (conversationManager.enable_evaluate == 1) {
                    FunctionSettingsBody functionSettingsBody2 = new FunctionSettingsBody();
                    functionSettingsBody2.functionName = context.getResources().getString(R.string.xn_function_evaluate);
                    functionSettingsBody2.functionClass = ValuationActivity.class;
                    functionSettingsBody2.functionIcon = R.drawable.nt_new_chat_evaluate_style;
                    ConversationInfo currentConversationInfo = NSDKMsgUtils.getInstance().getCurrentConversationInfo();
                    // Same rule as refreshEvaluateSuccess, so the entry starts disabled when the
                    // conversation is missing, already evaluated or not open to initiative
                    // evaluation.
                    functionSettingsBody2.isClickable = currentConversationInfo != null && currentConversationInfo.getEvaluated() == 0 && currentConversationInfo.isInitiative_evaluate();
                    functionList.add(functionSettingsBody2);
                }
            }
            //第三组--》表情
            //移动 表情符号加入判断
            if (conversationManager.enable_face == 1 && GlobalUtilFactory.getGlobalUtil().clientType == 2 || GlobalUtilFactory.getGlobalUtil().clientType == 1) {
                FunctionSettingsBody functionSettingsBody1 = new FunctionSettingsBody();
                functionSettingsBody1.functionName = context.getResources().getString(R.string.xn_function_emoji);
                functionSettingsBody1.functionIcon = R.drawable.nt_new_chat_emoji_style;
                functionList.add(functionSettingsBody1);

            }

            //加入SDK的自定义功能
            List<FunctionSettingsBody> allDefaultPlusFunctions = XNSDKUICore.getInstance().getAllDefaultPlusFunctions(context);
            // SDK defaults are appended last, so in this list the built-in entries come first.
            functionList.addAll(allDefaultPlusFunctions);

            // Captured for the handler: some name comparisons use these resources of the setup
            // context and others the click context's, so both must resolve to the same strings for
            // matches to work.
            final Resources resources = context.getResources();
            final ArrayList<FunctionSettingsBody> finalFunctionList = functionList;
            //处理功能点击
            NewFunctionCallBack.getInstance().setXNFunctions(functionList, new NewFunctionCallBack.NewntalkerCallBack() {
                @Override
                public void onClickToSelect(Context context, String functionSelectNum) {
                    //排队中（waiterType不为3时）只提示，不响应点击
                    if (NSDKMsgUtils.getInstance().getConversationManager().isQueuing && NSDKMsgUtils.getInstance().getConversationManager().waiterType != 3) {
                        ToastUtils.getInstance().showToast(context, context.getResources().getString(R.string.xn_queuing_toast));
                    } else {
                        FunctionSettingsBody functionSettingsBody = null;
                        // functionSelectNum is the display name; the loop doesn't break, so with
                        // duplicate names the last match wins.
                        for (FunctionSettingsBody localFunctionSettingsBody : finalFunctionList) {
                            if (localFunctionSettingsBody.functionName.equals(functionSelectNum)) {
                                functionSettingsBody = localFunctionSettingsBody;
                            }
                        }
                        // The picture name is served even without a list entry, since a fresh body
                        // pointing at ShowAlbumActivity replaces any match; any other unknown name
                        // is ignored.
                        if (functionSelectNum.equals(resources.getString(R.string.xn_function_picture))) {
                            //图片
                            functionSettingsBody = new FunctionSettingsBody();
                            functionSettingsBody.functionClass = ShowAlbumActivity.class;
                        } else if (functionSettingsBody == null) {
                            return;
                        }
                        // Camera is refused while a video chat is starting. Below Android M, where
                        // runtime permissions don't exist, and on VIVO ROMs, the camera is probed
                        // directly before CAMERA and WRITE_EXTERNAL_STORAGE are requested with
                        // code 200.
                        if (functionSelectNum.equals(resources.getString(R.string.xn_function_camera))) {
                            //插入拍照
                            functionSettingsBody.functionClass = RecordVideoActivity.class;
                            if (VideoChatProxy.getInstance().isStarting()) {
                                ToastUtils.getInstance().showToast(context, context.getResources().getString(R.string.xn_toast_chat_video_staring));
                                return;
                            }
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || RomUtils.check("VIVO")) {
                                boolean permissionc = PermisionUtils.cameraIsCanUse();
                                if (!permissionc) {
                                    ToastUtils.getInstance().showToast(context, context.getResources().getString(R.string.xn_toast_storecamauthority));
                                    return;
                                }
                            }

                            String[] permissions = {
                                    "android.permission.WRITE_EXTERNAL_STORAGE",
                                    "android.permission.CAMERA"
                            };
                            // The context must be an Activity here, since it is cast for the
                            // permission request; a result of 1 shows the denied toast and stops
                            // the click.
                            if (XNSDKUICore.getInstance().setPermissions((Activity) context, 200, permissions) == 1) {
                                mToastUtils.showToast(context, context.getResources().getString(R.string.xn_toast_storecamauthority));
                                return;
                            }
                        }
                        // Video uses the same RecordVideoActivity and start check, but also
                        // requests RECORD_AUDIO, and below M the camera and audio checks run
                        // before the request.
                        if (functionSelectNum.equals(resources.getString(R.string.xn_function_video))) {
                            //视频
                            functionSettingsBody.functionClass = RecordVideoActivity.class;
                            if (VideoChatProxy.getInstance().isStarting()) {
                                ToastUtils.getInstance().showToast(context, context.getResources().getString(R.string.xn_toast_chat_video_staring));
                                return;
                            }
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                                boolean permissionc = PermisionUtils.cameraIsCanUse();
                                if (!permissionc || PermisionUtils.checkAudioPermission(context)) {
                                    ToastUtils.getInstance().showToast(context, context.getResources().getString(R.string.xn_toast_videoauthority));
                                    return;
                                }
                            }
                            String[] permissions = {
                                    "android.permission.CAMERA",
                                    "android.permission.WRITE_EXTERNAL_STORAGE",
                                    "android.permission.RECORD_AUDIO"
                            };
                            if (XNSDKUICore.getInstance().setPermissions((Activity) context, 200, permissions) == 1) {
                                mToastUtils.showToast(context, context.getResources().getString(R.string.xn_toast_videoauthority));
                                return;
                            }
                        }

                        // Invite evaluation starts no page: it asks the SDK core to send the
                        // invitation for the global converId and shows a local system message of
                        // type evaluate.
                        if (functionSelectNum.equals(context.getResources().getString(R.string.xn_function_conversation_evaluate))) {
                            //邀请评价
                            SDKCoreManager.getInstance().sendInviteEvaluationConverstion(GlobalUtilFactory.getGlobalUtil().converId);
                            NSDKMsgUtils.getInstance().sendSystemMsg("evaluate", context.getResources().getString(R.string.xn_app_inviteevaluate));

                        } else {
                            // Only mobile (clientType 2) evaluate clicks are checked, and a
                            // refusal also clears the entry's isClickable so the bar reflects it.
                            if (functionSelectNum.equals(resources.getString(R.string.xn_function_evaluate)) && GlobalUtilFactory.getGlobalUtil().clientType == 2) {
                                functionSettingsBody.functionClass = ValuationActivity.class;
                                //判断 不可以主动评价
                                //判断是否已经评价过了 不可以点击
                                ConversationInfo currentConversationInfo = NSDKMsgUtils.getInstance().getCurrentConversationInfo();
                                // Not yet evaluated but with initiative evaluation off gives the
                                // bottom toast; evaluated 1 gives the already-evaluated toast;
                                // with no current conversation neither applies and the page opens.
                                if (currentConversationInfo != null && !currentConversationInfo.isInitiative_evaluate() && currentConversationInfo.getEvaluated() == 0) {
                                    ToastUtils.getInstance().showBottomToast(context, context.getResources().getString(R.string.xn_noevaluate));
                                    functionSettingsBody.isClickable = false;
                                    return;//不可评价,不响应点击事件
                                } else if (currentConversationInfo != null && currentConversationInfo.getEvaluated() == 1) {
                                    ToastUtils.getInstance().showToast(context, context.getResources().getString(R.string.xn_evaluate_yet));
                                    functionSettingsBody.isClickable = false;
                                    return;//不可评价,不响应点击事件
                                }
                            }
                            try {
                                // Custom SDK functions only notify the plus-function listener by
                                // name; if none is set the click does nothing.
                                if (functionSettingsBody.isDefineFunc) {
                                    //自定义功能直接回调
                                    if (NSDKMsgUtils.getInstance()._OnPlusFunctionClickListener != null) {
                                        NSDKMsgUtils.getInstance()._OnPlusFunctionClickListener.onPlusFunctionClick(functionSelectNum);
                                    }
                                } else {
                                    if (functionSettingsBody.functionClass != null) {
                                        Intent intent = new Intent(context, functionSettingsBody.functionClass);
                                        // NEW_TASK lets the start succeed from a non-Activity
                                        // context.
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        // The camera entry opens RecordVideoActivity with
                                        // isSupportRecord false, the video entry opens it without
                                        // that extra, and the video-chat entry is never started
                                        // here.
                                        if (functionSelectNum.equals(resources.getString(R.string.xn_function_camera))) {
                                            intent.putExtra("isSupportRecord", false);
                                            context.startActivity(intent);
                                        } else if (!functionSelectNum.equals(resources.getString(R.string.xn_function_video_chat))) {
                                            context.startActivity(intent);
                                        }
                                    } else {
                                        //没有页面的默认功能交给回调处理
                                        if (NSDKMsgUtils.getInstance()._onDefaultPlusFuncClickListener != null) {
                                            NSDKMsgUtils.getInstance()._onDefaultPlusFuncClickListener.onDefaultPlusFunctionClick(functionSelectNum);
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                // Any exception from starting a page or from a listener is printed
                                // and swallowed, so a failing click leaves the chat screen as it
                                // was.
                                e.printStackTrace();
                            }
                        }

                    }
                }
            });
        }
    }

}
