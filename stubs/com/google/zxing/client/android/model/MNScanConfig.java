package com.google.zxing.client.android.model;

import android.view.View;

/**
 * Stand-in for MNScanner's scan page settings (MNScanner is not served by any registry). The
 * Builder keeps every value it is given.
 */
public class MNScanConfig {

    public enum ZoomControllerLocation {Left, Right, Bottom}

    public enum LaserStyle {Line, Grid, None}

    /** Gets the custom shade view once the scan page has inflated it. */
    public interface OnCustomShadeViewCallback {
        void onViewCreated(View contentView);
    }

    public boolean showVibrate, showBeep, showPhotoAlbum, showLightController, supportZoom, showZoomController,
            fullScreenScan, showResultPoint, statusBarDarkFont, supportMultiQRCode;
    public int activityOpenAnime, activityExitAnime, scanHintTextSize, gridScanLineColumn, gridScanLineHeight,
            scanFrameHeightOffsets, resultPointRadiusCircle, resultPointRadiusCorners, resultPointStrokeWidth;
    public String scanHintText, scanHintTextColor, scanColor, bgColor, resultPointColor, resultPointStrokeColor,
            statusBarColor;
    public ZoomControllerLocation zoomControllerLocation;
    public LaserStyle laserStyle;
    public int customShadeViewLayoutID;
    public OnCustomShadeViewCallback customShadeViewCallback;

    public static class Builder {
        private final MNScanConfig config = new MNScanConfig();

        public Builder isShowVibrate(boolean value) { config.showVibrate = value; return this; }

        public Builder isShowBeep(boolean value) { config.showBeep = value; return this; }

        public Builder isShowPhotoAlbum(boolean value) { config.showPhotoAlbum = value; return this; }

        public Builder isShowLightController(boolean value) { config.showLightController = value; return this; }

        public Builder setActivityOpenAnime(int anim) { config.activityOpenAnime = anim; return this; }

        public Builder setActivityExitAnime(int anim) { config.activityExitAnime = anim; return this; }

        public Builder setScanHintText(String text) { config.scanHintText = text; return this; }

        public Builder setScanHintTextColor(String color) { config.scanHintTextColor = color; return this; }

        public Builder setScanHintTextSize(int size) { config.scanHintTextSize = size; return this; }

        public Builder setScanColor(String color) { config.scanColor = color; return this; }

        public Builder setSupportZoom(boolean value) { config.supportZoom = value; return this; }

        public Builder isShowZoomController(boolean value) { config.showZoomController = value; return this; }

        public Builder setZoomControllerLocation(ZoomControllerLocation value) { config.zoomControllerLocation = value; return this; }

        public Builder setLaserStyle(LaserStyle value) { config.laserStyle = value; return this; }

        public Builder setBgColor(String color) { config.bgColor = color; return this; }

        public Builder setGridScanLineColumn(int value) { config.gridScanLineColumn = value; return this; }

        public Builder setGridScanLineHeight(int value) { config.gridScanLineHeight = value; return this; }

        public Builder setScanFrameHeightOffsets(int value) { config.scanFrameHeightOffsets = value; return this; }

        public Builder setFullScreenScan(boolean value) { config.fullScreenScan = value; return this; }

        public Builder isShowResultPoint(boolean value) { config.showResultPoint = value; return this; }

        public Builder setResultPointConfigs(int radiusCircle, int radiusCorners, int strokeWidth, String color, String strokeColor) {
            config.resultPointRadiusCircle = radiusCircle;
            config.resultPointRadiusCorners = radiusCorners;
            config.resultPointStrokeWidth = strokeWidth;
            config.resultPointColor = color;
            config.resultPointStrokeColor = strokeColor;
            return this;
        }

        public Builder setStatusBarConfigs(String color, boolean darkFont) {
            config.statusBarColor = color;
            config.statusBarDarkFont = darkFont;
            return this;
        }

        public Builder setSupportMultiQRCode(boolean value) { config.supportMultiQRCode = value; return this; }

        public Builder setCustomShadeViewLayoutID(int layoutId, OnCustomShadeViewCallback callback) {
            config.customShadeViewLayoutID = layoutId;
            config.customShadeViewCallback = callback;
            return this;
        }

        public MNScanConfig builder() {
            return config;
        }
    }
}
