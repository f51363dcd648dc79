/*
 * Builds a conversation summary message. The body holds converid and an array of {id, content}
 * objects, one per NtSummary. After the summary code is set, the body goes to
 * BaseMsg.ntEvaluation, the same call the evaluation request uses.
 */
package cn.lorrolor.conversation.send;

import cn.lorrolor.conversation.msgutil.BaseMsg;
import cn.lorrolor.conversation.msgutil.NJSONObject;
import cn.lorrolor.conversation.msgutil.NMsgCode;

import org.json.JSONArray;

public class RemoteSummaryConversation extends BaseMsg {
    /**
     * 小结内容
     */
    public static class NtSummary{
        /**
         * 小结选项ID
         */
        public String id;
        /**
         * 选择的小结内容
         */
        public String content;
    }

    //会话ID
    public String converid;
    public RemoteSummaryConversation.NtSummary[] summary;


    /**
     * This class declares its own converid, which hides the inherited field. The id reaches the
     * output only through the body built in createMsg4Send.
     */
    public RemoteSummaryConversation(String converid, RemoteSummaryConversation.NtSummary... summary){
        this.converid = converid;
        this.summary = summary;
    }

    @Override
    public String createMsg4Send(){
        this.m = NMsgCode.remoteSummaryConversation;

        NJSONObject body = new NJSONObject();

        //小结
        try {
            body.put("converid", this.converid);

            JSONArray jsa = new JSONArray();
            // With no summaries, an empty array is sent. A null element throws, the error is
            // printed, and the body is sent without "summary".
            for(RemoteSummaryConversation.NtSummary sum : this.summary){
                NJSONObject jso = new NJSONObject();
                jso.put("id", sum.id);
                jso.put("content", sum.content);
                jsa.put(jso);
            }
            body.put("summary", jsa);
        }catch (Exception ex){
            ex.printStackTrace();
        }

        return super.ntEvaluation(body);
    }
}
