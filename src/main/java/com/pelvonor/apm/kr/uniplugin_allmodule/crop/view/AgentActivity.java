/*
 * Runs a pick-then-crop flow for a caller that waits for this activity's result. The second button
 * asks for the camera and storage permissions, opens a picker limited to videos, and hands the
 * picked path to CropActivity. The other outcomes finish with an Intent carrying crop_path,
 * thumb_path and code: code 0 with empty paths when the picker is cancelled or returns nothing,
 * code -1 on a plain denial, or the crop's own Intent once cropping ends. A permanent denial
 * instead shows a dialog that leads to the system settings and leaves this activity open.
 */
package com.pelvonor.apm.kr.uniplugin_allmodule.crop.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;
import com.pelvonor.apm.kr.uniplugin_allmodule.R;
import com.pelvonor.apm.kr.uniplugin_allmodule.crop.CropActivity;
import com.pelvonor.apm.kr.uniplugin_allmodule.crop.constant.PermissionsConstant;
import com.pelvonor.apm.kr.uniplugin_allmodule.crop.utils.picture.PictureSelectorUtils;
import com.luck.picture.lib.config.SelectMimeType;
import com.luck.picture.lib.entity.LocalMedia;

import java.util.ArrayList;
import java.util.List;

public class AgentActivity extends Activity {
    /**
     * Set to this activity in onCreate, so getPageContext returns null before that.
     */
    Context context;
    private Dialog permissionDialog;
    /**
     * Tags the CropActivity launch so onActivityResult can tell its reply apart.
     */
    private static final int REQUEST_CODE_CROP = 10001;

    public Context getPageContext() {
        return this.context;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agent);
        // Assigned before initView so the click handlers' getPageContext calls get an Activity.
        context = this;
        initView();
    }

    private void initView() {
        findViewById(R.id.btn1).setOnClickListener(view -> {

        });
        findViewById(R.id.btn2).setOnClickListener(view -> {
            init();
        });
    }

    private void init() {
        // The request answers later through the callback, so init only starts the flow and returns
        // at once.
        XXPermissions.with(getPageContext())
                .permission(PermissionsConstant.PERMISSIONS_CAMERA_AND_STORAGE)
                .request(new OnPermissionCallback() {
                    @Override
                    public void onGranted(List<String> grantedList, boolean isAll) {
                        Log.e("HHH","onGranted");
                        // The result list and the path are both checked below; imagePath is the
                        // only value passed on to cropping.
                        PictureSelectorUtils.getImg(getPageContext(), SelectMimeType.ofVideo(), new PictureSelectorUtils.OnPictureSelectorListener() {
                            @Override
                            public void onSelect(ArrayList<LocalMedia> result, String imagePath) {
                                Log.e("HH  path", "" + imagePath);
                                // Any missing piece counts as nothing chosen; for example, a
                                // non-empty list with an empty path still ends with code 0.
                                if (result == null || result.size() == 0 || TextUtils.isEmpty(imagePath)) {
                                    Intent intent = new Intent();
                                    intent.putExtra("crop_path", "");
                                    intent.putExtra("thumb_path", "");
                                    intent.putExtra("code", 0);
                                    // The caller always gets RESULT_OK here. Code 0 with empty
                                    // paths is what marks "nothing chosen".
                                    setResult(RESULT_OK, intent);
                                    finish();
                                } else {
                                    // This activity stays open; the crop's reply comes back
                                    // through onActivityResult under REQUEST_CODE_CROP.
                                    CropActivity.startActivity(getPageContext(), imagePath, REQUEST_CODE_CROP);
                                }
                            }

                            @Override
                            public void onCancel() {
                                Log.e("HH  onCancel", "onCancel");
                                Intent intent = new Intent();
                                intent.putExtra("crop_path", "");
                                intent.putExtra("thumb_path", "");
                                intent.putExtra("code", 0);
                                setResult(RESULT_OK, intent);
                                finish();
                            }
                        });
                    }
                    @Override
                    public void onDenied(List<String> deniedList, boolean isNeverAsk) {
                        Log.e("HHH","onDenied");
                        //失败有一个权限没有授予
                        if (isNeverAsk) {
                            showPermissionDialog(deniedList);
                        } else {
                            Intent intent = new Intent();
                            intent.putExtra("crop_path", "");
                            intent.putExtra("thumb_path", "");
                            // -1 separates a refused permission from the code 0 of an empty or
                            // cancelled pick.
                            intent.putExtra("code", -1);
                            setResult(RESULT_OK, intent);
                            finish();
                        }

                    }
                });
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The crop's extras crop_path, thumb_path and code become this activity's result; back
        // from the crop (no data) stays here.
        if (requestCode == REQUEST_CODE_CROP && data != null) {
            setResult(RESULT_OK, data);
            finish();
        }
    }

    /**
     * 权限去设置弹框
     */
    private void showPermissionDialog(List<String> permissions) {
        // The dialog is built once and reused, so the permission list its positive button opens
        // settings with is the one from the first call.
        if (permissionDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.permissions_open_tips));
            builder.setPositiveButton(getString(R.string.hand_give), (dialog, which) -> {
                dialog.dismiss();
                XXPermissions.startPermissionActivity(getPageContext(), permissions);
            });
            // Without this, tapping outside could close the dialog without going through either
            // button.
            builder.setCancelable(false);
            builder.setNegativeButton(getString(R.string.hand_cancel), (dialog, which) -> {
                dialog.dismiss();
            });
            permissionDialog = builder.create();

        }
        if (!permissionDialog.isShowing()) {
            permissionDialog.show();
        }

    }

    @Override
    protected void onDestroy() {
        // The dialog is closed first so a showing dialog is not left tied to the finishing
        // activity's window.
        if (permissionDialog != null && permissionDialog.isShowing()) {
            permissionDialog.dismiss();
        }
        super.onDestroy();
    }
}
