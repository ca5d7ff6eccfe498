/*
 * Shares one lazily opened, writable SQLite database across static methods that add, delete and
 * query measurement rows by name. openDataBase must run before any other method, because each of
 * them uses the static field it sets. getCursor and getRecord work as a pair: the index constants
 * match the order of getCursor's select list.
 */
package com.garmera.spo2.record;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class RecordDAO {
    /**
     * Set once by openDataBase and then kept; later calls return this same handle whatever context
     * they pass.
     */
    private static SQLiteDatabase recordDB;
    /**
     * Positions in getCursor's select list; for example, time is column 1 because it follows name.
     */
    public static int NAME_INDEX = 0, TIME_INDEX = 1;
    public static int SPO2_INDEX = 2, PR_INDEX = 3, PI_INDEX = 4;

    public static SQLiteDatabase openDataBase(Context context) {
        if (recordDB == null) {
            RecordDBOpenHelper helper = new RecordDBOpenHelper(context);
            recordDB = helper.getWritableDatabase();
        }
        return recordDB;
    }

    public static void insertRecord(Record record) {
        ContentValues cv = new ContentValues();
        cv.put(RecordDBOpenHelper.KEY_NAME, record.getName());
        cv.put(RecordDBOpenHelper.KEY_TIME, record.getTime());
        cv.put(RecordDBOpenHelper.KEY_SPO2, record.getSpo2());
        cv.put(RecordDBOpenHelper.KEY_PR, record.getPulseRate());
        cv.put(RecordDBOpenHelper.KEY_PI, record.getPi());
        recordDB.insert(RecordDBOpenHelper.TABLE_NAME, null, cv);
    }

    public static void deleteRecord(String name) {
        // Removes every row with that name, whether there are many, one or none.
        recordDB.delete(RecordDBOpenHelper.TABLE_NAME, "name = ?", new String[] {name});
    }

    public static Cursor getCursor(String name) {
        String sql = "select " + RecordDBOpenHelper.KEY_NAME + ", " +
                RecordDBOpenHelper.KEY_TIME + ", " +
                RecordDBOpenHelper.KEY_SPO2 + ", " +
                RecordDBOpenHelper.KEY_PR + ", " +
                RecordDBOpenHelper.KEY_PI +
                " from " + RecordDBOpenHelper.TABLE_NAME +
                " where " + RecordDBOpenHelper.KEY_NAME + " = ?";
        // The caller owns the returned cursor and must close it.
        return recordDB.rawQuery(sql, new String[] {name});
    }

    /**
     * Reads the row the cursor points at now, so the caller must move it onto a row first.
     */
    public static Record getRecord(Cursor cursor) {
        return new Record(cursor.getString(NAME_INDEX),
                cursor.getLong(TIME_INDEX),
                cursor.getInt(SPO2_INDEX),
                cursor.getInt(PR_INDEX),
                cursor.getInt(PI_INDEX));
    }
}
