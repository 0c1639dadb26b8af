/*
 * Maps a file path to a new name; CompressUtils returns the current millisecond plus ".jpg".
 */
package com.pelvonor.apm.kr.uniplugin_allmodule.luban;

public interface OnRenameListener {
    String rename(String filePath);
}
