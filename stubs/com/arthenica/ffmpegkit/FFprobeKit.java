package com.arthenica.ffmpegkit;

/**
 * Stand-in for FFmpegKit's FFprobeKit: runs Debian's ffprobe and reads its JSON.
 */
public class FFprobeKit {
    /**
     * Runs ffprobe as a separate process, unlike FFmpegKit's bundled native library.
     */
    public static MediaInformationSession getMediaInformation(String path) {
        FFmpegSession probe = new FFmpegSession(new String[]{"-v", "error", "-print_format", "json",
                "-show_format", "-show_streams", path}).run(false, "ffprobe");
        return new MediaInformationSession(ReturnCode.isSuccess(probe.getReturnCode())
                ? new MediaInformation(com.alibaba.fastjson.JSONObject.parseObject(probe.getOutput())) : null);
    }
}
