/*
 * Small storage helpers that never throw: a folder maker, a check that external storage is
 * mounted, and an image sniff that reads only the first four bytes. Any read failure in the sniff
 * falls back to OTHER.
 */
package com.pelvonor.apm.kr.uniplugin_allmodule.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class HHSoftFileUtils {

    public enum FileType {
        IMAGE_GIF,
        OTHER
    }

    /** Makes the folder and its parents; returns it. */
    public static File createDirectory(String path) {
        File dir = new File(path);
        if (!dir.exists()) {
            // The result of mkdirs is not checked, so the returned File may still not exist.
            dir.mkdirs();
        }
        return dir;
    }

    /** Whether external storage is mounted. */
    public static boolean isSDExist() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Tells a GIF ("GIF8") from anything else by the file's first bytes. */
    public static FileType fileTypeForImageData(Context context, String path) {
        byte[] header = new byte[4];
        try (InputStream in = new FileInputStream(path)) {
            // A file shorter than four bytes leaves read below 4, so it counts as OTHER.
            if (in.read(header) == 4 && header[0] == 'G' && header[1] == 'I' && header[2] == 'F' && header[3] == '8') {
                return FileType.IMAGE_GIF;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return FileType.OTHER;
    }
}
