/*
 * Version checks: three compare the running device's API level, and one compares the level the app
 * targets. The two levels can differ.
 */
package com.pelvonor.apm.kr.uniplugin_allmodule.utils;

import android.content.Context;
import android.os.Build;

public class SdkVersionUtils {

    /** Android 10 (API 29) or later. */
    public static boolean checkedAndroid_Q() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    /** Android 11 (API 30) or later. */
    public static boolean checkedAndroid_R() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    }

    /** Android 13 (API 33) or later. */
    public static boolean checkedAndroid_T() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
    }

    /** Whether the app itself targets API 33 or later. */
    public static boolean isTargetSdk33OrHigher(Context context) {
        // An app targeting 31 on an API 34 device gets false here but true from checkedAndroid_T.
        return context.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.TIRAMISU;
    }
}
