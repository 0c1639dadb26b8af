package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Intent;

import com.google.zxing.client.android.model.MNScanConfig;

/**
 * Stand-in for MNScanner's entry point (MNScanner is not served by any registry). startScan opens
 * the scan page (MNScanPageActivity); its result reaches the callback as (0 success, 1 error,
 * 2 cancelled, data). The torch is a device: its state is kept here.
 */
public class MNScanManager {
    public static final String INTENT_KEY_RESULT_SUCCESS = "INTENT_KEY_RESULT_SUCCESS";
    public static final String INTENT_KEY_RESULT_ERROR = "INTENT_KEY_RESULT_ERROR";

    public interface MNScanCallback {
        void onActivityResult(int resultCode, Intent data);
    }

    static MNScanConfig config;
    static MNScanCallback callback;
    static MNScanPageActivity page;
    private static boolean lightOn;

    public static void startScan(Activity activity, MNScanConfig scanConfig, MNScanCallback scanCallback) {
        config = scanConfig;
        callback = scanCallback;
        lightOn = false;
        activity.startActivity(new Intent(activity, MNScanPageActivity.class));
        activity.overridePendingTransition(scanConfig.activityOpenAnime, 0);
    }

    public static void closeScanPage() {
        if (page != null) page.finish();
    }

    public static boolean isLightOn() {
        return lightOn;
    }

    public static void openScanLight() {
        lightOn = true;
    }

    public static void closeScanLight() {
        lightOn = false;
    }

    /** Lets the user pick an image to decode. */
    public static void openAlbumPage() {
        if (page != null) page.openAlbum();
    }
}
