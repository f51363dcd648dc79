/*
 * Integer method codes that tag socket messages, grouped by leading digit: 2xxx user requests,
 * 3xxx conversation and stream-media requests, 4002 a pending-conversation request, 5xxx
 * conversation notifications, and 6xxx admin, pending, system and stream-media notifications. The
 * fields are public static but not final, so they are not compile-time constants: they cannot be
 * switch case labels, and an assignment anywhere changes the value for every reader. No two fields
 * share a value, so each code maps back to exactly one name.
 */
package cn.lorrolor.conversation.msgutil;

/**
 * Socket 消息状态码
 *
 */

public class NMsgCode {

    /**
     * 用户请求
     */
    public static int remoteGetUser = 2001; //获取用户信息
    public static int remoteChangeUserStatus = 2002; //改变用户状态


    /**
     * 会话请求
     */
    public static int remoteGetUserHistoryConversions = 3000; //取用户会话历史列表
    public static int remoteGetUserConversation = 3001; //获取用户当前会话列表
    public static int remoteGetConversationInfo = 3002;
    public static int remoteRequestChat = 3003; //请求会话
    public static int remoteJoinConversation = 3004; // 加入会话
    public static int remoteEnterConversation = 3005; //进入会话
    public static int remoteSendMessage = 3006; //发送消息
    public static int remoteLeaveConversation = 3007; //离开会话
    public static int remoteExitConversation = 3008; //退出会话
    public static int remoteGetEvaluationInfo = 3009; //获取评价信息
    /**
     * 3106 is listed among the 300x codes but lies in the 31xx range with 3101 and 3102 below;
     * declaration order has no effect on the values.
     */
    public static int remoteRobotSwitchArtificial = 3106;//机器人切换人工
    public static int remoteTerminateConversation = 3012; //终止会话
    public static int remoteAddConversationMember = 3013; //添加会话成员
    public static int remoteRemoveConversationMember = 3014;
    public static int remoteCommitConclusionResult = 3015;
    public static int remoteOnPredictMessage = 3016;//预测消息
    public static int remoteDisableSendMsg = 3017; // 禁用消息
    public static int remoteExitQueue = 3018; // 取消排队
    public static int remoteInviteEvaluationConverstion = 3203; // 客服发起邀请评价
    public static int remoteEvaluationConverstion = 3204; // 用户主动评价


    /**
     * Declared out of numeric order (3202 after 3204); any new code must differ from every other
     * field, or two message kinds become indistinguishable.
     */
    public static int remoteSummaryConversation = 3202; //摘要会话
    public static int remoteConversationCooperate = 3101; //发起会话协作
    public static int remoteConversationCooperateResult = 3102; //会话协作结果


    /**
     * 流媒体请求
     */
    public static int remoteStreamMedia = 3301; //request流媒体
    public static int remoteCallBackStreamMedia = 3302; //request流媒体回调
    public static int remoteLeaveStreamMedia = 3303; //执行离开流媒体
    public static int remoteGetStreamMedia = 3304; //获取流媒体


    /**
     * 4002 is the only 4xxx code; the pending-conversation notification uses 6002, not a 5xxx
     * code.
     */
    public static int remoteGetPendingConversation = 4002; //请求会话加入


    /**
     * 通知
     */
    public static int remoteNotifyConversationList = 5000; //获取用户当前会话列表
    /**
     * Notification codes run 5000 to 5010 without gaps; those below skip to 5020, 5021, 5026 and
     * 5031.
     */
    public static int remoteNotifyConversationInformation = 5001; //会话信息
    public static int remoteNotifyUserHistoryConversations = 5002; //获取用户历史会话列表
    public static int remoteNotifySendMessage = 5003; //发送消息通知
    public static int remoteNotifyOnPredictMessage = 5004; // 预测消息
    public static int remoteNotifyEvaluationInfo = 5005; // 评价信息
    public static int remoteNotifyConversationMemberInfo = 5006; //会话成员信息
    public static int remoteNotifyConversationTerminated = 5007; // 会话中断
    public static int remoteNotifyUserInformation = 5008; //用户信息
    public static int remoteNotifyNotification = 5009; // 通知
    public static int remoteNotifyQueueInformation = 5010; //排队信息


    public static int remoteNotifyCooperate = 5020; //会话协作发起通知
    public static int remoteNotifyCooperateResult = 5021; // 会话协作结果通知
    public static int remoteNotifyRobotSwitchArtiFail = 5026;//人工接入失败
    public static int remoteNotifyInviteConversationEvaluation = 5031;


    /**
     * 管理员信息
     */
    public static int remoteNotifyGetGroupListResult = 6000;
    public static int remoteNotifyGetGroupUsersResult = 6001;

    /**
     * 系统信息
     */
    public static int remoteNotifySystemMessage = 6201;


    /**
     * 会话请求
     */
    public static int remoteNotifyPendingConversation = 6002; //会话请求通知


    /**
     * 流媒体通知
     */
    public static int remoteNotifyStreamMedia = 6301; //流媒体请求
    /**
     * By name, 6301 to 6303 match the last digit of 3301 to 3303, while get is 3304 on the request
     * side and 6305 here, with 6304 used for stop.
     */
    public static int remoteNotifyCallBackStreamMedia = 6302; //执行流媒体回调
    public static int remoteNotifyLeaveStreamMedia = 6303; //执行离开流媒体
    public static int remoteNotifyStopStreamMedia = 6304;// 终止流媒体
    public static int remoteNotifyGetStreamMedia = 6305; //获取流媒体


}
