/*
 * Runs a QR code scan through MNScanManager and hands the decoded text back to whoever started
 * this activity. onCreate builds an MNScanConfig whose custom overlay wires back, torch and album
 * buttons, then starts the scan with a callback. That callback passes the result code and Intent
 * to handlerResult, which branches on the code; a success goes on to handlerScanResult, which
 * returns the text under the "scan_result" extra with RESULT_OK. Every path through handlerResult
 * ends in finish, so this activity closes once the scanner reports back.
 */
package com.pelvonor.apm.kr.uniplugin_allmodule.scan;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.client.android.MNScanManager;
import com.google.zxing.client.android.model.MNScanConfig;
import com.pelvonor.apm.kr.uniplugin_allmodule.R;

public class CustomScanActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e("HH ", "scan");

        // Built fresh on each onCreate; the lambda given to setCustomShadeViewLayoutID receives
        // the content view for scan_layout_custom_view, and the built config is passed to
        // startScan below.
        MNScanConfig mnScanConfig = new MNScanConfig.Builder()
                .isShowVibrate(true) // button whether shock
                .isShowBeep(true)//button whether show music
                .isShowPhotoAlbum(true)
                .isShowLightController(true)
                .setActivityOpenAnime(R.anim.activity_anmie_in)
                .setActivityExitAnime(R.anim.activity_anmie_out)
                .setScanHintText("")  //hide the prompt text message (scan the QR code from album)
                .setScanHintTextColor("#22CE6B")
                .setScanHintTextSize(14)
                .setScanColor("#22CE6B")
                .setSupportZoom(true)
                .isShowZoomController(true)
                .setZoomControllerLocation(MNScanConfig.ZoomControllerLocation.Bottom)//zoom  button location
                .setLaserStyle(MNScanConfig.LaserStyle.Line)
                .setBgColor("#22FF0000")
                .setGridScanLineColumn(30)      //Grid scan line column
                .setGridScanLineHeight(0)       //Grid scan line height
                .setScanFrameHeightOffsets(0)

                .setFullScreenScan(true)

                .isShowResultPoint(true)
                .setResultPointConfigs(42, 10, 3, "#FFFFFFFF", "#1f1f1f")
                .setStatusBarConfigs("#00000000", true)
                .setSupportMultiQRCode(true) //support multi qrCode
                .setCustomShadeViewLayoutID(R.layout.scan_layout_custom_view, (contentView) -> {
                    // Without the content view none of the overlay buttons can be bound, so they
                    // are left without handlers.
                    if (contentView == null) return;

                    ImageView imgBack,imgPhoto,imgScanLight;
                    LinearLayout btnScanLight,btnMyCard,btnScanRecord;
                    TextView tvScanLight;
                    //获取自定义布局的ID
                    imgBack = contentView.findViewById(R.id.iv_back);
                    imgPhoto= contentView.findViewById(R.id.iv_photo);
                    btnScanLight= contentView.findViewById(R.id.btn_scan_light);
                    imgScanLight= contentView.findViewById(R.id.iv_scan_light);
                    tvScanLight= contentView.findViewById(R.id.tv_scan_light);
                    btnMyCard= contentView.findViewById(R.id.btn_my_card);
                    btnScanRecord= contentView.findViewById(R.id.btn_scan_record);
                    //处理事件
                    imgBack.setOnClickListener(v -> {
                        // Closes the scanner page and then this activity; setResult is never
                        // called on this path, so the caller sees RESULT_CANCELED.
                        MNScanManager.closeScanPage();
                        finish();
                    });
                    btnScanLight.setOnClickListener(v -> {
                        // The torch state is read from MNScanManager on each click, so no local
                        // flag has to be kept in step; the icon and label are then set to offer
                        // the opposite action, e.g. light on leads to closing it and showing the
                        // "open light" text.
                        boolean isLightOn = MNScanManager.isLightOn();
                        if(isLightOn){
                            MNScanManager.closeScanLight();
                            imgScanLight.setImageResource(R.drawable.icon_custom_light_close);
                            tvScanLight.setText(R.string.text_open_light);
                        }else {
                            MNScanManager.openScanLight();
                            imgScanLight.setImageResource(R.drawable.icon_custom_light_open);
                            tvScanLight.setText(R.string.text_close_light);
                        }
                    });
                    // 打开相册
                    imgPhoto.setOnClickListener(v -> {
                        // Hands over to the scanner's album picker; a code read from a picked
                        // image comes back through the same startScan callback.
                        MNScanManager.openAlbumPage();
                    });
                    // 我的名片
                    btnMyCard.setOnClickListener(v -> {
                    });
                    // 扫描记录
                    btnScanRecord.setOnClickListener(v -> {
                    });
                })
                .builder();

        // The callback gets the scanner's result code and Intent, and both go unchanged to
        // handlerResult.
        MNScanManager.startScan(this, mnScanConfig, (resultCode, data) -> {
            Log.e("HH ","处理扫码结果"+data);
            handlerResult(resultCode, data);
        });
    }

    /**
     * Null data is treated as no result and only closes the activity. Code 0 is success, 1 shows
     * the error text from the Intent in a toast, and 2 shows a cancel toast; any other code shows
     * nothing and just finishes.
     */
    private void handlerResult(int resultCode, Intent data) {
        if(data == null){
            finish();
            return;
        }
        switch (resultCode) {
            case 0://handler scan result callback
                handlerScanResult(data.getStringExtra(MNScanManager.INTENT_KEY_RESULT_SUCCESS));
                break;
            case 1://scan fail
                String errorMsg = data.getStringExtra(MNScanManager.INTENT_KEY_RESULT_ERROR);
                Toast.makeText(this,errorMsg,Toast.LENGTH_SHORT).show();
                break;
            case 2:
                Toast.makeText(this,"已取消",Toast.LENGTH_SHORT).show();
                break;
        }
        // Runs after every case, including unknown codes; for code 0 handlerScanResult has already
        // called finish.
        finish();
    }

    private void handlerScanResult(String result){
        Log.e("HH ","扫码结果："+"result=="+result);
        // The caller reads the decoded text from the "scan_result" extra; setResult has to run
        // before finish for the result to reach the caller.
        Intent intent = new Intent();
        intent.putExtra("scan_result",result);
        setResult(RESULT_OK,intent);
        // Closes the scanner page as well, so both it and this activity are gone once the result
        // is set.
        MNScanManager.closeScanPage();
        finish();
    }
}
