/*
 * Adds nothing to androidx FileProvider; all of its behavior is inherited.
 */
package com.pelvonor.apm.kr.uniplugin_allmodule.scan;

import androidx.core.content.FileProvider;

public class MyFileProvider extends FileProvider {

}
