/*
 * Compresses audio files with FFmpegKit. A CompressionParams bundle of codec, bitrate, sample
 * rate, channel count and extension selects the encoding; buildFFmpegCommand turns it into an
 * argument list, and executeFFmpegCommand runs that asynchronously and reports through
 * CompressionListener. The two compressAudio overloads differ only in where the output goes: one
 * names a timestamped file in the app's external music directory, the other takes the caller's
 * path. Both check that the input exists and create the output's parent directory before starting
 * ffmpeg.
 */
package com.pelvonor.apm.kr.uniplugin_allmodule.utils;

import android.content.Context;
import android.os.Environment;

import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.FFmpegSession;
import com.arthenica.ffmpegkit.FFmpegSessionCompleteCallback;
import com.arthenica.ffmpegkit.ReturnCode;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AudioCompressor {
    /**
     * Mutable holder whose public fields are read once, when the command is built; the no-argument
     * defaults give MP3 via libmp3lame at 128 kbit/s, 44.1 kHz, stereo.
     */
    public static class CompressionParams {
        public String codec;
        /**
         * In kbit/s: 128 becomes the ffmpeg argument "128k".
         */
        public int bitrate;
        public int sampleRate;
        public int channels;
        /**
         * Only used as the file extension in getOutputPath; ffmpeg picks the container from the
         * output file's extension because no -f is passed.
         */
        public String outputFormat;

        public CompressionParams() {
            this.codec = "libmp3lame";
            this.bitrate = 128;
            this.sampleRate = 44100;
            this.channels = 2;
            this.outputFormat = "mp3";
        }

        public CompressionParams(String codec, int bitrate, int sampleRate, int channels, String outputFormat) {
            this.codec = codec;
            this.bitrate = bitrate;
            this.sampleRate = sampleRate;
            this.channels = channels;
            this.outputFormat = outputFormat;
        }
    }

    /**
     * A missing input is reported through onFailure at once, on the caller's thread; otherwise
     * this returns immediately and the result arrives later from FFmpegKit's completion callback.
     */
    public static void compressAudio(Context context, String inputPath,
                                     CompressionParams params, CompressionListener listener) {
        File inputFile = new File(inputPath);
        if (!inputFile.exists()) {
            listener.onFailure("输入文件不存在");
            return;
        }

        // 生成输出路径
        String outputPath = getOutputPath(context, inputPath, params.outputFormat);

        // 确保输出目录存在
        File outputDir = new File(outputPath).getParentFile();
        if (outputDir != null && !outputDir.exists()) {
            outputDir.mkdirs();
        }

        // 构建FFmpeg命令
        String[] command = buildFFmpegCommand(inputPath, outputPath, params);

        // 执行压缩
        executeFFmpegCommand(command, outputPath, listener);
    }

    /**
     * Same flow with a caller-chosen output; params.outputFormat is not read here, so the
     * extension of outputPath decides the container.
     */
    public static void compressAudio(Context context, String inputPath, String outputPath,
                                 CompressionParams params, CompressionListener listener) {
        File inputFile = new File(inputPath);
        if (!inputFile.exists()) {
            listener.onFailure("输入文件不存在");
            return;
        }
        // 确保输出目录存在
        File outputDir = new File(new File(outputPath).getAbsolutePath()).getParentFile();
        // outputDir was taken from the absolute path, so a relative outputPath such as "out.mp3"
        // still has a parent (the working directory) instead of null.
        if (outputDir != null && !outputDir.exists()) {
            outputDir.mkdirs();
        }
        // 构建FFmpeg命令
        String[] command = buildFFmpegCommand(inputPath, outputPath, params);
        // 执行压缩
        executeFFmpegCommand(command, outputPath, listener);
    }

    /**
     * Names the file "audio_" plus date and time to the second plus the format, e.g.
     * "audio_<date>_<time>.mp3"; two calls in the same second with the same format get the same
     * name, and -y lets the later run overwrite the earlier file.
     */
    private static String getOutputPath(Context context, String inputPath, String format) {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        String fileName = "audio_" + timeStamp + "." + format;

        // 使用应用外部存储目录
        File outputDir = context.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
        return new File(outputDir, fileName).getAbsolutePath();
    }

    /**
     * Order matters: -y overwrites an existing output without asking, the options apply to the
     * output path that follows them, and -vn drops any video stream such as cover art. With
     * defaults this yields -y -i in -acodec libmp3lame -b:a 128k -ar 44100 -ac 2 -vn out.
     */
    private static String[] buildFFmpegCommand(String inputPath, String outputPath,
                                             CompressionParams params) {
        return new String[]{
                "-y",
                "-i", inputPath,
                "-acodec", params.codec,
                "-b:a", String.format(Locale.US, "%dk", params.bitrate),
                "-ar", String.format(Locale.US, "%d", params.sampleRate),
                "-ac", String.format(Locale.US, "%d", params.channels),
                "-vn",
                outputPath};
    }

    /**
     * Success is reported only when the session's return code is success, with outputPath passed
     * back unchanged; any other code sends onFailure with the session's fail stack trace appended.
     */
    private static void executeFFmpegCommand(String[] command,
                                             final String outputPath,
                                             final CompressionListener listener) {
        FFmpegKit.executeWithArgumentsAsync(command, new FFmpegSessionCompleteCallback() {
            @Override
            public void apply(FFmpegSession session) {
                if (ReturnCode.isSuccess(session.getReturnCode())) {
                    // 压缩成功
                    listener.onSuccess(outputPath);
                } else {
                    // 压缩失败
                    listener.onFailure("压缩失败: " + session.getFailStackTrace());
                }
            }
        });
    }
    private void getVoiceParam(){
        // 最小文件大小（适合语音）
        CompressionParams params = new CompressionParams();
        params.codec = "aac"; // m4a
        params.bitrate = 64;
        params.sampleRate = 22050;
        params.channels = 1;
        params.outputFormat = "m4a";
    }
    private void getMusicParam(){
        // 高质量（适合音乐）
        CompressionParams params = new CompressionParams();
        params.codec = "libmp3lame"; // mp3
        params.bitrate = 192;
        params.sampleRate = 44100;
        params.channels = 2;
        params.outputFormat = "mp3";
    }
    private void getOggParam(){
        CompressionParams params = new CompressionParams();
        params.codec = "libvorbis"; // ogg
        params.bitrate = 128;
        params.sampleRate = 44100;
        params.channels = 2;
        params.outputFormat = "ogg";
    }

    /**
     * onSuccess receives the output path and onFailure a message; onFailure can fire synchronously
     * from compressAudio for a missing input as well as later from FFmpegKit.
     */
    public interface CompressionListener {
        void onProgress(float progress);
        void onSuccess(String outputPath);
        void onFailure(String error);
    }
}
