/*
 * Opens a SQLite database through the app-wide context and builds its tables from a fixed list of
 * CREATE statements supplied by the caller. On first creation the statements run in order. On a
 * version upgrade, one table is dropped and the same statements run again inside a single
 * transaction.
 */
package cn.lorrolor.dbcenter;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import cn.lorrolor.utils.base.GlobalUtilFactory;

public class DbCreatHelper extends SQLiteOpenHelper {

    /**
     * These statements are run by both onCreate and onUpgrade; null or empty entries are skipped,
     * so a caller can pass "" for a table it does not need.
     */
    private String[] dbSql;


    public DbCreatHelper(String name, int version, String... sql) {
        super(GlobalUtilFactory.appContext, name, null, version);
        this.dbSql = sql;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        if (null != dbSql) {
            for (String sql : dbSql) {
                if (!TextUtils.isEmpty(sql)) {
                    db.execSQL(sql);
                }
            }
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        db.beginTransaction();

        try {

            // The table name comes from NDbManger, so the table that is dropped depends on the
            // site id and client type current when the upgrade runs.
            String tableName = NDbManger.getInstance().
                    getTableName();
            String sql_drop = "DROP TABLE " + tableName + ";";

            db.execSQL(sql_drop);
            if (null != dbSql) {
                for (String sql : dbSql) {
                    if (!TextUtils.isEmpty(sql)) {
                        db.execSQL(sql);
                    }
                }
            }

            // Without this mark, endTransaction rolls back both the drop and the recreate; an
            // exception skips it, so a failed step leaves the old schema in place.
            db.setTransactionSuccessful();

        } catch (Exception e) {

            e.printStackTrace();

        } finally {

            db.endTransaction();
        }
    }


}
