/*
 * Adds nothing to the DCloud application base class it extends.
 */
package com.pelvonor.apm.kr;

import io.dcloud.application.DCloudApplication;

public class MyApplication extends DCloudApplication {
}
