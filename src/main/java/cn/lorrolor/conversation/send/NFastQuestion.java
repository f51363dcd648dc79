package cn.lorrolor.conversation.send;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * 常见问题请求参数
 * <p>
 * getParam() is the query after "fastQuestion?"; the caller appends "&templateid=" itself when a
 * template id is given, so it is not repeated here.
 */
public class NFastQuestion {
    /** 站点id */
    String siteid;
    /** 接待组id */
    String templateid;
    /** 问题类型 */
    String etype;

    public NFastQuestion(String siteId, String templateid, String eType) {
        this.siteid = siteId;
        this.templateid = templateid;
        this.etype = eType;
    }

    public String getParam() {
        // Both values are URL-encoded and null becomes empty. For example, siteid "a b" with etype
        // null gives "siteid=a+b&etype=".
        return "siteid=" + encode(siteid) + "&etype=" + encode(etype);
    }

    private static String encode(String value) {
        if (value == null) {
            return "";
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform supports UTF-8, so this fallback to the raw value is not
            // expected to run.
            return value;
        }
    }
}
