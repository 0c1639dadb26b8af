/*
 * A source that can be opened as an InputStream, closed, and queried for its path and size.
 */
package com.pelvonor.apm.kr.uniplugin_allmodule.luban;

import java.io.IOException;
import java.io.InputStream;

public interface InputStreamProvider {
    InputStream open() throws IOException;

    void close();

    String getPath();

    int getSize();
}
