/*
 * Holds a received user-profile change notification as a JSON object and returns it as a JSON
 * string; the public fields start at null or -1 and nothing in this class assigns them.
 */
package cn.lorrolor.conversation.receive;

import org.json.JSONObject;

/**
 * 功能描述： 接收用户信息资料改变的通知
 *
 */
public class RemoteNotifyUserInformation
{
    private JSONObject jo;

    public int methodCode;
    public String userId = null;
    public String userName = null;
    public String logo = null;
    public String nickName = null;
    public int status = -1;
    public int type = -1;

    public RemoteNotifyUserInformation(JSONObject jsonObject)
    {
        jo = jsonObject;
    }

    /**
     * 功能描述： 返回收到的用户信息json字符串
     *
     * @return 用户信息json字符串，没有数据时返回空串
     */
    public String parseUserInformationJson()
    {
        // A null object gives an empty string instead of throwing.
        if (jo == null)
        {
            return "";
        }

        return jo.toString();
    }
}
