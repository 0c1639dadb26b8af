package com.arthenica.ffmpegkit;

/**
 * Stand-in for FFmpegKit's completion callback (FFmpegKit is not served by any registry).
 */
public interface FFmpegSessionCompleteCallback {
    void apply(FFmpegSession session);
}
