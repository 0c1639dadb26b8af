/*
 * Callbacks for one Luban run: its start, the resulting file, or an error.
 */
package com.pelvonor.apm.kr.uniplugin_allmodule.luban;

import java.io.File;

public interface OnCompressListener {
    void onStart();
    void onSuccess(File file);
    void onError(Throwable e);
}
