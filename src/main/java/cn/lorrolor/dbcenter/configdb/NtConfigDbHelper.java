/*
 * Keeps app settings in SQLite as JSON text. One table row with _id 0 holds a JSON object per
 * column, and the column used is whichever name was last passed to setConfigDBKeyName. Every put
 * method reads that column through getJson, adds the key to the parsed object and writes the whole
 * string back. The get methods parse the same column and fall back to defaults. The database
 * handle is static, so the first constructor call opens it and every instance shares it;
 * setConfigDBKeyName must run before any get or put.
 */
package cn.lorrolor.dbcenter.configdb;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.lorrolor.dbcenter.DbCreatHelper;

import org.json.JSONObject;

public class NtConfigDbHelper {
    public static final String CONFIG_DB_NAME = "config";
    private static volatile NtConfigDbHelper instance = null;
    /**
     * Static, so the open and the seeding run only once; later constructions see it set and skip
     * all setup.
     */
    private static SQLiteDatabase writableDatabase;
    public static final String UPLOAD_PUSH_ENABLE = "UPLOAD_PUSH_ENABLE";
    /**
     * Must name one of the columns created by getCreateConfigSql. It is shared state on the
     * singleton, so every caller after a change reads and writes that column.
     */
    private String configDBKeyName;

    /**
     * The JVM creates the holder's instance on the first access to the holder class, so
     * construction is lazy and happens once.
     */
    public static NtConfigDbHelper getInstance() {
        return NtConfigDbHelperHolder.sInstance;
    }

    public NtConfigDbHelper() {
        if (writableDatabase == null) {
            Cursor cursor = null;
            try {
                DbCreatHelper creatHelper = new DbCreatHelper(CONFIG_DB_NAME, 2, getCreateConfigSql());
                writableDatabase = creatHelper.getWritableDatabase();
                cursor = writableDatabase.query(CONFIG_DB_NAME, null, null, null, null, null, null);
                // Seeds the row with _id 0 when the table is empty, because every update targets
                // "_id = ?" with "0" and would change nothing without that row.
                if (!cursor.moveToNext()) {
                    ContentValues values = new ContentValues();
                    values.put("_id", 0);
                    writableDatabase.insert(CONFIG_DB_NAME, null, values);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        }
    }

    public void setConfigDBKeyName(String name) {
        this.configDBKeyName = name;
    }


    /**
     * A null configDBKeyName or any database error is swallowed here without even a stack trace,
     * so a failed write is invisible to the caller.
     */
    public void putInt(String key, int value) {
        try {
            JSONObject json = getJson();
            json.put(key, value);

            ContentValues values = new ContentValues();
            values.put(configDBKeyName.toString(), json.toString());
            writableDatabase.update(CONFIG_DB_NAME, values, "_id = ?", new String[]{"0"});
        } catch (Exception e) {

        }
    }


    public void putString(String key, String value) {
        try {
            JSONObject json = getJson();
            json.put(key, value);

            ContentValues values = new ContentValues();
            values.put(configDBKeyName.toString(), json.toString());
            writableDatabase.update(CONFIG_DB_NAME, values, "_id = ?", new String[]{"0"});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Reads through getJson on each call, so a missing key, an unknown column or an unset key name
     * all give 0 here.
     */
    public int getInt(String key) {
        return getJson().optInt(key);
    }

    public int getInt(String key, int defaultKey) {
        return getJson().optInt(key, defaultKey);
    }

    public String getString(String key) {
        return getJson().optString(key);
    }


    public String getString(String key, String defaultStr) {
        return getJson().optString(key, defaultStr);
    }

    private JSONObject getJson() {
        JSONObject json;

        Cursor cursor = null;
        try {
            // The query has no selection, so the first row returned is read; with only the seeded
            // row, that is _id 0.
            cursor = writableDatabase.query(CONFIG_DB_NAME, new String[]{configDBKeyName.toString()}, null, null, null, null, null);
            cursor.moveToNext();
            String data = cursor.getString(0);
            json = new JSONObject(data);
        } catch (Exception e) {
            json = new JSONObject();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return json;
    }

    private static class NtConfigDbHelperHolder {
        private final static NtConfigDbHelper sInstance = new NtConfigDbHelper();
    }

    /**
     * Each TEXT column can serve as a separate JSON store, selected through setConfigDBKeyName.
     */
    private static String getCreateConfigSql() {
        String sql = "create table if not exists config(_id integer primary key autoincrement," +
                "callback TEXT," +
                "token TEXT," +
                "ntid TEXT," +
                "app TEXT," +
                "localConfig TEXT," +
                "NMachineid TEXT," +
                "chatwindowsettings TEXT," +
                "saveServer TEXT," +
                "ntloginuserinfo TEXT," +
                "UPLOAD_PUSH TEXT," +
                "ENABLE_INPUT_GUIDE TEXT," +
                "sdkParamData TEXT)";
        return sql;
    }

    public void putBoolean(String key, boolean value) {
        try {
            JSONObject json = getJson();
            json.put(key, value);

            ContentValues values = new ContentValues();
            values.put(configDBKeyName.toString(), json.toString());
            writableDatabase.update(CONFIG_DB_NAME, values, "_id = ?", new String[]{"0"});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return getJson().optBoolean(key, defaultValue);
    }
}
