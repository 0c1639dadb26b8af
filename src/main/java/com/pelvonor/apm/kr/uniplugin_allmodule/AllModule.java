/*
 * Exposes JS-callable methods to a uni-app page for three jobs: compressing video, audio and
 * images; launching native screens for picking video and scanning; and running SQL against one
 * SQLCipher-encrypted database. Replies go back through UniJSCallback as JSON objects whose code
 * is 100 on success and 500 on error, with a few flows using 0, -1 or 101. Flows that finish
 * later, such as activity results, permission results, type-4 images and audio, answer through the
 * shared allCallBack, so each new call that sets it replaces the callback of one still pending.
 * All database methods share the single database field, so initDatabase or openDatabase must
 * succeed before createTable, transaction, executeSql or selectSql can do anything. The code and
 * errMsg fields are rewritten by every database call and keep only the latest outcome.
 */
package com.pelvonor.apm.kr.uniplugin_allmodule;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;
import com.pelvonor.apm.kr.uniplugin_allmodule.crop.ChooseActivity;
import com.pelvonor.apm.kr.uniplugin_allmodule.luban.Luban;
import com.pelvonor.apm.kr.uniplugin_allmodule.luban.OnCompressListener;
import com.pelvonor.apm.kr.uniplugin_allmodule.scan.CustomScanActivity;
import com.pelvonor.apm.kr.uniplugin_allmodule.utils.AudioCompressor;
import com.pelvonor.apm.kr.uniplugin_allmodule.utils.CompressUtils;
import com.pelvonor.apm.kr.uniplugin_allmodule.utils.ConstantParam;
import com.pelvonor.apm.kr.uniplugin_allmodule.utils.HHSoftDensityUtils;
import com.pelvonor.apm.kr.uniplugin_allmodule.utils.PermissionsConstant;
import com.pelvonor.apm.kr.uniplugin_allmodule.utils.SdkVersionUtils;

import io.dcloud.common.core.permission.PermissionControler;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.zetetic.database.sqlcipher.SQLiteConnection;
import net.zetetic.database.sqlcipher.SQLiteDatabase;
import net.zetetic.database.sqlcipher.SQLiteDatabaseHook;

/**
 * Each JS method reads its arguments from the options JSONObject and answers through a callback,
 * while the overridden activity and permission hooks finish the flows that leave this module.
 */
public class AllModule extends UniModule {


    /**
     * Set only inside compress, and then used by the dialogs, dealDest and the compression
     * listeners, so those paths depend on compress having run first.
     */
    private Context mContext;

    /**
     * Rewritten by compress on each call, first from options and then, once permission is granted,
     * with a cache path chosen by type.
     */
    private String outputPath;

    /**
     * Holds the callback of the latest startAndroidChooseVideo, compress or startAndroidScan call,
     * for the paths that answer asynchronously instead of through their own parameter.
     */
    private UniJSCallback allCallBack;

    /**
     * These three texts are filled only by checkLanguage according to its type argument.
     */
    private String loadingText;

    private String compressText;

    private String permissionText;

    /**
     * The one open SQLCipher handle; initDatabase and openDatabase close it before replacing it,
     * and closeDatabase closes it but leaves the reference in place.
     */
    private SQLiteDatabase database;

    /**
     * The file path of the latest database that initDatabase or openDatabase tried to open.
     */
    private String databasePath;

    /**
     * The code that every failure reply in the database and compression paths carries.
     */
    private static final int errorCode = 500;

    /**
     * The code that every success reply carries, in the scan result as well.
     */
    private static final int successCode = 100;

    /**
     * Built on the first showDialog call and reused after that, so every compression shows the
     * same progress dialog.
     */
    private Dialog compressDialog;

    /**
     * Built once on the first permanent denial; its positive button keeps the permission list from
     * that first build.
     */
    private Dialog permissionDialog;

    /**
     * Given to startActivityForResult for CustomScanActivity so that onActivityResult can pick out
     * the scan result.
     */
    private static final int SCAN_REQUEST_CODE = 101;

    /**
     * Passed to PermissionControler by startAndroidScan and matched in onRequestPermissionsResult.
     */
    private static final int PERMISSION_REQUEST_CODE = 102;

    /**
     * A relative file name from options; only type 4 (dealDest) uses it, to name the final
     * compressed image.
     */
    private String dest;

    /**
     * Tells the ChooseActivity result apart from the scan result in onActivityResult.
     */
    int CHOOSE_VIDEO_REQUEST_CODE = 1000;


    private String TAG = "HH DatabaseModule";

    /**
     * The status of the most recent database call, carried into its reply and then left for the
     * next call to overwrite.
     */
    private int code = errorCode;

    /**
     * The message paired with code; it is set to an empty string whenever code becomes
     * successCode.
     */
    private String errMsg = "";

    //选择视频
    @UniJSMethod
    public void startAndroidChooseVideo(JSONObject options, final UniJSCallback callback) {
        // The callback is stored before the launch because the result comes back later in
        // onActivityResult under CHOOSE_VIDEO_REQUEST_CODE. If the context is not an Activity,
        // nothing starts and the callback is never called.
        Log.e("HHH ", "startAndroidChooseVideo >>>>>>  ");
        allCallBack = callback;
        if (mUniSDKInstance != null && mUniSDKInstance.getContext() instanceof Activity) {
            // 创建Intent，用于启动 Activity
            Intent intent = new Intent(mUniSDKInstance.getContext(), ChooseActivity.class);
            // 启动 Activity
            ((Activity) mUniSDKInstance.getContext()).startActivityForResult(intent, CHOOSE_VIDEO_REQUEST_CODE);
        }
    }


    //视频、语音、图片压缩
    @UniJSMethod
    public void compress(JSONObject options, final UniJSCallback callCallback) {
        // type picks the work: 1 is video to .mp4, 2 is audio to .m4a, 3 and 5 are images into the
        // cache directory, and 4 is an image renamed to dest. Any other value gets past the
        // permission request and then does nothing and sends no reply.
        int type = options.getIntValue("type");
        String inputPath = options.getString("inputPath");
        outputPath = options.getString("outputPath");
        dest = options.getString("dest");
        // The context is captured before the permission request because the grant callback and all
        // compression helpers read mContext.
        mContext = mUniSDKInstance.getContext();
        if (TextUtils.isEmpty(inputPath)) {
            // An empty inputPath ends the call at once with code 0, before any permission prompt.
            callCallback.invoke(response(0, "inputPath is empty", "", ""));
            return;
        }
        allCallBack = callCallback;
        String[] all_permissions;
        // Android 13 and later use the T variant of the camera and storage permission set; older
        // versions use the classic set.
        if (SdkVersionUtils.checkedAndroid_T()) {
            all_permissions = PermissionsConstant.PERMISSIONS_CAMERA_AND_STORAGE_T;
        } else {
            all_permissions = PermissionsConstant.PERMISSIONS_CAMERA_AND_STORAGE;
        }

        // The compression work runs only inside onGranted, so no file is touched until
        // XXPermissions reports a grant.
        XXPermissions.with(mContext).permission(all_permissions).request(new OnPermissionCallback() {
            @Override
            public void onGranted(List<String> permissions, boolean all) {
                if (type == 1) {
                    // The output file is named by the cache directory plus "video_", the current
                    // milliseconds and ".mp4", so each call gets a new file.
                    outputPath = ConstantParam.createCachePath() + "video_" + System.currentTimeMillis() + ".mp4";
                    videoCompress(inputPath, outputPath, callCallback);
                } else if (type == 2) {
                    // The path reported to JS is the one AudioCompressor passes to onSuccess,
                    // because startCompression receives only the input file.
                    outputPath = ConstantParam.createCachePath() + "audio_" + System.currentTimeMillis() + ".m4a";
                    audioCompress(inputPath, outputPath, callCallback);
                } else if (type == 3) {
                    //图片压缩
                    outputPath = ConstantParam.createCachePath();
                    // For images outputPath is a directory; CompressUtils chooses the file name
                    // inside it and hands it to the callback.
                    imageCompress(inputPath, outputPath, callCallback);
                } else if (type == 4) {
                    //图片压缩
                    outputPath = ConstantParam.createCachePath();
                    // Type 4 answers through allCallBack, which holds callCallback because it was
                    // assigned above before the permission request.
                    dealDest(inputPath);
                } else if (type == 5) {
                    outputPath = ConstantParam.createCachePath();
                    imageCompress(inputPath, outputPath, callCallback);
                }

            }

            @Override
            public void onDenied(List<String> permissions, boolean never) {
                Log.e("HHHH ", "onDenied == " + never);
                // A permanent denial shows the settings dialog; a plain denial reports code -1.
                if (never) {
                    showPermissionDialog(permissions);
                } else {
                    callCallback.invoke(response(-1, "权限拒绝", "", ""));
                }
            }
        });
    }


    private void dealDest(String path) {
        try {
            String fileUrl = path;
            if (path.startsWith("file://")) {
                fileUrl = path.replace("file://", "");
            }

            File outputDirName = mContext.getExternalFilesDir("compressed");
            // dest must be non-null; otherwise the NullPointerException is caught below and
            // reported with errorCode.
            File destFile = new File(outputDirName, dest.replace("compressed/", ""));
            Log.e("HH  outputDirName ", outputDirName.getName());
            Log.e("HH  outputDirName path", outputDirName.getAbsolutePath());
            Log.e("HH  destFile ", destFile.getName());
            Log.e("HH  destFile path ", destFile.getAbsolutePath());

            // Luban writes into the target directory under a name of its own; the listener then
            // moves that file to destFile and replies through allCallBack.
            Luban.with(mContext).load(new File(fileUrl)).setTargetDir(outputDirName.getAbsolutePath()).setCompressListener(new OnCompressListener() {
                @Override
                public void onStart() {
                    Log.e("HH  com onStart ", "压缩开始");
                }

                @Override
                public void onSuccess(File file) {
                    Log.e("HH  com onSuccess ", "压缩成功");
                    // Moves the compressed file to the destFile that dest names. renameTo returns
                    // false on failure, leaving the file under the name the compressor chose, which
                    // is then reported with errorCode.
                    boolean renamed = file.renameTo(destFile);
                    Log.e("HH   ", "renamed = " + renamed);
                    Log.e("HH  com destFile ", destFile.getAbsolutePath());
                    Log.e("HH  com fileName ", destFile.getName());
                    allCallBack.invoke(renamed ? response(successCode, "", destFile.getAbsolutePath(), "")
                            : response(errorCode, "rename failed", file.getAbsolutePath(), ""));
                }

                @Override
                public void onError(Throwable e) {
                    Log.e("HH  com onError ", "" + e.getMessage());
                    // A Luban failure replies with errorCode and the exception message; the two
                    // empty strings leave path and thumbPath empty.
                    allCallBack.invoke(response(errorCode, "" + e.getMessage(), "", ""));
                }
            }).launch();
        } catch (Exception e) {
            // Any exception thrown while setting up the compression, before or during launch, is
            // caught here and reported with errorCode.
            Log.e("HH Exception", e.getMessage() + "");
            allCallBack.invoke(response(errorCode, e.getMessage() + "", "", ""));
        }

    }


    /**
     * 压缩视频
     */
    private void videoCompress(String inputPath, String output_path, final UniJSCallback callback) {

        // The dialog is shown before the work starts, and both listener branches dismiss it.
        showDialog();

        // The listener gets both the compressed video path and a thumbnail path; on success both
        // go into the reply.
        CompressUtils.videoCompress(inputPath, output_path, new CompressUtils.CompressListener() {
            @Override
            public void onComplete(final String videoPath, final String thumbImage) {
                // The listener may call back off the UI thread, so only the dialog dismissal is
                // posted to it, while the JS callback is invoked directly. A failure reports
                // errorCode and no video path.
                if (mContext instanceof Activity) {
                    ((Activity) mContext).runOnUiThread(() -> dismissDialog());
                }
                callback.invoke(response(successCode, "", videoPath, thumbImage));
            }

            @Override
            public void onError(final String videoPath, final String thumbImage) {
                if (mContext instanceof Activity) {
                    ((Activity) mContext).runOnUiThread(() -> dismissDialog());
                }
                callback.invoke(response(errorCode, "video compress failed", "", thumbImage));
            }
        });
    }


    /**
     * 压缩语音
     */
    private void audioCompress(String inputPath, String output_path, final UniJSCallback callback) {
        // The codec, bitrate, sample rate, channel count and format are fixed in startCompression,
        // and the reply goes through allCallBack.
        startCompression(inputPath);
    }


    /**
     * 压缩图片
     */
    private void imageCompress(String inputPath, String output_path, final UniJSCallback callback) {
        Log.e("HH ", "imageCompress");
        // This context comes from mUniSDKInstance directly, while the dialog uses mContext, which
        // compress set from the same instance.
        Context context = mUniSDKInstance.getContext();
        if (inputPath.startsWith("file://")) {
            inputPath = inputPath.replace("file://", "");
        }
        File sourceFile = new File(inputPath);
        Log.d("HH FileCheck", "Path: " + inputPath);
        Log.d("HH FileCheck", "Exists: " + sourceFile.exists());
        Log.d("HH FileCheck", "CanRead: " + sourceFile.canRead());
        Log.d("HH FileCheck", "CanWrite: " + sourceFile.canWrite());
        showDialog();
        CompressUtils.imageCompress(context, inputPath, output_path, path -> {
            Log.e("HH ", "imageCompress>>>>>>" + path);
            if (mContext instanceof Activity) {
                ((Activity) mContext).runOnUiThread(this::dismissDialog);
            }
            // This lambda is the only outcome handled here, and it always replies with successCode
            // and the path it receives.
            callback.invoke(response(successCode, "", path, ""));

        });
    }


    /**
     * The five response overloads are chosen by argument types. A call such as response(0, "x",
     * "", "") matches the four-String version with path and thumbPath, while a List as the fourth
     * argument picks the selectSql version. This version adds the boolean isOpenDatabase.
     */
    public JSONObject response(int code, String msg, String type, boolean isOpenDatabase) {
        // The double-brace form builds an anonymous JSONObject subclass and fills it in its
        // instance initializer.
        JSONObject res = new JSONObject() {{
            put("code", code);
            put("msg", msg);
            put("type", type);
            put("isOpenDatabase", isOpenDatabase);
        }};
        return res;
    }

    /**
     * This is the media reply: the file goes under "path" and the thumbnail under "thumbPath".
     */
    public JSONObject response(int code, String msg, String videoPath, String thumbImage) {
        JSONObject res = new JSONObject() {{
            put("code", code);
            put("msg", msg);
            put("path", videoPath);
            put("thumbPath", thumbImage);
        }};
        return res;
    }

    /**
     * This is the query reply: "type" holds the method name and "result" holds the row maps that
     * selectSql builds.
     */
    public JSONObject response(int code, String msg, String sql, List<Map<String, Object>> data) {
        JSONObject res = new JSONObject() {{
            put("code", code);
            put("msg", msg);
            put("type", sql);
            put("result", data);
        }};
        return res;
    }

    /**
     * This overload puts only the code key in the reply.
     */
    public JSONObject response(int code) {
        JSONObject res = new JSONObject() {{
            put("code", code);
        }};
        return res;
    }

    /**
     * Most database methods reply through this overload, passing their own name as the "type"
     * value.
     */
    public JSONObject response(int code, String msg, String sql) {
        JSONObject res = new JSONObject() {{
            put("code", code);
            put("msg", msg);
            put("type", sql);
        }};
        return res;
    }


    /**
     * dialog
     */
    private void showPermissionDialog(List<String> permissions) {
        // The dialog text always comes from R.string.permission_sd_tip, not from permissionText.
        if (permissionDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setMessage(mContext.getString(R.string.permission_sd_tip));
            builder.setPositiveButton("sure", (di, i) -> {
                di.dismiss();
                // XXPermissions opens the system settings page for these permissions so the user
                // can grant them there.
                XXPermissions.startPermissionActivity(mContext, permissions);
            });
            // With cancelable off, only the two buttons can close the dialog.
            builder.setCancelable(false);
            builder.setNegativeButton("cancel", (di, i) -> di.dismiss());
            permissionDialog = builder.create();
        }
        // The isShowing check keeps repeated denials from showing the same dialog again while it
        // is open.
        if (!permissionDialog.isShowing()) {
            permissionDialog.show();
        }
    }


    /**
     * Audio is re-encoded as mono AAC at 22050 Hz into an m4a container, with a bitrate value of
     * 64 in whatever unit AudioCompressor expects.
     */
    private void startCompression(String inputFile) {
        AudioCompressor.CompressionParams params = new AudioCompressor.CompressionParams();
        params.codec = "aac";
        params.bitrate = 64;
        params.sampleRate = 22050;
        params.channels = 1;
        params.outputFormat = "m4a";
        showDialog();
        // onProgress is left empty, so the JS side hears only the final success or failure.
        AudioCompressor.compressAudio(mContext, inputFile, params, new AudioCompressor.CompressionListener() {
            @Override
            public void onProgress(float percent) {
            }

            @Override
            public void onSuccess(String outputFile) {
                Log.e("HHH ", "path == " + outputFile);
                // Both result paths post to the UI thread and run only when mContext is an
                // Activity; otherwise allCallBack is not called.
                if (mContext instanceof Activity) {
                    ((Activity) mContext).runOnUiThread(() -> {
                        dismissDialog();
                        allCallBack.invoke(response(successCode, "", outputFile, ""));
                    });
                }
            }

            @Override
            public void onFailure(String error) {
                if (mContext instanceof Activity) {
                    ((Activity) mContext).runOnUiThread(() -> {
                        // On failure the caller gets errorCode with the error and no path.
                        dismissDialog();
                        // 提交到组件
                        allCallBack.invoke(response(errorCode, error, "", ""));
                    });
                }
            }
        });
    }


    /**
     * Builds a 200 by 200 dp progress dialog from dialog_progressbar on the first call. The size
     * is turned into pixels with dip2px so it looks the same across screen densities.
     */
    private void showDialog() {
        if (compressDialog == null) {
            compressDialog = new Dialog(mContext, R.style.huahan_dialog);
            View progress_dialog_view = View.inflate(mContext, R.layout.dialog_progressbar, null);
            compressDialog.setContentView(progress_dialog_view);
            // Setting canceledOnTouchOutside to false keeps a tap outside from closing the dialog
            // while compression runs.
            compressDialog.setCanceledOnTouchOutside(false);
            WindowManager.LayoutParams lp = compressDialog.getWindow().getAttributes();
            lp.width = HHSoftDensityUtils.dip2px(mContext, 200);
            lp.height = HHSoftDensityUtils.dip2px(mContext, 200);
            compressDialog.getWindow().setAttributes(lp);
        }

        compressDialog.show();
    }

    private void dismissDialog() {
        // The null and isShowing checks make this method safe to call from any listener, even when
        // the dialog was never shown.
        if (compressDialog != null && compressDialog.isShowing()) {
            compressDialog.dismiss();
        }
    }


    //压缩视频、语音的时候的提示语
    private void checkLanguage(int type) {
        // Type 1 loads the resources with the _en suffix, type 2 loads the _ko ones, and any other
        // value loads the ones without a suffix.
        if (type == 1) {
            loadingText = mContext.getString(R.string.huahansoft_load_state_loading_en);
            compressText = mContext.getString(R.string.compressing_en);
            permissionText = mContext.getString(R.string.permission_sd_tip_en);
        } else if (type == 2) {
            loadingText = mContext.getString(R.string.huahansoft_load_state_loading_ko);
            compressText = mContext.getString(R.string.compressing_ko);
            permissionText = mContext.getString(R.string.permission_sd_tip_ko);
        } else {
            loadingText = mContext.getString(R.string.huahansoft_load_state_loading);
            compressText = mContext.getString(R.string.compressing);
            permissionText = mContext.getString(R.string.permission_sd_tip);
        }

    }


    /**
     * Only stores the callback and asks for CAMERA under PERMISSION_REQUEST_CODE; the scan screen
     * opens later, in onRequestPermissionsResult.
     */
    @UniJSMethod
    public void startAndroidScan(JSONObject options, final UniJSCallback callback) {
        Log.e("HHH ", "startAndroidScan >>>>>> ");
        allCallBack = callback;
        String[] per = new String[1];
        per[0] = Manifest.permission.CAMERA;
        PermissionControler.requestPermissions((Activity) mUniSDKInstance.getContext(), per, PERMISSION_REQUEST_CODE);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Each entry is checked on its own. A granted CAMERA opens CustomScanActivity under
        // SCAN_REQUEST_CODE, and any other entry replies -1 through allCallBack.
        if (requestCode == PERMISSION_REQUEST_CODE) {//权限回调
            Log.e("HH  permissions = ", "" + permissions.length);
            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];
                int state = grantResults[i];
                if (Manifest.permission.CAMERA.equals(permission) && state == PackageManager.PERMISSION_GRANTED) {
                    if (mUniSDKInstance != null && mUniSDKInstance.getContext() instanceof Activity) {
                        // 创建Intent，用于启动 Activity
                        Intent intent = new Intent(mUniSDKInstance.getContext(), CustomScanActivity.class);
                        // 启动 Activity
                        ((Activity) mUniSDKInstance.getContext()).startActivityForResult(intent, SCAN_REQUEST_CODE);
                    }
                } else {
                    allCallBack.invoke(new JSONObject() {{
                        put("code", -1);
                        put("scanResult", "权限拒绝");
                    }});
                }
            }
        }
        // super is always called, for every request code, after the module's own handling.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * A db_path in options takes priority; when it is empty, the app's database directory is used
     * with db_name. An empty password is refused before anything is opened.
     */
    @UniJSMethod
    public void initDatabase(JSONObject options, final UniJSCallback callback) {
        // 加载 SQLCipher native library
        Context context = mUniSDKInstance.getContext();
        // The SQLCipher native library has to be loaded before openOrCreateDatabase. A second
        // loadLibrary of the same library in the same class loader is ignored by the JVM.
        System.loadLibrary("sqlcipher");
        Log.e(TAG, " initDatabase >> ");
        String dbName = options.getString("db_name"); // 数据库名字
        databasePath = options.getString("db_path"); // 路径
        String password = options.getString("db_password");  // 密码
        if (TextUtils.isEmpty(databasePath)) {
            // For example, db_name "app.db" resolves to the file app.db inside the app's private
            // databases directory.
            databasePath = context.getDatabasePath(dbName).getPath();
        }

        if (TextUtils.isEmpty(password)) {
            errMsg = "password is empty";
            code = errorCode;
            callback.invoke(response(errorCode, "password is empty", "initDatabase"));
            return;
        }

        Log.e("HHH databasePath = ", "123");
        // Any handle that is already open is closed first, so the module never holds two at once.
        if (isDatabaseOpen()) database.close();
        try {
            // The file is created if it is missing and then keyed with the password; the hook's
            // preKey and postKey do nothing.
            database = SQLiteDatabase.openOrCreateDatabase(databasePath,  // 数据库路径
                    password,            // 密码
                    null,                // CursorFactory
                    null,
                    new SQLiteDatabaseHook() {
                        @Override
                        public void preKey(SQLiteConnection sqLiteConnection) {
                        }

                        @Override
                        public void postKey(SQLiteConnection sqLiteConnection) {
                        }
                    });
            code = successCode;
            errMsg = "";
        } catch (SQLiteException e) {
            Log.e(TAG, "数据库打开/创建失败: " + e.getMessage());
            errMsg = "数据库打开/创建失败" + e.getMessage();
            code = errorCode;
        }
        callback.invoke(response(code, errMsg, "initDatabase"));
    }

    @UniJSMethod(uiThread = false)
    public void createTable(JSONObject options, final UniJSCallback callback) {
        Log.e(TAG, "createTable >> ");
        // Every SQL entry point checks for an open database first and replies errorCode with the
        // same message when there is none.
        if (!isDatabaseOpen()) {
            Log.e(TAG, "创建表失败: 数据库未打开");
            errMsg = "数据库未打开";
            callback.invoke(response(errorCode, "数据库未打开", "createTable"));
            return;
        }

        String sql = options.getString("sql");
        try {
            // The sql string is run as one statement with no bound values.
            database.execSQL(sql);
            code = successCode;
            errMsg = "";
            Log.e(TAG, "表创建成功: " + sql);
        } catch (SQLiteException e) {
            Log.e(TAG, "表创建失败: " + e.getMessage());
            code = errorCode;
            errMsg = "表创建失败: " + e.getMessage();
        }
        callback.invoke(response(code, errMsg, "createTable"));
    }

    @UniJSMethod(uiThread = false)
    public void openDatabase(JSONObject options, final UniJSCallback callback) {
        // Unlike initDatabase, this method always builds the path from db_name, passes no hook and
        // does not load the native library itself.
        String dbName = options.getString("db_name"); // 数据库名字
        String password = options.getString("db_password");  // 密码
        if (TextUtils.isEmpty(password)) {
            errMsg = "password is empty";
            code = errorCode;
            callback.invoke(response(errorCode, "password is empty", "openDatabase"));
            return;
        }

        databasePath = mUniSDKInstance.getContext().getDatabasePath(dbName).getPath();
        // The earlier handle is closed before the reopen, as in initDatabase.
        if (isDatabaseOpen()) database.close();
        try {
            database = SQLiteDatabase.openOrCreateDatabase(
                    databasePath,    // 数据库路径
                    password,        // 密码
                    null,                   // 自定义 CursorFactory
                    null
            );
            code = successCode;
            errMsg = "";
        } catch (SQLiteException e) {
            Log.e(TAG, "数据库打开: " + e.getMessage());
            code = errorCode;
            errMsg = "数据库打开:" + e.getMessage();
        }
        callback.invoke(response(code, errMsg, "openDatabase"));
    }

    @UniJSMethod(uiThread = false)
    public void isOpenDatabase(JSONObject options, final UniJSCallback callback) {
        // This repeats the isDatabaseOpen test inline, so the check is not logged.
        if (database != null && database.isOpen()) {
            code = successCode;
            errMsg = "";
        } else {
            code = errorCode;
            errMsg = "数据库未创建或未打开";
        }

        // isOpenDatabase is true exactly when the code is successCode.
        callback.invoke(response(code, errMsg, "isOpenDatabase", code == successCode));
    }

    @UniJSMethod(uiThread = false)
    public void closeDatabase(JSONObject options, final UniJSCallback callback) {
        // Closing sets successCode; when the database is already closed or was never created, the
        // reply is errorCode.
        if (database != null && database.isOpen()) {
            database.close();
            code = successCode;
            errMsg = "";
        } else {
            errMsg = "数据库未创建或已关闭";
            code = errorCode;
        }
        callback.invoke(response(code, errMsg, "closeDatabase"));
    }

    @UniJSMethod(uiThread = false)
    public void transaction(JSONObject options, final UniJSCallback callback) {
        Log.e(TAG, "transaction >> ");
        // The statement array is read before the open check, so a missing key only matters once
        // the database is open.
        JSONArray sql = options.getJSONArray("sql");
        if (!isDatabaseOpen()) {
            Log.e(TAG, "执行SQL失败: 数据库未打开");
            code = errorCode;
            errMsg = "数据库未打开";
            callback.invoke(response(errorCode, "数据库未打开", "transaction"));
            return;
        }

        // A null or empty array is refused, and the message shows what was received; an empty
        // array gives "sql is empty: []".
        if (sql != null && sql.size() != 0) {
            Object[] objects = sql.toArray();
            // All statements commit together or not at all. Any failure, including a
            // ClassCastException from a non-String element, skips setTransactionSuccessful, so
            // endTransaction rolls back the earlier statements too.
            database.beginTransaction();
            try {
                for (Object obj : objects) {
                    String sqlStr = (String) obj;
                    database.execSQL(sqlStr);
                }
                database.setTransactionSuccessful();
                code = successCode;
                errMsg = "";
            } catch (Exception e) {
                Log.e(TAG, "执行事务： " + e.getMessage());
                code = errorCode;
                errMsg = "执行事务：" + e.getMessage();
            } finally {
                // endTransaction runs in finally so the transaction is closed on both success and
                // failure.
                database.endTransaction();
            }
            callback.invoke(response(code, errMsg, "transaction"));
            return;
        } else {
            Log.e(TAG, "执行SQL失败: sql is empty");
            code = errorCode;
            errMsg = "sql is empty: " + (sql != null ? sql.toJSONString() : "null");
            callback.invoke(response(errorCode, errMsg, "transaction"));
            return;
        }
    }


    //执行SQL
    @UniJSMethod
    public void executeSql(JSONObject options, final UniJSCallback callback) {
        Log.e(TAG, "params>> ");
        String sql = options.getString("sql");
        // A missing "values" key counts as no bindings.
        JSONArray params = options.getJSONArray("values");
        if (params == null) params = new JSONArray();
        String valuesJson = params.toJSONString();
        // The values are bound in array order to the ? placeholders; for example "INSERT INTO
        // t(a,b) VALUES(?,?)" with [1,"x"] binds 1 to a and "x" to b.
        Object[] paramArray = params.toArray();
        Log.e(TAG, "values>" + valuesJson);

        if (!isDatabaseOpen()) {
            Log.e(TAG, "执行SQL失败: 数据库未打开");
            code = errorCode;
            errMsg = "数据库未打开";
            callback.invoke(response(errorCode, "数据库未打开", "executeSql"));
            return;
        }

        try {
            // Only SQLiteException is caught here; any other exception leaves the method before
            // the callback is called.
            database.execSQL(sql, paramArray);
            code = successCode;
            errMsg = "";
            Log.e(TAG, "SQL执行成功: " + sql);
        } catch (SQLiteException e) {
            code = errorCode;
            errMsg = "SQL执行失败: " + e.getMessage();
            Log.e(TAG, "SQL执行失败: " + e.getMessage() + " | SQL: " + sql);
        }
        callback.invoke(response(code, errMsg, "executeSql"));
    }

    @UniJSMethod(uiThread = false)
    public void selectSql(JSONObject options, final UniJSCallback callback) {
        if (!isDatabaseOpen()) {
            Log.e(TAG, "执行SQL失败: 数据库未打开");
            code = errorCode;
            errMsg = "数据库未打开";
            callback.invoke(response(errorCode, "数据库未打开", "selectSql"));
            return;
        }
        String sql = options.getString("sql");
        JSONArray params = options.getJSONArray("values");
        if (params == null) params = new JSONArray();
        Object[] paramArray = params.toArray();
        // An empty values array becomes null, so rawQuery runs the statement with no bindings.
        if (paramArray.length == 0) paramArray = null;
        Cursor cursor = null;
        List<Map<String, Object>> result = new ArrayList<>();
        try {
            // 执行查询
            cursor = database.rawQuery(sql, paramArray);

            // 处理结果集
            String[] columnNames = cursor.getColumnNames();
            // Each row becomes a map from column name to value: INTEGER to Long, FLOAT to Double,
            // STRING to String, BLOB to byte[] and NULL to null.
            while (cursor.moveToNext()) {
                Map<String, Object> row = new HashMap<>();
                for (String columnName : columnNames) {
                    // The index is looked up by name, so when two result columns share a name, as
                    // with two "id" columns from a join, the map keeps a single entry for it.
                    int index = cursor.getColumnIndex(columnName);
                    if (cursor.isNull(index)) {
                        row.put(columnName, null);
                    } else {
                        int type = cursor.getType(index);
                        switch (type) {
                            case Cursor.FIELD_TYPE_INTEGER:
                                row.put(columnName, cursor.getLong(index));
                                break;
                            case Cursor.FIELD_TYPE_FLOAT:
                                row.put(columnName, cursor.getDouble(index));
                                break;
                            case Cursor.FIELD_TYPE_STRING:
                                row.put(columnName, cursor.getString(index));
                                break;
                            case Cursor.FIELD_TYPE_BLOB:
                                row.put(columnName, cursor.getBlob(index));
                                break;
                        }
                    }
                }
                // Rows are added in the order the cursor returns them.
                result.add(row);
            }

            Log.i(TAG, "查询成功, 返回 " + result.size() + " 条记录 | SQL: " + sql);
            code = successCode;
            errMsg = "";
        } catch (SQLiteException e) {
            Log.e(TAG, "查询失败: " + e.getMessage() + " | SQL: " + sql);
            code = errorCode;
            // The SQL text is added to the error message so the JS side can see which query
            // failed.
            errMsg = "查询失败: " + e.getMessage() + " | SQL: " + sql;
        } finally {
            // 确保关闭Cursor
            if (cursor != null) {
                // The cursor is closed in finally, so it is released even when reading fails
                // partway. In that case the rows read so far are still sent back with errorCode.
                cursor.close();
            }
        }
        // The list is sent even on failure; it is empty when the query never ran.
        callback.invoke(response(code, errMsg, "selectSql", result));
    }


    public boolean isDatabaseOpen() {
        // Open means the handle exists and SQLCipher still reports it open, so a handle after
        // closeDatabase counts as closed.
        boolean res = database != null && database.isOpen();
        Log.e(TAG, "数据库是否打开: " + res);
        return res;
    }


    // 执行 SELECT 查询
    private JSONArray executeQuery(String sql, Object[] args) {
        // Builds one JSONObject per row, walking the columns by index, with the same type mapping
        // as selectSql plus an explicit NULL case. A repeated column name overwrites the earlier
        // value in that row.
        JSONArray results = new JSONArray();
        Cursor cursor;


        // 处理参数
        Object[] params = (args == null || args.length <= 0) ? null : args;
        // rawQuery runs before the try, so if it throws there is no cursor to close.
        cursor = database.rawQuery(sql, params);
        try {
            while (cursor.moveToNext()) {
                JSONObject row = new JSONObject();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    String columnName = cursor.getColumnName(i);
                    int columnType = cursor.getType(i);

                    switch (columnType) {
                        case Cursor.FIELD_TYPE_NULL:
                            row.put(columnName, null);
                            break;
                        case Cursor.FIELD_TYPE_INTEGER:
                            row.put(columnName, cursor.getLong(i));
                            break;
                        case Cursor.FIELD_TYPE_FLOAT:
                            row.put(columnName, cursor.getDouble(i));
                            break;
                        case Cursor.FIELD_TYPE_STRING:
                            row.put(columnName, cursor.getString(i));
                            break;
                        case Cursor.FIELD_TYPE_BLOB:
                            row.put(columnName, cursor.getBlob(i));
                            break;
                    }
                }
                results.add(row);
            }
        } finally {
            // The cursor is closed however the loop ends.
            cursor.close();
        }

        return results;
    }

    private void executeTransaction(JSONArray statements, UniJSCallback callback) {
        JSONArray results = new JSONArray();
        // Statements run in order. A statement whose trimmed, upper-cased text starts with SELECT
        // goes to executeQuery, so " select * from t" counts as a query; every other statement
        // goes to executeUpdate.
        for (int i = 0; i < statements.size(); i++) {
            JSONObject stmt = statements.getJSONObject(i);
            String sql = stmt.getString("sql");
            JSONArray params = stmt.getJSONArray("params");
            // Each statement object must have a params array, because toArray is called on it
            // directly.
            Object[] args = params.toArray();

            try {
                if (sql.trim().toUpperCase().startsWith("SELECT")) {
                    JSONArray queryResult = executeQuery(sql, args);
                    results.add(new JSONObject() {{
                        put("type", "query");
                        put("result", queryResult);
                    }});
                } else {
                    int affectedRows = executeUpdate(sql, args);

                    results.add(new JSONObject() {{
                        put("type", "query");
                        put("affectedRows", affectedRows);
                    }});
                }
            } catch (Exception e) {
                results.add(new JSONObject() {{
                    put("error", e.getMessage());
                    put("statement", sql);
                }});
                // After an error entry is recorded, rethrowing the exception stops the loop. The
                // compiler accepts it without a throws clause because the try body throws only
                // unchecked exceptions.
                throw e;
            }
        }
        // 追加成功状态
        if (callback != null) {
            // When a callback is given, a status entry is added whose "results" key refers to this
            // same results array.
            results.add(new JSONObject() {{
                put("status", "success");
                put("results", results);
            }});
        }
    }

    // 执行 INSERT/UPDATE/DELETE 操作
    private int executeUpdate(String sql, Object[] args) {
        // 处理参数
        Object[] params = (args == null || args.length <= 0) ? null : args;
        // execSQL runs the write; the SQLite changes() function then gives the number of rows
        // changed by the most recent INSERT, UPDATE or DELETE on this connection.
        database.execSQL(sql, params);
        Cursor cursor = database.rawQuery("SELECT changes()", null);
        try {
            // An UPDATE that matches three rows returns 3; a cursor with no rows returns 0.
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // android原生页面返回参数
        if (requestCode == SCAN_REQUEST_CODE && data != null && data.hasExtra("respond")) {
            String respond = data.getStringExtra("respond");
            Log.e("HH  AllModule",  "原生页面返回----" + respond);
            return;
        }

        super.onActivityResult(requestCode, resultCode, data);
        // Results other than RESULT_OK are passed to super and produce no reply.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == CHOOSE_VIDEO_REQUEST_CODE) {
                // A missing Intent replies code 101 with empty paths, and this happens before the
                // allCallBack null check below.
                if (data == null) {
                    allCallBack.invoke(new JSONObject() {{
                        put("code", 101);
                        put("cropPath", "");
                        put("thumbPath", "");
                    }});
                    return;
                }
                String cropPath = data.getStringExtra("crop_path");
                String thumbPath = data.getStringExtra("thumb_path");
                Log.e("HHH ", "cropPath=" + cropPath + "\nthumbPath=" + thumbPath);
                // This local code hides the field; the activity supplies it, and it is 0 when the
                // extra is missing.
                int code = data.getIntExtra("code", 0);
                if (allCallBack == null) {
                    Log.e("HHH  cropCallBack", "cropCallBack = null");
                    return;
                }
                allCallBack.invoke(new JSONObject() {{
                    put("code", code);
                    put("cropPath", cropPath);
                    put("thumbPath", thumbPath);
                }});

            } else if (requestCode == SCAN_REQUEST_CODE) {
                String scanResult = data.getStringExtra("scan_result");
                Log.e("HHH  act", "scanResult = " + scanResult);
                if (allCallBack == null) {
                    Log.e("HHH  allCallBack", "allCallBack = null");
                    return;
                }
                allCallBack.invoke(new JSONObject() {{
                    put("code", successCode);
                    // Appending an empty string turns a missing scan_result into the text "null".
                    put("scanResult", scanResult + "");
                }});
            }
        }
    }
}
