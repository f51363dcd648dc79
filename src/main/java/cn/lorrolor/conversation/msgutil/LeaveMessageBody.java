package cn.lorrolor.conversation.msgutil;

/**
 * 留言表单数据
 * <p>
 * LeaveMsgActivity creates one and hands it along its checks without reading or writing a member,
 * so none is declared.
 */
public class LeaveMessageBody {
}
