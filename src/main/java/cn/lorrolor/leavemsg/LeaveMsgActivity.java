/*
 * Shows a leave-a-message form with up to four input rows and an optional notice, configured from
 * the conversation manager's leave-message settings, and sends the filled form as a JSON string
 * through NSDKMsgUtils. onCreate binds the views, hides every row, attaches the two text watchers
 * and then calls setLeaveMsgBySettings, which decides for each row whether it is shown, whether it
 * is required, what its hint says and which icon it gets. The submit handler validates rows in
 * settings order through checkToast, checkNumber and checkEmail, builds the payload, sends it and
 * closes the page. The settings list index ties each row to its EditText: 0 to et_leavemsg1, 1 to
 * et_leavemsg2 (phone input), 2 to et_leavemsg3 (email input) and 3 to et_leavemsg4 (the message
 * body capped at 200 characters).
 */
package cn.lorrolor.leavemsg;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.lorrolor.base.NBaseActivity;
import cn.lorrolor.chatuicore.NSDKMsgUtils;
import cn.lorrolor.conversation.NConversationManager;
import cn.lorrolor.conversation.msgutil.LeaveMessageBody;
import cn.lorrolor.conversation.msgutil.MsgUtils;
import cn.lorrolor.manager.SDKCoreManager;
import cn.lorrolor.network.imInf.utils.NLogger.NLogger;
import cn.lorrolor.utils.base.GlobalUtil;
import cn.lorrolor.utils.base.GlobalUtilFactory;
import cn.lorrolor.utils.common.ToastUtils;
import cn.lorrolor.utils.common.XNTimer;

import com.lorrolor.xnchatui.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.json.JSONObject;

/**
 * 留言
 * 页面
 */
public class LeaveMsgActivity extends NBaseActivity {

    /**
     * Row containers for the four fields; each starts GONE and becomes visible only when its
     * setting has show == 1.
     */
    private LinearLayout rl_leavemsg1;
    private LinearLayout rl_leavemsg2;
    private LinearLayout rl_leavemsg3;
    private LinearLayout rl_leavemsg4;
    private RelativeLayout rl_noticemore;
    private LinearLayout ll_notice;
    private ImageView iv_noticemoredown;
    private ImageView iv_noticemoreup;
    private TextView tv_notice;
    private TextView tv_submit;

    private EditText et_leavemsg1;
    private EditText et_leavemsg2;
    private EditText et_leavemsg3;
    private EditText et_leavemsg4;


    /**
     * Screen height in pixels from the default display; the filter toast is placed height / 2
     * below the top edge.
     */
    private int height;
    private InputMethodManager imm;

    /**
     * Holds the notice's measured line count, read once after the first layout pass.
     */
    private int tvContentHeight;
    /**
     * Notice toggle state: 0 means clamped to three lines with the down arrow showing, 1 means
     * unlimited lines with the up arrow showing; the rl_noticemore click flips it.
     */
    private int mState = 0; //0 省略，1 全文
    private GlobalUtil globalUtil;
    private ImageView iv_leaveicon1;
    private ImageView iv_leaveicon2;
    private ImageView iv_leaveicon3;
    private ImageView iv_leaveicon4;


    /**
     * Selects the inline validation path in the submit handler; setLeaveMsgBySettings sets it to
     * false whenever the settings list is non-empty.
     */
    private boolean leave_flag = false;
    /**
     * Per-row required flags, true only when the matching setting is both shown and required;
     * checkToast reads them on submit.
     */
    boolean textNeedInput = false;
    boolean nameNeedInput = false;
    boolean phoneNeedInput = false;
    boolean emailNeedInput = false;
    String leaveInfo1 = "";
    String leaveInfo2 = "";
    String leaveInfo3 = "";
    String leaveInfo4 = "";
    /**
     * Schedules the delayed filtering of et_leavemsg1 text; created at the end of onCreate.
     */
    private XNTimer xnTimer;
    /**
     * Conversation manager supplying the settings list, notice data and the seller and waiter ids
     * written into the payload.
     */
    NConversationManager chatdata = null;

    @Override
    protected int initLayout() {
        return R.layout.nt_activity_leavemsgpage;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // ADJUST_RESIZE shrinks the window when the keyboard opens, so the lower fields and the
        // submit button stay reachable.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        globalUtil = GlobalUtilFactory.getGlobalUtil();

        rl_leavemsg1 = (LinearLayout) $(R.id.rl_leavemsg1);
        rl_leavemsg2 = (LinearLayout) $(R.id.rl_leavemsg2);
        rl_leavemsg3 = (LinearLayout) $(R.id.rl_leavemsg3);
        rl_leavemsg4 = (LinearLayout) $(R.id.rl_leavemsg4);

        rl_noticemore = (RelativeLayout) $(R.id.rl_noticemore);

        ll_notice = (LinearLayout) $(R.id.ll_notice);

        tv_submit = (TextView) $(R.id.tv_submit);
        tv_notice = (TextView) $(R.id.tv_notice);

        et_leavemsg1 = (EditText) $(R.id.et_leavemsg1);
        et_leavemsg2 = (EditText) $(R.id.et_leavemsg2);
        et_leavemsg3 = (EditText) $(R.id.et_leavemsg3);
        et_leavemsg4 = (EditText) $(R.id.et_leavemsg4);

        iv_noticemoredown = (ImageView) $(R.id.iv_noticemoredown);
        iv_noticemoreup = (ImageView) $(R.id.iv_noticemoreup);

        iv_leaveicon1 = (ImageView) $(R.id.iv_leaveicon1);
        iv_leaveicon2 = (ImageView) $(R.id.iv_leaveicon2);
        iv_leaveicon3 = (ImageView) $(R.id.iv_leaveicon3);
        iv_leaveicon4 = (ImageView) $(R.id.iv_leaveicon4);


        TextView tv_closeleave = (TextView) $(R.id.tv_closeleave);

        // All rows start hidden; setLeaveMsgBySettings reveals only those whose setting has show
        // == 1, so an empty settings list leaves the form without fields.
        rl_leavemsg1.setVisibility(View.GONE);
        rl_leavemsg2.setVisibility(View.GONE);
        rl_leavemsg3.setVisibility(View.GONE);
        rl_leavemsg4.setVisibility(View.GONE);
        tv_notice.setEllipsize(TextUtils.TruncateAt.valueOf("END"));

        //设置输入框输入事件
        et_leavemsg1.addTextChangedListener(mTextWatcher);
        //设置输入电话号码
        et_leavemsg2.setInputType(InputType.TYPE_CLASS_PHONE);
        // et_leavemsg3 gets the email keyboard; the message body in et_leavemsg4 is capped at 200
        // characters by mContextWatcher.
        et_leavemsg3.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        et_leavemsg4.addTextChangedListener(mContextWatcher);
        WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);

        height = wm.getDefaultDisplay().getHeight();
        chatdata = NSDKMsgUtils.getInstance().getConversationManager();

        // Must run after every view is bound and hidden, because it sets hints, icons, row
        // visibility and the notice text on them.
        setLeaveMsgBySettings(chatdata);
        NSDKMsgUtils.getInstance().changeMsgStatus();

        tv_closeleave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        rl_noticemore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mState == 1) {//全文状态
                    tv_notice.setMaxLines(3);//显示的最大行数
                    tv_notice.requestLayout();
                    iv_noticemoreup.setVisibility(View.GONE);
                    iv_noticemoredown.setVisibility(View.VISIBLE);
                    mState = 0;
                } else if (mState == 0) {//省略状态
                    tv_notice.setMaxLines(Integer.MAX_VALUE);
                    tv_notice.requestLayout();
                    iv_noticemoreup.setVisibility(View.VISIBLE);
                    iv_noticemoredown.setVisibility(View.GONE);
                    mState = 1;
                }
            }
        });

        //提交留言
        tv_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // The name, body and email are trimmed, while the phone text is used exactly
                    // as typed.
                    String leavename = et_leavemsg1.getText().toString().trim();
                    String leavetxt = et_leavemsg4.getText().toString().trim();
                    String leavephonenum = et_leavemsg2.getText().toString();
                    String leaveemail = et_leavemsg3.getText().toString().trim();
                    // leave_flag chooses between this inline validation and the checkToast chain
                    // in the else branch.
                    if (leave_flag) {
                        if (TextUtils.isEmpty(leavetxt) || TextUtils.isEmpty(leavename)) {
                            if (TextUtils.isEmpty(leavetxt)) {
                                setToastTips(getResources().getString(R.string.xn_tt_leavemsgtip_content));
                            } else if (TextUtils.isEmpty(leavename)) {
                                setToastTips(getResources().getString(R.string.xn_tt_leavemsgtip_name));
                            }
                        } else if (TextUtils.isEmpty(leaveemail) && TextUtils.isEmpty(leavephonenum)) { //前端判断 邮箱和手机号码 至少一项有值
                            setToastTips(getResources().getString(R.string.xn_tt_leavemsgtip_phoneormail));
                        } else if (!TextUtils.isEmpty(leavephonenum) && checkNumber(leavephonenum)){
                            setToastTips(getResources().getString(R.string.xn_tt_leavemsgtip_truephone));
                        } else if (checkEmail(leaveemail) && !TextUtils.isEmpty(leaveemail)) {
                            setToastTips(getResources().getString(R.string.xn_tt_leavemsgtip_trueemail));
                        } else {
                            JSONObject leaveJso = new JSONObject();
                            leaveJso.put("siteid", chatdata.sellerId);
                            leaveJso.put("kfid", chatdata.waiterId);
                            leaveJso.put("templateid", globalUtil.templateId);
                            leaveJso.put("content", leavetxt);
                            leaveJso.put("leavemessageid", MsgUtils.getMsgId());
                            leaveJso.put("guestid", SDKCoreManager.getInstance().getNtid());
                            leaveJso.put("guestname",SDKCoreManager.getInstance().getUserName());
                            leaveJso.put("email", leaveemail);
                            leaveJso.put("phone", leavephonenum);
                            leaveJso.put("submittime", globalUtil.getTime_millis());
                            leaveJso.put("start_page_url", "");
                            leaveJso.put("start_page_titl", "");
                            leaveJso.put("terminal", "Android");
                            NSDKMsgUtils.getInstance().sendLeaveMsg(leaveJso.toString());

                        }
                        Toast.makeText(LeaveMsgActivity.this, "已留言", Toast.LENGTH_SHORT).show();
                        finish();
                    } else {
                        // Validation is a nested chain in settings order 0 to 3; the first field
                        // that fails stops it, leaving its red hint or toast visible, and nothing
                        // is sent.
                        LeaveMessageBody leaveMessageBody = new LeaveMessageBody();
                        // Each call gets the flag, EditText and settings index of one row; for
                        // example, index 1 with et_leavemsg2 triggers the phone-format check and
                        // index 2 with et_leavemsg3 the email check.
                        boolean canSentEmail = checkToast(textNeedInput, et_leavemsg1, leaveMessageBody, 0);
                        if (canSentEmail) {
                            boolean canSentName = checkToast(nameNeedInput, et_leavemsg2, leaveMessageBody, 1);
                            if (canSentName) {
                                boolean canSentPhoneNum = checkToast(phoneNeedInput, et_leavemsg3, leaveMessageBody, 2);
                                if (canSentPhoneNum) {
                                    boolean canSentText = checkToast(emailNeedInput, et_leavemsg4, leaveMessageBody, 3);
                                    if (canSentText) {
                                        JSONObject leaveJso = new JSONObject();
                                        leaveJso.put("siteid", chatdata.sellerId);
                                        leaveJso.put("kfid", chatdata.waiterId);
                                        leaveJso.put("templateid", globalUtil.templateId);
                                        leaveJso.put("content", leavetxt);
                                        leaveJso.put("leavemessageid", MsgUtils.getMsgId());
                                        leaveJso.put("guestid", SDKCoreManager.getInstance().getNtid());
                                        // Name fallback: the trimmed input, then the SDK user
                                        // name, then "guest" plus the machine id, so guestname is
                                        // never empty.
                                        if (TextUtils.isEmpty(leavename)) {
                                            leavename = SDKCoreManager.getInstance().getUserName();
                                            if (TextUtils.isEmpty(leavename)) {
                                                leavename = "guest" + globalUtil.getMachineId();
                                            }

                                        }
                                        leaveJso.put("guestname", leavename);
                                        leaveJso.put("email", leaveemail);
                                        leaveJso.put("phone", leavephonenum);
                                        leaveJso.put("submittime", globalUtil.getTime_millis());
                                        leaveJso.put("start_page_url", "");
                                        leaveJso.put("start_page_titl", "");
                                        leaveJso.put("terminal", "Android App");
                                        leaveJso.put("ip","");

                                        // Passes the global forbidden value through with the
                                        // message.
                                        leaveJso.put("forbidden", GlobalUtilFactory.getGlobalUtil().forbidden);
                                        NSDKMsgUtils.getInstance().sendLeaveMsg(leaveJso.toString());

                                        // Logs the final payload as formatted JSON under the 留言-内容
                                        // tag.
                                        NLogger.t("留言-内容").json(leaveJso.toString());

                                        // The toast and finish run only after sendLeaveMsg
                                        // returns; an exception from any put or from the send
                                        // skips them and the page stays open.
                                        Toast.makeText(LeaveMsgActivity.this, "已留言", Toast.LENGTH_SHORT).show();
                                        finish();
                                    }
                                }
                            }
                        }
                    }

                } catch (Exception e) {
                    // Any failure while reading the fields or building the JSON is only printed,
                    // and the user sees no tip.
                    e.printStackTrace();
                }
            }
        });

        xnTimer = new XNTimer();

    }

    /**
     * Validates one row and returns true when submission may continue. A required row left blank
     * gets the setting's value as its hint in red and returns false. Otherwise the hint colour is
     * reset, and a non-empty value is format-checked for index 1 (phone) or 2 (email), showing the
     * setting's message as a toast on failure. Blank optional rows and filled rows at index 0 or 3
     * pass; a null EditText returns false.
     */
    private boolean checkToast(boolean needinput, EditText et, LeaveMessageBody leaveMessageBody, int type) {

        if (et == null) {
            return false;
        }

        String ettext = et.getText().toString().trim();

        if (needinput && TextUtils.isEmpty(ettext)) {
            // Reads the setting at the row index, so the list must hold an entry for every type
            // passed in.
            et.setHint(chatdata.leaveMsgSettingList.get(type).value);
            et.setHintTextColor(Color.RED);
            return false;
        } else {
            et.setHintTextColor(getResources().getColor(R.color.xn_sdk_hint));//去掉红色提示字体
            if (!TextUtils.isEmpty(ettext)) {

                if(2 == type && checkEmail(ettext)){//is email
                    setToastTips(chatdata.leaveMsgSettingList.get(type).message);
                    return false;
                }else if(1 == type && checkNumber(ettext)){
                    setToastTips(chatdata.leaveMsgSettingList.get(type).message);
                    return false;
                }
            }
        }

        return true;
    }


    /**
     * 留言功能设置
     *
     * @param chatData
     */
    private void setLeaveMsgBySettings(NConversationManager chatData) {

        // Without a manager nothing is configured: rows stay hidden and the notice keeps its
        // layout state.
        if (chatData == null) {
            return;
        }

        // A missing or empty list skips field setup but still falls through to the notice handling
        // below; otherwise the list must hold at least four entries, read by index 0 to 3.
        if (chatData.leaveMsgSettingList == null || chatData.leaveMsgSettingList.size() == 0) {

        } else {
            leave_flag = false;
            // Reads the field chatdata, which onCreate also passes in as chatData, so both refer
            // to the same manager here.
            if (chatdata.isAvailableLeavemsg) {
                // For each row: compute the required flag, set the hint as the setting's title
                // plus the required or optional suffix, then show or hide the row. The hint must
                // be set first because setLeaveMsgContentHeight chooses the icon from it.
                textNeedInput = checkIsNeedToInput(chatData.leaveMsgSettingList.get(0).required, chatData.leaveMsgSettingList.get(0).show);
                int textNeedInputshow = chatData.leaveMsgSettingList.get(0).show;
                if (textNeedInput) {
                    et_leavemsg1.setHint(chatData.leaveMsgSettingList.get(0).title + getResources().getString(R.string.xn_leavemesg_words_hint2));
                } else {
                    et_leavemsg1.setHint(chatData.leaveMsgSettingList.get(0).title + getResources().getString(R.string.xn_leavemesg_words_hint3));
                }
                setLeaveMsgContentHeight(rl_leavemsg1, et_leavemsg1, iv_leaveicon1, chatData.leaveMsgSettingList.get(0).required, chatData.leaveMsgSettingList.get(0).show);

                nameNeedInput = checkIsNeedToInput(chatData.leaveMsgSettingList.get(1).required, chatData.leaveMsgSettingList.get(1).show);
                int nameNeedInputshow = chatData.leaveMsgSettingList.get(1).show;
                if (nameNeedInput) {
                    et_leavemsg2.setHint(chatData.leaveMsgSettingList.get(1).title + getResources().getString(R.string.xn_leavemesg_words_hint2));
                } else {
                    et_leavemsg2.setHint(chatData.leaveMsgSettingList.get(1).title + getResources().getString(R.string.xn_leavemesg_words_hint3));
                }
                setLeaveMsgContentHeight(rl_leavemsg2, et_leavemsg2, iv_leaveicon2, chatData.leaveMsgSettingList.get(1).required, chatData.leaveMsgSettingList.get(1).show);
                phoneNeedInput = checkIsNeedToInput(chatData.leaveMsgSettingList.get(2).required, chatData.leaveMsgSettingList.get(2).show);
                int phoneNeedInputshow = chatData.leaveMsgSettingList.get(2).show;
                if (phoneNeedInput) {
                    et_leavemsg3.setHint(chatData.leaveMsgSettingList.get(2).title + getResources().getString(R.string.xn_leavemesg_words_hint2));
                } else {
                    et_leavemsg3.setHint(chatData.leaveMsgSettingList.get(2).title + getResources().getString(R.string.xn_leavemesg_words_hint3));
                }
                setLeaveMsgContentHeight(rl_leavemsg3, et_leavemsg3, iv_leaveicon3, chatData.leaveMsgSettingList.get(2).required, chatData.leaveMsgSettingList.get(2).show);


                emailNeedInput = checkIsNeedToInput(chatData.leaveMsgSettingList.get(3).required, chatData.leaveMsgSettingList.get(3).show);
                int emailNeedInputshow = chatData.leaveMsgSettingList.get(3).show;
                if (emailNeedInput) {
                    et_leavemsg4.setHint(chatData.leaveMsgSettingList.get(3).title + getResources().getString(R.string.xn_leavemesg_words_hint2));
                } else {
                    et_leavemsg4.setHint(chatData.leaveMsgSettingList.get(3).title + getResources().getString(R.string.xn_leavemesg_words_hint3));
                }

                setLeaveMsgContentHeight(rl_leavemsg4, et_leavemsg4, iv_leaveicon4, chatData.leaveMsgSettingList.get(3).required, chatData.leaveMsgSettingList.get(3).show);
                // With every row hidden there is nothing to fill in, so the submit button is
                // hidden as well.
                if (textNeedInputshow == 0 && nameNeedInputshow == 0 && phoneNeedInputshow == 0 && emailNeedInputshow == 0) {
                    tv_submit.setVisibility(View.GONE);
                } else {
                    tv_submit.setVisibility(View.VISIBLE);
                }
            } else { //不能留言的隐藏
                // Passing show 0 hides every row whatever its setting says.
                setLeaveMsgContentHeight(rl_leavemsg1, et_leavemsg1, iv_leaveicon1, chatData.leaveMsgSettingList.get(0).required, 0);
                setLeaveMsgContentHeight(rl_leavemsg2, et_leavemsg2, iv_leaveicon2, chatData.leaveMsgSettingList.get(1).required, 0);
                setLeaveMsgContentHeight(rl_leavemsg3, et_leavemsg3, iv_leaveicon3, chatData.leaveMsgSettingList.get(2).required, 0);
                setLeaveMsgContentHeight(rl_leavemsg4, et_leavemsg4, iv_leaveicon4, chatData.leaveMsgSettingList.get(3).required, 0);
                tv_submit.setVisibility(View.GONE);
            }
        }


        // The notice appears only when isNotice is 1; the global leaveMsgNotice text takes
        // priority over the manager's noticeContent.
        if (chatData.isNotice == 1) {
            setLeaveMsgView(ll_notice, 1, 1);
            if (!TextUtils.isEmpty(GlobalUtilFactory.getGlobalUtil().leaveMsgNotice)) {
                tv_notice.setText(GlobalUtilFactory.getGlobalUtil().leaveMsgNotice);
            } else {
                tv_notice.setText(chatData.noticeContent);
            }
        } else {
            ll_notice.setVisibility(View.GONE);
        }


        // The line count is known only after layout, so it is read in a one-shot global layout
        // listener.
        ViewTreeObserver vto1 = tv_notice.getViewTreeObserver();
//监听textView是否显示完全
        vto1.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                tvContentHeight = tv_notice.getLineCount();

                // Removing the listener keeps later layouts, such as those caused by the expand
                // toggle, from clamping the text back to three lines.
                tv_notice.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                // Example: a notice that wraps to five lines shows the toggle and is cut to three
                // lines with an end ellipsis; three or fewer lines leave the toggle untouched.
                if (tvContentHeight > 3) {//超过三行
                    rl_noticemore.setVisibility(View.VISIBLE);
                    tv_notice.setMaxLines(3);//显示的最大行数
                }
            }
        });
    }


    /**
     * Shows the row when show is 1 and hides it otherwise. For a shown row, the icon comes from
     * the first resource string (name, email, phone, then message) found in the trimmed hint, so a
     * title containing none of them keeps the layout's icon. A null EditText leaves the row
     * unchanged.
     */
    private void setLeaveMsgContentHeight(LinearLayout rl, EditText et, ImageView iv_leaveicon, int required, int show) {
        if (et != null) {
            if (show == 1) {
                rl.setVisibility(View.VISIBLE);

                if (!TextUtils.isEmpty(et.getHint())) {
                    if (et.getHint().toString().trim().contains(getResources().getString(R.string.xn_leavemesg_name_hint))) {
                        iv_leaveicon.setImageResource(R.drawable.nt_leavemsg_icon_name);
                    } else if (et.getHint().toString().trim().contains(getResources().getString(R.string.xn_leavemesg_email_hint))) {
                        iv_leaveicon.setImageResource(R.drawable.nt_leavemsg_icon_email);
                    } else if (et.getHint().toString().trim().contains(getResources().getString(R.string.xn_leavemesg_tel_hint))) {
                        iv_leaveicon.setImageResource(R.drawable.nt_leavemsg_icon_phoneno);
                    } else if (et.getHint().toString().trim().contains(getResources().getString(R.string.xn_leave_message))) {
                        iv_leaveicon.setImageResource(R.drawable.nt_leavemsg_icon_leavecontent);
                    }
                }
            } else {
                rl.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sets the view VISIBLE when show is 1 and GONE for any other value; a null view is ignored.
     */
    private void setLeaveMsgView(View et, int required, int show) {
        if (et != null) {
            if (show == 1) {
                et.setVisibility(View.VISIBLE);
            } else {
                et.setVisibility(View.GONE);
            }
        }
    }


    /**
     * 输入框输入事件 监听，过滤非法字符并弹出提示
     */
    TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            // Each text change hands the filter to xnTimer with a 700 delay value instead of
            // running it immediately.
            xnTimer.doLastTimeEnd(700, new XNTimer.OnTimeEndListener() {
                @Override
                public void onTimeEnd() {
                    String editable = et_leavemsg1.getText().toString();
                    String str = stringFilter(editable);
                    // Rewrites only when characters were removed; setText fires this watcher
                    // again, but the filtered text passes through unchanged, so it does not loop.
                    if (!editable.equals(str)) {
                        et_leavemsg1.setText(str);
                        // Places the cursor after the last character of the filtered text so
                        // typing continues at the end.
                        et_leavemsg1.setSelection(str.length());
                        Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.xn_tt_leavemsgtip_righttext), Toast.LENGTH_SHORT);
                        // The toast sits at the top edge, offset downward by half the screen
                        // height.
                        toast.setGravity(Gravity.TOP, 0, height / 2);
                        toast.show();
                    }
                }
            });
        }

        @Override
        public void afterTextChanged(Editable editable) {
        }
    };

    /**
     * 过滤非法字符
     *
     * @param str
     * @return
     * @throws PatternSyntaxException
     */
    private String stringFilter(String str) throws PatternSyntaxException {
        // Negated class: every character outside letters, digits, the CJK ideograph range,
        // whitespace and the listed punctuation is removed. Example: "hi#5!" becomes "hi5",
        // because # and the ASCII ! fall outside the class while the full-width ！ is inside it.
        String regEx = "[^a-zA-Z0-9\u4E00-\u9FA5\\s* fnrtv，,。？：；‘’！“”'＇．—……、@.]";//允许的字符范围

        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(str);
        return m.replaceAll("");
    }


    /**
     * 留言内容输入事件 监听，当用户输入超出最大值 弹出提示并赋值最大值
     */
    TextWatcher mContextWatcher = new TextWatcher() {
        // Holds the latest text from onTextChanged; afterTextChanged measures its length.
        private CharSequence temp;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            temp = s;
        }

        @Override
        public void afterTextChanged(Editable s) {
            int limited = 200 ;
            try{
                // Example: pasting until the text reaches 230 characters with the cursor at 230
                // keeps the first 200 and moves the cursor to 200; a cursor at 50 stays at 50.
                // setText re-enters this watcher, but the new length of 200 is not over the limit,
                // so it stops there.
                if (temp.length() > limited) {
                    Toast.makeText(getApplicationContext(),
                            getResources().getString(R.string.xn_inputvaluatuion_maxsize),
                            Toast.LENGTH_SHORT).show();
                    int selEndIndex = Selection.getSelectionEnd(s);
                    String newStr = s.toString().substring(0, limited);
                    et_leavemsg4.setText(newStr);
                    Editable newEdit = et_leavemsg4.getText();
                    int newLen = newEdit.length();
                    if (selEndIndex > newLen) {
                        selEndIndex = newEdit.length();
                    }

                    Selection.setSelection(newEdit, selEndIndex);

                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    };


    /**
     * 判断该项目是否必填  初始化信息时根据该判断设置
     *
     * @param required
     * @param show
     * @return
     */
    private boolean checkIsNeedToInput(int required, int show) {

        // True only for show 1 with required 1; for example, required 1 with show 0 gives false,
        // so a hidden row never blocks submission.
        if (show == 1) {
            if (required == 1) {//显示 且 必填
                return true;
            } else { //显示 但 非必填
                return false;
            }
        } else { //不显示 设置不必填
            return false;
        }

    }


    /**
     * 展现留言Tips
     *
     * @param tipstr
     */
    private void setToastTips(String tipstr) {
        // Builds a fresh ToastUtils for each tip and shows the text against this activity.
        ToastUtils mToastUtils = new ToastUtils();
        mToastUtils.showToast(this, tipstr);
    }


    /**
     * 判断收集的手机号码是否是手机号，不是手机号时返回true
     *
     * @param leavephonenum
     */
    private boolean checkNumber(String leavephonenum) {
        // Example: "13800138000" matches, so the method returns false; "2380013800" or any number
        // without exactly eleven digits returns true, and so does an empty string.
        String telRegex = "^1[0-9]{10}$";
        return !leavephonenum.matches(telRegex);
    }

    /**
     * 判断收集的邮箱是否是邮箱，不是邮箱时返回true
     *
     * @param leaveemail
     */
    private boolean checkEmail(String leaveemail) {
        String emailRegex = "\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*";
        return !leaveemail.matches(emailRegex);
    }

}
