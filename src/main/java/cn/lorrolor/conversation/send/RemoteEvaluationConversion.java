/*
 * Serializes a conversation evaluation into a JSON body that goes to BaseMsg.ntEvaluation. The
 * body holds converid, type, remark and an array with one object per evaluation item. Each object
 * carries the item's id, title, content, option type, rank, text result and a one-element option
 * array. Items with an empty itemid are left out.
 */
package cn.lorrolor.conversation.send;

import android.text.TextUtils;

import cn.lorrolor.conversation.msgutil.BaseMsg;
import cn.lorrolor.conversation.msgutil.NMsgCode;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 回话评价数据封装类
 */
public class RemoteEvaluationConversion extends BaseMsg {
    /**评价选项*/
    public static class NtOption{
        /**	选项ID*/
        public String optionid = "";
        /**	选项内容*/
        public String content = "";
        /**当评价类型为5星时需要*/
        public int score = 0;
    }

    /**	评价项*/
    public static class NtEvaluation{
        /**	评价项ID*/
        public String itemid = "";
        /**	评价项标题*/
        public String title = ""; //标题
        /**	评价项内容*/
        public String content = ""; //内容
        /**	评分值*/
        public int rank = 0;

        /**  评价类型*/
        public int optiontype = 0;
        /**	文本评价时，需要*/
        public String result = "";

        /**
         * Holds JSON object text; only the first entry is ever read, when the item has content.
         */
        public ArrayList<String> option = new ArrayList<String>();
    }

    //会话ID
    String converid;
    //评价类型 1：手动评价 2：自动评价
    int type;

    /**留言*/
    String remark;
    RemoteEvaluationConversion.NtEvaluation[] evaluation;


    /**
     * With this constructor, evaluation stays null. The loop then throws inside the try, the
     * exception is swallowed, and the body is sent without an "evaluation" key.
     */
    public RemoteEvaluationConversion(){}
    public RemoteEvaluationConversion(String converid,int type,String remark,RemoteEvaluationConversion.NtEvaluation... evaluation){
        this.converid = converid;
        this.type = type;
        this.evaluation = evaluation;
        this.remark = remark;
    }

    @Override
    public String createMsg4Send(){
        this.m = NMsgCode.remoteEvaluationConverstion;

        // Stays null only if the JSONObject constructor fails. After any later exception, the
        // partly filled body is still passed on.
        JSONObject body = null;

        //评价
        try {
            body = new JSONObject();
            body.put("converid", this.converid);
            body.put("type",this.type);
            body.put("remark",this.remark);


            JSONArray evaArray = new JSONArray();

            for(RemoteEvaluationConversion.NtEvaluation eva : this.evaluation){
                // itemid must not be null. For example, items with ids "a" and "" give a one-entry
                // array.
                if(!eva.itemid.isEmpty()){
                    JSONObject jso = new JSONObject();

                    JSONArray opt = new JSONArray();

                    jso.put("itemid", eva.itemid);
                    jso.put("title",eva.title);
                    jso.put("content", eva.content);
                    jso.put("optiontype", eva.optiontype);
                    jso.put("rank", eva.rank);
                    jso.put("result",eva.result);

                    JSONArray jsa = new JSONArray();
                    // With empty content or no options, option holds a single empty string. Otherwise,
                    // the first option string is parsed as a JSON object.
                    if (TextUtils.isEmpty(eva.content) || eva.option == null || eva.option.isEmpty()) {
                        jsa.put("");
                    } else {
                        // If the first option is not valid JSON, the JSONException ends the whole
                        // build, and the body goes out without "evaluation".
                        jsa.put(new JSONObject(eva.option.get(0)));
                    }

                    jso.put("option", jsa);
                    evaArray.put(jso);
                }
            }

            body.put("evaluation", evaArray);
        }catch (Exception ex){}

        return super.ntEvaluation(body);
    }
}
