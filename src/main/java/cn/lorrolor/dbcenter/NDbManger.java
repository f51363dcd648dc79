/*
 * Keeps one process-wide manager that ties a user to a SQLite database and its table names.
 * createDb builds a database name from the site id and user id, and picks table names by client
 * type. It then reuses or builds a DbCreatHelper, cached by table name, and records the name per
 * site id. The table-name getters and DbCreatHelper.onUpgrade rebuild names from that record, so
 * createDb must have run for the current site first. The current helper and XNDbHelper stay shared
 * until destroyInstance clears them.
 */
package cn.lorrolor.dbcenter;

import android.text.TextUtils;

import cn.lorrolor.utils.base.GlobalUtil;
import cn.lorrolor.utils.base.GlobalUtilFactory;

import java.util.HashMap;
import java.util.Map;

public class NDbManger {
    /**
     * Created lazily by getInstance; destroyInstance sets it back to null, so the next getInstance
     * call builds a new manager with empty maps.
     */
    private static NDbManger manager = null;
    private DbCreatHelper dbCreatHelper;
    private String tableNameWaiter;
    public String tableName = null;
    public String tableNameCust = null;
    public XNDbHelper nDbHelper = null;
    // 一个userid对应的一个数据库，先判断userid，关联对应的数据库。
    private Map<String, DbCreatHelper> dbMap = new HashMap<String, DbCreatHelper>();
    /**
     * Maps a site id to the cleaned database name from the last createDb call for that site.
     */
    private Map<String, String> dNameMap = new HashMap<String, String>();

    private NDbManger() {
    }

    public static NDbManger getInstance() {
        if (null == manager) {
            manager = new NDbManger();
        }
        return manager;
    }

    public void destroyInstance() {

        // Closing the current helper releases its open database. The manager reference is cleared
        // last.
        if (dbCreatHelper != null) {
            dbCreatHelper.close();
            dbCreatHelper = null;
        }
        if (nDbHelper != null) {
            nDbHelper = null;
        }
        if (manager != null) {
            manager = null;
        }
    }


    /**
     * 创建数据库
     */
    public XNDbHelper createDb(String userId) {
        GlobalUtil globalUtil = GlobalUtilFactory.getGlobalUtil();

        if (null == globalUtil) {
            return null;
        }
        String dName = null;
        // With no user id, the default id is used as it is. Otherwise the site id is put in front:
        // site "s1" and user "u-2" give "s1u-2", which becomes "s1u2" once dashes and underscores
        // are removed below.
        if (TextUtils.isEmpty(userId)) {
            dName = globalUtil.getDefaultUserId();
        } else {
            dName = GlobalUtilFactory.siteId + userId;
        }

        dName = dName.replace("-", "");
        dName = dName.replace("_", "");
        // Client type 1 sets only the message table. Any other type also sets the template and
        // waiter list names, though only type 2 creates those tables below.
        if (globalUtil.clientType == 1) {
            tableName = "vistor" + dName;
        } else {
            tableName = "waiter" + dName;
            tableNameCust = "templateIdList" + dName;
            tableNameWaiter = "waiterList" + dName;
        }
        // Keyed by the message-table name, so a repeated call for the same user and client type
        // reuses this helper instead of opening another.
        DbCreatHelper dbCreatHelper = dbMap.get(tableName);
        if (null == dbCreatHelper) {
            String createSqls = getSqls(tableName);
            String createTemListSqls = "";
            String createWaiterListSqls="";
            if (globalUtil.clientType == 2) {
                createTemListSqls = getTemplateListSqls(tableNameCust);
                createWaiterListSqls=getWaiterListSqls(tableNameWaiter);
            }

            // The database file is named dName at version 1. For client types other than 2, the
            // two empty list statements are skipped by DbCreatHelper.onCreate.
            dbCreatHelper = new DbCreatHelper(dName, 1, createSqls, createTemListSqls, createWaiterListSqls);
            dbMap.put(tableName, dbCreatHelper);
        }

        XNDbHelper dbHelper = XNDbHelper.getInstance(dbCreatHelper);

        this.nDbHelper = dbHelper;
        this.dbCreatHelper = dbCreatHelper;
        dNameMap.put(GlobalUtilFactory.siteId, dName);
        return dbHelper;
    }

    public XNDbHelper getNDBHelper() {
        return nDbHelper;
    }

    public String getTableName() {
        GlobalUtil globalUtil = GlobalUtilFactory.getGlobalUtil();

        if (null == globalUtil) {
            return null;
        }
        String dName = dNameMap.get(GlobalUtilFactory.siteId);
        // Rebuilds and overwrites tableName from the stored name. Unlike createDb, it leaves the
        // list table names untouched.
        if (globalUtil.clientType == 1) {
            tableName = "vistor" + dName;
        } else {
            tableName = "waiter" + dName;
        }
        return tableName;

    }

    /**
     * 获取客服列表表名
     */
    public String getCustListTableName() {
        String dName = dNameMap.get(GlobalUtilFactory.siteId);
        return "templateIdList" + dName;
    }


    /**
     * 获取坐席列表表名
     */
    public String getWaiterListTableName() {
        String dName = dNameMap.get(GlobalUtilFactory.siteId);
        return "waiterList" + dName;
    }

    /**
     * All message fields are TEXT, including time and status, with an autoincrement integer id.
     * The "if not exists" clause lets the statement run again without error.
     */
    public String getSqls(String tableName) {
        String createSqls = "create table if not exists " + tableName + "(id integer primary key autoincrement,"
                + "fromUser TEXT,toUser TEXT,conversionId TEXT,msgTime TEXT,msgID TEXT,msgContent TEXT,"
                + "msgType TEXT,superMsgType TEXT,msgStatus TEXT,waiterId TEXT)";
        return createSqls;
    }


    public String getTemplateListSqls(String tableName) {
        String createSqls = "create table if not exists " + tableName + "(id integer primary key autoincrement,"
                + "templateId TEXT, templateName TEXT, lastMsgContent TEXT,unReadMsgCount TEXT, "
                + "lastMsgTime TEXT, templateIcon TEXT)";
        return createSqls;
    }

    /**
     * Same layout as the template list table, except that the first two columns hold the waiter id
     * and name.
     */
    public  String getWaiterListSqls(String tableName) {
        String createSqls = "create table if not exists " + tableName + "(id integer primary key autoincrement,"
                + "waiterId TEXT, waiterName TEXT, lastMsgContent TEXT,unReadMsgCount TEXT, "
                + "lastMsgTime TEXT, templateIcon TEXT)";
        return createSqls;
    }

}
