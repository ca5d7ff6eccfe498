/*
 * Writes a cursor's rows to a CSV file in a fixed folder on external storage, then offers that
 * file to other apps through a send intent. ExportToEmail rebuilds the same folder path, so it
 * must receive the file name that was passed to ExportToCSV, after that call has returned true.
 */
package com.garmera.spo2.util;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;

public class ExportUtils {
    /**
     * Writes a header line of column names and then one line per row; always closes the cursor,
     * even on failure, and returns whether the file was written.
     */
    public static boolean ExportToCSV(Cursor cursor, String filename) {
        File fileDir = new File(Environment.getExternalStorageDirectory().toString() + "/BerryMed/");
        if (!fileDir.exists()) {
            // mkdir creates only this last folder level and its result is not checked. If it
            // fails, FileWriter throws and the method returns false.
            fileDir.mkdir();
        }
        File saveFile = new File(fileDir, filename);
        try {
            // FileWriter replaces any file that already has this name.
            FileWriter saveFw = new FileWriter(saveFile);
            BufferedWriter saveBw = new BufferedWriter(saveFw);
            cursor.moveToFirst();
            int columnCount = cursor.getColumnCount();
            // Column names are joined by commas, with none after the last; for RecordDAO's cursor
            // the header is name,time,spo2,pr,pi.
            for (int i = 0; i < columnCount; i++) {
                if (i != columnCount - 1) {
                    saveBw.write(cursor.getColumnName(i) + ",");
                } else {
                    saveBw.write(cursor.getColumnName(i));
                }
            }
            saveBw.newLine();
            int rowCount = cursor.getCount();
            // Each pass writes one row. For RecordDAO's cursor, a row reads like u1,"<local date
            // text>",98,72,5.
            for (int i = 0; i < rowCount; i++) {
                cursor.moveToPosition(i);
                for (int j = 0; j < columnCount; j++) {
                    // Time values are written as local date text, quoted since it may hold
                    // commas; the comma after them assumes time is never the last column.
                    if (cursor.getColumnName(j).equals("time")) {
                        saveBw.write("\"" + DateUtils.Long2Date(cursor.getLong(j)) + "\",");
                    } else if (j != columnCount - 1) {
                        // getString gives numbers as text. An SQL NULL comes back as null, and
                        // string concatenation writes it as the word null.
                        saveBw.write(cursor.getString(j) + ",");
                    } else {
                        saveBw.write(cursor.getString(j));
                    }
                }
                saveBw.newLine();
            }
            saveBw.flush();
            saveBw.close();
            saveFw.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            cursor.close();
        }
    }

    public static void ExportToEmail(Context context, String filename) {
        File file = new File(Environment.getExternalStorageDirectory().toString() + "/BerryMed/", filename);
        Log.i("Export", "ExportToEmail: " + file.getAbsolutePath());
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_SUBJECT, filename);
        intent.putExtra(Intent.EXTRA_TEXT, "");
        intent.setType("application/octet-stream");
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        intent.putExtra(Intent.EXTRA_EMAIL, "");
        context.startActivity(intent);
    }
}
