/*
 * Holds groups of Android permission name strings for runtime requests, bundled by the feature
 * they support.
 */
package com.pelvonor.apm.kr.uniplugin_allmodule.utils;

public class PermissionsConstant {
    /**
     * Despite its name, this group also asks for phone state and fine location along with storage
     * read and write.
     */
    public static String[] PERMISSIONS_STORAGE = {
            "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.READ_PHONE_STATE",
            "android.permission.ACCESS_FINE_LOCATION",
            "android.permission.WRITE_EXTERNAL_STORAGE"};


    /**
     * The READ_MEDIA_* permissions exist from API 33, where they take over from
     * READ_EXTERNAL_STORAGE for media. By content, this group is the newer form of
     * PERMISSIONS_CAMERA_AND_STORAGE.
     */
    public static String[] PERMISSIONS_CAMERA_AND_STORAGE_T = {
            "android.permission.READ_MEDIA_AUDIO",
            "android.permission.READ_MEDIA_VIDEO",
            "android.permission.READ_MEDIA_IMAGES",
            "android.permission.CAMERA"
    };

    public static String[] PERMISSIONS_CAMERA_AND_STORAGE = {
            "android.permission.CAMERA",
            "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE"
    };

    public static String[] PERMISSIONS_LOCATION = {
            "android.permission.ACCESS_FINE_LOCATION",
    };

    public static String[] PERMISSIONS_CAMERA = {
            "android.permission.CAMERA"
    };

    public static String[] PERMISSIONS_PHONE = {
            "android.permission.READ_PHONE_STATE"
    };
}
