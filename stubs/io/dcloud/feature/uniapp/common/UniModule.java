package io.dcloud.feature.uniapp.common;

import android.content.Intent;

import io.dcloud.feature.uniapp.UniSDKInstance;

/**
 * Stand-in for the uni-app host's module base class (the host is not served by any registry).
 * The host creates each module, sets mUniSDKInstance and hands it its Activity's events.
 */
public class UniModule {
    public UniSDKInstance mUniSDKInstance;

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    public void onActivityResume() {
    }

    public void onActivityDestroy() {
    }
}
