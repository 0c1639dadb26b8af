package com.arthenica.ffmpegkit;

/**
 * Stand-in for FFmpegKit's ReturnCode: the exit value of the ffmpeg process.
 */
public class ReturnCode {
    private final int value;

    public ReturnCode(int value) {
        this.value = value;
    }

    public static boolean isSuccess(ReturnCode returnCode) {
        return returnCode != null && returnCode.value == 0;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
