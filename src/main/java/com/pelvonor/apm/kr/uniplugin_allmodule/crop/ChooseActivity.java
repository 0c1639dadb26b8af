/*
 * Requests camera and storage permissions, lets the user pick a video through
 * PictureSelectorUtils, hands the chosen path to CropActivity, and reports back to its caller with
 * RESULT_OK and the extras crop_path, thumb_path and code. Code 0 means nothing was picked or the
 * pick was cancelled, and -1 means permission was denied. A finished crop passes on the crop's own
 * result. onCreate sets the page context before init runs, and onActivityResult routes on the
 * request code to tell picker results from crop results.
 */
package com.pelvonor.apm.kr.uniplugin_allmodule.crop;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;
import com.pelvonor.apm.kr.uniplugin_allmodule.R;
import com.pelvonor.apm.kr.uniplugin_allmodule.crop.constant.PermissionsConstant;
import com.pelvonor.apm.kr.uniplugin_allmodule.crop.utils.picture.PictureSelectorUtils;
import com.pelvonor.apm.kr.uniplugin_allmodule.utils.SdkVersionUtils;
import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.config.SelectMimeType;
import com.luck.picture.lib.entity.LocalMedia;

import java.util.ArrayList;
import java.util.List;

public class ChooseActivity extends AppCompatActivity {
    /**
     * Passed to CropActivity.startActivity so that onActivityResult can tell the crop's result
     * apart from the picker's CHOOSE_REQUEST.
     */
    private static final int REQUEST_CODE_CROP = 10001;
    /**
     * Built lazily by showPermissionDialog and then reused, so repeated permanent denials never
     * stack dialogs; onDestroy dismisses it.
     */
    private Dialog permissionDialog;
    private Context mContext;

    /**
     * Returns the activity as a Context; the anonymous callbacks use it because their own this is
     * not a Context. It is null until onCreate runs.
     */
    public Context getPageContext(){
        return mContext;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_crop_video);
        // Must be set before init, which reads mContext for the SDK check and the permission
        // request.
        mContext =ChooseActivity.this;
        init();
    }

    /**
     * Runs from onCreate and again when the crop returns without data, so each call restarts the
     * whole flow from the permission request.
     */
    private void  init(){
        String[] permissions;
        // Uses the Android 13 permission set if either the app targets SDK 33 or higher or the
        // device itself runs Android T.
        if (SdkVersionUtils.isTargetSdk33OrHigher(mContext)||SdkVersionUtils.checkedAndroid_T()) {
            permissions = PermissionsConstant.PERMISSIONS_CAMERA_AND_STORAGE_T;

        } else {
            permissions = PermissionsConstant.PERMISSIONS_CAMERA_AND_STORAGE;
        }
        XXPermissions.with(getPageContext())
                .permission(permissions)
                .request(new OnPermissionCallback() {
                    @Override
                    public void onGranted(List<String> permissions, boolean allGranted) {
                        // Opens the picker whenever onGranted fires, without checking allGranted.
                        PictureSelectorUtils.getImg(getPageContext(), SelectMimeType.ofVideo(), new PictureSelectorUtils.OnPictureSelectorListener() {
                            @Override
                            public void onSelect(ArrayList<LocalMedia> selectList,String selectPath) {
                                Log.e("HH  path",""+selectPath);
                                // An empty list or a blank path counts as no selection: code 0
                                // with empty paths.
                                if(selectList==null||selectList.size()==0||TextUtils.isEmpty(selectPath)){
                                    Intent intent = new Intent();
                                    intent.putExtra("crop_path", "");
                                    intent.putExtra("thumb_path", "");
                                    intent.putExtra("code", 0);
                                    setResult(RESULT_OK,intent);
                                    finish();
                                }else {
                                    // This activity stays open; the crop's outcome returns through
                                    // onActivityResult under REQUEST_CODE_CROP.
                                    CropActivity.startActivity(getPageContext(), selectPath, REQUEST_CODE_CROP);
                                }
                            }
                            @Override
                            public void onCancel() {
                                // A cancelled pick ends the same way as an empty selection, with
                                // code 0.
                                Log.e("HH  onCancel",""+"onCancel");
                                Intent intent = new Intent();
                                intent.putExtra("crop_path", "");
                                intent.putExtra("thumb_path", "");
                                intent.putExtra("code", 0);
                                setResult(RESULT_OK,intent);
                                finish();
                            }
                        });
                    }
                    @Override
                    public void onDenied(List<String> permissions, boolean doNotAskAgain) {
                        // After a permanent denial, the dialog points the user to settings;
                        // its cancel finishes as a denial.
                        if (doNotAskAgain) {
                            showPermissionDialog(permissions);
                        } else {
                            Intent intent = new Intent();
                            intent.putExtra("crop_path", "");
                            intent.putExtra("thumb_path", "");
                            // Code -1 lets the caller tell a denial apart from a cancelled pick,
                            // which uses 0.
                            intent.putExtra("code", -1);
                            setResult(RESULT_OK, intent);
                            finish();
                        }
                    }
                });
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The null-data checks run first, so the last branch can safely read data.
        super.onActivityResult(requestCode, resultCode, data);
        // Null data for PictureSelector's own request finishes without setting any result.
        if (requestCode == PictureConfig.CHOOSE_REQUEST && data == null){
            finish();
        } else if (requestCode == REQUEST_CODE_CROP && data == null) {
            Log.e("HHH  ","REQUEST_CODE_CROP  data==null ");
            // If the crop returns no data, the picker opens again instead of the activity
            // finishing.
            init();
        } else if (resultCode == RESULT_OK && requestCode == REQUEST_CODE_CROP) {
            int  code = data.getIntExtra("code", 0);
            Intent intent = new Intent();
            intent.putExtra("code", code);
            // For example, crop code 0 sends empty paths; any other code, such as 1, sends the
            // crop's own data Intent, so the caller receives whatever extras CropActivity set.
            if(code==0){
                intent.putExtra("crop_path", "");
                intent.putExtra("thumb_path", "");
                setResult(RESULT_OK, intent);
                finish();
            }else {
                intent.putExtra("crop_path", data.getStringExtra("crop_path"));
                intent.putExtra("thumb_path", data.getStringExtra("thumb_path"));
                setResult(RESULT_OK, data);
                finish();
            }
        }


    }


    private void showPermissionDialog(List<String> permissions) {
        if (permissionDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(ChooseActivity.this);
            builder.setMessage(getString(R.string.permissions_open_tips));
            builder.setPositiveButton(getString(R.string.hand_give), (dialog, which) -> {
                // 打开权限设置页
                dialog.dismiss();
                // Only opens system settings for the denied permissions; no result is set and this
                // activity stays open.
                XXPermissions.startPermissionActivity(getPageContext(), permissions);
            });
            // The back key cannot dismiss the dialog, so the user has to choose a button.
            builder.setCancelable(false);
            builder.setNegativeButton(getString(R.string.hand_cancel), (dialog, which) -> {
                dialog.dismiss();
                // Cancel ends as a denial: code -1 and empty paths.
                setResult(RESULT_OK, new Intent().putExtra("crop_path", "").putExtra("thumb_path", "").putExtra("code", -1));
                finish();
            });
            permissionDialog = builder.create();
        }
        if (!permissionDialog.isShowing()) {
            permissionDialog.show();
        }
    }

    @Override
    protected void onDestroy() {
        // Dismisses a visible dialog before the window goes away, which avoids a leaked-window
        // error.
        if (permissionDialog != null) {
            if (permissionDialog.isShowing()) {
                permissionDialog.dismiss();
            }
        }
        super.onDestroy();
    }
}
