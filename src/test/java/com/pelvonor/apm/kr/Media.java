/*
 * ffmpeg runs as an outside process and must be on the PATH. Each output goes into a fresh temp
 * folder, and a failing run fails the test.
 */
package com.pelvonor.apm.kr;

import android.Manifest;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Media that the tests make with Debian's ffmpeg, and the permissions the media jobs ask for. */
final class Media {
    static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, "android.permission.READ_MEDIA_AUDIO",
            "android.permission.READ_MEDIA_VIDEO", "android.permission.READ_MEDIA_IMAGES"};

    /** Runs ffmpeg with the arguments and the output file name last. */
    static File ffmpeg(String name, String... args) throws Exception {
        File out = new File(Files.createTempDirectory("media").toFile(), name);
        // -v error limits the log to errors, and -y overwrites without asking.
        List<String> command = new ArrayList<>(Arrays.asList("ffmpeg", "-v", "error", "-y"));
        command.addAll(Arrays.asList(args));
        command.add(out.getPath());
        // inheritIO shows ffmpeg's errors in the test log, and a nonzero exit throws with the full
        // command.
        if (new ProcessBuilder(command).inheritIO().start().waitFor() != 0) throw new AssertionError(command);
        return out;
    }

    static File video(int seconds) throws Exception {
        // lavfi's testsrc draws a synthetic 320x240 picture at 25 frames a second, so 2 seconds
        // gives 50 frames.
        return ffmpeg("clip.mp4", "-f", "lavfi", "-i", "testsrc=duration=" + seconds + ":size=320x240:rate=25",
                "-pix_fmt", "yuv420p");
    }

    static long durationMs(String path) {
        android.media.MediaMetadataRetriever retriever = new android.media.MediaMetadataRetriever();
        retriever.setDataSource(path);
        // The duration metadata comes back as text in milliseconds.
        return Long.parseLong(retriever.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_DURATION));
    }
}
