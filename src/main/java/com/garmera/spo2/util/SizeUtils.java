/*
 * Converts a dp value to pixels using the screen's display metrics; for example, 16 dp at density
 * 2.0 gives 32 px.
 */
package com.garmera.spo2.util;

import android.content.Context;
import android.util.TypedValue;

public class SizeUtils {
    public static float getDPDimension(Context context, float dimension) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dimension,
                context.getResources().getDisplayMetrics());
    }
}
