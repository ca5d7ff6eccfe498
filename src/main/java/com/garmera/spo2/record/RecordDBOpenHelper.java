/*
 * Creates the single record table in the record.db file at schema version 1 through the platform's
 * SQLiteOpenHelper. It also supplies the table and column names that RecordDAO builds its SQL
 * from.
 */
package com.garmera.spo2.record;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class RecordDBOpenHelper extends SQLiteOpenHelper {
    public static String TABLE_NAME = "record";
    public static String KEY_NAME = "name";
    public static String KEY_TIME = "time";
    public static String KEY_SPO2 = "spo2", KEY_PR = "pr", KEY_PI = "pi";

    public RecordDBOpenHelper(Context context) {
        super(context, "record.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file is first created. Declared sizes such as char(128) only
        // set SQLite type affinity and do not limit length. The _id column fills itself and
        // RecordDAO never reads it.
        String sql = "create table " + TABLE_NAME + " (" +
                "_id integer primary key autoincrement, " +
                KEY_NAME + " char(128), " +
                KEY_TIME + " integer(64), " +
                KEY_SPO2 + " integer(8), " +
                KEY_PR + " integer(8), " +
                KEY_PI + " integer(8))";
        db.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
