/*
 * Shows two seek bars, in milliseconds, for the start and end of a video, refreshes a label
 * whenever either moves, and on confirm runs FFmpeg in the background to cut that range into a new
 * MP4 in the cache folder. The FFmpeg callback hops back to the UI thread to build the result
 * Intent and finish. onCreate reads the duration once and uses it as both bars' maximum; if it
 * cannot be read it is 0, and both bars stay at 0.
 */
package com.pelvonor.apm.kr.uniplugin_allmodule.crop;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.util.Log;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.ReturnCode;
import com.pelvonor.apm.kr.uniplugin_allmodule.R;
import com.pelvonor.apm.kr.uniplugin_allmodule.crop.constant.ConstantParam;
import com.pelvonor.apm.kr.uniplugin_allmodule.utils.CompressUtils;

import java.util.Locale;

/**
 * Lets the user choose a start and an end of the video (the whole video by default), trims it and
 * finishes RESULT_OK with the extras code (100, or 0 when the trim failed), crop_path and
 * thumb_path. Back finishes with no data.
 */
public class CropActivity extends AppCompatActivity {
    private static final String EXTRA_PATH = "path";

    private SeekBar sbStart, sbEnd;
    private TextView tvDuration;

    /**
     * The context must be an Activity, or the cast throws; the result arrives in its
     * onActivityResult under that request code.
     */
    public static void startActivity(Context context, String path, int requestCode) {
        Intent intent = new Intent(context, CropActivity.class);
        intent.putExtra(EXTRA_PATH, path);
        ((Activity) context).startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop);
        String path = getIntent().getStringExtra(EXTRA_PATH);
        tvDuration = findViewById(R.id.tv_duration);
        sbStart = findViewById(R.id.sb_start);
        sbEnd = findViewById(R.id.sb_end);
        // 0 when the file's metadata cannot be read.
        int duration = readDuration(path);
        sbStart.setMax(duration);
        sbEnd.setMax(duration);
        // The start bar begins at 0 and the end bar at the full length, so confirming without
        // moving them trims the whole video.
        sbEnd.setProgress(duration);
        SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                showRange();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };
        sbStart.setOnSeekBarChangeListener(listener);
        sbEnd.setOnSeekBarChangeListener(listener);
        // Shows the starting range before the user moves anything.
        showRange();
        findViewById(R.id.btn_confirm).setOnClickListener(v -> {
            // Disabled so a second tap cannot start another trim; it stays disabled because the
            // activity finishes when the trim ends.
            v.setEnabled(false);
            crop(path, sbStart.getProgress(), sbEnd.getProgress());
        });
    }

    private static int readDuration(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            // The duration metadata is a string in milliseconds; a missing or non-numeric value
            // throws and falls through to 0.
            return Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        } catch (Exception e) {
            Log.e("HH crop", "duration " + e.getMessage());
            return 0;
        } finally {
            // A failure while releasing is ignored, so it cannot replace the value already being
            // returned.
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    private void showRange() {
        tvDuration.setText(String.format(Locale.US, "%s - %s / %s",
                seconds(sbStart.getProgress()), seconds(sbEnd.getProgress()), seconds(sbEnd.getMax())));
    }

    private static String seconds(int millis) {
        // For example, 83500 gives "83.500"; Locale.US keeps the decimal point a dot on every
        // device.
        return String.format(Locale.US, "%.3f", millis / 1000f);
    }

    /** Trims [start, end] ms of the video into the cache folder, then makes its thumbnail. */
    private void crop(String path, int start, int end) {
        String output = ConstantParam.createCachePath() + "crop_" + System.currentTimeMillis() + ".mp4";
        // -ss before -i seeks the input, and -t is the length, not the end. For example, start
        // 2000 and end 7500 give -ss 2.000 -t 5.500; -y overwrites the output if it exists.
        String[] command = {"-y", "-ss", seconds(start), "-i", path, "-t", seconds(end - start), output};
        // The completion callback is not run on the UI thread, so the result is set and finish
        // called through runOnUiThread.
        FFmpegKit.executeWithArgumentsAsync(command, session -> runOnUiThread(() -> {
            boolean ok = ReturnCode.isSuccess(session.getReturnCode());
            if (!ok) {
                Log.e("HH crop", "failed: " + session.getFailStackTrace());
            }
            Intent intent = new Intent();
            intent.putExtra("code", ok ? 100 : 0);
            // A failed trim still finishes RESULT_OK, with code 0 and empty paths, so the caller
            // must check code.
            intent.putExtra("crop_path", ok ? output : "");
            intent.putExtra("thumb_path", ok ? CompressUtils.videoThumbImage(output) : "");
            setResult(RESULT_OK, intent);
            finish();
        }));
    }
}
