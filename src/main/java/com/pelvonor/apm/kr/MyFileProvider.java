/*
 * Adds nothing to the DCloud file provider base class it extends.
 */
package com.pelvonor.apm.kr;

import io.dcloud.common.util.DCloud_FileProvider;

public class MyFileProvider extends DCloud_FileProvider {
}
