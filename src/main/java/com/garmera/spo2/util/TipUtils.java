/*
 * Shows a short toast with the text of the string resource whose id is given.
 */
package com.garmera.spo2.util;

import android.content.Context;
import android.widget.Toast;

public class TipUtils {
    public static void ToastTip(Context context, int resId) {
        Toast.makeText(context, context.getString(resId), Toast.LENGTH_SHORT).show();
    }
}
