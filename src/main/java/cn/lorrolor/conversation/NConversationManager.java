package cn.lorrolor.conversation;

import android.text.TextUtils;

import cn.lorrolor.conversation.cManager.ConversationInfo;
import cn.lorrolor.conversation.cManager.WaiterInfo;
import cn.lorrolor.conversation.msgutil.LeaveMsgSettingBody;
import cn.lorrolor.settings.EvaluateInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Shared conversation state and agent settings. The fixed serialVersionUID lets serialized copies
 * still load after fields are added; renaming, removing or retyping a field can break that.
 */
public class NConversationManager implements Serializable {

    private static final long serialVersionUID = 9029265721178841898L;
    public String toUser;//会话的目标ID
    public String templateid;//接待组Id
    public String siteId;//站点id
    public String goodsId;//产品id
    public String sellerId;//客服Id
    /**
     * Boxed, so it stays null until setUnReadNewMsg supplies a time.
     */
    public Long newMsgTime;
    public String newMsgId;//新消息ID
    public int visitor_chatStatus;//聊天状态
    public String enterpriseName;//企业名称
    public String enterpriseLogo;//企业logo
    public String leaveContentValueTips;//输入框默认提示语
    public String noticeContent; // 访客欢迎语
    public int leaveuseable;//是否允许留言
    /**
     * volatile so a write on one thread is seen on others; it does not make read-then-write
     * updates atomic.
     */
    public volatile boolean isTouchVoice;//判断是否是语音输入 true 是语音输入

    private boolean isOpenedChatWindow;//判断聊天窗口是否打开的标志

    private Map<String, String> targetId2RequestIdMap = new HashMap<>();

    public void setChatWindowStatus(boolean isOpen) {
        isOpenedChatWindow = isOpen;
    }

    public boolean getChatWindowStatus() {
        return isOpenedChatWindow;
    }

    /**
     * 会话列表，key是chatId，value是会话实体
     */
    public Map<String,ConversationInfo> conversationInfoMap = new ConcurrentHashMap<>();

    public int isNotice; //是否自动弹出留言界面  0 弹出 1 不弹出
    public boolean isAvailableLeavemsg =true; //当前接待组按照分流规则，是否可留言
    //客服设置信息
    public int leaveMsgPlan=0;//留言方案
    public String leaveMsgURL="";//离线页面字符串
    /**
     * The enable_* switches below start at 1, so each feature counts as on until something sets it
     * to 0.
     */
    public int enable_evaluate = 1;//是否开启评价功能
    public int enable_picture = 1;   //是否开启图片功能
    public int enable_face = 1;// 是否开启表情功能
    public int enable_voiceInfo = 1; //是否开启语音功能
    public int enable_smallVideo = 1; //是否开启小视频功能
    public int common_problems = 1; //是否开启常见问题
    public int enable_staffservice = 1; //智能客服开关 0 关闭  1打开
    public int enable_voice_recognition = 1; //语音识别 0 关闭  1打开
    public int voice_recognition_position = 1; //语音识别按钮显示位置 0 输入框内部，1 输入框外部
    public int enable_input_guide = 1; //输入引导 0 关闭  1打开
    public int newconver = 1; //是否允许继续开启新的会话 0 不允许 1 允许
    public String settingicon = null;
    public String kfid = null;
    public String kfname = null;         //用户名
    /**
     * 客服状态；
     *
     */
    public int kefustatus = -1;
    public boolean chatWindowOpen = false; //是否打开排队窗口
    public int unReadMsgNum = 0;//未读消息数
    public int autoconnect = 1;//是否自动接入
    /**
     * Starts as null, as does evaluateInfos, so readers must check for null; waiterList starts
     * empty instead.
     */
    public List<LeaveMsgSettingBody> leaveMsgSettingList = null;//留言设置项
    public int comeToChatWindowNum= 0 ;//访客点击了返回按钮的次数
    public boolean isOpenCamera = true ;//开启摄像头
    public boolean isReversalCamra = true ;//是否前置摄像头
    public boolean isOpenMicrophone = true  ;//开启麦克风
    public ArrayList<EvaluateInfo> evaluateInfos = null ;
    // 模板名称
    public String templateName = "";
    public String waiterSignature="";//坐席签名
    public String waiterIconUrl="";//坐席头像
    public String waiterId = "";//接待会话的客服ID
    public String waitername = "";//坐席名称
    public int waiterType = 1;   //1:网页  2:微信
    //当前接待组的坐席列表
    public List<WaiterInfo> waiterList = new ArrayList<WaiterInfo>();
    //是否正在排队
    public volatile boolean isQueuing = false;

    /**
     * A null or empty key is stored under the literal "templateId"; the getter makes the same
     * substitution, so change both together.
     */
    public void putTargetId2RequestIdMap(String key, String value) {
        if (TextUtils.isEmpty(key)) {
            key = "templateId";
        }
        targetId2RequestIdMap.put(key, value);
    }

    public String getTargetId2RequestIdMap(String templateId) {
        if (TextUtils.isEmpty(templateId)) {
            templateId = "templateId";
        }
        return targetId2RequestIdMap.get(templateId);
    }

    /**
     * Returns the text before the last underscore, e.g. "g_101_7" gives "g_101"; null or empty
     * input gives "".
     */
    public String getTemplateIdByConverId(String converId){
        if(TextUtils.isEmpty(converId)){
            return "";
        }
        int index = converId.lastIndexOf("_");
        return converId.substring(0, index);
    }
    /**
     * 根据chatId获取ConversationInfo，不存在时新建并加入会话列表
     * @param chatId
     * @return
     */
    public ConversationInfo getConversationInfo(String chatId){
        ConversationInfo info = conversationInfoMap.get(chatId);
        if(info==null){
            info = new ConversationInfo();
            conversationInfoMap.put(chatId, info);
        }
        return info;
    }
    /**
     * 设置未读新消息
     */
    public void setUnReadNewMsg(String messageId,Long messageTime){
        newMsgId = messageId;
        newMsgTime = messageTime;
    }
}
