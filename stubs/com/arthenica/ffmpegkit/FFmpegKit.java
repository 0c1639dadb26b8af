package com.arthenica.ffmpegkit;

/**
 * Stand-in for FFmpegKit (not served by any registry): runs Debian's ffmpeg on a worker thread.
 */
public class FFmpegKit {
    public static FFmpegSession executeWithArgumentsAsync(String[] arguments, FFmpegSessionCompleteCallback callback) {
        FFmpegSession session = new FFmpegSession(arguments);
        new Thread(() -> callback.apply(session.run(true, "ffmpeg", "-hide_banner", "-nostdin")), "ffmpeg").start();
        return session;
    }
}
