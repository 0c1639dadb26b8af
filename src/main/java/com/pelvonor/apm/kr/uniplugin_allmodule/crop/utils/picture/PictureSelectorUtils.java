/*
 * Opens the PictureSelector gallery with a default style and a Glide image engine, then relays the
 * outcome to an OnPictureSelectorListener. A non-empty result passes the whole list, plus the
 * first item's real path, to onSelect. A null or empty result shows only a toast, so the listener
 * gets neither onSelect nor onCancel. Cancelling the gallery is forwarded to onCancel.
 */
package com.pelvonor.apm.kr.uniplugin_allmodule.crop.utils.picture;

import android.content.Context;

import com.luck.picture.lib.basic.PictureSelector;
import com.luck.picture.lib.config.SelectMimeType;
import com.luck.picture.lib.config.SelectModeConfig;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.interfaces.OnResultCallbackListener;
import com.luck.picture.lib.style.PictureSelectorStyle;
import com.luck.picture.lib.utils.ToastUtils;

import java.util.ArrayList;

public class PictureSelectorUtils {

    /**
     * Despite its name, this opens the gallery filtered to video. It uses multiple-selection mode
     * but caps the selection at one item, so the result list holds at most one entry. The gallery
     * is grouped by time and allows full-screen, zoomable previews.
     */
    public static void chooseImage(Context context, OnPictureSelectorListener listener) {
        PictureSelectorStyle selectorStyle = new PictureSelectorStyle();

        PictureSelector.create(context)
                .openGallery(SelectMimeType.ofVideo())
                .setSelectorUIStyle(selectorStyle)
                .setImageEngine(GlideEngine.createGlideEngine())
                .isPageSyncAlbumCount(true)
                .setSelectionMode(SelectModeConfig.MULTIPLE)
                // 是否将时间分组显示
                .isDisplayTimeAxis(true)
                // 是否支持预览页全屏
                .isPreviewFullScreenMode(true)
                // 预览界面预览图片是否支持缩放
                .isPreviewZoomEffect(true)
                // 是否支持预览图片
                .isPreviewImage(true)
                .isMaxSelectEnabledMask(true)
                .isDirectReturnSingle(false)
                .setMaxSelectNum(1)
                .forResult(new OnResultCallbackListener<LocalMedia>() {
                    @Override
                    public void onResult(ArrayList<LocalMedia> result) {
                        if (result != null && (!result.isEmpty())) {
                            // Only the first item's real path is extracted; any other items reach
                            // the listener only through the list.
                            String path = result.get(0).getRealPath();
                            listener.onSelect(result, path);
                        } else {
                            ToastUtils.showToast(context, "图片选择失败，请稍候再试");
                        }
                    }

                    @Override
                    public void onCancel() {
                        listener.onCancel();
                    }
                });
    }

    /**
     * pictureMimeType is passed straight to openGallery, so the caller picks the media kind, such
     * as a SelectMimeType value. Single selection is used, with size and duration filtering on and
     * no camera intercept listener.
     */
    public static void getImg(Context context, int pictureMimeType, OnPictureSelectorListener listener) {
        PictureSelectorStyle selectorStyle = new PictureSelectorStyle();
        PictureSelector.create(context)
                .openGallery(pictureMimeType)
                .setSelectionMode(SelectModeConfig.SINGLE)
                .setSelectorUIStyle(selectorStyle)
                .setCameraInterceptListener(null)
                .isFilterSizeDuration(true)
                .setImageEngine(GlideEngine.createGlideEngine())
                .forResult(new OnResultCallbackListener<LocalMedia>() {
                    @Override
                    public void onResult(ArrayList<LocalMedia> result) {
                        // Handles the result the same way as chooseImage: the list and first path
                        // on success, or only a toast when empty.
                        if (result != null && (!result.isEmpty())) {
                            String path = result.get(0).getRealPath();
                            listener.onSelect(result, path);
                        } else {
                            ToastUtils.showToast(context, "图片选择失败，请稍候再试");
                        }
                    }

                    @Override
                    public void onCancel() {
                        listener.onCancel();
                    }
                });

    }

    /**
     * Receives the selection outcome; onSelect gets the full result list together with the first
     * item's real path, precomputed for convenience.
     */
    public interface OnPictureSelectorListener {

        void onSelect(ArrayList<LocalMedia> result, String path);

        void onCancel();
    }
}
