/*
 * Compresses audio, video and images and reports the resulting path through callbacks. Audio and
 * video run FFmpegKit asynchronously with fixed settings; before the video encode starts, a JPEG
 * thumbnail is saved and the frame size is measured so the scale filter keeps it. Images go
 * through Luban with ignoreBy(200), a GIF check on the source and a millisecond file name, and
 * fall back to the source path on error. Helper methods measure dimensions with FFprobe or
 * MediaMetadataRetriever and build thumbnail paths under ConstantParam.IMAGE_SAVE_CACHE.
 */
package com.pelvonor.apm.kr.uniplugin_allmodule.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.text.TextUtils;
import android.util.Log;

import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.FFprobeKit;
import com.arthenica.ffmpegkit.MediaInformation;
import com.arthenica.ffmpegkit.MediaInformationSession;
import com.arthenica.ffmpegkit.ReturnCode;
import com.arthenica.ffmpegkit.StreamInformation;
import com.pelvonor.apm.kr.uniplugin_allmodule.luban.CompressionPredicate;
import com.pelvonor.apm.kr.uniplugin_allmodule.luban.Luban;
import com.pelvonor.apm.kr.uniplugin_allmodule.luban.OnCompressListener;
import com.pelvonor.apm.kr.uniplugin_allmodule.luban.OnRenameListener;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class CompressUtils {

    /**
     * imageCompress calls this with the compressed file's path, or with the unchanged source path
     * when Luban reports an error.
     */
    public interface onCompressListener{
        void success(String path);
    }
    /**
     * thumbImg is "" for audio; for video it is the saved thumbnail path, or "" when no thumbnail
     * could be made.
     */
    public interface CompressListener{
        void onComplete(String path,String thumbImg);
        void onError(String path,String thumbImg);
    }
    /**
     * Fixed MP3 encode at 128 kbit/s, 44.1 kHz, stereo. onComplete is called for both outcomes,
     * with outputPath on success and inputPath on failure, and onError is not used, so callers
     * tell the two apart by the path they receive.
     */
    public static void audioCompress(String inputPath,String outputPath,final CompressListener listener){
        Log.e("HHH ","inputPath ="+inputPath);
        String[] command = new String[]{"-i", inputPath, "-b:a", "128k", "-ar", "44100", "-ac", "2", "-c:a", "libmp3lame", outputPath};
        Log.e("HHH ","command ="+Arrays.toString(command));
        // Only exceptions thrown while starting the session are caught; they are logged and the
        // listener is not called.
        try {
            FFmpegKit.executeWithArgumentsAsync(command, session -> {
                if (ReturnCode.isSuccess(session.getReturnCode())) {
                    Log.e("HHH ","SUCCESS");
                    listener.onComplete(outputPath,"");
                }else {
                    // 压缩失败时返回原文件
                    Log.e("HHH ","ERROR"+ session.toString());
                    listener.onComplete(inputPath,"");
                }
            });
        }catch (Exception e){
            e.printStackTrace();
            Log.e("HHH ","22 "+e.getMessage());
        }
    }
    /**
     * The thumbnail and dimensions are worked out synchronously before the encode starts, so this
     * call reads the file several times before it returns.
     */
    public static void videoCompress(String inputPath,String outputPath,final CompressListener listener){

        String thumbImg = videoThumbImage(inputPath);
        getVideoWidthHeightWithFFmpeg(inputPath);
        // These dimensions come from MediaMetadataRetriever and are already swapped for a 90 or
        // 270 rotation, e.g. a 1920x1080 stream tagged 90 gives {1080, 1920}.
        int[] wh = getVideoWidthHeight(inputPath);
        int width = wh[0];
        int height = wh[1];
        Log.e("HH videoCompress",width+" =  = "+height);
        Log.e("HH video  wh ",wh[0]+" =  = "+wh[1]);

        // The 480x720 default applies only when both values are 0, the failure result of
        // getVideoWidthHeight; a single zero dimension passes through unchanged.
        if(width == 0 && height == 0){
            // 如果没取到设置默认值
            width = 480;
            height = 720;
        }
        String scale;

        if(width == 1080){

        } else {
            scale = width+":"+height+":flags=bicubic";
        }
          // Assigned for every width, so the value is the same whichever branch ran above; e.g.
          // 1080x1920 gives "1080:1920:flags=bicubic", which keeps the measured size with bicubic
          // resampling.
          scale = width+":"+height+":flags=bicubic";
        Log.e("HHHH ","scale = "+scale);
        // Re-encodes video at 25 fps with libx264, preset fast, CRF 28 and -b:v 500k; audio
        // becomes 64 kbit/s stereo at 48 kHz with the output format's default codec.
        String[] command = new String[]{"-i", inputPath, "-vf", "scale=" + scale,
                "-r", "25", "-b:v", "500k", "-b:a", "64k", "-ac", "2", "-ar", "48000", "-c:v", "libx264", "-preset", "fast", "-crf", "28", outputPath};
        // Both outcomes pass the same outputPath and thumbnail; unlike audioCompress, a failure
        // does not fall back to the input path.
        FFmpegKit.executeWithArgumentsAsync(command, session -> {
            ReturnCode returnCode = session.getReturnCode();

            if (ReturnCode.isSuccess(returnCode)) {
                Log.e("HHHH 视频缩略图",""+thumbImg);
                Log.e("HHHH 视频",""+outputPath);
                listener.onComplete(outputPath,thumbImg);
            } else {
                // 处理失败情况
                Log.e("HH session","视频压缩失败returnCode = "+returnCode);
                listener.onError(outputPath,thumbImg);
                }
        });
    }
    /**
     * Returns the size of the first video stream, or {0,0} when the file is unreadable or has no
     * video stream.
     */
    public static int[] getVideoWidthHeightWithFFmpeg(String path) {
        String sampleRotation = null;
        // FFprobeKit.getMediaInformation runs synchronously and blocks until probing ends.
        MediaInformationSession session = FFprobeKit.getMediaInformation(path);
        MediaInformation mediaInformation =  session.getMediaInformation();
        // ffprobe could not read the file
        if (mediaInformation == null) {
            return new int[]{0,0};
        }
        List<StreamInformation> list = mediaInformation.getStreams();
        // Returns on the first stream whose type is "video"; any later video streams are ignored.
        for(StreamInformation si:list){
            if("video".equals(si.getType())){
                int width = si.getWidth().intValue();
                int height = si.getHeight().intValue();
                sampleRotation =si.getSampleRate();
                if(sampleRotation!=null&& ("90".equals(sampleRotation)||"270".equals(sampleRotation))){
                    int temp = width;
                    width = height;
                    height = temp;
                }
                return new int[]{width,height};
            }
        }
        // 没有视频流
        return new int[]{0,0};
    }
    /**
     * Any failure returns {0, 0}: a source that cannot be opened, missing width or height metadata
     * (Integer.parseInt(null) throws NumberFormatException) or a non-numeric value. A missing
     * rotation counts as 0.
     */
    public static int[] getVideoWidthHeight(String videoPath) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(videoPath);
            String widthstr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String heightstr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);

            String orientation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            int videoWidth = Integer.parseInt(widthstr);
            int videoHeight = Integer.parseInt(heightstr);
            int videoOrientation = orientation != null ? Integer.parseInt(orientation) : 0;

            // 根据旋转角度调整宽高
            if (videoOrientation == 90 || videoOrientation == 270) {
                int temp = videoWidth;
                videoWidth = videoHeight;
                videoHeight = temp;
            }
            return new int[]{videoWidth, videoHeight};
        } catch (Exception e) {
            Log.e("HHH ","getVideoWidthHeight "+e.getMessage());
            e.printStackTrace();
            return new int[]{0, 0};
        } finally {
            // Runs on every path, including the returns inside try and catch; exceptions from
            // release are swallowed so they cannot replace the result.
            try {
                retriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Saves the sync frame nearest the start as a JPEG at quality 90 into IMAGE_SAVE_CACHE.
     * Returns its path, or "" for an empty filename, a file the retriever cannot open or a failed
     * save.
     */
    public static String videoThumbImage(String filename) {
        boolean saveSucceed = false;
        String thumbPath = "";
        if (!TextUtils.isEmpty(filename)) {
            MediaMetadataRetriever media = new MediaMetadataRetriever();
            try {
                media.setDataSource(filename);
            } catch (RuntimeException e) {
                // the retriever cannot open the file: no thumbnail
                Log.e("HH  ","getThumbImage==error=="+Log.getStackTraceString(e));
                return thumbPath;
            }
            // The millisecond timestamp keeps thumbnails from separate calls apart unless two land
            // in the same millisecond.
            String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmssSSS").format(new Date());
            // Null when the cache directory cannot be created; new FileOutputStream(null) then
            // throws NullPointerException, which the catch below logs, and "" is returned.
            File file = getOutputMediaFile(timestamp, 1);
            Bitmap bitmap = media.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC); // 取第0帧附近的同步帧
            // With no frame nothing is written, saveSucceed stays false and the method returns "".
            if (bitmap != null) {
                FileOutputStream out = null;
                try {
                    out = new FileOutputStream(file);
                    saveSucceed = bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("HH  ","getThumbImage==error=="+Log.getStackTraceString(e));
                }
                // 图片已写出，关闭失败不影响结果
                if (out != null) {
                    try {
                        out.flush();
                        out.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e("HH  ","getThumbImage==error=="+Log.getStackTraceString(e));
                    }
                }
            }
            try {
                // Failures here are only logged and do not change the returned path.
                media.release();
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (saveSucceed) {
                thumbPath = file.getPath();
            }
        }
        return thumbPath;
    }

    /**
     * Type 1 gives a .jpg and type 2 a .mp4 path under IMAGE_SAVE_CACHE, named by the timestamp;
     * any other type returns null, as does a failure to create the directory. Only a path is
     * built; the file itself is not created.
     */
    public static File getOutputMediaFile(String timestamp, int type) {
        File mediaStorageDir = new File(ConstantParam.IMAGE_SAVE_CACHE);

        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                Log.e("HH  ", "failed to create directory");
                return null;
            }
        }

        // Create a media file name
        File mediaFile = null;
        if (type == 1) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator + timestamp + ".jpg");
        } else if (type == 2) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator + timestamp + ".mp4");
        }

        return mediaFile;
    }
    public static void imageCompress(Context context, final String sourceImagePath, final String targetDirPath, final onCompressListener listener){

        // Sets up Luban for one source with a 200 ignoreBy threshold and the given target
        // directory; launch() starts it, and results come only through the listener.
        Luban.with(context)
                .load(sourceImagePath)
                .ignoreBy(200)
                .setTargetDir(targetDirPath)
                .filter(new CompressionPredicate() {
                    @Override
                    public boolean apply(String path) {
                        // Checks the type of sourceImagePath, not of path: returns false for an
                        // empty path or a source detected as GIF, and true otherwise.
                        return !(TextUtils.isEmpty(path) || HHSoftFileUtils.FileType.IMAGE_GIF == HHSoftFileUtils.fileTypeForImageData(context, sourceImagePath));
                    }
                })
                .setRenameListener(new OnRenameListener() {
                    @Override
                    public String rename(String filePath) {
                        // Every output is named by the current millisecond plus ".jpg" whatever
                        // the source format; two outputs in the same millisecond in one target
                        // directory would get the same name.
                        return System.currentTimeMillis()+".jpg";
                    }
                })
                .setCompressListener(new OnCompressListener() {

                    @Override
                    public void onStart() {
                        Log.i("HH fileUtils", "onStart==");
                    }

                    @Override
                    public void onSuccess(File file) {
                        Log.i("HH fileUtils", "onSuccess=="+file.getAbsolutePath());
                        // Passes the absolute path of the file Luban produced.
                        listener.success(file.getAbsolutePath());
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.i("HH fileUtils", "onError=="+ Log.getStackTraceString(e));
                        // An error reaches the caller as success with the unchanged source path,
                        // since onCompressListener has no error method.
                        listener.success(sourceImagePath);
                    }
                }).launch();
    }
}
