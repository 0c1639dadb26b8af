/*
 * Builds directory path strings for cached and saved media. When HHSoftFileUtils.isSDExist() is
 * true, the paths point into the public Pictures folder or the app's external Documents folder;
 * otherwise they use a fixed /data/data path built from PACKAGE_NAME. IMAGE_SAVE_CACHE is computed
 * once, when the class loads, so createCachePath and createFolder both reuse that same value.
 * createCachePath creates the directory before returning its path.
 */
package com.pelvonor.apm.kr.uniplugin_allmodule.crop.constant;

import android.content.Context;
import android.os.Environment;

import com.pelvonor.apm.kr.uniplugin_allmodule.utils.HHSoftFileUtils;
import com.pelvonor.apm.kr.uniplugin_allmodule.utils.SdkVersionUtils;

import java.io.File;

public class ConstantParam {
    public static final String PACKAGE_NAME = "com.pelvonor.apm.kr";
    public static final String APK_NAME = "videocropmodule";
    /**
     * The storage check runs only once, at class initialization, so a later change in storage
     * availability does not change this path.
     */
    public static final String IMAGE_SAVE_CACHE = getBaseCacheDir(false) + "saveImage/";
    public static final String FILE_PROVIDER = ".FileProvider";

    public static String createCachePath() {
        createFolder();
        return IMAGE_SAVE_CACHE;
    }


    public static File createFolder() {
        return HHSoftFileUtils.createDirectory(IMAGE_SAVE_CACHE);
    }

    /**
     * 获取缓存目录路径
     */
    public static String getBaseCacheDir(Context context) {
        String dirPath = null;
        if (HHSoftFileUtils.isSDExist()) {
            // The Context is required here, because getExternalFilesDir is an instance call.
            dirPath = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS) + "/";
        } else {
            dirPath = "/data/data/" + PACKAGE_NAME + "/" + APK_NAME + "/";
        }
        return dirPath;
    }

    /**
     * Type 1 returns the Pictures root with no APK_NAME subfolder when
     * SdkVersionUtils.checkedAndroid_R() is true; every other case with storage returns
     * Pictures/videocropmodule/.
     */
    public static String getBaseFileCacheDir(int type) {
        String dirPath = null;
        if (HHSoftFileUtils.isSDExist()) {
            if (1 == type) {
                if (SdkVersionUtils.checkedAndroid_R())
                    dirPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/";
                else
                    dirPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/" + APK_NAME + "/";

            } else if (2 == type) {

                dirPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/" + APK_NAME + "/";
            } else {
                dirPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/" + APK_NAME + "/";
            }

        } else {
            // This fallback ignores type and uses a "Pictures" folder instead of APK_NAME.
            dirPath = "/data/data/" + PACKAGE_NAME + "/" + "Pictures" + "/";
        }
        return dirPath;
    }

    /**
     * With isDb true the storage check is skipped, and the /data/data path is returned at once.
     */
    private static String getBaseCacheDir(boolean isDb) {
        String dirPath = null;
        if (isDb) {
            dirPath = "/data/data/" + PACKAGE_NAME + "/" + APK_NAME + "/";
            return dirPath;
        }
        if (HHSoftFileUtils.isSDExist()) {
            dirPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/" + APK_NAME + "/";
        } else {
            dirPath = "/data/data/" + PACKAGE_NAME + "/" + APK_NAME + "/";
        }
        return dirPath;
    }


}
