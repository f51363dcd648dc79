/*
 * Serializable record for one chat message, holding type codes, text, sender and receiver, image
 * and video paths and URLs, send progress and hyperlink fields, all as public mutable fields. The
 * string constants tag message kinds, while msgType, superMsgType and systemType are plain ints.
 * Identity comes from msgID through equals, and toString dumps most fields for logging.
 */
package cn.lorrolor.utils.entity;

import cn.lorrolor.chatuicore.NSDKMsgUtils;

import java.io.Serializable;

/**
 * 消息内容类
 */
public class NMsg implements Serializable {
	public static final String type_queue = "queen";
	public static final String type_serverfailed = "serverfailed";
	public static final String type_conversation_sum = "conversationsum";
	public static final String type_logo = "logo";
	public static final String type_offline = "offline";
	public static final String type_goodsInfo = "goodsinfo";
	public static final String type_evaluate = "evaluate";
	public static final String type_msg_predict = "msgPredict";//输入预测
	public static final String type_conversationTerminate = "conversationTerminate";//会话终止
	public static final String type_history_tip = "historytip";
	public static final String type_swiftToRobot = "swiftToRobot";//转机器人
	public static final String type_swiftToRobotFailed = "swiftTRobotFailed";//转机器人失败
	// 消息类型
	public int msgType;
	//子消息类型
	public int superMsgType;
	// system类型消息子类型
	public int systemType;
	// 消息时间
	public long msgTime;

	// 消息内容
	public String msgContent;

  //发送消息 创建唯一id
	public String msgID;
	public int sendStatus = 0;



	/** ********* 接收消息字段 ****** */
	// 是否是最新消息
	public boolean isNewMsg = false;
	// 消息来自
	public String fromUser = NSDKMsgUtils.getInstance().getNtid();
	// 消息发往
	public String toUser;
	public String converID;
	// 用户图标
	public String userIcon;
	// 用户名字
	public String userName;

	// 图片名字
	public String picName;
	public String baseName;
	public String extension;
	// 小图片自身存储路径
	public String thumbPath;
	//图片自身存储路径
	public String filePath;
	// 原图url
	public String sourceUrl;
	// 图片url
	public String thumbUrl;
	// 图片自身存储路径
	public String picPath;
	// 视频自身存储路径
	public String videoPath;
	// 视频原url
	public String videoUrl;
	//视频时长
	public float duration;
	public int isemotion;
	/** ********* 接收消息字段 ****** */
	public String filesize;

	/** 发送消息 */
	public int sys = -1;
	public int progress;

	public String hypertext;
	public String hyperhtml;
	public String hyperurl;

	//用于消息提示分段 --显示分隔符
	public int position;
	public boolean isPicText = false;

	/**
	 * Setting msgID here makes the message comparable by id; with the no-argument constructor
	 * equals falls back to identity until msgID is assigned.
	 */
	public NMsg(String msgID) {
		super();
		this.msgID = msgID;
	}

	public NMsg() {
		super();
	}

	@Override
	public String toString() {
		// Lists most fields in a fixed order but leaves out fromUser, userName, userIcon,
		// isNewMsg, progress and isPicText.
		StringBuilder builder = new StringBuilder();
		builder.append("NMsg [msgType=");
		builder.append(msgType);
		builder.append(", superMsgType=");
		builder.append(superMsgType);
		builder.append(", systemType=");
		builder.append(systemType);
		builder.append(", msgTime=");
		builder.append(msgTime);
		builder.append(", msgContent=");
		builder.append(msgContent);
		builder.append(", picName=");
		builder.append(picName);
		builder.append(", baseName=");
		builder.append(baseName);
		builder.append(", thumbPath=");
		builder.append(thumbPath);
		builder.append(", filePath=");
		builder.append(filePath);
		builder.append(", sourceUrl=");
		builder.append(sourceUrl);
		builder.append(", thumbUrl=");
		builder.append(thumbUrl);
		builder.append(", picPath=");
		builder.append(picPath);
		builder.append(", videoPath=");
		builder.append(videoPath);
		builder.append(", videoUrl=");
		builder.append(videoUrl);
		builder.append(", duration=");
		builder.append(duration);
		builder.append(", isemotion=");
		builder.append(isemotion);
		builder.append(", filesize=");
		builder.append(filesize);
		builder.append(", msgID=");
		builder.append(msgID);
		builder.append(", converID=");
		builder.append(converID);
		builder.append(", toUser=");
		builder.append(toUser);
		builder.append(", extension=");
		builder.append(extension);
		builder.append(", sendStatus=");
		builder.append(sendStatus);
		builder.append(", sys=");
		builder.append(sys);
		builder.append(", hypertext=");
		builder.append(hypertext);
		builder.append(", hyperhtml=");
		builder.append(hyperhtml);
		builder.append(", hyperurl=");
		builder.append(hyperurl);
		builder.append(", position=");
		builder.append(position);
		builder.append("]");
		return builder.toString();
	}

	/**
	 * Equality is by msgID alone; an NMsg whose msgID is null is equal only to itself.
	 * hashCode is not overridden, so hashed collections do not follow this equality.
	 */
	@Override
	public boolean equals(Object other) {
		// Only this object's msgID is null-checked; when the other NMsg has a null msgID,
		// String.equals returns false.
		if (other instanceof NMsg && this.msgID != null) {
			return this.msgID.equals(((NMsg) other).msgID);
		} else {
			return super.equals(other);
		}
	}


}
