/*
 * Holds string constants that name the app's functional areas as labels for log output. They range
 * from the conversation list and chat settings to login, message storage, sending, receiving and
 * teardown. The class has only public static final fields and no behaviour.
 */
package cn.lorrolor.network.imInf.utils.NLogger;

/**
*log库功能code.
*/
public class NLoggerCode {
	
	//会话列表
	public static final String CONVERLIST = "会话列表";
	//聊天设置
	public static final String CHATSETTING = "聊窗设置";
	// 评价设置
	public static final String EVALUATE = "评价设置";
	// 留言
	public static final String LEAVE = "留言";

	// 商品详情
	public static final String GOODS = "商品详情";

	// 视频
	public static final String VIDEO = "视频";

	// 声网
	public static final String AGORA = "声网";

	// 轨迹
	public static final String TRAIL = "轨迹";

	// 账号中心
	public static final String ACCOUNT = "账号中心";
	//log打印时间矫正
	public static final String FIXTIME = "时间矫正";
	
	/**
	 * Label for customer-service agent status.
	 */
	public static final String KFSTATUS = "客服状态";

	
	/**
	 * Label for customer-service agent name.
	 */
	public static final String KFNAME = "客服名字";
	

	/**
	 * Label for the server address.
	 */
	public static final String SERVERURL = "服务器地址";
	//SDK初始化
	public static final String SDKINIT = "sdk初始化";
	//接待组列表
	public static final String SETTINGSLIST = "接待组列表";
	//加入会话
	public static final String INPUTCONVER = "加入会话";
	//离开会话
	public static final String LEAVECONVER = "离开会话";
	//请求客服
	public static final String REQUESTKF = "请求客服";
	//输入框下面的提示引导
	public static final String INPUTGUIDE = "输入引导";
	//登陆不同环节的log
	public static final String LOGIN = "登录";
	//后台网络逻辑
	public static final String BACKGROUND = "后台逻辑";
	//推送
	public static final String PUSH = "推送";
	//图片
	public static final String PICTURE = "图片";
	//语音
	public static final String VOICE = "语音";
	
	//储存消息
	public static final String STOREMSG = "存消息";
	//取消息
	public static final String GETMSG = "取消息";
	
	//发送消息
	public static final String SENDMSG = "发送消息";
	//发送消息-协同会话
	public static final String SENDAssociateMSG = "发送消息-协同会话";
	//发送消息-留言
	public static final String SENDLEAVE = "发送消息-留言";
	//消息 回执
	public static final String SENDSTATUS = "消息回执";
	
	
	//接收消息
	public static final String RECEIVECORE = "接收消息core层";
	//接收消息接口
	public static final String RECEIVE5001 = "接收消息ui层-5001";
	/**
	 * UI-layer receive labels that differ only in their numeric suffix.
	 */
	public static final String RECEIVE5003 = "接收消息ui层-5003";
	public static final String RECEIVE5004 = "接收消息ui层-5004";
	public static final String RECEIVE5006 = "接收消息ui层-5006";
	public static final String RECEIVE5007 = "接收消息ui层-5007";
	public static final String RECEIVE5026 = "接收消息ui层-5026";
	public static final String RECEIVE5031 = "接收消息ui层-5031";
	
	public static final String RECEIVE6021 = "接收消息ui层-6201";
	/**
	 * Label for UI-layer receipt of system messages.
	 */
	public static final String RECEIVESYS = "接收消息ui层-系统消息";
	//转人工
	public static final String SWITCH = "发送消息-转人工";
	//接收到消息去重
	public static final String REMOVESAME = "去重";
	/**
	 * Label for UI refresh.
	 */
	public static final String REFRESHUI = "UI刷新";
	
	/**
	 * Label for the company-logo part of chat settings.
	 */
	public static final String LOGO = "聊窗设置-企业logo";
	
	//历史消息
	public static final String HISYORY = "历史消息";
	//超媒体
	public static final String HYPERMSG = "超媒体";
	//未读消息
	public static final String UNREADMSG = "未读消息";
	//输入面板
	public static final String CHAT_OPERATOR = "输入面板";
	//销毁
	public static final String DESTORY = "销毁";
}
