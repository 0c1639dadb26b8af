/*
 * Builds the folder path for saved images once, when the class loads, and creates that folder on
 * demand. createCachePath first asks HHSoftFileUtils to create IMAGE_SAVE_CACHE and then returns
 * the same string. Both base paths end in "/", so callers can append a file name directly.
 */
package com.pelvonor.apm.kr.uniplugin_allmodule.utils;

import android.os.Environment;

import java.io.File;

public class ConstantParam {

    /**
     * 包名
     */
    public static final String PACKAGE_NAME = "com.pelvonor.apm.kr";
    /**
     * 压缩目录名
     */
    public static final String CACHE_DIR_NAME = "compress";

    /**
     * Evaluated during static initialization, so the result of HHSoftFileUtils.isSDExist() at
     * first class load fixes the storage location for the rest of the process.
     */
    public static final String IMAGE_SAVE_CACHE = getBaseCacheDir(false) + "saveImage/";



    /**
     * 创建缓存路径
     *
     */
    public static String createCachePath() {
        createFolder();
        return IMAGE_SAVE_CACHE;
    }

    public static File createFolder(){
        return HHSoftFileUtils.createDirectory(IMAGE_SAVE_CACHE);
    }

    /**
     * 缓存目录
     *
     */
    private static String getBaseCacheDir(boolean isDatabase) {
        if (isDatabase){
            return "/data/data/" + ConstantParam.PACKAGE_NAME + "/" + ConstantParam.CACHE_DIR_NAME + "/";
        } else {
            if (HHSoftFileUtils.isSDExist()){
                return (Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)) + "/" + ConstantParam.CACHE_DIR_NAME + "/";
            } else {
                return "/data/data/" + ConstantParam.PACKAGE_NAME + "/" + ConstantParam.CACHE_DIR_NAME + "/";
            }
        }

    }
}
