/*
 * Fetches a site's transfer targets from the web customer-service server and turns the JSON
 * replies into bean lists. getGroupList and getMemberList each read the "waiterServer" base
 * address from SDKCoreManager, build a GET URL and take the response body from the result map
 * under key "10". They hand the "data" part to a parser only when the reply's "code" is 200. The
 * parsers walk nested "children" arrays recursively, and a failure at any point yields null
 * instead of a partial list. One instance, created on first use, is shared through getInstance.
 */
package cn.lorrolor.transfer;

import android.text.TextUtils;
import android.util.Log;

import cn.lorrolor.http.NHttpUitls;
import cn.lorrolor.manager.SDKCoreManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class NTransferManager {
    /**
     * Holder class whose static field is created the first time getInstance reads it; JVM class
     * initialization makes that happen once.
     */
    private static class NTransferFactory {
        private static NTransferManager ins = new NTransferManager();
    }

    /**
     * Private, so the holder's instance is the only one.
     */
    private NTransferManager() {
    }

    public static NTransferManager getInstance() {
        return NTransferFactory.ins;
    }
    /**
     * 获取分组列表
     *
     * @param siteId      站点Id
     */
    public List<GroupBean> getGroupList(String siteId){
        // The map returned by getServer supplies server addresses by name; a null map makes the
        // method return null without sending a request.
        Map<String, String> map = SDKCoreManager.getInstance().getServer("");
        String sendUrlString = "";
        if (map != null) {
            //网页客服服务器
            String waiterServerUrl = map.get("waiterServer");
            // For base H and site 7 the request goes to H/evs/7/groups?scope=group.
            sendUrlString = waiterServerUrl + "/evs/" + siteId + "/groups?scope=group";
            Map<String, String> mapResult = NHttpUitls.getInstance().doGet(sendUrlString);
            //返回的数据
            String  result = mapResult.get("10");
            if(!TextUtils.isEmpty(result)){
                Log.i("transfer", result);
                try{
                    JSONObject jsonObject = new JSONObject(result);
                    // A missing "code" counts as 0, so only an explicit 200 leads to parsing; any
                    // other code returns null.
                    int  code=jsonObject.optInt("code", 0);
                    if(200==code){
                         // Expects data.groups to be an array; if data or groups is absent, the
                         // exception thrown here is caught below and the method returns null.
                         JSONArray dataObject = jsonObject.optJSONObject("data").getJSONArray("groups");
                       return  parseGroupListJson(dataObject);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Builds one GroupBean per array entry, in array order, and recurses into each entry's
     * non-empty "children" array so the bean tree mirrors the JSON tree. Missing fields default to
     * 0 or empty text. A null array gives null; an empty array gives an empty list.
     */
    public List<GroupBean> parseGroupListJson(JSONArray jsonArray){
        if(jsonArray==null)
            return null;
        List<GroupBean>   groupBeanList=null;

        try{
            groupBeanList=new ArrayList<>();
            GroupBean groupBean=null;
            JSONObject jsonObject=null;
            int jLength = jsonArray.length();
            for (int i = 0; i < jLength; ++i) {
                // getJSONObject throws if an entry is not an object; the catch then discards the
                // whole list, including groups already parsed.
                jsonObject = jsonArray.getJSONObject(i);
                groupBean=new GroupBean();
                groupBean.createdAt=jsonObject.optLong("createdAt",0);
                groupBean.groupName=jsonObject.optString("groupName","");
                groupBean.groupId=jsonObject.optString("groupId","");
                // An entry without a "children" array is kept as a leaf group.
                JSONArray child = jsonObject.optJSONArray("children");
                if(child!=null && child.length()!=0){
                     // A failure inside the child array is caught by the nested call, which
                     // returns null, so this group is still added but with null children.
                     groupBean.children=this.parseGroupListJson(child);
                 }
                groupBeanList.add(groupBean);
            }
        }catch (Exception e){
            e.printStackTrace();
            // Returning null rather than the partly filled list makes any malformed entry look to
            // callers like a failed fetch.
            groupBeanList=null;
        }
        return  groupBeanList;
    }

    /**
     * 根据分组获取成员帐号，以便进行转接
     * @param groupId
     * @param siteId
     * @return
     */
    public List<MemberBean>  getMemberList(String groupId,String siteId){
        // Same request flow as getGroupList but for one group: with base H, site 7 and group g1
        // the URL is H/evs/7/groups/g1?scope=member.
        Map<String, String> map = SDKCoreManager.getInstance().getServer("");
        String sendUrlString = "";
        if (map != null) {
            //网页客服服务器
            String waiterServerUrl = map.get("waiterServer");
            sendUrlString = waiterServerUrl + "/evs/" + siteId + "/groups/"+groupId+"?scope=member";
            Map<String, String> mapResult = NHttpUitls.getInstance().doGet(sendUrlString);
            //返回的数据
            String  result = mapResult.get("10");
            if(!TextUtils.isEmpty(result)){
                Log.i("transfer", result);
                try{
                    JSONObject jsonObject = new JSONObject(result);
                    int  code=jsonObject.optInt("code", 0);
                    if(200==code){
                        // Unlike the group call, the whole data object goes to the parser; if data
                        // is missing, the parser's null check returns null.
                        JSONObject dataObject = jsonObject.optJSONObject("data");
                        return  parseMemberListJson(dataObject);
                   }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * 解析返回的的member数据
     */
    public  List<MemberBean>   parseMemberListJson(JSONObject jsonObject){
        if(jsonObject==null)
            return null;
        List<MemberBean>  memberBeanList=null;
        try{
            memberBeanList=new ArrayList<>();
            MemberBean  memberBean=new MemberBean();
            memberBean.groupId=jsonObject.optString("groupId","");
            memberBean.groupName=jsonObject.optString("groupName","");
            // A group without a "children" array has no child groups.
            JSONArray child = jsonObject.optJSONArray("children");
            if(child!=null && child.length()!=0){
                int length = child.length();
                List<MemberBean> childList=new ArrayList<>();
                for (int childIndex = 0; childIndex < length; childIndex++) {
                    JSONObject childObject = child.getJSONObject(childIndex);
                    // Members of every child group are collected together.
                    List<MemberBean> childMembers=this.parseMemberListJson(childObject);
                    // A child that fails to parse returns null and is skipped, so its siblings
                    // still appear.
                    if(childMembers!=null){
                        childList.addAll(childMembers);
                    }
                }
                memberBean.children=childList;
            }
            JSONArray user = jsonObject.optJSONArray("users");
            List<UserBean>  userBeanList=new ArrayList<>();
            UserBean  userBean=null;
            // A missing "users" array gives an empty user list.
            int jLength=user==null ? 0 : user.length();
            for (int userIndex = 0; userIndex <jLength ; userIndex++) {
                userBean=new UserBean();
                // getJSONObject throws if a users entry is not an object, and the catch below then
                // discards the whole group.
                JSONObject userObject = user.getJSONObject(userIndex);
                userBean.showname=userObject.optString("showname","");
                // level and status default to 0 when the keys are missing.
                userBean.level=userObject.optInt("level",0);
                userBean.userid=userObject.optString("userid","");
                userBean.username=userObject.optString("username","");
                userBean.status=userObject.optInt("status",0);
                userBeanList.add(userBean);
            }
            memberBean.users=userBeanList;
            memberBeanList.add(memberBean);
        }catch (Exception  e){
            e.printStackTrace();
            memberBeanList=null;
        }
        return  memberBeanList;
    }
}
