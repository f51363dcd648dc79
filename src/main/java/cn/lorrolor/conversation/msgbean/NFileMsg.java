/*
 * Builds a small JSON string with url, name and size keys through NJSONObject, which leaves out
 * null or empty values, and returns an empty string if building fails.
 */
package cn.lorrolor.conversation.msgbean;

import cn.lorrolor.conversation.msgutil.NJSONObject;

public class NFileMsg {
    public String createFileMsg(String url, String filename,String size) {
        String filemsg = "";
        try {
            NJSONObject jso = new NJSONObject();
            jso.put("url",url);
            jso.put("name",filename);
            jso.put("size",size);
            filemsg = jso.toString();
            return filemsg;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return filemsg;
    }
}
