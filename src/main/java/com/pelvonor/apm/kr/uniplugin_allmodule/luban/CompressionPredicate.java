/*
 * Callback that takes a path and returns a boolean; CompressUtils hands one to Luban's filter.
 */
package com.pelvonor.apm.kr.uniplugin_allmodule.luban;

public interface CompressionPredicate {
    boolean apply(String path);
}
