/*
 * Holder keyed by an int type, one of the CHAT_ codes, with an optional path and a list of payload
 * objects.
 */
package cn.lorrolor.utils.entity;

import java.util.ArrayList;

public class ObMsgBean {
	 public  static  int CHAT_ADAPTER = 100;
	 public  static  int CHAT_AVATAR = 101;
	 public  static  int CHAT_BUBBLE = 102;
	 public  static  int CHAT_VIDEO = 103;
	 public  static  int CHAT_VIDEO_TIME = 107;
	 public  static  int CHAT_VOICE_RECO = 104;
	 public  static  int CHAT_ROBOT_CHANGE = 105;
	 public  static  int CHAT_PHOTO_CHANGE = 106;
	int type;
	String path;
	private ArrayList<Object> list = new ArrayList<Object>();

	public int getType() {
		return type;
	}
	public void setType(int type) {
		// Clears the list before storing the new type, so setType must come before the setMsg
		// calls or their objects are lost; getMsg returns the live list.
		cleanData();
		this.type = type;
	}
	private void cleanData(){
		type = 0;
		list.clear();
	}
	public String getPath() {
		return path;
	}
	public void setPath(String path) {
		this.path = path;
	}
	public void setMsg(Object obj){
		list.add(obj);
	}
	public ArrayList<Object> getMsg() {
		return list;
	}
}
