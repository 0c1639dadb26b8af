package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.client.android.model.MNScanConfig;

import java.io.InputStream;

/**
 * Stand-in for MNScanner's scan page. It shows the custom shade view; the camera is a device, so
 * the camera sees the image file named by the system property scan.camera.image and decodes it
 * with ZXing. With no code in view it keeps waiting until back (cancelled).
 */
public class MNScanPageActivity extends Activity {
    private static final int REQUEST_ALBUM = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MNScanManager.page = this;
        MNScanConfig config = MNScanManager.config;
        FrameLayout root = new FrameLayout(this);
        // Only the background colour, shade layout and animations are applied; the laser, zoom,
        // hint, beep and vibrate settings are ignored, unlike a real scan page.
        root.setBackgroundColor(Color.parseColor(config.bgColor != null ? config.bgColor : "#000000"));
        setContentView(root);
        if (config.customShadeViewLayoutID != 0) {
            View shade = View.inflate(this, config.customShadeViewLayoutID, root);
            if (config.customShadeViewCallback != null) config.customShadeViewCallback.onViewCreated(shade);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A still image file named by this property takes the place of a camera preview; without
        // the property, or when no code is found, the page just waits.
        String image = System.getProperty("scan.camera.image");
        if (image != null) {
            String text = decode(BitmapFactory.decodeFile(image));
            if (text != null) deliver(0, new Intent().putExtra(MNScanManager.INTENT_KEY_RESULT_SUCCESS, text));
        }
    }

    void openAlbum() {
        startActivityForResult(new Intent(Intent.ACTION_PICK).setType("image/*"), REQUEST_ALBUM);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_ALBUM || resultCode != RESULT_OK || data == null || data.getData() == null) return;
        String text = null;
        try (InputStream in = getContentResolver().openInputStream(data.getData())) {
            text = decode(BitmapFactory.decodeStream(in));
        } catch (Exception ignored) {
        }
        deliver(text != null ? 0 : 1, text != null
                ? new Intent().putExtra(MNScanManager.INTENT_KEY_RESULT_SUCCESS, text)
                : new Intent().putExtra(MNScanManager.INTENT_KEY_RESULT_ERROR, "No code found in the image"));
    }

    @Override
    public void onBackPressed() {
        deliver(2, new Intent());
    }

    private void deliver(int resultCode, Intent data) {
        finish();
        MNScanManager.callback.onActivityResult(resultCode, data);
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, MNScanManager.config.activityExitAnime);
    }

    @Override
    protected void onDestroy() {
        if (MNScanManager.page == this) MNScanManager.page = null;
        super.onDestroy();
    }

    /** The text of the code in the image, or null. */
    private static String decode(Bitmap bitmap) {
        if (bitmap == null) return null;
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        try {
            return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
        } catch (Exception e) {
            return null;
        }
    }
}
