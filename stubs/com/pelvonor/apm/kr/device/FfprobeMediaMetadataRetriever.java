package com.pelvonor.apm.kr.device;

import static android.media.MediaMetadataRetriever.METADATA_KEY_DURATION;
import static android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT;
import static android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION;
import static android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the device's media framework under Robolectric, whose own MediaMetadataRetriever
 * answers nothing: a shadow (listed in robolectric.properties) that answers from Debian's ffprobe
 * and takes frames with ffmpeg.
 */
@Implements(MediaMetadataRetriever.class)
public class FfprobeMediaMetadataRetriever {
    private String path;

    @Implementation
    protected void setDataSource(String path) {
        // as on a device, a file that is not there can't be opened
        if (!path.contains("://") && !new java.io.File(path).exists()) {
            throw new IllegalArgumentException(path + " does not exist");
        }
        this.path = path;
    }

    @Implementation
    protected String extractMetadata(int key) {
        // Only these four keys are answered; any other gives null, while Android's retriever also
        // answers keys such as MIME type and bitrate.
        String entry = key == METADATA_KEY_VIDEO_WIDTH ? "stream=width"
                : key == METADATA_KEY_VIDEO_HEIGHT ? "stream=height"
                : key == METADATA_KEY_VIDEO_ROTATION ? "stream_side_data=rotation"
                : key == METADATA_KEY_DURATION ? "format=duration" : null;
        if (entry == null || path == null) return null;
        String out = new String(run("ffprobe", "-v", "error", "-select_streams", "v:0",
                "-show_entries", entry, "-of", "csv=p=0", path)).trim();
        if (key == METADATA_KEY_VIDEO_ROTATION) {
            return out.isEmpty() ? "0" : String.valueOf((Integer.parseInt(out.split("\\s")[0]) % 360 + 360) % 360);
        }
        if (out.isEmpty()) return null;
        return key == METADATA_KEY_DURATION ? String.valueOf(Math.round(Double.parseDouble(out) * 1000)) : out;
    }

    @Implementation
    protected Bitmap getFrameAtTime(long timeUs, int option) {
        // The option is ignored and ffmpeg seeks to the exact time; Android picks a sync or
        // closest frame by option.
        byte[] png = run("ffmpeg", "-v", "error", "-ss", String.valueOf(timeUs / 1e6), "-i", path,
                "-frames:v", "1", "-f", "image2pipe", "-vcodec", "png", "-");
        return BitmapFactory.decodeByteArray(png, 0, png.length);
    }

    @Implementation
    protected void release() {
    }

    private static byte[] run(String... command) {
        try {
            Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
            byte[] out = process.getInputStream().readAllBytes();
            process.waitFor();
            return out;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
