package io.dcloud.common.core.permission;

import android.app.Activity;

import androidx.core.app.ActivityCompat;

/**
 * Stand-in for the uni-app host's permission helper: asks the system through the Activity, whose
 * onRequestPermissionsResult gets the answer.
 */
public class PermissionControler {
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }
}
