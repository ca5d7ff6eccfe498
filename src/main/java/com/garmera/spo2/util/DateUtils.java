/*
 * Turns millisecond timestamps into text: one form in the device locale's date-time style, and one
 * in a fixed pattern that is usable in file names.
 */
package com.garmera.spo2.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {
    public static String Long2Date(long current) {
        DateFormat df = DateFormat.getDateTimeInstance();
        Date date = new Date(current);
        return df.format(date);
    }

    public static String Long2FileDate(long current) {
        // This pattern always yields 19 characters made of digits, hyphens and one underscore.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
        Date date = new Date(current);
        return df.format(date);
    }
}
