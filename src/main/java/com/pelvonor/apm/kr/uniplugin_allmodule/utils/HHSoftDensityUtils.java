/*
 * Scales dp by display density and rounds by adding 0.5 before the cast, so 10 dp at density 2.75
 * gives (int)(27.5 + 0.5) = 28.
 */
package com.pelvonor.apm.kr.uniplugin_allmodule.utils;

import android.content.Context;

public class HHSoftDensityUtils {

    /** Converts dp to pixels for the screen's density, rounded. */
    public static int dip2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }
}
