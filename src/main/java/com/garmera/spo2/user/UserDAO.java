/*
 * Wraps one lazily opened user database held in a static field, so openDataBase must be called
 * first, since every other method reads that field. Users are written with insertUser, checked by
 * name with isContained, and read back one at a time or all together. Each read closes its cursor
 * before returning.
 */
package com.garmera.spo2.user;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class UserDAO {
    private static SQLiteDatabase userDB;

    public static SQLiteDatabase openDataBase(Context context) {
        if (userDB == null) {
            UserDBOpenHelper helper = new UserDBOpenHelper(context);
            userDB = helper.getWritableDatabase();
        }
        return userDB;
    }

    /**
     * Inserts without looking for an existing name, so the same name can be stored more than once
     * unless isContained is checked first.
     */
    public static void insertUser(User user) {
        ContentValues cv = new ContentValues();
        cv.put(UserDBOpenHelper.KEY_NAME, user.getName());
        cv.put(UserDBOpenHelper.KEY_SEX, user.getSex());
        cv.put(UserDBOpenHelper.KEY_AGE, user.getAge());
        cv.put(UserDBOpenHelper.KEY_HEIGHT, user.getHeight());
        cv.put(UserDBOpenHelper.KEY_WEIGHT, user.getWeight());
        userDB.insert(UserDBOpenHelper.TABLE_NAME, null, cv);
    }

    public static boolean isContained(String userName) {
        String sql = "select " + UserDBOpenHelper.KEY_NAME +
                " from " + UserDBOpenHelper.TABLE_NAME +
                " where name = ?";
        Cursor cursor = userDB.rawQuery(sql, new String[] {userName});
        // moveToNext returns true exactly when at least one row matched, so the result says
        // whether the name exists.
        boolean ret = cursor.moveToNext();
        cursor.close();
        return ret;
    }

    public static User getUser(String name) {
        String sql = "select " + UserDBOpenHelper.KEY_NAME + ", " +
                UserDBOpenHelper.KEY_SEX + ", " +
                UserDBOpenHelper.KEY_AGE + ", " +
                UserDBOpenHelper.KEY_HEIGHT + ", " +
                UserDBOpenHelper.KEY_WEIGHT +
                " from " + UserDBOpenHelper.TABLE_NAME +
                " where name = ?";
        Cursor cursor = userDB.rawQuery(sql, new String[] {name});
        // Takes the first matching row. If none matches, the move fails and reading column 0
        // throws, so the name must already exist.
        cursor.moveToNext();
        // Columns are read by position in the select order: name, sex, age, height, weight.
        User user = new User(cursor.getString(0), cursor.getInt(1), cursor.getInt(2), cursor.getInt(3), cursor.getInt(4));
        cursor.close();
        return user;
    }

    public static ArrayList<User> getAllUsers() {
        ArrayList<User> arrUser = new ArrayList<>();
        String sql = "select " + UserDBOpenHelper.KEY_NAME + ", " +
                UserDBOpenHelper.KEY_SEX + ", " +
                UserDBOpenHelper.KEY_AGE + ", " +
                UserDBOpenHelper.KEY_HEIGHT + ", " +
                UserDBOpenHelper.KEY_WEIGHT +
                " from " + UserDBOpenHelper.TABLE_NAME;
        Cursor cursor = userDB.rawQuery(sql, null);
        // An empty table ends the loop at once and returns an empty list.
        while (cursor.moveToNext()) {
            User user = new User(cursor.getString(0), cursor.getInt(1), cursor.getInt(2), cursor.getInt(3), cursor.getInt(4));
            arrUser.add(user);
        }
        cursor.close();
        return arrUser;
    }
}
