/*
 * Groups Android permission names so they can be requested together, for storage, camera, location
 * or phone state. The arrays are public and not final, so every caller shares the same array
 * objects.
 */
package com.pelvonor.apm.kr.uniplugin_allmodule.crop.constant;

import android.Manifest;

public class PermissionsConstant {

    public static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };

    /**
     * The media permissions are written as string literals, so no matching Manifest constant is
     * needed at compile time.
     */
    public static String[] PERMISSIONS_CAMERA_AND_STORAGE_T = {
            "android.permission.READ_MEDIA_AUDIO",
            "android.permission.READ_MEDIA_VIDEO",
            "android.permission.READ_MEDIA_IMAGES",
            Manifest.permission.CAMERA,
    };
    public static String[] PERMISSIONS_CAMERA_AND_STORAGE = {
            Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };

    public static String[] PERMISSIONS_LOCATION = {
            Manifest.permission.ACCESS_FINE_LOCATION,
    };

    public static String[] PERMISSIONS_CAMERA = {
            Manifest.permission.CAMERA,
    };

    public static String[] PERMISSIONS_PHONE = {
            Manifest.permission.READ_PHONE_STATE,
    };
}
