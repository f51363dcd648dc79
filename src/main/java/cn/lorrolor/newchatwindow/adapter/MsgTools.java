/*
 * Renders chat messages into the views of a RecyclerView adapter. It turns JSON rich-text message
 * content into styled spans, picture views and clickable URL and phone-number links, decides when
 * to show timestamps, shows send status and resend, plays voice clips, and offers a long-press
 * copy popup. refreshData fills _coll and imgList, and these feed TimeStamp2Date, getShowMsgNum
 * and the picture viewer, so it needs to run with the current message list before binding. The
 * voice fields _mediaPlayer, _anim, _iv_Playing, _playState and _playingDirTag are shared by
 * clickToPlayVoice, playVoice and stopVoice, so starting one clip stops the previous one. destroy
 * dismisses the popup, stops and releases the player and clears the context.
 */
package cn.lorrolor.newchatwindow.adapter;

import android.annotation.SuppressLint;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.provider.Browser;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.lorrolor.chatoperator.voice.LoadVoice;
import cn.lorrolor.chatuicore.NSDKMsgUtils;
import cn.lorrolor.dbcenter.NDbManger;
import cn.lorrolor.emoji.XNEmotion;
import cn.lorrolor.network.imInf.utils.NLogger.NLogger;
import cn.lorrolor.newchatwindow.adapter.bubble.BubbleTool;
import cn.lorrolor.newchatwindow.adapter.itemholder.BaseHolder;
import cn.lorrolor.newchatwindow.adapter.itemholder.LeftPicTextHolder;
import cn.lorrolor.newchatwindow.adapter.itemholder.LeftTextHolder;
import cn.lorrolor.newchatwindow.adapter.itemholder.RightTextHolder;
import cn.lorrolor.picture.ShowPictureListActivity;
import cn.lorrolor.uiview.ImgListBean;
import cn.lorrolor.uiview.NPhoneEmoji;
import cn.lorrolor.uiview.XNCustomImageView;
import cn.lorrolor.uiview.XNLongClickLinearLayout;
import cn.lorrolor.uiview.recyclerview.XNPullRecyclerView;
import cn.lorrolor.utils.MD5Util;
import cn.lorrolor.utils.base.GlobalUtil;
import cn.lorrolor.utils.base.GlobalUtilFactory;
import cn.lorrolor.utils.common.ObserverTools;
import cn.lorrolor.utils.common.PhonePopDialog;
import cn.lorrolor.utils.common.RoundedImageView;
import cn.lorrolor.utils.common.XNExplorerActivity;
import cn.lorrolor.utils.common.XNUIUtils;
import cn.lorrolor.utils.entity.NMsg;
import cn.lorrolor.utils.entity.ObMsgBean;
import cn.lorrolor.utils.imageutil.ImageShow;
import cn.lorrolor.video.XNVideoPlayer;

import com.lorrolor.xnchatui.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class MsgTools {

    /**
     * Side markers for text rows, compared against leftOrRight in the copy popup and in
     * setTextContent; setTextContent treats any value other than LEFT_TEXT as the right side.
     */
    public final int LEFT_TEXT = 0;
    public final int RIGHT_TEXT = 1;

    /**
     * Side markers for voice rows; they only choose between the left and right animation and idle
     * drawables, and any other value leaves the icon unchanged.
     */
    public final int LEFT_VOICE = 4;
    public final int RIGHT_VOICE = 5;

    public Context _context;
    private boolean isIntercreptTouch;

    /**
     * Set by setCopyView on every long press and cleared only by textUrlClick, so the click that
     * ends a long press on a link is swallowed instead of also opening the link.
     */
    public boolean haslongclick = false;
    /**
     * Adapter position of the message whose text was last copied from the popup; written only by
     * the popup's click handler.
     */
    public int lastcopyposition = 0;

    /**
     * Dismisses the copy popup as soon as the list scrolls, because the popup sits at fixed screen
     * coordinates and would otherwise stay put while the message moves away.
     */
    private final RecyclerView.OnScrollListener copyMenuScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            if (menuWindow != null && menuWindow.isShowing()) {
                menuWindow.dismiss();
            }
        }
    };

    /**
     * Called for each bound message view. XNLongClickLinearLayout reports its own long press with
     * coordinates; any other view gets a touch listener that detects a long press by polling on
     * mHander. Both paths end in setCopyView, which reads the shared x and y fields.
     */
    public void initCopyFunction(final XNPullRecyclerView listView, final View tv, final int leftOrRight, final int position, final NMsg msgentity) {
        if (tv == null) {
            return;
        }

        // Removing before adding keeps a rebind from stacking duplicate scroll listeners on the
        // same RecyclerView; removing a listener that is not registered does nothing.
        listView.getRecyclerView().removeOnScrollListener(copyMenuScrollListener);
        listView.getRecyclerView().addOnScrollListener(copyMenuScrollListener);
        // Each call replaces the list's touch listener; it returns false so the list still scrolls
        // normally while it dismisses the popup during a scroll.
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (menuWindow != null && menuWindow.isShowing()) {
                    if (listView.isScrolling()) {
                        menuWindow.dismiss();
                    }
                }
                return false;
            }
        });

        if (tv instanceof XNLongClickLinearLayout) {
            XNLongClickLinearLayout layout = (XNLongClickLinearLayout) tv;
            layout.setOnXNLongClickListener(new XNLongClickLinearLayout.OnXNLongClickListener() {
                @Override
                public void onXNLongClick(float x, float y) {
                    if (listView != null && listView.isScrolling()) {
                        return;
                    }
                    // Stores the reported coordinates in the shared fields because setCopyView
                    // takes no coordinates and reads x and y itself.
                    MsgTools.this.x = x;
                    MsgTools.this.y = y;
                    setCopyView(msgentity, leftOrRight, tv, position);
                }
            });
        }

        // Returns false so normal clicks, link spans and the custom long-click layout still
        // receive every event; this listener only watches the gesture.
        tv.setOnTouchListener(new View.OnTouchListener() {
            private long downTime;
            private boolean isCanLongClick;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        isCanLongClick = true;
                        downTime = System.currentTimeMillis();
                        // Raw minus local coordinates gives the screen position of the view's
                        // top-left corner, which showCopyPop uses as its anchor rather than the
                        // finger position.
                        y = event.getRawY() - event.getY();
                        x = event.getRawX() - event.getX();
                        if (tv instanceof XNLongClickLinearLayout) {
                        } else {
                            // Polls every 100 ms until the finger has been down for more than 1000
                            // ms. For a press at t=0 the checks near 100, 200 … 1000 ms reschedule
                            // themselves and the first check after 1000 ms shows the popup.
                            // ACTION_UP clears isCanLongClick and ends the loop, ACTION_MOVE does
                            // not cancel it, and a scrolling list ends it without rescheduling.
                            mHander.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (!isCanLongClick)
                                        return;
                                    if (listView != null && listView.isScrolling()) {
                                        return;
                                    }

                                    if (System.currentTimeMillis() - downTime > 1000) {
                                        setCopyView(msgentity, leftOrRight, tv, position);
                                    } else {
                                        mHander.postDelayed(this, 100);
                                    }
                                }
                            }, 100);
                        }
                    }
                    break;
                    case MotionEvent.ACTION_MOVE:
                        break;
                    case MotionEvent.ACTION_UP:
                        isCanLongClick = false;
                        break;
                }
                return false;

            }
        });
    }

    /**
     * Builds the text to copy from the message's JSON segment array, turning picture segments into
     * a placeholder label, then hands it to the host long-click listener or to the copy popup.
     */
    private void setCopyView(NMsg msgentity, int leftOrRight, View tv, int position) {
        StringBuilder content = new StringBuilder();

        try {
            // Content that is not a JSON array throws here, and the catch below copies the raw
            // msgContent unchanged.
            JSONArray jsonArray = new JSONArray(msgentity.msgContent);
            Log.i("复制文本", "json = " + jsonArray);
            boolean isLastTextEmoji = false;
            for (int i = 0; i < jsonArray.length(); i++) {
                String text1 = jsonArray.getJSONObject(i).optString("text", "");
                String richType = jsonArray.getJSONObject(i).optString("richType", "");
                Log.i("复制文本", text1);
                boolean isTextEmoji = XNEmotion.getInstance().isEmotion(text1);
                if (richType.equalsIgnoreCase("image")) {
                    text1 = "[图片]";
                }
                // Segments are joined with a newline unless this segment or the one before it is
                // an emoji, so emoji stay inline. Example: ["hi", emoji, "there"] gives "hi" +
                // emoji + "there", while ["hi", "there"] gives "hi\nthere".
                if (content.length() != 0 && (!isTextEmoji) && (!isLastTextEmoji)) {
                    text1 = "\n" + text1;

                }
                isLastTextEmoji = isTextEmoji;
                content.append(text1);
            }

        } catch (JSONException e) {
            content.append(msgentity.msgContent);
            e.printStackTrace();
        }

        // Marked before branching, so even a long press handled by the host listener suppresses
        // the following link click.
        haslongclick = true;
        // When the host registers a long-click listener, it receives the raw msgContent and not
        // the joined text, and no popup is shown.
        if (NSDKMsgUtils.getInstance()._OnMsgLongClickListener != null) {
            NSDKMsgUtils.getInstance()._OnMsgLongClickListener.onMsgLongClick(leftOrRight, msgentity.msgContent);
        } else {
            showCopyPop(_context, tv, "", content.toString(), leftOrRight, position, x, y);
        }
    }

    /**
     * Screen coordinates of the pressed view, written by both long-press paths and read by
     * setCopyView for the popup position.
     */
    float x;
    float y;

    public final GlobalUtil globalUtil;

    /**
     * Stops any playing voice clip first so the two audio sources never overlap, then opens the
     * video player with the remote URL and the local path as extras.
     */
    public void playVideo(Context context, String sourceUrl, String videoPath) {

        stopVoice();

        Intent intent = new Intent(context, XNVideoPlayer.class);
        intent.putExtra("videourl", sourceUrl);
        intent.putExtra("localpath", videoPath);
        context.startActivity(intent);
    }

    public PopupWindow menuWindow;

    /**
     * The popup is centred horizontally over the view: x2 = x − width/2 + viewWidth/2. At density
     * 2, with x = 100 px, a 36 dp (72 px) popup and a 300 px wide view, x2 = 100 − 36 + 150 = 214
     * px.
     */
    public void showCopyPop(final Context context, View view, final String url, final String content, final int leftOrRight, final int position, float x, float y) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // 引入窗口配置文件
        View bottom = inflater.inflate(R.layout.nt_popupwindow_copy_bottom, null);

        View up = inflater.inflate(R.layout.nt_popupwindow_copy_up, null);

        // Only one popup exists at a time; the previous one is dismissed before menuWindow is
        // replaced.
        if (menuWindow != null) {
            menuWindow.dismiss();
        }

        // The popup's size is assumed from these dp constants, not measured from the inflated
        // layout, so changes to the layout files do not change the positioning.
        int height = XNUIUtils.dp2px(context, (float) 56);
        int width = XNUIUtils.dp2px(context, (float) 36);
        int x2 = 0;
        // For any leftOrRight other than the two text sides, x2 stays 0 and the popup opens at the
        // left screen edge.
        if (leftOrRight == LEFT_TEXT) {

            x2 = (int) (x - width / 2 + view.getWidth() / 2);

        } else if (leftOrRight == RIGHT_TEXT) {

            x2 = (int) (x - width / 2 + view.getWidth() / 2);
        }

        boolean isUp;

        // The popup goes above the view when at least 75 dp would remain above it. At density 2
        // (height 112 px, threshold 150 px), y = 300 gives 188 ≥ 150, so it is shown above at y2 =
        // 188; y = 200 gives 88 < 150, so it is shown below.
        if ((y - height) >= XNUIUtils.dp2px(context, (float) 75)) {
            isUp = true;
        } else {
            isUp = false;
        }
        View copyView = null;
        if (isUp) {
            copyView = up;
        } else {
            copyView = bottom;
        }
        int y2;
        if (isUp) {
            y2 = (int) (y - height);
        } else {
            // This branch runs only when (y − height) is under 75 dp, so the test is true here and
            // y becomes 75 dp, which places the lower popup at 75 dp + 40 dp from the top.
            y = (y - height) < XNUIUtils.dp2px(context, (float) 75) ? XNUIUtils
                    .dp2px(context, (float) 75) : y;
            int statusBarHeight = XNUIUtils.dp2px(context, 40);
            y2 = (int) (y + statusBarHeight);
        }

        // 创建PopupWindow对象
        menuWindow = new PopupWindow(copyView,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Outside touches dismiss the window; on older Android releases that requires the non-null
        // background drawable set just below.
        menuWindow.setOutsideTouchable(true);
        menuWindow.update();

        // 设置弹出窗体的背景
        menuWindow.setBackgroundDrawable(new BitmapDrawable());
        menuWindow.showAtLocation(view, Gravity.LEFT | Gravity.TOP, x2, y2);
        // The whole popup view acts as the copy button; tapping it puts the trimmed text on the
        // system clipboard, records the position and closes the popup.
        copyView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                SpannableStringBuilder builder = new SpannableStringBuilder(content);
                ForegroundColorSpan spn = new ForegroundColorSpan(R.color.xn_red);
                builder.setSpan(spn, 0, content.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                //获取剪贴板管理器：
                ClipboardManager cmb = (ClipboardManager) context.getApplicationContext().getApplicationContext().getSystemService(Context.CLIPBOARD_SERVICE);
                // 将文本内容放到系统剪贴板里。
                cmb.setText(content.trim());
                // Remembers which message was copied, then closes the popup so the next long press
                // starts fresh.
                lastcopyposition = position;
                menuWindow.dismiss();
            }

        });

    }

    /**
     * Keeps the context for inflating, reading resources and starting activities, and reads the
     * global settings that supply cache directories, icons and the client type.
     */
    public MsgTools(Context context) {
        _context = context;
        globalUtil = GlobalUtilFactory.getGlobalUtil();
    }

    /**
     * After this call the instance no longer holds a context, and its player has been released.
     */
    public void destroy() {

        if (menuWindow != null) {
            menuWindow.dismiss();
        }
        stopVoice();
        _mediaPlayer.release();
        _context = null;
    }

    /**
     * A null thumbnail URL falls back to the local path. The default agent portrait is replaced by
     * the configured waiter icon bitmap when one exists; otherwise ImageShow loads from the local
     * path or URL and uses defaultpic both as placeholder and as error image.
     */
    public void loadPicture(int imagetype, String localdir, String thumburl, ImageView iv_picture, int defaultpic) {

        if (thumburl == null) {
            thumburl = localdir;
        }

        if (R.drawable.nt_icon_portait_kefu_default == defaultpic && globalUtil.waiterIcon != null) {
            iv_picture.setImageBitmap(globalUtil.waiterIcon);
        } else {
            ImageShow.getInstance(_context).DisplayImageNoPlace(localdir, thumburl, iv_picture,
                    defaultpic, defaultpic, imagetype);
        }


    }

    /**
     * Copy of the adapter's message list, replaced by refreshData and indexed by adapter position
     * in TimeStamp2Date.
     */
    public List<NMsg> _coll = new ArrayList<>();

    /**
     * Hides the timestamp view when TimeStamp2Date returns null or blank, so only messages that
     * qualify show a time.
     */
    public void initTimeStampShow(TextView tv, NMsg bmsg, int position) {


        if (tv == null || bmsg == null) {
            return;
        }

        String time = TimeStamp2Date("" + bmsg.msgTime, position, _coll);
        if ((time != null) && time.trim().length() != 0) {
            tv.setVisibility(View.VISIBLE);
            tv.setText(time);
        } else {
            tv.setVisibility(View.GONE);
        }
    }

    /**
     * Position of the most recently tapped voice message; a second tap on the same position while
     * playing stops playback instead of restarting it.
     */
    public int lastplayposition = -1;

    /**
     * Index of the first message on the current page: size minus the displayed count. With 35
     * messages and 20 displayed this returns 15. It depends on _displaymsgnum having been updated
     * by getShowMsgNum.
     */
    public int getCurrentFistLineMsg() {
        return _coll != null ? (_coll.size() - _displaymsgnum) : 0;
    }

    //首页时间戳显示判断，显示首行发送消息时间。--打开聊天界面时如果只有一页消息则显示第一条消息的时间。
    @SuppressLint("SimpleDateFormat")
    public String TimeStamp2Date(String timestampString, int position, List<NMsg> listsize) {
        // Returns a label only for the first message of the current page or for a message at least
        // 60 s after the previous one; every other case, including an empty list or a negative
        // position, returns null.
        String dateString = null;

        //边界判断
        if (listsize == null) {
            return null;
        } else if (listsize.size() == 0) {
            return null;
        } else if (position < 0) {
            return null;
        }

        NMsg entity = null;
        // Position 0 has no previous message, so date stays 0 and only the first-page rule can
        // show its time.
        if (position != 0) {
            entity = listsize.get(position - 1);
        }

        long date = 0;
        if (entity != null) {
            date = entity.msgTime;
        }

        // msgTime arrives as a decimal string from initTimeStampShow; a non-numeric string would
        // throw NumberFormatException here.
        long mdate = Long.parseLong(timestampString);
        // Example: previous message at 10:00:00 and this one at 10:00:59 gives 59 000 < 60 000, so
        // null is returned; at 10:01:00 the time is shown. A previous msgTime of 0 disables the
        // gap test.
        if (position == getCurrentFistLineMsg() || (date != 0 && (mdate - date) >= 60 * 1000l)) {//大于60s显示时间
        } else {
            return null;
        }

        Long timestamp = Long.parseLong(timestampString);
        // Formats in the device's default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm");
        dateString = sdf.format(new Date(timestamp));

        //当天设置为时：分
        String data1 = dateString.substring(0, 6);
        // The first six characters ("MM-dd ") are compared with the current time from
        // XNUIUtils.getTime; on the same month and day only HH:mm is shown. The year is not part
        // of the comparison.
        try {
            long mdates = Long.parseLong(XNUIUtils.getTime());
            String dateString2 = new SimpleDateFormat("MM-dd HH:mm").format(new Date(mdates));
            String data2 = dateString2.substring(0, 6);
            if (data1.equals(data2)) {
                SimpleDateFormat sdf2 = new SimpleDateFormat("HH:mm");
                dateString = sdf2.format(new Date(timestamp));//时间戳转换成时间
            }
        } catch (Exception e) {
            // If reading the current time fails, the month-day form computed above is returned.
            e.printStackTrace();
        }
        return dateString;
    }

    /**
     * Callback through which the tools can ask the adapter to refresh its data; stored by
     * setOnToolListener.
     */
    public interface OnToolListener {
        void T_NotifyDataSetChanged();
    }

    public OnToolListener mListener;


    public void setOnToolListener(OnToolListener listener) {
        mListener = listener;
    }


    /**
     * _setDisplaymsgnum is the requested page size; _displaymsgnum is the effective count, clamped
     * to the list size by getShowMsgNum.
     */
    public int _setDisplaymsgnum = 20;
    public int _displaymsgnum = 20;
    /**
     * Set by setRightContent: 1 when right-side content parsed as a JSON segment array, else 0. It
     * reflects only the last right message rendered.
     */
    public int msgSYS = 0;

    public void setShowMsgNum(int setdisplaymsgnum) {
        _setDisplaymsgnum = setdisplaymsgnum;
    }

    /**
     * Clamps the requested count to the list size and caches it. Requesting 20 with 12 messages
     * stores and returns 12.
     */
    public int getShowMsgNum() {
        if (_coll == null) {
            return 0;
        }

        if (_setDisplaymsgnum <= _coll.size()) {
            _displaymsgnum = _setDisplaymsgnum;
        } else {
            _displaymsgnum = _coll.size();
        }
        return _displaymsgnum;
    }

    /**
     * The holder must match the row: a left picture-text message needs a LeftPicTextHolder, other
     * left messages a LeftTextHolder, everything else a RightTextHolder; a mismatch throws
     * ClassCastException on the cast. Empty content leaves the recycled holder as it was.
     */
    public void setTextContent(BaseHolder baseHolder, NMsg textEntity, int leftOrRight) {
        if (baseHolder == null || textEntity == null || TextUtils.isEmpty(textEntity.msgContent)) {
            return;
        }
        TextView contentText;
        LinearLayout contentLayout = null;
        ImageView contentImage;
        // Left holders are reset to text-visible and image-hidden before the renderer decides what
        // this message needs, since recycled holders keep the previous message's state.
        if (leftOrRight == LEFT_TEXT && textEntity.isPicText) {
            LeftPicTextHolder lt = (LeftPicTextHolder) baseHolder;
            lt.ll_child.setVisibility(View.GONE);
            lt.tvContent.setVisibility(View.VISIBLE);
            contentText = lt.tvContent;
            contentLayout = lt.ll_child;
            contentImage = lt.iv_child;
        } else if (leftOrRight == LEFT_TEXT) {
            LeftTextHolder lt = (LeftTextHolder) baseHolder;
            lt.ll_child.setVisibility(View.GONE);
            lt.tvContent.setVisibility(View.VISIBLE);
            contentText = lt.tvContent;
            contentLayout = lt.ll_child;
            contentImage = lt.iv_child;
        } else {
            // The right holder has no image container, so contentLayout stays null; only the left
            // renderers use it.
            RightTextHolder rt = (RightTextHolder) baseHolder;
            contentText = rt.sdk_tvContent;
            contentImage = rt.iv_child;
        }
        // Emoji encoding is undone before the content is parsed as JSON or matched for links.
        String msgContent = NPhoneEmoji.decode(textEntity.msgContent);
        contentText.setVisibility(View.VISIBLE);
        // Resets the size to wrap_content because a recycled view may still carry another
        // message's layout size.
        contentText.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        contentText.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
        try {
            if (leftOrRight == RIGHT_TEXT) {
                setRightContent(contentText, contentImage, msgContent);
            } else {
                if (textEntity.isPicText) {
                    setLeftPicTextContent(contentText, contentLayout, contentImage, msgContent, textEntity);
                } else {
                    setLeftContent(contentText, contentLayout, contentImage, msgContent, textEntity);
                }
            }
        } catch (JSONException e) {
            // A malformed segment array stops rendering partway, leaving the views as far as they
            // got.
            e.printStackTrace();
        }
    }

    /**
     * Builds one spannable from the segment array. Every picture segment loads into the single
     * contentImage, so the last picture is the one shown and the one whose index the click opens.
     */
    private void setLeftContent(TextView contentText, final LinearLayout contentLayout, final ImageView contentImage, String msgContent, final NMsg textEntity) throws JSONException {
        int j;
        SpannableStringBuilder richinfo;
        SpannableStringBuilder textinfo = new SpannableStringBuilder();
        richinfo = null;
        boolean isHavePic = false;
        boolean isHaveText = false;
        boolean isLastTextEmoji = false;
        // The expired-message notice is plain text, not JSON, so it is shown as is without
        // parsing.
        if (msgContent != null && msgContent.equals(_context.getResources().getString(R.string.xn_sdk_msgoutdate))) {
            textinfo.append(msgContent);
        } else {
            JSONArray richjsa = new JSONArray(msgContent);
            j = richjsa.length();
            for (int i = 0; i < j; i++) {
                JSONObject textjso = richjsa.getJSONObject(i);
                String text = textjso.optString("text");
                int textsize = textjso.optInt("textSize");
                String richtype = textjso.optString("richType", "");
                final String richdata = textjso.optString("data", "");
                final int finalI = i;
                if (richtype.equals("image")) {
                    isHavePic = true;
                    // Thumbnail cache path is the thumbnail directory plus the MD5 of the picture
                    // URL with a .jpg suffix.
                    loadPicture(ImageShow.IMAGE_THUMB, globalUtil.picthumbdir + MD5Util.encode(richdata) + ".jpg", richdata, contentImage, R.drawable.nt_pic_download_default);
                    contentLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The id msgID + index is the same expression parseMsgList uses for
                            // picture-text entries, so the viewer opens on this picture within
                            // imgList.
                            ShowPictureListActivity.startActivity(contentImage, _context, getImgList(), (textEntity.msgID + finalI));
                        }
                    });
                } else if (richtype.equalsIgnoreCase("link")) {
                    isHaveText = true;
                    richinfo = new SpannableStringBuilder(text);
                    // A link without data gets URL detection inside its text; a link with data
                    // makes the whole text a span that opens the data URL in the in-app browser.
                    if (richdata.length() == 0) {
                        matchUrl(contentText, richinfo, text, textsize);
                    } else {
                        richinfo.setSpan(new ClickableSpan() {
                            @Override
                            public void onClick(View widget) {
                                Intent intent = new Intent(_context, XNExplorerActivity.class);
                                intent.putExtra("urlintextmsg", richdata);
                                _context.startActivity(intent);

                            }
                        }, 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    }
                }
                // Plain segments have no richType; link segments are not handled here because
                // their richType is not empty.
                if (TextUtils.isEmpty(richtype)) {
                    isHaveText = true;
                    String textStyles = textjso.optString("textStyles", "");
                    boolean isTextEmoji = XNEmotion.getInstance().isEmotion(text);
                    // Same joining rule as the copy text: a newline between segments unless either
                    // side is an emoji.
                    if (textinfo.length() != 0 && (!isTextEmoji) && (!isLastTextEmoji)) {
                        text = "\n" + text;
                    }
                    isLastTextEmoji = isTextEmoji;
                    // A trailing space is added. matchUrl searches in text, which is a prefix of
                    // richinfo, so the positions it finds line up with richinfo.
                    richinfo = new SpannableStringBuilder(text+" ");
                    contentText.setVisibility(View.VISIBLE);
                    setRichText(richinfo, textsize, textStyles);
                    matchUrl(contentText, richinfo, text, textsize);
                }


                if (richinfo != null) {
                    // Appended, then cleared, so a later picture segment does not append this
                    // segment a second time.
                    textinfo.append(richinfo);
                    richinfo = null;

                }
            }

            // Picture area and text area are shown only when at least one segment of that kind was
            // found.
            contentLayout.setVisibility(isHavePic ? View.VISIBLE : View.GONE);
            contentText.setVisibility(isHaveText ? View.VISIBLE : View.GONE);
        }
        // Emoji codes across the whole joined text are turned into emoji images before display.
        SpannableStringBuilder spannableString = XNEmotion.getInstance().getExpressionString(_context, textinfo);
        contentText.setText(spannableString);
    }

    /**
     * Rebuilds contentLayout's children on every bind. Each picture becomes its own
     * RoundedImageView, and consecutive text and link segments merge into the trailing TextView
     * bubble until a picture breaks the run; text after a picture starts a new bubble. The plain
     * contentText is hidden.
     */
    private void setLeftPicTextContent(TextView contentText, LinearLayout contentLayout, final ImageView contentImage,
                                       String msgContent, final NMsg nMsg) throws JSONException {
        SpannableStringBuilder richinfo;
        SpannableStringBuilder textinfo = new SpannableStringBuilder();
        if (msgContent != null && msgContent.equals(_context.getResources().getString(R.string.xn_sdk_msgoutdate))) {
            textinfo.append(msgContent);
        } else {
            JSONArray richjsa = new JSONArray(msgContent);
            contentLayout.removeAllViews();
            for (int i = 0; i < richjsa.length(); i++) {
                JSONObject textjso = richjsa.getJSONObject(i);
                String text = textjso.optString("text");
                // Segments with empty text are skipped before richType is checked, so a picture
                // segment appears only if its text field is non-empty.
                if (text.isEmpty()) {
                    continue;
                }
                int textsize = textjso.optInt("textSize");
                String richtype = textjso.optString("richType", "");
                final String richdata = textjso.optString("data", "");
                final int finalI = i;
                if (richtype.equals("image")) {
                    // Clearing the running text makes the next text segment start a fresh builder,
                    // so the bubble after a picture does not repeat earlier text.
                    textinfo = null;
                    final RoundedImageView imageView = new RoundedImageView(contentLayout.getContext());
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams
                            (ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    // Height is capped at 120 dp, and adjustViewBounds keeps the aspect ratio
                    // under that cap.
                    imageView.setMaxHeight(XNUIUtils.dip2px(contentLayout.getContext(), 120));
                    lp.setMargins(0, 10, 0, 10);
                    imageView.setLayoutParams(lp);
                    imageView.setAdjustViewBounds(true);
                    imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    imageView.setId(((int) Math.random()) * 1000000);
                    loadPicture(ImageShow.IMAGE_THUMB, globalUtil.picthumbdir + MD5Util.encode(richdata) + ".png", richdata, imageView, R.drawable.nt_pic_download_default);
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ShowPictureListActivity.startActivity(imageView, _context, getImgList(), (nMsg.msgID + finalI));
                        }
                    });
                    contentLayout.addView(imageView);

                } else if (richtype.equalsIgnoreCase("link")) {
                    richinfo = new SpannableStringBuilder(text);
                    if (richdata.length() == 0) {
                        matchUrl(contentText, richinfo, text, textsize);
                    } else {
                        richinfo.setSpan(new ClickableSpan() {
                            @Override
                            public void onClick(View widget) {
                                Intent intent = new Intent(_context, XNExplorerActivity.class);
                                intent.putExtra("urlintextmsg", richdata);
                                _context.startActivity(intent);

                            }
                        }, 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }

                    // Reuses the last child when it is a TextView, so a link continues the bubble
                    // that holds the preceding text.
                    TextView textView = getLastTextView(contentText, contentLayout);

                    // textinfo holds all text since the last picture, and setting it replaces the
                    // bubble's text with the whole run. Segments "a" then link "b" give one bubble
                    // showing "ab".
                    textinfo = getSpannableStringBuilder(textinfo, richinfo);
                    textView.setText(textinfo);
                    // Only a newly created TextView has no parent; a reused one is already in the
                    // layout.
                    if (textView.getParent() == null) {
                        contentLayout.addView(textView);
                    }

                } else if (TextUtils.isEmpty(richtype)) {
                    String textStyles = textjso.optString("textStyles", "");
                    richinfo = new SpannableStringBuilder(text);
                    setRichText(richinfo, textsize, textStyles);
                    final TextView textView = getLastTextView(contentText, contentLayout);
                    // URL and phone spans are added to this segment alone, before it joins the
                    // running text.
                    matchUrl(textView, richinfo, text, textsize);
                    textinfo = getSpannableStringBuilder(textinfo, richinfo);
                    textView.setText(textinfo);
                    if (textView.getParent() == null) {
                        contentLayout.addView(textView);
                    }
                }

            }
            // The JSON path always shows the built layout and hides the single text view.
            contentLayout.setVisibility(View.VISIBLE);
            contentText.setVisibility(View.GONE);
        }
    }

    /**
     * Converts emoji in the new segment and appends it to the running builder, creating the
     * builder when it was cleared by a picture or has not been started yet.
     */
    @NonNull
    private SpannableStringBuilder getSpannableStringBuilder(SpannableStringBuilder textinfo, SpannableStringBuilder richinfo) {
        SpannableStringBuilder spannableString = XNEmotion.getInstance().getExpressionString(_context, richinfo);
        if (textinfo == null) {
            textinfo = new SpannableStringBuilder();
        }
        textinfo.append(spannableString);
        return textinfo;
    }

    /**
     * On an empty layout getChildAt(-1) returns null, the instanceof test fails and a new bubble
     * is built.
     */
    @Nullable
    private TextView getLastTextView(TextView contentText, LinearLayout contentLayout) {
        TextView textView;
        if (contentLayout.getChildAt(contentLayout.getChildCount() - 1) instanceof TextView) {
            textView = (TextView) contentLayout.getChildAt(contentLayout.getChildCount() - 1);
        } else {
            textView = getTextView(contentText, contentLayout);
        }
        return textView;
    }

    /**
     * Builds a left-style bubble with 10 dp padding, 14 sp dark text and the left bubble
     * background; LinkMovementMethod is needed so ClickableSpans in it react to taps. The view is
     * not attached here.
     */
    @NonNull
    private TextView getTextView(TextView contentText, LinearLayout contentLayout) {
        TextView textView;
        textView = new TextView(contentText.getContext());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams
                (ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textView.setLayoutParams(lp);

        int padding = XNUIUtils.dip2px(contentLayout.getContext(), 10);
        textView.setPadding(padding, padding, padding, padding);
        textView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        textView.setTextSize(14);
        textView.setLinksClickable(true);
        textView.setTextColor(Color.parseColor("#333333"));
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setBackgroundResource(R.drawable.nt_chat_item_left_text);
        textView.setId(((int) Math.random()) * 1000000);
        return textView;
    }

    /**
     * textStyles is a JSON array of {style, offset, length}. "#rrggbb" colours the range, and
     * BOLD, ITALIC and UNDERLINE apply those styles. {"style":"BOLD","offset":0,"length":3} bolds
     * the first three characters. A range past the text end throws from setSpan, and a bad colour
     * string throws from Color.parseColor.
     */
    private void setRichText(SpannableStringBuilder richinfo, int textsize, String textStyles) throws JSONException {
        if (!TextUtils.isEmpty(textStyles)) {
            JSONArray jsaStyle = new JSONArray(textStyles);
            if (jsaStyle.length() != 0) {
                for (int k = 0; k < jsaStyle.length(); k++) {
                    JSONObject jsoStyles = jsaStyle.getJSONObject(k);
                    String textstyle = jsoStyles.optString("style");
                    int offset = jsoStyles.optInt("offset");
                    int length = jsoStyles.optInt("length");
                    if (!TextUtils.isEmpty(textstyle) && textstyle.startsWith("#")) {
                        richinfo.setSpan(new ForegroundColorSpan(Color.parseColor(textstyle)), offset, offset + length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);//#ff0000
                    }
                    if (!TextUtils.isEmpty(textstyle) && textstyle.equals("BOLD")) {
                        richinfo.setSpan(new StyleSpan(Typeface.BOLD), offset, offset + length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    if (!TextUtils.isEmpty(textstyle) && textstyle.equals("ITALIC")) {
                        richinfo.setSpan(new StyleSpan(Typeface.ITALIC), offset, offset + length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    if (!TextUtils.isEmpty(textstyle) && textstyle.equals("UNDERLINE")) {
                        richinfo.setSpan(new UnderlineSpan(), offset, offset + length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    // The size span is applied to each style entry's range, even one with an empty
                    // style; with no textStyles at all, textSize is not applied.
                    if (textsize != 0) {
                        richinfo.setSpan(new AbsoluteSizeSpan(textsize, true), offset, offset + length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
            }


        }
    }

    /**
     * Three cases: with client type 1, content mentioning imgUrl is shown as an image and content
     * mentioning fileUrl as a file icon; everything else is shown as text, or as an image when its
     * first segment carries data.
     */
    private void setRightContent(TextView contentText, ImageView contentImage, String msgContent) throws JSONException {
        int j;
        // A substring test. A JSON object is tried first; if that fails, the content is read as a
        // segment array whose text fields are themselves JSON with imgUrl. Each URL loads into the
        // same ImageView, so the last one wins, and a missing text field throws JSONException out
        // to setTextContent.
        if (globalUtil.clientType == 1 && msgContent.contains("imgUrl")) {
            contentText.setVisibility(View.GONE);
            contentImage.setVisibility(View.VISIBLE);
            try {
                JSONObject json = new JSONObject(msgContent);
                String url = json.optString("imgUrl");
                ImageShow.getInstance(_context).DisplayImage(ImageShow.IMAGE_NORMAL, globalUtil.picthumbdir, url, contentImage, null,
                        R.drawable.nt_pic_download_default,
                        R.drawable.nt_pic_download_default, null);
            } catch (Exception e) {

                JSONArray richjsa = new JSONArray(msgContent);
                j = richjsa.length();
                for (int i = 0; i < j; i++) {
                    JSONObject textjso = richjsa.getJSONObject(i);
                    String text = textjso.getString("text");

                    JSONObject text2 = new JSONObject(text);
                    String url = text2.optString("imgUrl");
                    ImageShow.getInstance(_context).DisplayImage(ImageShow.IMAGE_NORMAL, globalUtil.picthumbdir, url, contentImage, null,
                            R.drawable.nt_pic_download_default,
                            R.drawable.nt_pic_download_default, null);
                }
                // The image path returns without setting any text.
                return;
            }
        } else if (globalUtil.clientType == 1 && msgContent.contains("fileUrl")) {// file message

            // File messages show a generic file icon in place of their text.
            contentText.setVisibility(View.GONE);
            contentImage.setVisibility(View.VISIBLE);

            contentImage.setImageResource(R.drawable.nt_img_file);

        } else {
            contentText.setVisibility(View.VISIBLE);
            contentImage.setVisibility(View.GONE);
            msgSYS = 0;
            // Content mentioning "text" is read as a segment array and its first element's text is
            // shown; non-empty data switches to an image. On a parse failure the original string
            // is shown and msgSYS goes back to 0.
            if (msgContent.contains("text")) {
                try {
                    JSONObject json = new JSONArray(msgContent).getJSONObject(0);
                    msgSYS = 1;
                    msgContent = json.optString("text", msgContent);
                    String url = json.optString("data");
                    if (!TextUtils.isEmpty(url)) {
                        contentText.setVisibility(View.GONE);
                        contentImage.setVisibility(View.VISIBLE);

                        ImageShow.getInstance(_context).DisplayImage(ImageShow.IMAGE_NORMAL, globalUtil.picthumbdir, url, contentImage, null,
                                R.drawable.nt_pic_download_default,
                                R.drawable.nt_pic_download_default, null);

                    }
                } catch (JSONException e) {
                    msgSYS = 0;
                }

            }
            // Text is still set on the text view even when the image branch above hid it.
            SpannableStringBuilder textinfo = new SpannableStringBuilder(msgContent);

            matchUrl(contentText, textinfo, msgContent, 0);
            SpannableStringBuilder spannableString = XNEmotion.getInstance().getExpressionString(_context, textinfo);
            contentText.setText(spannableString);

        }
    }

    private void setTextSize(TextPaint ds, float textSize) {
    }

    public void matchUrl(TextView tv, SpannableStringBuilder richinfo, final String textmsg, final float textSize) {
        List<String> findUrl = findUrl(tv, richinfo.toString());
        final List<String> telephoneno = findTelephoneno(textmsg);
        int lastEnd = 0;

        // findUrl returns null for empty text
        for (int i = 0; findUrl != null && i < findUrl.size(); i++) {
            final String url = findUrl.get(i);
            // Each URL must occur in textmsg at or after lastEnd; otherwise start is −1 and
            // setSpan throws.
            int start = textmsg.indexOf(url, lastEnd);
            int end = textmsg.indexOf(url, lastEnd) + url.length();
            lastEnd = end;

            richinfo.setSpan(new ClickableSpan() {
                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setColor(Color.BLUE);
                    ds.setUnderlineText(true);
                }

                @Override
                public void onClick(View widget) {
                    Context context = widget.getContext();
                    textUrlClick(context, url);
                }
            }, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // The phone pass starts from the beginning again, so digits inside a URL can get a phone
        // span on top of the URL span.
        lastEnd = 0;

        for (int i = 0; i < telephoneno.size(); i++) {
            final String no = telephoneno.get(i);
            int start = textmsg.indexOf(no, lastEnd);
            int end = textmsg.indexOf(no, lastEnd) + no.length();
            lastEnd = end;
            richinfo.setSpan(new ClickableSpan() {
                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setColor(Color.BLUE);
                    ds.setUnderlineText(true);
                }

                @Override
                public void onClick(View widget) {
                    // Tapping a number opens a dialog with that number.
                    PhonePopDialog pop = new PhonePopDialog(widget.getContext(), no);
                    pop.show();
                }
            }, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /**
     * Alternatives, tried in order: 7–20 digits in a row; landline with an optional +country-
     * prefix and a 0-led area code; 400 and 800 service numbers in dash- or space-separated groups
     * of 3–4 digits; mobile numbers starting with 1 and 3–9, with optional prefixes and
     * separators. An unbroken 11-digit run already matches the first alternative.
     */
    public List<String> findTelephoneno(String target) {

        Pattern p = Pattern.compile("(\\d{7,20}|((\\+\\d{2}-)?0\\d{2,3}-\\d{7,8})|400((-|[ ])\\d{3,4}){2}|800((-|[ ])\\d{3,4}){2}|((\\+\\d{2,4}-)?(\\d{2,4}-)?([1][3-9][0-9](-|[ ])?\\d{4}(-|[ ])?\\d{4})))",
                Pattern.CASE_INSENSITIVE);
        Matcher matcher = p.matcher(target);

        List<String> mList = new ArrayList<String>();
        String str = null;
        while (matcher.find()) {
            str = matcher.group();
            mList.add(str);
        }
        return mList;
    }

    /**
     * Returns null for empty text, which matchUrl guards against. Otherwise it matches http, https
     * or ftp URLs, and hosts starting with www, each with a 2–4 letter top-level domain and an
     * optional port and path.
     */
    public List<String> findUrl(TextView tv, String mText) {
        if (TextUtils.isEmpty(mText)) {
            return null;
        } else {
            Pattern p = Pattern.compile(
                    "((http[s]{0,1}|ftp)://[a-zA-Z0-9\\.\\-]+\\.([a-zA-Z]{2,4})(:\\d+)?(/[a-zA-Z0-9\\.\\-~!@#$%^&*+?:_/=<>]*)?)|(www.[a-zA-Z0-9\\.\\-]+\\.([a-zA-Z]{2,4})(:\\d+)?(/[a-zA-Z0-9\\.\\-~!@#$%^&*+?:_/=<>]*)?)",
                    Pattern.CASE_INSENSITIVE);
            Matcher matcher = p.matcher(mText);

            List<String> mList = new ArrayList<String>();
            String str = null;
            while (matcher.find()) {
                str = matcher.group();
                mList.add(str);
            }
            return mList;
        }
    }

    /**
     * Checks in this order: blank URL, the click that ends a long press, the host listener, then
     * the choice between the in-app browser and an external app.
     */
    public void textUrlClick(Context context, String url) {
        if (url == null || url.trim().length() == 0) {
            return;
        }

        if (haslongclick) {
            haslongclick = false;
            return;
        }

        if (outPutUrlClickEvent(url)) {
            return;
        }

        String lowerUrl = url.toLowerCase();

        boolean externalBrowser = false;

        if (!(URLUtil.isNetworkUrl(lowerUrl) || lowerUrl.contains("www.") || lowerUrl.contains("cg."))) {
            externalBrowser = true;
        } else {
            externalBrowser = false;
        }

        if (externalBrowser) {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            if (intent.resolveActivity(context.getPackageManager()) != null) {
                // The application-id extra makes a browser reuse one tab for links coming from
                // this app.
                intent.putExtra(Browser.EXTRA_APPLICATION_ID, context.getPackageName());
                context.startActivity(intent);
            } else {
                // No Browser found
            }
        } else {
            Intent intent = new Intent(context, XNExplorerActivity.class);
            intent.putExtra("urlintextmsg", url);
            context.startActivity(intent);
        }
    }

    /**
     * Returns true when the host registered a URL click listener and it has taken the click.
     */
    public boolean outPutUrlClickEvent(String url) {
        if (NSDKMsgUtils.getInstance().onUrlMsgClickListener != null) {
            NSDKMsgUtils.getInstance().onUrlMsgClickListener.onUrlMsgClick(url);
            return true;
        }
        return false;
    }

    /**
     * Shows the configured visitor portrait when one is set; otherwise the view keeps its current
     * image.
     */
    public void setUserIconClickListener(XNCustomImageView userhead) {

        if (GlobalUtilFactory.getGlobalUtil().vistorPortrait != null) {
            userhead.setImageBitmap(GlobalUtilFactory.getGlobalUtil().vistorPortrait);
        }
    }

    /**
     * Status 2 shows the retry icon with a resend handler, 0 and 1 hide it, and other values leave
     * it as it was. pb_sending is only null-checked.
     */
    public void showSendStatus(final NMsg bmsg, ProgressBar pb_sending, final View iv_sendfailed) {
        if (bmsg == null || pb_sending == null || iv_sendfailed == null) {
            return;
        }
        int sendStatus = bmsg.sendStatus;
        switch (sendStatus) {
            case 0:
                iv_sendfailed.setVisibility(View.INVISIBLE);
                break;
            case 1:
                iv_sendfailed.setVisibility(View.INVISIBLE);
                break;
            case 2:
                iv_sendfailed.setVisibility(View.VISIBLE);

                iv_sendfailed.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Posts two events (1000 and 1006) with the message id to the chat adapter
                        // observer before resending, then hides the retry icon.
                        ObserverTools.getInstance(ObMsgBean.CHAT_ADAPTER).setMsg(1000, bmsg.msgID);
                        ObserverTools.getInstance(ObMsgBean.CHAT_ADAPTER).setMsg(1006, bmsg.msgID);
                        sendFailed(bmsg);
                        iv_sendfailed.setVisibility(View.INVISIBLE);
                    }
                });
                break;
            default:
                break;
        }

    }

    /**
     * Removes the in-memory copy and the database row, then resends under the same msgID through
     * the sender that matches the message type. Without a database helper it returns before
     * resending.
     */
    public void sendFailed(NMsg bmsg) {
        NSDKMsgUtils.getInstance().removeSameMsg(bmsg.msgID);
        if (NDbManger.getInstance().getNDBHelper() != null) {
            NDbManger.getInstance().getNDBHelper().deleteMsg(bmsg.msgID);
        } else {
            return;
        }
        if (bmsg.msgType == 11) {
            // Content marked "notText" is wrapped in a segment array; the first element's text is
            // unwrapped so plain text is resent. If unwrapping fails, the content is resent as it
            // is.
            if (bmsg.msgContent.contains("notText")) {
                try {
                    bmsg.msgContent = new JSONArray(bmsg.msgContent).getJSONObject(0).optString("text");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            NSDKMsgUtils.getInstance().sendTextMsg(bmsg.msgContent, bmsg.msgID);

        } else if (bmsg.msgType == 12) {
            NSDKMsgUtils.getInstance().sendPicMsg(bmsg.filePath, bmsg.thumbPath, 0, bmsg.msgID);

        } else if (bmsg.msgType == 13) {
            NSDKMsgUtils.getInstance().sendVoiceMsg(bmsg.filePath, bmsg.duration, bmsg.msgID);
        } else if (bmsg.msgType == 14) {
            NSDKMsgUtils.getInstance().sendVideoMsg(bmsg.picPath, bmsg.videoPath, bmsg.duration, bmsg.msgID);
        }
    }

    //设置语音时间及长度
    public void setVoiceLength2UI(RelativeLayout rl_voice, TextView tv_voicelength, NMsg chatVoiceMsg) {
        // Bubble width grows with duration, capped at 60 s: dp = screenWidthDp × 0.4 × duration/60
        // + 60. On a 360 dp screen a 30 s clip gives 360 × 0.4 × 0.5 + 60 = 132 dp. The cap writes
        // back into the message, and a zero duration leaves the width unchanged.
        if (rl_voice == null || tv_voicelength == null || chatVoiceMsg == null) {
            return;
        }
        ViewGroup.LayoutParams lp = rl_voice.getLayoutParams();

        if (chatVoiceMsg.duration != 0) {
            if (chatVoiceMsg.duration > 60) {
                chatVoiceMsg.duration = 60;
            }
            int[] wh = XNUIUtils.getDevicePixelInfo(_context);
            int dipmax = XNUIUtils.px2dip(_context, wh[0]);
            int diptouse = (int) (dipmax * (8 / 20f) * (chatVoiceMsg.duration / 60f)) + 60;

            lp.width = XNUIUtils.dip2px(_context, diptouse);
            rl_voice.setLayoutParams(lp);
        }
        if (chatVoiceMsg.duration == 0) {
            tv_voicelength.setText("");
        } else {
            // Shown as whole seconds followed by an apostrophe.
            tv_voicelength.setText((int) (chatVoiceMsg.duration) + "'");
        }
    }

    /**
     * Side of the clip that is playing, so stopVoice() can choose the matching idle icon.
     */
    private int playingLeftOrRight = RIGHT_VOICE;

    /**
     * Insertion order follows the message order, so the picture viewer pages through pictures as
     * they appear in the chat; refreshData rebuilds it.
     */
    private LinkedHashSet<ImgListBean> imgList = new LinkedHashSet<>();

    public LinkedHashSet<ImgListBean> getImgList() {
        return imgList;
    }

    /**
     * Stops the current clip and background music, starts the animation, then plays the file with
     * a fresh MediaPlayer if it exists and is non-empty; otherwise it marks playback and
     * immediately stops it to restore the idle icon.
     */
    private void playVoice(final int UIType, final String voicePath, final ImageView imageview) {
        if (imageview == null) {
            return;
        }

        if (voicePath == null) {
            return;
        }

        stopVoice(playingLeftOrRight, 2);
        XNUIUtils.stopBackMusic(_context);//语音停止后台播放背景音乐

        if (UIType == RIGHT_VOICE) {
            imageview.setImageResource(R.drawable.nt_chat_voice_anim_right);
        } else if (UIType == LEFT_VOICE) {
            imageview.setImageResource(R.drawable.nt_chat_voice_anim_left);
        }
        // The cast requires the view's current drawable to be an AnimationDrawable, which the two
        // voice sides guarantee by setting animation resources just above.
        _anim = (AnimationDrawable) imageview.getDrawable();
        _anim.start();

        String url = voicePath;
        try {
            File voicefile = new File(url);
            if (voicefile.exists() && voicefile.length() != 0) {
                // The previous player is released before a new one is made, so only one native
                // player is held at a time.
                _mediaPlayer.release();
                _mediaPlayer = new MediaPlayer();
                _mediaPlayer.setDataSource(url);
                // prepare runs synchronously on the calling thread, so the file has to be local.
                _mediaPlayer.prepare();
                _mediaPlayer.start();

                _playState = true;
                _playingDirTag = voicePath;
                _iv_Playing = imageview;
                playingLeftOrRight = UIType;
                // On completion the animation stops and the icon returns to the idle frame;
                // _playingDirTag keeps the path, but with _playState false a rebind will not
                // animate it.
                _mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        if (_playState) {
                            _playState = false;
                        }
                        _anim.stop();
                        if (UIType == RIGHT_VOICE) {
                            _iv_Playing.setImageResource(R.drawable.nt_voice_anim_right_3);
                        } else if (UIType == LEFT_VOICE) {
                            _iv_Playing.setImageResource(R.drawable.nt_voice_anim_left_3);
                        }

                    }
                });
            } else {
                // Playback state is faked so stopVoice passes its guard and resets this view's
                // icon.
                _playState = true;
                _iv_Playing = imageview;
                playingLeftOrRight = UIType;
                stopVoice(UIType, 10);
            }
        } catch (Exception e) {
            // Any failure stops the animation and restores the idle icon; an error during that
            // cleanup is ignored.
            try {
                if (_anim != null) {
                    _anim.stop();
                }

                if (_iv_Playing == null) {
                    throw new NullPointerException("");
                }
                if (UIType == RIGHT_VOICE) {
                    _iv_Playing.setImageResource(R.drawable.nt_voice_anim_right_3);
                } else if (UIType == LEFT_VOICE) {
                    _iv_Playing.setImageResource(R.drawable.nt_voice_anim_left_3);
                }
            } catch (Exception e1) {
            }

        }
    }

    /**
     * Does nothing unless a clip is marked playing; then it stops the player and animation and
     * restores the idle icon for the given side.
     */
    public void stopVoice(int UIType, int location) {
        if (_playState) {
            if (_mediaPlayer.isPlaying()) {
                _mediaPlayer.stop();
            }
            _playState = false;
            _anim.stop();
            if (UIType == RIGHT_VOICE) {
                _iv_Playing.setImageResource(R.drawable.nt_voice_anim_right_3);
            } else if (UIType == LEFT_VOICE) {
                _iv_Playing.setImageResource(R.drawable.nt_voice_anim_left_3);
            }
        }
    }

    /**
     * Uses the side of the clip that was started last.
     */
    public void stopVoice() {
        stopVoice(playingLeftOrRight, 1);
    }

    /**
     * Animation and view of the clip that is playing, kept so stopVoice can reset the right row.
     */
    private AnimationDrawable _anim;
    private ImageView _iv_Playing;
    private MediaPlayer _mediaPlayer = new MediaPlayer();
    public boolean _playState = false;
    /**
     * Path of the last clip handed to playVoice; clickToPlayVoice compares it to a message's
     * thumbPath to decide whether that row is the one playing.
     */
    private String _playingDirTag = "";
    /**
     * Cache from remote voice URL to downloaded local path, so a clip is downloaded only once per
     * instance.
     */
    private Map<String, String> _voiceMap = new HashMap<String, String>();
    /**
     * Bound to the constructing thread's looper; used for the long-press polling.
     */
    private Handler mHander = new Handler();

    /**
     * On bind, restores the icon: idle, or animating if this row's clip is playing. The click then
     * picks a source in order: an existing filePath, an existing thumbPath, the download cache,
     * and finally a download.
     */
    public void clickToPlayVoice(final int UIType, RelativeLayout rl_voice, final ImageView imageview, final NMsg chatVoiceMsg, final int position) {
        if (rl_voice == null || imageview == null || chatVoiceMsg == null) {
            return;
        }



        final String voiceurl = chatVoiceMsg.thumbUrl;
        final String voicename = chatVoiceMsg.msgContent;
        String thumbPath;
        if (voiceurl != null && voiceurl.trim().length() != 0) {
            thumbPath = globalUtil.audiodir + voicename;
        } else {
            thumbPath = chatVoiceMsg.thumbPath;
        }
        // Matches only when the clip was played from thumbPath, since playVoice records whichever
        // path it was given.
        if (!_playingDirTag.equals(chatVoiceMsg.thumbPath)) {
            if (UIType == RIGHT_VOICE) {
                imageview.setImageResource(R.drawable.nt_voice_anim_right_3);
            } else if (UIType == LEFT_VOICE) {
                imageview.setImageResource(R.drawable.nt_voice_anim_left_3);
            }
        } else {
            if (_playState) {
                if (UIType == RIGHT_VOICE) {
                    imageview.setImageResource(R.drawable.nt_chat_voice_anim_right);
                } else if (UIType == LEFT_VOICE) {
                    imageview.setImageResource(R.drawable.nt_chat_voice_anim_left);
                }
                // Reattaches the running animation to the newly bound view so stopVoice updates
                // the view that is on screen.
                AnimationDrawable an = (AnimationDrawable) imageview.getDrawable();
                an.start();
                _anim = an;
                _iv_Playing = imageview;
            }
        }

        // The message is stored as a tag and read back in the click handler.
        rl_voice.setTag(chatVoiceMsg);
        rl_voice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A second tap on the clip that is playing stops it.
                if (_playState && lastplayposition == position) {
                    stopVoice(UIType, 3);
                    return;
                }
                NMsg chatVoiceMsg = (NMsg) v.getTag();
                NLogger.t("播放语音").i("chatVoiceMsg=" + chatVoiceMsg);
                String voiceurl = chatVoiceMsg.thumbUrl;
                String voicename = chatVoiceMsg.msgContent;
                lastplayposition = position;
                if (voiceurl == null || voiceurl.trim().length() == 0) {//录音自发语音
                    if (chatVoiceMsg.filePath != null && chatVoiceMsg.filePath.trim().length() != 0 && new File(chatVoiceMsg.filePath).exists()) {//有本地音频文件路径显示
                        playVoice(UIType, chatVoiceMsg.filePath, imageview);
                        return;
                    }
                } else if (chatVoiceMsg.filePath != null && chatVoiceMsg.filePath.trim().length() != 0 && new File(chatVoiceMsg.filePath).exists()) {//有本地音频文件路径显示
                    playVoice(UIType, chatVoiceMsg.filePath, imageview);
                    return;
                }

                if (chatVoiceMsg.thumbPath != null && chatVoiceMsg.thumbPath.trim().length() != 0 && new File(chatVoiceMsg.thumbPath).exists()) {//有本地音频文件路径显示
                    playVoice(UIType, chatVoiceMsg.thumbPath, imageview);
                    return;
                }

                if (_voiceMap.containsKey(voiceurl)) {
                    playVoice(UIType, _voiceMap.get(voiceurl), imageview);//播放已下载到本地的语音
                } else {
                    // Stops the current clip before downloading so it does not keep playing while
                    // the new one loads.
                    stopVoice(playingLeftOrRight, 4);
                    // LoadVoice is given the URL and file name and returns the local path; the
                    // path is cached before playback starts.
                    new LoadVoice(new LoadVoice.OnPostLoad() {
                        @Override
                        public void onPost(final String downloadlocaldir) {

                            if (UIType == RIGHT_VOICE) {
                                imageview.setImageResource(R.drawable.nt_chat_voice_anim_right);
                            } else if (UIType == LEFT_VOICE) {
                                imageview.setImageResource(R.drawable.nt_chat_voice_anim_left);
                            }
                            AnimationDrawable an = (AnimationDrawable) imageview.getDrawable();
                            an.start();
                            _voiceMap.put(voiceurl, downloadlocaldir);
                            playVoice(UIType, downloadlocaldir, imageview);

                        }

                    }).execute(voiceurl, voicename);
                }
            }
        });
    }


    /**
     * Opens the viewer at the message's own msgID, the id parseMsgList gives to plain picture
     * messages.
     */
    public void showBigPicture(final ImageView iv_picture, final NMsg chatPictureMsg) {
        if (iv_picture == null || chatPictureMsg == null) {
            return;
        }
        iv_picture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShowPictureListActivity.startActivity(iv_picture, _context, getImgList(), chatPictureMsg.msgID);
            }
        });
    }

    /**
     * Copies the caller's references into _coll, so later changes to the caller's list do not
     * affect it, and rebuilds the picture list.
     */
    public void refreshData(List<NMsg> coll) {
        _coll.clear();
        _coll.addAll(coll);
        imgList.clear();

        parseMsgList();
    }

    /**
     * Picture-text messages add one entry per picture segment with id msgID + index and path
     * picdir + MD5(url) + .jpg; a parse failure skips the rest of that message. Picture messages
     * add one entry, preferring filePath over thumbPath. Other types add nothing.
     */
    private void parseMsgList() {
        for (NMsg nMsg : _coll) {
            String msgContent;
            String richtype;
            String richdata;
            if (nMsg == null) {
                continue;
            }
            int msgType = nMsg.msgType;
            switch (msgType) {
                case 11:
                    if (nMsg.isPicText) {
                        msgContent = NPhoneEmoji.decode(nMsg.msgContent);

                        int j;
                        try {
                            JSONArray richjsa = new JSONArray(msgContent);
                            j = richjsa.length();
                            for (int i = 0; i < j; i++) {
                                JSONObject textjso = richjsa.getJSONObject(i);
                                richtype = textjso.optString("richType", "");
                                richdata = textjso.optString("data", "");

                                if (richtype.equals("image")) {
                                    ImgListBean imgListBean = new ImgListBean(nMsg.msgID + i, globalUtil.picdir + MD5Util.encode(richdata) + ".jpg", richdata);
                                    imgList.add(imgListBean);
                                }
                            }
                        } catch (Exception e) {

                        }
                    }
                    break;
                case 12:
                    String thumbPath = nMsg.thumbPath;
                    if (!TextUtils.isEmpty(nMsg.filePath)) {
                        thumbPath = nMsg.filePath;
                    }
                    ImgListBean imgListBean = new ImgListBean(nMsg.msgID, thumbPath, nMsg.sourceUrl);
                    imgList.add(imgListBean);
                    break;
            }
        }

    }

    /**
     * Once the map holds more than 50 holders, the earliest-inserted key is removed, one per call;
     * 51 entries become 50.
     */
    public void removeMoreView(LinkedHashMap<String, BaseHolder> map) {
        if (map.size() > 50) {
            Iterator<String> iterator = map.keySet().iterator();
            if (iterator.hasNext()) {
                String key = iterator.next();
                map.remove(key);
            }
        }
    }

    /**
     * The larger dimension is fixed to chat_image_size and the other wraps; when the two values
     * are equal, the height is the fixed one.
     */
    public void limitWidthHeight(int widthMeasureSpec, int heightMeasureSpec, ViewGroup.LayoutParams layoutParams) {
        if (widthMeasureSpec > heightMeasureSpec) {
            layoutParams.width = (int) _context.getResources().getDimension(R.dimen.chat_image_size);
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        } else {
            layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            layoutParams.height = (int) _context.getResources().getDimension(R.dimen.chat_image_size);
        }
    }

    /**
     * Bubble helper injected by the adapter and returned unchanged by getBubbleTool.
     */
    private BubbleTool bubbleTool;

    public void setBubbleTool(BubbleTool bubbleTool) {
        this.bubbleTool = bubbleTool;
    }

    public BubbleTool getBubbleTool() {
        return bubbleTool;
    }
}
