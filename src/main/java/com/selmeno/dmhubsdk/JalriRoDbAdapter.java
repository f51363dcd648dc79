/*
 * Keeps tracking records in one SQLite table, with one shared adapter per process. Each row stores
 * JSON text, its insert time in milliseconds, the oldUserId flag and a type string. Callers insert
 * records, read the 50 oldest of one type, then delete rows up to the last id returned; records
 * older than a timestamp can also be purged. Each operation closes the helper when it finishes,
 * and an SQLite error in an insert or delete deletes the database file, so the schema is rebuilt
 * on the next open.
 */
package com.selmeno.dmhubsdk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class JalriRoDbAdapter {

	private static JalriRoDbAdapter instance;

	private final static Object lock = new Object();

	private final JalriRoDbHelper helper;

	private JalriRoDbAdapter(Context context) {
		helper = new JalriRoDbHelper(context, "jalriro.db");
	}

	/**
	 * The first context passed creates the adapter; later calls return that same adapter whatever
	 * context they pass.
	 */
	static JalriRoDbAdapter getInstance(Context context) {
		synchronized (lock) {
			if (instance == null) {
				instance = new JalriRoDbAdapter(context);
			}
		}
		return instance;
	}

	private boolean hasSpaceForData() {
		return helper.hasFreeSpace();
	}

	/**
	 * Returns the count of stored rows of this type after the insert, -2 when the space check
	 * fails, or -3 when an SQLite error stopped the insert or the count.
	 */
	int insertRecord(JSONObject data, String jalriRoType, boolean oldUserId) {

		if (!hasSpaceForData()) {
			SdkLog.warn("JalriRoSDK.Database", "There is not enough space left on the device to store JalriRo data, so data was discarded!");
			return -2;
		}

		int numberOfEvents = -3;
		SQLiteDatabase db = null;
		Cursor cur = null;
		try {
			db = helper.getWritableDatabase();
			ContentValues cv = new ContentValues();
			cv.put("a", data.toString());
			cv.put("b", System.currentTimeMillis());
			cv.put("c", oldUserId);
			cv.put("d", jalriRoType);
			db.insert("e", null, cv);

			cur = db.rawQuery("SELECT COUNT(*) FROM e WHERE d = ?", new String[] { String.valueOf(jalriRoType) });
			cur.moveToFirst();
			numberOfEvents = cur.getInt(0);
		} catch (SQLiteException e) {
			SdkLog.error("JalriRoSDK.Database", "Could not add JalriRo data to table event. Re-initializing database.", e);
			if (cur != null) {
				cur.close();
			}
			helper.deleteDatabaseFile();
		} finally {
			if (cur != null) {
				cur.close();
			}
			helper.close();
		}

		return numberOfEvents;
	}

	File getDatabaseFile() {
		return helper.databaseFile;
	}

	void deleteTimedOutRecords(long timeoutTimestamp) {
		SQLiteDatabase db = null;
		try {
			db = helper.getWritableDatabase();
			db.delete("e", "b <= " + timeoutTimestamp, null);
		} catch (SQLiteException e) {
			SdkLog.error("JalriRoSDK.Database", "Could not clean timeout JalriRo records from table event. Re-initializing database.", e);
			helper.deleteDatabaseFile();
		} finally {
			helper.close();
		}
	}

	void deleteSentRecords(String events, String jalriRoType, boolean oldUserId) {
		SQLiteDatabase db = null;
		try {
			db = helper.getWritableDatabase();
			// events is meant to be the last id from fetchRecords; rows flagged as old-user rows
			// survive unless oldUserId is true, matching the filter that fetchRecords used.
			StringBuilder where = new StringBuilder("_id <=" + events + " AND d" + " = ?");
			if (!oldUserId) {
				where.append(" AND c" + " = 0");
			}
			db.delete("e", where.toString(), new String[] { String.valueOf(jalriRoType) });
		} catch (SQLiteException e) {
			SdkLog.error("JalriRoSDK.Database", "Could not clean sent JalriRo records from table event. Re-initializing database.", e);
			helper.deleteDatabaseFile();
		} finally {
			helper.close();
		}
	}

	/**
	 * Returns {lastId, JSON array text, total count} for up to 50 of the oldest matching rows, or
	 * null when nothing parsed or a read error occurred. The count covers all matching rows, so a
	 * value above 50 tells the caller that more remain. A row whose text is not a JSON object is
	 * skipped, but it still sets lastId if it is the final row.
	 */
	String[] fetchRecords(String jalriRoType, boolean fetchOldUserId) {
		SQLiteDatabase db = null;
		Cursor dataCur = null;
		Cursor cur = null;

		String lastId = null;
		String dataString = null;
		String numEventsString = null;

		try {
			db = helper.getReadableDatabase();
			StringBuilder dataSql = new StringBuilder("SELECT * FROM " + "e" + " WHERE " + "d" + " = ?");
			StringBuilder countSql = new StringBuilder("SELECT COUNT(*) FROM " + "e" + " WHERE " + "d" + " = ?");

			if (!fetchOldUserId) {
				dataSql.append(" AND " + "c" + " = 0");
				countSql.append(" AND " + "c" + " = 0");
			}
			dataSql.append(" ORDER BY " + "b" + " ASC LIMIT " + 50);

			String[] typeArgs = { String.valueOf(jalriRoType) };
			dataCur = db.rawQuery(dataSql.toString(), typeArgs);

			cur = db.rawQuery(countSql.toString(), typeArgs);
			cur.moveToFirst();
			int numEvents = cur.getInt(0);
			numEventsString = String.valueOf(numEvents);

			JSONArray array = new JSONArray();
			while (dataCur.moveToNext()) {
				// Only the last row's id is kept; with rows ordered by insert time, it marks where
				// deleteSentRecords should stop.
				if (dataCur.isLast()) {
					lastId = dataCur.getString(dataCur.getColumnIndex("_id"));
				}

				try {
					JSONObject obj = new JSONObject(dataCur.getString(dataCur.getColumnIndex("a")));
					array.put(obj);
				} catch (JSONException ignored) {
				}
			}
			if (array.length() > 0) {
				dataString = array.toString();
			}
		} catch (SQLiteException e) {
			SdkLog.error("JalriRoSDK.Database", "Could not pull records for JalriRo out of database. Waiting to send.", e);
			lastId = null;
			dataString = null;
		} finally {
			helper.close();
			if (dataCur != null) {
				dataCur.close();
			}
			if (cur != null) {
				cur.close();
			}
		}

		if (lastId != null && dataString != null) {
			return new String[] { lastId, dataString, numEventsString };
		}
		return null;
	}

	void resetDatabase() {
		helper.deleteDatabaseFile();
	}

	private static class JalriRoDbHelper extends SQLiteOpenHelper {

		private final File databaseFile;

		JalriRoDbHelper(Context context, String databaseName) {
			// Schema version 2; onUpgrade drops and recreates the table, so stored rows are lost
			// on any version change.
			super(context, databaseName, null, 2);
			databaseFile = context.getDatabasePath(databaseName);
		}

		boolean hasFreeSpace() {
			// Passes when no file exists yet; otherwise the volume's usable space must be at least
			// the file's size, so a 2 MB file needs 2 MB free.
			return !databaseFile.exists() || databaseFile.getUsableSpace() >= databaseFile.length();
		}

		void deleteDatabaseFile() {
			close();
			//noinspection ResultOfMethodCallIgnored
			databaseFile.delete();
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + "e" + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + "a" + " TEXT NOT NULL, " + "b"
					+ " INTEGER NOT NULL, " + "c" + " INTEGER DEFAULT 0, " + "d" + " TEXT NOT NULL DEFAULT '')");
			db.execSQL("CREATE INDEX IF NOT EXISTS " + "time_idx ON " + "e" + " (" + "b" + ");");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL("DROP TABLE IF EXISTS " + "e");
			db.execSQL("CREATE TABLE " + "e" + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + "a" + " TEXT NOT NULL, " + "b"
					+ " INTEGER NOT NULL, " + "c" + " INTEGER DEFAULT 0, " + "d" + " TEXT NOT NULL DEFAULT '')");
			db.execSQL("CREATE INDEX IF NOT EXISTS " + "time_idx ON " + "e" + " (" + "b" + ");");
		}
	}
}
