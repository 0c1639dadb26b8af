/*
 * Runs AllModule.startAndroidScan against the MNScanner and XXPermissions stubs. A QR image stands
 * in for what the camera sees, permission answers are given through the host, and results come
 * back as JSONObjects from next. The scan page reads the system property scan.camera.image each
 * time it resumes, so the property is cleared after every test.
 */
package com.pelvonor.apm.kr;

import static org.junit.Assert.assertEquals;

import android.Manifest;
import android.graphics.Bitmap;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.alibaba.fastjson.JSONObject;
import com.pelvonor.apm.kr.host.UniHost;
import com.pelvonor.apm.kr.uniplugin_allmodule.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {
    private UniHost host;

    @Before
    public void boot() throws Exception {
        host = UniHost.boot();
    }

    @After
    public void cameraOff() {
        System.clearProperty("scan.camera.image");
    }

    @Test
    public void grantedCameraReadsTheCodeInViewThenOneFromTheAlbumWithNoSecondAsk() throws Exception {
        // Draws the encoded matrix into a 200 by 200 bitmap, with black for set modules and white
        // elsewhere, and saves it as a PNG that both the camera and the album read.
        BitMatrix matrix = new QRCodeWriter().encode("hello scan", BarcodeFormat.QR_CODE, 200, 200);
        Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 200; y++) {
            for (int x = 0; x < 200; x++) bitmap.setPixel(x, y, matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
        }
        File image = File.createTempFile("qrcode", ".png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        host.camera(image.getPath());
        host.call("AllModule.startAndroidScan", null);
        // Granting the camera lets the scan page open; it decodes the image when it resumes, hence
        // the longer wait passed to next.
        host.permissions(true, Manifest.permission.CAMERA);
        JSONObject result = host.next(10);
        assertEquals(100, result.getIntValue("code"));
        assertEquals("hello scan", result.getString("scanResult"));
        // With the property cleared, the second scan sees no code in view and keeps waiting, so
        // only the album pick can answer it. No permissions call is needed, because the
        // XXPermissions stub calls onGranted straight away once the permission is held.
        System.clearProperty("scan.camera.image");
        host.call("AllModule.startAndroidScan", null);
        // The album button in the custom shade view is expected to open the picker; pick then
        // supplies the same PNG.
        host.tap("iv_photo");
        host.pick(image.getPath());
        result = host.next(10);
        assertEquals(100, result.getIntValue("code"));
        assertEquals("hello scan", result.getString("scanResult"));
    }

    @Test
    public void deniedCameraGivesMinusOne() throws Exception {
        host.call("AllModule.startAndroidScan", null);
        host.permissions(false, Manifest.permission.CAMERA);
        JSONObject result = host.next(1);
        // A denied camera permission gives code -1, with a fixed message in scanResult instead of
        // a decoded text.
        assertEquals(-1, result.getIntValue("code"));
        assertEquals("权限拒绝", result.getString("scanResult"));
    }

    @Test
    public void lightButtonSwitchesTheTorchAndItsLabel() throws Exception {
        host.call("AllModule.startAndroidScan", null);
        host.permissions(true, Manifest.permission.CAMERA);
        TextView label = (TextView) host.view("tv_scan_light");
        // startScan resets the stub's torch to off. The first tap therefore turns it on and shows
        // the close-light text, and the second tap switches both back.
        host.tap("btn_scan_light");
        assertEquals(host.page.getString(R.string.text_close_light), label.getText().toString());
        host.tap("btn_scan_light");
        assertEquals(host.page.getString(R.string.text_open_light), label.getText().toString());
    }
}
