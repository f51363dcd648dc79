package cn.lorrolor.conversation.send;

import cn.lorrolor.conversation.msgutil.BaseMsg;

import java.util.HashMap;
import java.util.Map;

/**
 * 留言数据封装类
 */
public class NLeaveMsg extends BaseMsg {
    /** 	站点id*/
    String siteid;
    /**  留言的内容*/
    String content;
    /**  留言的type*/
    int type;
    /**  预留时间*/
    long submit_time;
    /**  用户id*/
    String customerid;
    /**  留言的接待组id id*/
    String templateid;
    /**  留言的接待组名称*/
    String template_name;
    /**  接待组接待的客服id*/
    String waiter;

    /**
     * 留言数据赋值构造函数
     * @param siteId 站点id
     * @param content  留言内容
     * @param type    留言type
     * @param submitTime    预留时间
     * @param customerid    用户id
     * @param templateid    接待组id
     * @param templatename    接待组名称
     * @param waiter            客服id
     */
    public NLeaveMsg(String siteId,String content,int type,long submitTime,
                     String customerid,String templateid,String templatename,String waiter)
    {
        // Values are stored as given; nothing is checked for null here.
        this.siteid = siteId;
        this.content = content;
        this.type = type;
        this.submit_time = submitTime;
        this.customerid = customerid;
        this.templateid = templateid;
        this.template_name = templatename;
        this.waiter = waiter;
    }

    /**
     * 将留言数据转化为Map
     * @return Map<String, Object> map
     */
    public Map<String,Object> getParams()
    {
        // The keys are the snake_case names the receiving side reads, for example submit_time and
        // template_name. Renaming a key changes the request.
        Map<String,Object> map = null;
        try {
            map = new HashMap<>();
            map.put("siteid",this.siteid);
            map.put("content",this.content);
            // type and submit_time are boxed into Integer and Long in the map.
            map.put("type",this.type);
            map.put("submit_time",this.submit_time);
            map.put("customerid",this.customerid);
            map.put("templateid",this.templateid);
            map.put("template_name",this.template_name);
            map.put("waiter",this.waiter);
        } catch (Exception e){

            e.printStackTrace();
            // null is returned only if building the map throws; null field values are kept as map
            // entries.
            map = null;
        }

        return map;

    }

}
