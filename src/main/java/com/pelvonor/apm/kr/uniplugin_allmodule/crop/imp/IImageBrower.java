/*
 * Describes one browsable media item: thumbnail, large and source image strings, an image-or-video
 * type, a GIF flag, a video path and a size map. Being Serializable, it can be passed in
 * serialized form.
 */
package com.pelvonor.apm.kr.uniplugin_allmodule.crop.imp;

import java.io.Serializable;
import java.util.Map;

public interface IImageBrower extends Serializable {

    /*
     * 缩略图
     *
     * */
    String thumbImage();

    /*
     * 大图
     *
     * */
    String bigImage();

    /*
     * 源图
     *
     * */
    String sourceImage();
    /*
     * 类型(图片或者视频）
     *
     * */
    String imageType();
    boolean isGif();
    String videoPath();
    Map<String, Integer> widthAndHeight();
}
