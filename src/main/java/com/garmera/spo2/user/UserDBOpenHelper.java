/*
 * Creates the one table of user.db when SQLiteOpenHelper first opens a database that does not
 * exist yet. A version above 1 would reach onUpgrade, which changes nothing.
 */
package com.garmera.spo2.user;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Schema for user.db at version 1; the column-name constants are shared with UserDAO.
 */
public class UserDBOpenHelper extends SQLiteOpenHelper {
    public static String TABLE_NAME = "user";
    public static String KEY_NAME = "name";
    public static String KEY_SEX = "sex", KEY_AGE = "age", KEY_HEIGHT = "height", KEY_WEIGHT = "weight";

    public UserDBOpenHelper(Context context) {
        super(context, "user.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // _id is filled in by SQLite, so inserts supply only the other columns; SQLite treats
        // char(128) as text and does not enforce its length.
        String sql = "create table " + TABLE_NAME + " (" +
                "_id integer primary key autoincrement, " +
                KEY_NAME + " char(128), " +
                KEY_SEX + " integer(8), " +
                KEY_AGE + " integer(8), " +
                KEY_HEIGHT + " integer(8), " +
                KEY_WEIGHT + " integer(8))";
        db.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
