/*
 * Converts AMR audio between Base64 text and files, estimates AMR duration from the Base64 form,
 * and picks folders for audio and compressed images. The main method shows the chain: decode a
 * Base64 string to a file under audio_cache, read that file back to Base64, then count frames to
 * get milliseconds and divide by 1000 for seconds. The file helpers print I/O failures and return
 * null instead of throwing.
 */
package com.pelvonor.apm.kr.uniplugin_allmodule.utils;

import android.content.Context;
import android.os.Environment;
import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtils {

    public static File getBaseAudioCacheDir(Context context){
        File dir = new File(context.getExternalCacheDir(), "audio_cache");
        if (!dir.exists()) dir.mkdirs();
        return dir;
    }

   public static void main(String[] args){
       String base64Amr = "";
       String outFilePath = getBaseAudioCacheDir(null)+"/receive_"+System.currentTimeMillis()+".amr";
       File decodeFile = FileUtils.decodeBase64ToFile(base64Amr, outFilePath);
       if (decodeFile != null){
           String encodeBase64 = FileUtils.encodeAmrFileToBase64(decodeFile.getPath());
           int duration = FileUtils.getAmrDuration(encodeBase64);
           duration = duration/1000;

       }
   }


    // 将Base64字符串写入文件
    public static File decodeBase64ToFile(String base64Data, String filePath) {
        byte[] decodedBytes = Base64.decode(base64Data, Base64.DEFAULT);
        // FileOutputStream truncates any existing file at filePath, so reusing a name replaces the
        // old audio.
        try (FileOutputStream fos = new FileOutputStream(filePath)) {
            fos.write(decodedBytes);
            return new File(filePath);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    // 将文件读取为Base64字符串
    public static String encodeAmrFileToBase64(String filePath) {
        File file = new File(filePath);
        // The buffer is sized from file.length() cast to int. The Base64.DEFAULT output contains
        // line breaks, which the decode in getAmrDuration accepts.
        byte[] bytes = new byte[(int) file.length()];
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            fis.read(bytes);
            fis.close();
            return Base64.encodeToString(bytes, Base64.DEFAULT);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    // 从Base64字符串中读取AMR文件时长
    public static int getAmrDuration(String base64Data) {
        byte[] data = Base64.decode(base64Data, Base64.DEFAULT);
        int pos = 0;

        // 检查AMR文件头部标识
        if (data != null && data.length >= 6) {
            // Each && step advances pos only while the previous byte matched. After a full match
            // pos is 6, the first frame header, and any mismatch falls through to return 0.
            if (data[pos++] == '#' && data[pos++] == '!' && data[pos++] == 'A' && data[pos++] == 'M' && data[pos++] == 'R' && data[pos++] == '\n') {
                int frameCount = 0;
                while (pos < data.length) {
                    // The result is always 0 to 15. Type 15 (NO_DATA) is a header byte alone that
                    // still counts as a frame; the reserved types 9 to 14 stop the scan and make
                    // the whole result 0. For example, byte 0x3C gives type 7 and advances
                    // 31+1 = 32 bytes.
                    int frameType = data[pos] >> 3 & 15; // 取低3-6位
                    if (frameType < 0 || frameType >= FRAME_SIZE.length && frameType != 15) {
                        return 0;
                    }
                    int frameSize = frameType == 15 ? 0 : FRAME_SIZE[frameType];
                    // The step skips the one-byte frame header plus its payload. A last frame cut
                    // short by the end of the data still counts, because pos is checked only
                    // afterwards.
                    pos += frameSize + 1;
                    frameCount++;
                }
                // AMR文件时长 = 帧数 * 0.02秒
                return frameCount * 20;
            }
        }

        return 0; // AMR文件格式错误
    }

    // 每帧长度表
    private static final int[] FRAME_SIZE = new int[]{12, 13, 15, 17, 19, 20, 26, 31, 5};

    /**
     * 获取存放压缩后图片文件的路径
     */
    public static String getLubanCompressDirPath(Context context) {
        Context appContext = context.getApplicationContext();
        File cacheDir;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !Environment.isExternalStorageRemovable()) {
            if (SdkVersionUtils.checkedAndroid_Q()) {
                cacheDir = appContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            } else {
                cacheDir = appContext.getExternalCacheDir();
            }
        } else {
            cacheDir = appContext.getCacheDir();
        }
        if (cacheDir == null) {
            return null;
        }
        String dirPath = cacheDir.getPath() + "/luban_disk_cache";
        File result = new File(dirPath);
        // mkdirs returns false when the folder already exists, so the exists and isDirectory test
        // stops an existing folder from being reported as null.
        return result.mkdirs() || result.exists() && result.isDirectory() ? result.getPath() : null;
    }

}
