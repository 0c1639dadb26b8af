/*
 * Serializable holder that pairs a path with a long time value; toString prints the time in
 * quotes, as though it were a string.
 */
package com.pelvonor.apm.kr.uniplugin_allmodule.crop.model;

import java.io.Serializable;

public class VideoEditInfo implements Serializable {

    public String path;
    public long time;

    @Override
    public String toString() {
        return "VideoEditInfo{" +
                "path='" + path + '\'' +
                ", time='" + time + '\'' +
                '}';
    }
}
