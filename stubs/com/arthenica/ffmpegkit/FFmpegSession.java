package com.arthenica.ffmpegkit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for FFmpegKit's session: runs Debian's ffmpeg (or ffprobe) with the given arguments.
 */
public class FFmpegSession {
    private final String[] arguments;
    private ReturnCode returnCode;
    private String output = "";

    FFmpegSession(String[] arguments) {
        this.arguments = arguments;
    }

    /** Runs the program to its end; the output holds stdout, and stderr too when merged. */
    FFmpegSession run(boolean mergeErrors, String... program) {
        List<String> command = new ArrayList<>(Arrays.asList(program));
        command.addAll(Arrays.asList(arguments));
        try {
            ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(mergeErrors);
            Process process = (mergeErrors ? builder : builder.redirectError(ProcessBuilder.Redirect.DISCARD)).start();
            output = new String(process.getInputStream().readAllBytes());
            returnCode = new ReturnCode(process.waitFor());
        } catch (Exception e) {
            output = String.valueOf(e);
            returnCode = new ReturnCode(-1);
        }
        return this;
    }

    public ReturnCode getReturnCode() {
        return returnCode;
    }

    String getOutput() {
        return output;
    }

    /** ffmpeg's output when it failed, else null. */
    public String getFailStackTrace() {
        // FFmpegKit fills this only from a thrown Java exception, not on a nonzero exit; this stub
        // returns the process output for any failure.
        return ReturnCode.isSuccess(returnCode) ? null : output;
    }

    @Override
    public String toString() {
        return "FFmpegSession{arguments=" + Arrays.toString(arguments) + ", returnCode=" + returnCode + "}";
    }
}
