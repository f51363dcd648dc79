/*
 * Shows chat messages in a RecyclerView with one row kind per message. getUiType maps a message's
 * msgType, superMsgType and position to a row constant, onCreateViewHolder builds the matching
 * holder, and setBindViewContent fills it. Each holder is given the shared MsgTools, which can ask
 * for a full redraw through its listener. Messages arrive in bulk through setData or one at a time
 * through addData; addData drops repeated prediction rows and turns an already known message into
 * a partial update via upData. Hyper-media rows keep their WebView in a static map keyed by
 * message id.
 */
package cn.lorrolor.newchatwindow.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.webkit.WebView;

import cn.lorrolor.newchatwindow.adapter.bubble.BubbleTool;
import cn.lorrolor.newchatwindow.adapter.itemholder.BaseHolder;
import cn.lorrolor.newchatwindow.adapter.itemholder.CenterHyperMediaHolder;
import cn.lorrolor.newchatwindow.adapter.itemholder.LeftFileHolder;
import cn.lorrolor.newchatwindow.adapter.itemholder.LeftGifHolder;
import cn.lorrolor.newchatwindow.adapter.itemholder.LeftHyperMediaHolder;
import cn.lorrolor.newchatwindow.adapter.itemholder.LeftImageHolder;
import cn.lorrolor.newchatwindow.adapter.itemholder.LeftPicTextHolder;
import cn.lorrolor.newchatwindow.adapter.itemholder.LeftPreviewHolder;
import cn.lorrolor.newchatwindow.adapter.itemholder.LeftTextHolder;
import cn.lorrolor.newchatwindow.adapter.itemholder.LeftVoiceHolder;
import cn.lorrolor.newchatwindow.adapter.itemholder.NSystemMsgHolder;
import cn.lorrolor.newchatwindow.adapter.itemholder.RightFileHolder;
import cn.lorrolor.newchatwindow.adapter.itemholder.RightGifHolder;
import cn.lorrolor.newchatwindow.adapter.itemholder.RightImageHolder;
import cn.lorrolor.newchatwindow.adapter.itemholder.RightTextHolder;
import cn.lorrolor.newchatwindow.adapter.itemholder.RightVideoHolder;
import cn.lorrolor.newchatwindow.adapter.itemholder.RightVoiceHolder;
import cn.lorrolor.newchatwindow.adapter.itemholder.UnknownHolder;
import cn.lorrolor.newchatwindow.adapter.itemview.CenterHyperMediaView;
import cn.lorrolor.newchatwindow.adapter.itemview.LeftFileView;
import cn.lorrolor.newchatwindow.adapter.itemview.LeftGifView;
import cn.lorrolor.newchatwindow.adapter.itemview.LeftHyperMediaView;
import cn.lorrolor.newchatwindow.adapter.itemview.LeftImageView;
import cn.lorrolor.newchatwindow.adapter.itemview.LeftPicTextView;
import cn.lorrolor.newchatwindow.adapter.itemview.LeftPreviewView;
import cn.lorrolor.newchatwindow.adapter.itemview.LeftTextView;
import cn.lorrolor.newchatwindow.adapter.itemview.LeftVoiceView;
import cn.lorrolor.newchatwindow.adapter.itemview.NSystemMsgView;
import cn.lorrolor.newchatwindow.adapter.itemview.RightFileView;
import cn.lorrolor.newchatwindow.adapter.itemview.RightGifView;
import cn.lorrolor.newchatwindow.adapter.itemview.RightImageView;
import cn.lorrolor.newchatwindow.adapter.itemview.RightTextView;
import cn.lorrolor.newchatwindow.adapter.itemview.RightVideoView;
import cn.lorrolor.newchatwindow.adapter.itemview.RightVoiceView;
import cn.lorrolor.newchatwindow.adapter.itemview.UnknownView;
import cn.lorrolor.uiview.recyclerview.XNPullRecyclerView;
import cn.lorrolor.utils.entity.NMsg;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChatRecyclerAdapter extends RecyclerView.Adapter<BaseHolder> {
    /**
     * Static, so it is shared by every adapter instance and outlives each one; this class only
     * ever adds entries, on the first bind of each hyper-media message.
     */
    public static Map<String, WebView> hyper2map = new HashMap<>(20);
    private final MsgTools msgTools;
    @Override
    public void onViewDetachedFromWindow(BaseHolder holder) {
        super.onViewDetachedFromWindow(holder);
    }

    @Override
    public void onViewRecycled(BaseHolder holder) {
        super.onViewRecycled(holder);
        // Empties the center row's WebView container when the row is recycled, so a WebView cached
        // in hyper2map no longer sits in this row when it is reused.
        if (holder instanceof CenterHyperMediaHolder) {
            CenterHyperMediaHolder centerHyperMediaHolder = (CenterHyperMediaHolder) holder;
            centerHyperMediaHolder.ll_center_webview.removeAllViews();
        }
    }

    //未知类型
    private final int UNKNOWN = -1;
    //左边文本
    private final int LEFT_TEXT = 0;
    //右边文本
    private final int RIGHT_TEXT = 1;
    //左边图片
    private final int LEFT_PICTURE = 2;
    //右边图片
    private final int RIGHT_PICTURE = 3;
    //左边录音
    private final int LEFT_VOICE = 4;
    //右边录音
    private final int RIGHT_VOICE = 5;
    //系统消息
    private final int SYSTEM = 8;
    //左边视频
    private final int LEFT_VIDEO = 9;
    //右边视频
    private final int RIGHT_VIDEO = 10;
    //左边GIF
    private final int LEFT_GIF = 11;
    //右边GIF
    private final int RIGHT_GIF = 12;
    //左边FILE
    private final int LEFT_FILE = 13;
    //右边FILE
    private final int RIGHT_FILE = 14;
    //超媒体中间类型
    private final int CENTER_HYPETEXT = 15;
    //超媒体左边类型
    private final int LEFT_HYPETEXT = 16;
    //左边消息预测UI
    private final int LEFT_MSG_PREDICT = 17;
    //左边图文混排
    private final int PIC_TEXT = 18;


    /**
     * Row kind stored by the latest getItemViewType call; onCreateViewHolder reads this field
     * rather than its viewType argument, so that call must come just before it for the same item.
     */
    private int UIType = UNKNOWN;

    private Context _context;
    private List<NMsg> _coll = new ArrayList<>();
    /**
     * Bubble templates set through setLeftBubble and setRightBubble and handed to each text holder
     * on bind; they stay null until set.
     */
    private LeftTextView leftBubble;
    private RightTextView rightBubble;
    /**
     * Null until setXNPullRecyclerView is called; setData checks it, and text and pic-text holders
     * receive it on bind.
     */
    private XNPullRecyclerView mXNPullRecyclerView;

    public ChatRecyclerAdapter(Context context) {
        _context = context;
        this.msgTools = new MsgTools(_context);
        // Lets MsgTools request a full redraw of this adapter.
        msgTools.setOnToolListener(new MsgTools.OnToolListener() {
            @Override
            public void T_NotifyDataSetChanged() {
                notifyDataSetChanged();
            }
        });

    }

    /**
     * 设置本地聊天数据的到生成集合
     *
     * @param listmsg 数据的实体对象集合
     */
    public void setData(List<NMsg> listmsg) {
        // Copies the entries into the adapter's own list, so later changes to listmsg are not seen
        // here; a null listmsg makes addAll throw.
        _coll.clear();
        _coll.addAll(listmsg);
        // MsgTools gets the new contents before the view is told to redraw.
        msgTools.refreshData(_coll);
        // RecyclerView throws if notified while it is computing layout, so the refresh is skipped
        // then; while the list scrolls, and before its view is set, the change is notified too.
        if (mXNPullRecyclerView == null || !mXNPullRecyclerView.getRecyclerView().isComputingLayout()) {
            notifyDataSetChanged();
        }
    }

    @Override
    public BaseHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        BaseHolder baseHolder = null;
        // Every value getUiType can return has a case here, so a holder is always built.
        switch (UIType) {
            case UNKNOWN:
                baseHolder = new UnknownHolder(new UnknownView(parent.getContext()), msgTools);
                break;
            case LEFT_TEXT:
                baseHolder = new LeftTextHolder(new LeftTextView(parent.getContext()), msgTools);
                break;
            case LEFT_PICTURE:
                baseHolder = new LeftImageHolder(new LeftImageView(parent.getContext()), msgTools);
                break;
            case LEFT_VOICE:
                baseHolder = new LeftVoiceHolder(new LeftVoiceView(parent.getContext()), msgTools);
                break;
            case LEFT_GIF:
                baseHolder = new LeftGifHolder(new LeftGifView(parent.getContext()), msgTools);
                break;
            case RIGHT_TEXT:
                baseHolder = new RightTextHolder(new RightTextView(parent.getContext()), msgTools);
                break;
            case SYSTEM:
                baseHolder = new NSystemMsgHolder(new NSystemMsgView(parent.getContext()), msgTools);
                break;
            case RIGHT_PICTURE:
                baseHolder = new RightImageHolder(new RightImageView(parent.getContext()), msgTools);
                break;
            case RIGHT_VOICE:
                baseHolder = new RightVoiceHolder(new RightVoiceView(parent.getContext()), msgTools);
                break;
            case RIGHT_GIF:
                baseHolder = new RightGifHolder(new RightGifView(parent.getContext()), msgTools);
                break;
            case LEFT_VIDEO:
                // No row exists for an agent's video; it shows as an unsupported message.
                baseHolder = new UnknownHolder(new UnknownView(parent.getContext()), msgTools);
                break;
            case RIGHT_VIDEO:
                baseHolder = new RightVideoHolder(new RightVideoView(parent.getContext()), msgTools);
                break;
            case LEFT_HYPETEXT:
                baseHolder = new LeftHyperMediaHolder(new LeftHyperMediaView(parent.getContext()), msgTools);
                break;
            case CENTER_HYPETEXT:
                baseHolder = new CenterHyperMediaHolder(new CenterHyperMediaView(parent.getContext()), msgTools);
                break;
            case LEFT_FILE:
                baseHolder = new LeftFileHolder(new LeftFileView(parent.getContext()), msgTools);
                break;
            case RIGHT_FILE:
                baseHolder = new RightFileHolder(new RightFileView(parent.getContext()), msgTools);
                break;
            case LEFT_MSG_PREDICT:
                baseHolder = new LeftPreviewHolder(new LeftPreviewView(parent.getContext()), msgTools);
                break;
            case PIC_TEXT:
                baseHolder = new LeftPicTextHolder(new LeftPicTextView(parent.getContext()), msgTools);
        }
        return baseHolder;
    }

    @Override
    public void onBindViewHolder(BaseHolder holder, int position) {
        setBindViewContent(holder, position, false);
    }

    /**
     * Recomputes the row kind and casts the holder to the class built for that kind. The cast only
     * holds while the message's type fields are unchanged since the holder was created. isUpDate
     * is true for payload updates, and only the right text row acts on it.
     */
    private void setBindViewContent(BaseHolder holder, int _position, boolean isUpDate) {
        NMsg entity = _coll.get(_position);

        int uiType = getUiType(entity);
        switch (uiType) {
            case UNKNOWN:
                UnknownHolder unknownHolder = (UnknownHolder) holder;
                unknownHolder.setData(_position, entity);
                break;
            case LEFT_TEXT:
                LeftTextHolder leftTextHolder = (LeftTextHolder) holder;
                // Clears text left over from the recycled row's previous message before the bubble
                // and content are applied.
                leftTextHolder.tvContent.setText("");
                // isNewMsg can only be true on the first bind, because it is reset at the end of
                // this method.
                leftTextHolder.setLeftBubble(leftBubble, entity.isNewMsg);
                leftTextHolder.setData(mXNPullRecyclerView, _position, entity);
                leftTextHolder.refreshKFName();
                break;
            case LEFT_PICTURE:
                LeftImageHolder leftImageHolder = (LeftImageHolder) holder;
                leftImageHolder.setData(_position, entity);
                break;
            case LEFT_VOICE:
                LeftVoiceHolder leftVoiceHolder = (LeftVoiceHolder) holder;
                leftVoiceHolder.setData(_position, entity);
                break;
            case LEFT_GIF:
                LeftGifHolder leftGifHolder = (LeftGifHolder) holder;
                leftGifHolder.setData(_position, entity);
                break;
            case RIGHT_TEXT:
                RightTextHolder rightTextHolder = (RightTextHolder) holder;
                // Partial update from upData: only refreshStatus runs, and the text and bubble
                // already shown are kept.
                if (isUpDate) {
                    rightTextHolder.refreshStatus(entity);
                } else {
                    rightTextHolder.sdk_tvContent.setText("");
                    rightTextHolder.setRightBubble(rightBubble, entity.isNewMsg);
                    rightTextHolder.setData(mXNPullRecyclerView, _position, entity);
                }

                break;
            case SYSTEM:
                NSystemMsgHolder nSystemMsgHolder = (NSystemMsgHolder) holder;
                nSystemMsgHolder.setData(_position, entity);
                break;
            case RIGHT_PICTURE:
                RightImageHolder rightImageHolder = (RightImageHolder) holder;
                rightImageHolder.setData(_position, entity);
                break;
            case RIGHT_VOICE:
                RightVoiceHolder rightVoiceHolder = (RightVoiceHolder) holder;
                rightVoiceHolder.setData(_position, entity);
                break;
            case RIGHT_GIF:
                RightGifHolder rightGifHolder = (RightGifHolder) holder;
                rightGifHolder.setData(_position, entity);
                break;
            case LEFT_VIDEO:
                ((UnknownHolder) holder).setData(_position, entity);
                break;
            case RIGHT_VIDEO:
                RightVideoHolder rightVideoHolder = (RightVideoHolder) holder;
                rightVideoHolder.setData(_position, entity);
                break;
            case LEFT_HYPETEXT:
                LeftHyperMediaHolder leftHyperMediaHolder = (LeftHyperMediaHolder) holder;
                // The first bind of a hyper-media message builds its WebView and caches it by
                // msgID; later binds, in this or any adapter, re-add the cached view instead of
                // calling setData again.
                if (hyper2map.containsKey(entity.msgID)) {
                    leftHyperMediaHolder.addWebView(hyper2map.get(entity.msgID));
                } else {
                    WebView webView = leftHyperMediaHolder.setData(entity);
                    hyper2map.put(entity.msgID, webView);
                }
                break;
            case CENTER_HYPETEXT:
                CenterHyperMediaHolder centerHyperMediaHolder = (CenterHyperMediaHolder) holder;
                if (hyper2map.containsKey(entity.msgID)) {
                    centerHyperMediaHolder.addWebView(hyper2map.get(entity.msgID));
                } else {
                    WebView webView = centerHyperMediaHolder.setData(entity);
                    hyper2map.put(entity.msgID, webView);
                }
                break;
            case LEFT_FILE:
                LeftFileHolder leftFileHolder = (LeftFileHolder) holder;
                leftFileHolder.setData(_position, entity);
                break;
            case RIGHT_FILE:
                RightFileHolder rightFileHolder = (RightFileHolder) holder;
                rightFileHolder.setData(_position, entity);
                break;
            case LEFT_MSG_PREDICT:
                LeftPreviewHolder predict = (LeftPreviewHolder) holder;
                // This row takes no message data.
                predict.setData();
                break;
            case PIC_TEXT:
                LeftPicTextHolder leftPicTextHolder = (LeftPicTextHolder) holder;
                leftPicTextHolder.setData(mXNPullRecyclerView, _position, entity);
                leftPicTextHolder.refreshKFName();
                break;
            default:
                break;

        }
        // Reset after every bind, so a message counts as new only for its first bind.
        entity.isNewMsg = false;
    }

    @Override
    public void onBindViewHolder(BaseHolder holder, int position, List<Object> payloads) {//payloads非空时只做局部刷新
        // An empty payload list means a full bind, and super forwards to the two-argument
        // onBindViewHolder.
        if (payloads.isEmpty()) {
            super.onBindViewHolder(holder, position, payloads);
        } else {
            setBindViewContent(holder, position, true);
        }

    }


    @Override
    public int getItemCount() {
        return _coll == null ? 0 : _coll.size();
    }

    /**
     * 得到消息所处的位置
     *
     * @param nMsgId 消息数据的实体对象
     * @return 消息所在的位置
     */
    public int getItemPosition(String nMsgId) {
        // Returns 0 for an empty id, and also when indexOf throws. It returns -1 when nothing
        // matches. indexOf compares with NMsg.equals, so a match needs equals to accept a probe
        // whose only set field is msgID.
        int position = 0;
        if (!TextUtils.isEmpty(nMsgId)) {
            try {
                NMsg msg = new NMsg();
                msg.msgID = nMsgId;
                position = _coll.indexOf(msg);
            } catch (Exception ignored) {

            }

        }
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Also stores the kind in UIType for the onCreateViewHolder call that follows.
        NMsg entity = _coll.get(position);
        UIType = getUiType(entity);
        return UIType;
    }

    /**
     * 设置item的类型，根据item消息类型和用户类型来确定消息显示在哪个样式中
     *
     * @param entity 数据实体元素对象
     * @return 转义标标志常量
     */
    private int getUiType(NMsg entity) {
        int UIType = UNKNOWN;
        int msgtype = entity.msgType;
        int usertype = entity.superMsgType;
        int hyperposition = entity.position;
        // Examples: msgType 11 with superMsgType 1 gives RIGHT_TEXT, and with 2 and isPicText
        // false gives LEFT_TEXT; msgType 12 with superMsgType 2 gives LEFT_PICTURE; msgType 99
        // gives UNKNOWN.
        switch (msgtype) {
            case 11://文本
                // isPicText is only consulted when superMsgType is neither 1 nor 0.
                if (usertype == 1) {
                    UIType = RIGHT_TEXT;
                } else if (usertype == 0) {
                    UIType = SYSTEM;
                } else if (entity.isPicText) {
                    UIType = PIC_TEXT;
                } else {
                    UIType = LEFT_TEXT;
                }
                break;
            case 12://图片
                if (usertype == 1) {
                    UIType = RIGHT_PICTURE;
                } else {
                    UIType = LEFT_PICTURE;
                }
                break;
            case 13://语音
                if (usertype == 1) {
                    UIType = RIGHT_VOICE;
                } else {
                    UIType = LEFT_VOICE;
                }
                break;
            case 14://视频
                if (usertype == 1) {
                    UIType = RIGHT_VIDEO;
                } else {
                    UIType = LEFT_VIDEO;
                }
                break;
            // The prediction row ignores superMsgType, except that the check after this switch
            // still turns 0 into SYSTEM.
            case 10086://消息预测
                UIType = LEFT_MSG_PREDICT;
                break;
            case 15://超媒体
                // position 0 puts hyper-media on the left; any other value, for example 1, centers
                // it.
                if (hyperposition == 0) {
                    UIType = LEFT_HYPETEXT;
                } else {
                    UIType = CENTER_HYPETEXT;
                }
                break;
            case 17://文件
                // Only superMsgType 1 and 2 pick a file row; another value such as 3 leaves
                // UNKNOWN.
                if (usertype == 1) {
                    UIType = RIGHT_FILE;
                } else if (usertype == 2) {
                    UIType = LEFT_FILE;
                }
                break;
            default:
                UIType = UNKNOWN;
                break;
        }

        // Runs after the switch, so superMsgType 0 makes any message a system row, even an image
        // (msgType 12) or a prediction (10086).
        if (usertype == 0) {
            UIType = SYSTEM;
        }

        return UIType;
    }

    /**
     * 添加一条数据
     *
     * @param nMsg 数据实体对象
     */
    public void addData(NMsg nMsg) {
        // Example with [A, msgPredict]: another msgPredict is ignored, while a message B first
        // removes the prediction row and is then appended, giving [A, B]. Both checks need more
        // than one item, so a list holding only a prediction row keeps it.
        if (_coll != null) {
            //连续的预测消息不重复添加
            if (getItemCount() > 1 && "msgPredict".equals(_coll.get(getItemCount() - 1).msgID) && "msgPredict".equals(nMsg.msgID)) {
                return;
            }
            //移除多余的消息预测的气泡
            if (getItemCount() > 1 && "msgPredict".equals(_coll.get(getItemCount() - 1).msgID) && !"msgPredict".equals(nMsg.msgID)) {
                removeData(getItemCount() - 1);
            }

            // Already present by NMsg.equals: the row only gets a partial update, and the stored
            // object stays in the list rather than nMsg.
            if (_coll.contains(nMsg)) {//已存在则只刷新
                upData(_coll.indexOf(nMsg));
            } else {
                _coll.add(nMsg);
                msgTools.refreshData(_coll);
                // After the add the count is at least 1, so this notifies the index of the new
                // last row.
                notifyItemInserted(getItemCount() == 0 ? 0 : getItemCount() - 1);
            }
        }
    }

    /**
     * 移除position位置的数据
     *
     * @param position 移除位置
     */
    public void removeData(int position) {
        // A position outside 0..size-1 makes ArrayList.remove throw before anything is notified.
        _coll.remove(position);
        notifyItemRemoved(position);
    }

    /**
     * 更新position位置的数据的显示
     *
     * @param position 需要更新的数据的位置
     */
    public void upData(final int position) {
        // A non-null payload reaches the payload form of onBindViewHolder and selects the partial
        // path there. RecyclerView may still pass an empty list, for instance when the row is not
        // bound, and a full bind runs then.
        notifyItemChanged(position, "此处填不为空的值");
    }

    public MsgTools getMsgTools() {
        return msgTools;
    }

    /**
     * 停止声音的播放
     */
    public void stopVoice() {
        msgTools.stopVoice();
    }

    /**
     * Used by later text binds only; rows already bound keep their old bubble until they are bound
     * again, since this setter notifies nothing.
     */
    public void setLeftBubble(LeftTextView leftBubble) {
        this.leftBubble = leftBubble;
    }

    public void setRightBubble(RightTextView rightBubble) {
        this.rightBubble = rightBubble;
    }

    public void setBubbleTool(BubbleTool bubbleTool) {
        msgTools.setBubbleTool(bubbleTool);
    }

    public void setXNPullRecyclerView(XNPullRecyclerView XNPullRecyclerView) {
        mXNPullRecyclerView = XNPullRecyclerView;
    }


}
