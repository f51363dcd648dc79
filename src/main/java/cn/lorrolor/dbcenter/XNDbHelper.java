/*
 * Stores chat messages and conversation-list summaries in SQLite tables whose names come from
 * NDbManger, and reads them back as JSONObject lists. Incoming messages arrive as JSON strings:
 * saveMsg inserts a row unless one with the same msgID already exists, in which case only its
 * content is rewritten. saveLastMsg keeps two summary tables in step, one keyed by templateId and
 * one by waiterId, choosing insert or update for each through the three-argument checkNewMsg and
 * upDateLastMsg. selectMsg pages message history backwards by time, and selectLastMsg reads one
 * summary table chosen by a global list-type flag. Most failures are caught and printed, so
 * callers see null results or skipped writes rather than exceptions.
 */
package cn.lorrolor.dbcenter;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import cn.lorrolor.manager.SDKCoreManager;
import cn.lorrolor.network.imInf.utils.NLogger.NLogger;
import cn.lorrolor.utils.base.GlobalUtilFactory;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * @类功能: 数据库操作类
 */
public class XNDbHelper {

    /**
     * Holds the helper most recently built by getInstance.
     */
    private static XNDbHelper helper = null;

    /**
     * 工厂方法创建数据库工具
     *
     */
    private DbCreatHelper db = null;

    private XNDbHelper(DbCreatHelper db) {
        this.db = db;
    }

    /**
     * Each call builds a fresh helper around the given db and stores it in the static field, so an
     * earlier returned instance keeps its own db.
     */
    public static XNDbHelper getInstance(DbCreatHelper db) {
        helper = null;
        helper = new XNDbHelper(db);
        return helper;
    }

    /**
     * 单聊组聊消息保存
     *
     * @param msg 消息体
     *
     */
    public void saveMsg(String msg) {
        try {
            if (!TextUtils.isEmpty(msg)) {
                // A string that is not a JSON object throws here and is caught at the end of the
                // method, so the message is dropped with only a stack trace.
                JSONObject jso = new JSONObject(msg);
                NLogger.t("存消息").json(jso.toString());
                // optString yields an empty string for a missing key, so absent fields are stored
                // as empty strings; the array order must match the insert column list (userId to
                // fromUser, toUsers to toUser, converId to conversionId).
                Object messageobj[] = {jso.optString("userId"),
                        jso.optString("toUsers"),
                        jso.optString("converId"),
                        jso.optString("msgTime"),
                        jso.optString("msgId"),
                        jso.optString("msgContent"),
                        jso.optString("msgType"),
                        jso.optString("superMsgType"),
                        jso.optString("msgStatus"),
                        jso.optString("waiterId")
                };

                SQLiteDatabase writableDatabase = db.getWritableDatabase();
                String tablename = NDbManger.getInstance().getTableName();
                //检查当前消息ID是否已存在,避免消息ID的重复
                if (checkNewMsg(jso.optString("msgId"))) {
                    //新消息
                    writableDatabase.execSQL("insert into "
                            + tablename
                            + "(fromUser,toUser,conversionId,msgTime,msgID,msgContent,msgType,superMsgType,msgStatus,waiterId)"
                            + "values(?,?,?,?,?,?,?,?,?,?)", messageobj);
                    NLogger.t("存消息").i("......新消息存储.....");
                } else {
                    //老消息
                    upDateMsg(msg);
                    // The update path rewrites only msgContent, so a repeated msgId keeps its
                    // stored msgTime, msgStatus and other columns.
                    NLogger.t("存消息").i("......老消息更新......");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 消息更新
     * @param msg
     */
    public void upDateMsg(String msg) {
        if (!TextUtils.isEmpty(msg)) {
            Cursor cursor = null;
            try {
                JSONObject jso = new JSONObject(msg);
                String messageinMsg = jso.optString("msgContent");
                String messageId = jso.optString("msgId");

                SQLiteDatabase writableDatabase = db.getWritableDatabase();
                ContentValues values = new ContentValues();
                values.put("msgContent", messageinMsg);
                // Updates every row whose msgID matches; when none match, nothing is written and
                // no row is inserted. Null or empty input returns before parsing.
                writableDatabase.update(NDbManger.getInstance().getTableName(), values, "msgID=?", new String[]{messageId});
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    /**
     * 保存会话列表的最后一条消息
     *
     */
    public void saveLastMsg(String templateId, String templateName, String waiterId, String waitername, String lastMsgContent, String unReadMsgCount, String lastMsgTime, String templateIcon) {
        try {
            if (!TextUtils.isEmpty(templateId)) {
                // Order matches the template-table column list; waiterId and waitername belong
                // only to the second table written below.
                Object messageobj[] = {templateId, templateName, lastMsgContent, unReadMsgCount, lastMsgTime, templateIcon};
                SQLiteDatabase writableDatabase = db.getWritableDatabase();
                String tablename = NDbManger.getInstance().getCustListTableName();
                //检查当前列表templateId是否已存在,不存在则插入新纪录,存在则更新
                if (checkNewMsg(templateId, tablename, true)) {
                    //新消息
                    writableDatabase.execSQL("insert into "
                            + tablename
                            + "(templateId,templateName,lastMsgContent,unReadMsgCount,lastMsgTime,templateIcon)"
                            + "values(?,?,?,?,?,?)", messageobj);
                } else {
                    // Type 1 replaces lastMsgContent and lastMsgTime and resets unReadMsgCount to
                    // "0"; the unReadMsgCount argument is used only when a row is inserted.
                    upDateLastMsg(templateId, tablename, lastMsgContent, lastMsgTime, 1, true);
                }
                //检查当前列表waiterId是否已存在,不存在则插入新纪录,存在则更新
                Object waiterobj[] = {waiterId, waitername, lastMsgContent, unReadMsgCount, lastMsgTime, templateIcon};
                // The waiter table is written whenever templateId is non-empty; if waiterId is
                // empty and a row with an empty waiterId exists, upDateLastMsg returns at its
                // empty check and nothing changes.
                String waitertablename = NDbManger.getInstance().getWaiterListTableName();
                if (checkNewMsg(waiterId, waitertablename, false)) {
                    //新消息
                    writableDatabase.execSQL("insert into "
                            + waitertablename
                            + "(waiterId,waiterName,lastMsgContent,unReadMsgCount,lastMsgTime,templateIcon)"
                            + "values(?,?,?,?,?,?)", waiterobj);
                } else {
                    // Same update rule as the template table, but matched on the waiterId column.
                    upDateLastMsg(waiterId, waitertablename, lastMsgContent, lastMsgTime, 1, false);
                }
            }
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    private boolean checkConverID(String converID) {
        // True only when converID has a non-whitespace character and differs from the global
        // converId; a null converID throws here.
        if (converID.trim().length() != 0 && !converID.equals(GlobalUtilFactory.getGlobalUtil().converId)) {
            return true;
        }
        return false;
    }

    /**
     * 取消息接口
     *
     * @param toUsers  当前会话
     * @param num      当前取历史消息条数
     * @param lastTime 当前历史消息时间游标
     *
     */
    public List<JSONObject> selectMsg(final String toUsers, final int num, long lastTime) {
        NLogger.t("取消息").i("数据库取消息step1,target：%s；lastTime：%s；ntid：%s；uid：%s",toUsers,lastTime, SDKCoreManager.getInstance().getNtid(), SDKCoreManager.getInstance().getUserId());
        Cursor cursor = null;
        List<JSONObject> msglist;
        try {
            SQLiteDatabase readableDatabase = db.getReadableDatabase();
            // An empty target returns null after the readable database has been opened but before
            // any query.
            if (TextUtils.isEmpty(toUsers)) return null;
            String where = "";
            // A lastTime of 0 asks for the newest page; otherwise only rows older than the cursor
            // are kept, e.g. lastTime 800 adds "msgTime < 800". Rows are sorted newest first and
            // cut to num, and the six extra arguments bind the msgType filter values in order.
            if (lastTime == 0) {
                where = " where toUser =? and msgType IN (?,?,?,?,?,?)";
            } else {
                where = " where toUser =? and msgType IN (?,?,?,?,?,?) and msgTime < " + lastTime;
            }
            //过滤需要展示的消息类型
            cursor = readableDatabase.rawQuery("select * from " + NDbManger.getInstance().getTableName() + where + " order by msgTime desc limit " + num + " offset " + 0, new String[]{toUsers,
                    String.valueOf(11),
                    String.valueOf(12),
                    String.valueOf(13),
                    String.valueOf(15),
                    String.valueOf(14),
                    String.valueOf(17)
            });
            msglist = new ArrayList<>();
            // Remembers ids already added so a msgID that appears in several rows is returned
            // once, keeping its newest row.
            List<String> msgIdlist=new ArrayList<>();
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    String msgtype = cursor.getString(cursor.getColumnIndex("msgType"));
                    String messageid = cursor.getString(cursor.getColumnIndex("msgID"));
                    String message = cursor.getString(cursor.getColumnIndex("msgContent"));
                    String userid = cursor.getString(cursor.getColumnIndex("fromUser"));
                    String tousers = cursor.getString(cursor.getColumnIndex("toUser"));
                    String converid = cursor.getString(cursor.getColumnIndex("conversionId"));
                    String type = cursor.getString(cursor.getColumnIndex("superMsgType"));
                    String msgStatus = cursor.getString(cursor.getColumnIndex("msgStatus"));
                    String waiterId = cursor.getString(cursor.getColumnIndex("waiterId"));
                    // msgTime is read as text and parsed; a non-numeric value throws outside the
                    // inner try, so the whole call returns null.
                    long msgTime = Long.parseLong(cursor.getString(cursor.getColumnIndex("msgTime")));
                    try {
                        JSONObject jso = new JSONObject();
                        jso.put("msgType", msgtype);
                        jso.put("msgContent", message);
                        jso.put("msgId", messageid);
                        jso.put("userId", userid);
                        jso.put("toUsers", tousers);
                        jso.put("converId", converid);
                        // Stored as a long, so callers receive a numeric msgTime even though it is
                        // read as a string.
                        jso.put("msgTime", msgTime);
                        jso.put("superMsgType", type);
                        jso.put("msgStatus", msgStatus);
                        jso.put("waiterId", waiterId);
                        //按msgId去重，防止同一条消息被取出多次
                        if(!msgIdlist.contains(messageid)){
                            msglist.add(jso);
                            msgIdlist.add(messageid);
                        }
                        NLogger.t("取消息").i("数据库取消息step2,result：%s",jso.toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // No matching rows gives null rather than an empty list, so callers must treat
                // null as both "no data" and "error".
                return null;
            }
            NLogger.t("取消息").i("数据库取消息step3,size：%s", msglist.size());
            return msglist;
        } catch (Exception e) {

            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * select the last msg
     *
     */
    public List<JSONObject> selectLastMsg() {
        Cursor cursor = null;
        List<JSONObject> msglist;
        try {
            //hasBeenListType为0时取templateId列表，否则取客服列表
            final boolean isEnableCustomerList = (GlobalUtilFactory.getGlobalUtil().hasBeenListType == 0);
            SQLiteDatabase readableDatabase = db.getReadableDatabase();
            // No where or order clause, so every row of the chosen table is returned in the order
            // SQLite yields it.
            cursor = readableDatabase.rawQuery("select * from " + (isEnableCustomerList ? NDbManger.getInstance().getCustListTableName() : NDbManger.getInstance().getWaiterListTableName()), null);
            msglist = new ArrayList<>();
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    //模板会话列表
                    String templateId = "";
                    String templateName = "";
                    //客服会话列表
                    String waiterId = "";
                    String waiterName = "";

                    // The fields of the list not in use stay empty strings, so each JSON object
                    // always carries all eight keys.
                    if (isEnableCustomerList) {
                        templateId = cursor.getString(cursor.getColumnIndex("templateId"));
                        templateName = cursor.getString(cursor.getColumnIndex("templateName"));
                    } else {
                        waiterId = cursor.getString(cursor.getColumnIndex("waiterId"));
                        waiterName = cursor.getString(cursor.getColumnIndex("waiterName"));
                    }
                    String lastMsgContent = cursor.getString(cursor.getColumnIndex("lastMsgContent"));
                    String unReadMsgCount = cursor.getString(cursor.getColumnIndex("unReadMsgCount"));
                    String lastMsgTime = cursor.getString(cursor.getColumnIndex("lastMsgTime"));
                    String templateIcon = cursor.getString(cursor.getColumnIndex("templateIcon"));
                    try {
                        JSONObject jso = new JSONObject();
                        jso.put("templateId", templateId);
                        jso.put("templateName", templateName);
                        jso.put("waiterId", waiterId);
                        jso.put("waiterName", waiterName);
                        jso.put("lastMsgContent", lastMsgContent);
                        jso.put("templateIcon", templateIcon);
                        jso.put("lastMsgTime", lastMsgTime);
                        jso.put("unReadMsgCount", unReadMsgCount);
                        NLogger.t("取消息").i("数据库取最后一条消息：%s",jso.toString());
                        msglist.add(jso);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // An empty table yields null, matching selectMsg's convention.
                msglist = null;
            }
            return msglist;
        } catch (Exception e) {

            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * upDateMsg msg status
     *
     * @param stutas 消息发送状态，写入消息内容的sendstatus字段
     *
     */
    public void upDateMsg(String msgId, int stutas) {
        NLogger.t("存消息").i("数据库更新消息状态msgId：%s；status：%s",msgId,stutas);
        Cursor cursor = null;
        try {
            SQLiteDatabase writableDatabase = db.getWritableDatabase();
            // A null or empty msgId returns at once; the finally block still runs with a null
            // cursor.
            if (TextUtils.isEmpty(msgId)) return;
            cursor = writableDatabase.rawQuery("select * from " + NDbManger.getInstance().getTableName() + " where msgID=?", new String[]{msgId});
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    String message = cursor.getString(cursor.getColumnIndex("msgContent"));
                    try {
                        // msgContent must hold JSON object text; otherwise the inner catch skips
                        // this row and the stored content is left as is.
                        JSONObject jso = new JSONObject(message);
                        // Adds or overwrites only the sendstatus key and keeps the rest of the
                        // content unchanged.
                        jso.put("sendstatus", stutas);
                        message = jso.toString();
                        ContentValues values = new ContentValues();
                        values.put("msgContent", message);
                        // The update matches every row with this msgID, so with duplicate ids each
                        // loop pass overwrites all of them and the last row read wins.
                        writableDatabase.update(NDbManger.getInstance().getTableName(), values, "msgID=?", new String[]{msgId});
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {

            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

    }

    /**
     * 更新消息列表的最后一条新消息
     * unReadMsgCount lastMsgContent lastMsgTime
     * type为2时未读数加1，type为1或2时更新最后一条消息内容和时间，其余情况未读数置0
     *
     * @param templateId
     * @param tablename
     *
     */
    public void upDateLastMsg(String templateId, String tablename, String lastMsgContent, String lastMsgTime, int type, boolean hasBeenListType) {
        Cursor cursor = null;
        try {
            SQLiteDatabase writableDatabase = db.getWritableDatabase();
            if (TextUtils.isEmpty(templateId)) return;
            // The key column is templateId when hasBeenListType is true and waiterId otherwise;
            // the same choice is repeated in the update below.
            cursor = writableDatabase.rawQuery("select * from " + tablename + " where " + (hasBeenListType ? "templateId" : "waiterId") + "=?", new String[]{templateId});
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    try {
                        ContentValues values = new ContentValues();
                        // Defaults to "0", so any type other than 2 resets the unread count.
                        String unReadMsgCount = "0";
                        if (type == 2) {
                            String message = cursor.getString(cursor.getColumnIndex("unReadMsgCount"));
                            // Stored "3" with type 2 becomes "4"; a null or non-numeric stored
                            // value throws, and the empty catch skips the update for that row.
                            unReadMsgCount = "" + (Integer.valueOf(message) + 1);
                        }

                        // For any other type, e.g. 0, only unReadMsgCount is written and the last
                        // content and time stay as they were.
                        if (type == 1 || type == 2) {
                            values.put("lastMsgContent", lastMsgContent);
                            values.put("lastMsgTime", lastMsgTime);
                        }
                        values.put("unReadMsgCount", unReadMsgCount);
                        // Matches on the key value rather than the current row, so every row
                        // sharing that key receives the same values.
                        writableDatabase.update(tablename, values, (hasBeenListType ? "templateId" : "waiterId") + "=?", new String[]{templateId});
                    } catch (Exception e) {
                    }
                }
            }
        } catch (Exception e) {

            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

    }


    public boolean deleteMsg(String msgId) {
        NLogger.t("存消息").i("数据库删除某一条消息msgId：%s；",msgId);
        try {
            // Deletes every row with this msgID; a missing id deletes nothing and raises no error.
            SQLiteDatabase readableDatabase = db.getWritableDatabase();
            readableDatabase.delete(NDbManger.getInstance().getTableName(), "msgID=?", new String[]{msgId});
        } catch (Exception e) {

            e.printStackTrace();
        }
        // The result is false on every path, so it carries no success information.
        return false;
    }

    /**
     * 检查新消息
     *
     * @param msgid 消息ID
     *
     */
    public boolean checkNewMsg(String msgid) {
        // Opening the database happens outside the try, so a failure here propagates to the
        // caller, which saveMsg catches.
        SQLiteDatabase readableDatabase = db.getReadableDatabase();
        String tablename = NDbManger.getInstance().getTableName();
        // Try-with-resources closes the cursor on every return path.
        try (Cursor cursor = readableDatabase.rawQuery("select * from " + tablename + " where msgID=?", new String[]{msgid})) {
            if (cursor != null && cursor.getCount() > 0) {
                return false;
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only after a query error, which is reported as a new message, so saveMsg then
        // attempts an insert.
        return true;
    }

    /**
     * 检查新消息(新消息/老消息)
     *
     * @param templateId
     * @param tablename
     *
     */
    public boolean checkNewMsg(String templateId, String tablename, boolean hasBeenListType) {
        Cursor cursor = null;
        try {
            SQLiteDatabase readableDatabase = db.getReadableDatabase();
            // Existence is tested on templateId or waiterId depending on hasBeenListType; any
            // matching row means "not new".
            cursor = readableDatabase.rawQuery("select * from " + tablename + " where " + (hasBeenListType ? "templateId" : "waiterId") + "=?", new String[]{templateId});
            if (cursor != null && cursor.getCount() > 0) {
                return false;
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            // A failed query counts as new, so callers try an insert rather than an update.
            return true;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
