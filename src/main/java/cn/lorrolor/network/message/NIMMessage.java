/*
 * Mutable bean for one IM message. It holds a header of id, type, sender, receiver and their
 * connection ids, plus fields that only some types use: subType, versionid, contentString,
 * targetid, validtime, expire and content. MessageCreater fills and reads it when converting to
 * and from protobuf and JSON. The bean has no logic or checks of its own.
 */
package cn.lorrolor.network.message;

public class NIMMessage {
	/**
	 * Protected, unlike the other fields, so subclasses and this package can set it directly.
	 */
	protected long versionid;
	/**
	 * 消息id
	 */
	private String messageid;
	/**
	 * 消息类型
	 */
	private int type;

	/**
	 * 子消息类型
	 */
	private int subType;
	/**
	 * 消息发送者
	 */
	private String fromUser;
	/**
	 * 发送者连接id
	 */
	private String fromConversation;
	/**
	 * 接收者
	 */
	private String toUser;
	/**
	 * 接收者连接id
	 */
	private String toConversation;
	/**
	 * 消息内容-文档信息
	 */
	private String contentString;
	/**
	 * 指令目标id
	 */
	private String targetid;
	/**
	 * 生命周期
	 */
	private long validtime;
	/**
	 * 超时时间
	 */
	private long expire;
	/**
	 * 消息内容
	 */
	private String content;

	/**
	 * MessageCreater maps this to the type field of the order, document or result sub-message,
	 * while type selects which sub-message is used.
	 */
	public int getSubType() {
		return subType;
	}

	public void setSubType(int subType) {
		this.subType = subType;
	}

	public long getVersionid() {
		return versionid;
	}

	public void setVersionid(long versionid) {
		this.versionid = versionid;
	}

	public String getMessageid() {
		return messageid;
	}

	/**
	 * messageToProbuf overwrites this for handshake, keepalive and disconnect messages.
	 */
	public void setMessageid(String messageid) {
		this.messageid = messageid;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getFromUser() {
		return fromUser;
	}

	public void setFromUser(String fromUser) {
		this.fromUser = fromUser;
	}

	public String getFromConversation() {
		return fromConversation;
	}

	public void setFromConversation(String fromConversation) {
		this.fromConversation = fromConversation;
	}

	public String getToConversation() {
		return toConversation;
	}

	public void setToConversation(String toConversation) {
		this.toConversation = toConversation;
	}

	public String getToUser() {
		return toUser;
	}

	public void setToUser(String toUser) {
		this.toUser = toUser;
	}

	public String getContentString() {
		return contentString;
	}

	public void setContentString(String contentString) {
		this.contentString = contentString;
	}

	public String getTargetid() {
		return targetid;
	}

	public void setTargetid(String targetid) {
		this.targetid = targetid;
	}

	public long getValidtime() {
		return validtime;
	}

	public void setValidtime(long validtime) {
		this.validtime = validtime;
	}

	public long getExpire() {
		return expire;
	}

	public void setExpire(long expire) {
		this.expire = expire;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	/**
	 * Quotes the string fields and prints null ones as null; content and contentString appear in
	 * full.
	 */
	@Override
	public String toString() {
		return "NIMMessage{" +
				"versionid=" + versionid +
				", messageid='" + messageid + '\'' +
				", type=" + type +
				", subType=" + subType +
				", fromUser='" + fromUser + '\'' +
				", fromConversation='" + fromConversation + '\'' +
				", toUser='" + toUser + '\'' +
				", toConversation='" + toConversation + '\'' +
				", contentString='" + contentString + '\'' +
				", targetid='" + targetid + '\'' +
				", validtime=" + validtime +
				", expire=" + expire +
				", content='" + content + '\'' +
				'}';
	}
}
