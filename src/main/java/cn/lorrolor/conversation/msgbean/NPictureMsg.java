/*
 * Holds picture message fields and builds a picture message as a JSON string from the arguments of
 * createPicMsg.
 */
package cn.lorrolor.conversation.msgbean;

import org.json.JSONObject;

public class NPictureMsg {
    public String picturetype;
    public int isemotion;
    public String picturesource;
    public String picturethumb;
    public String picturethumblocal;
    public String picturelocal;
    public String basemessage;
    public String picturename;
    public String filesize;

    public String createPicMsg(String url, String sourceurl,String picturename,String filesize) {
        String pictureMsg = "";
        try {
            JSONObject jso = new JSONObject();
            // A plain JSONObject is used here, so an empty string argument is still written under
            // its key; any exception leaves the empty result.
            jso.put("url",url);
            jso.put("sourceurl",sourceurl);
            jso.put("name",picturename);
            jso.put("size",filesize);
            pictureMsg = jso.toString();
            return pictureMsg;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pictureMsg;
    }

}
