/*
 * Passes text content through unchanged, and turns null or empty input into an empty string.
 */
package cn.lorrolor.conversation.msgbean;

import android.text.TextUtils;

public class NTextMsg {
    public String createTextMsg(String contentstr) {
        String textmsg = "";
        if(TextUtils.isEmpty(contentstr)){
            return textmsg;
        }
        return contentstr;
    }
}
