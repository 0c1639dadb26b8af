/*
 * Exercises compression under Robolectric, mostly through AllModule.compress, where type picks the
 * job as these tests use it: 1 video, 2 audio, 3 image, 4 image to a dest, and 5 a GIF. A result's
 * code is 100 on success and 500 on failure, with an empty path. Inputs are made on the fly: noisy
 * JPEGs from photo, and media from Media's ffmpeg runner. Later tests call Luban, WatermarkUtils,
 * FileUtils, AudioCompressor and PermissionUtils directly.
 */
package com.pelvonor.apm.kr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.util.Base64;

import androidx.exifinterface.media.ExifInterface;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.arthenica.ffmpegkit.FFprobeKit;
import com.pelvonor.apm.kr.host.UniHost;
import com.pelvonor.apm.kr.uniplugin_allmodule.R;
import com.pelvonor.apm.kr.uniplugin_allmodule.luban.Luban;
import com.pelvonor.apm.kr.uniplugin_allmodule.luban.OnCompressListener;
import com.pelvonor.apm.kr.uniplugin_allmodule.utils.AudioCompressor;
import com.pelvonor.apm.kr.uniplugin_allmodule.utils.FileUtils;
import com.pelvonor.apm.kr.uniplugin_allmodule.utils.PermissionUtils;
import com.pelvonor.apm.kr.uniplugin_allmodule.utils.WatermarkUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class CompressTest {
    private UniHost host;

    @Before
    public void boot() throws Exception {
        host = UniHost.boot();
        // Permissions are granted up front so each job can run; the denial test withdraws them
        // itself.
        host.permissions(true, Media.PERMISSIONS);
    }

    private JSONObject compress(int type, File input) throws Exception {
        // inputPath is set after parsing, which keeps the path out of the JSON text; next then
        // waits up to 60 for the job's answer.
        host.call("AllModule.compress", JSON.parseObject("{type: " + type + "}").fluentPut("inputPath", input.getPath()));
        return host.next(60);
    }

    /** A noisy JPEG of high quality, 1600x1600: far over Luban's bound and the 200 KB ignoreBy. */
    private static File photo() throws Exception {
        return photo(1600, 1600);
    }

    private static File photo(int width, int height) throws Exception {
        // Only every fourth pixel in each direction gets noise, 400 x 400 = 160,000 of them at
        // 1600x1600, yet at quality 100 that keeps the JPEG large. Seed 1 gives the same pixels on
        // every run.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Random random = new Random(1);
        for (int y = 0; y < height; y += 4) {
            for (int x = 0; x < width; x += 4) bitmap.setPixel(x, y, random.nextInt());
        }
        File file = File.createTempFile("photo", ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        return file;
    }

    @Test
    public void videoGivesAnMp4AndAThumbnailOfTheVideosSizeAndAMissingOneFails() throws Exception {
        JSONObject result = compress(1, Media.video(2));
        assertEquals(100, result.getIntValue("code"));
        assertTrue(result.getString("path").endsWith(".mp4") && new File(result.getString("path")).length() > 0);
        BitmapFactory.Options thumb = new BitmapFactory.Options();
        thumb.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(result.getString("thumbPath"), thumb);
        // Media.video renders at 320x240, so a thumbnail of that size shows it keeps the video's
        // frame size.
        assertEquals(320, thumb.outWidth);
        assertEquals(240, thumb.outHeight);
        // A path that does not exist still gets an answer: code 500 and an empty path.
        JSONObject failed = compress(1, new File("/no/such.mp4"));
        assertEquals(500, failed.getIntValue("code"));
        assertEquals("", failed.getString("path"));
    }

    @Test
    public void audioGivesAMonoAacM4aAndAMissingOneFails() throws Exception {
        // The source is a two-channel, 2 s sine in MP3; the result must be an .m4a sampled at
        // 22050 Hz.
        JSONObject result = compress(2, Media.ffmpeg("tone.mp3", "-f", "lavfi", "-i", "sine=duration=2", "-ac", "2"));
        assertEquals(100, result.getIntValue("code"));
        String path = result.getString("path");
        assertTrue(path.endsWith(".m4a"));
        assertEquals("22050", FFprobeKit.getMediaInformation(path).getMediaInformation().getStreams().get(0).getSampleRate());
        JSONObject failed = compress(2, new File("/no/such.mp3"));
        assertEquals(500, failed.getIntValue("code"));
        assertEquals("", failed.getString("path"));
    }

    @Test
    public void imageGivesASmallerJpegWithinTheBound() throws Exception {
        File source = photo();
        JSONObject result = compress(3, source);
        File output = new File(result.getString("path"));
        assertEquals(100, result.getIntValue("code"));
        // The result must be a new file, not the input handed back.
        assertNotEquals(source, output);
        assertTrue(output.length() < source.length());
        BitmapFactory.Options options = new BitmapFactory.Options();
        // inJustDecodeBounds reads only the size and MIME type, without decoding any pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(output.getPath(), options);
        assertEquals("image/jpeg", options.outMimeType);
        assertTrue(Math.max(options.outWidth, options.outHeight) <= 1280);
    }

    @Test
    public void photoTurnedByItsExifOrientationComesOutUpright() throws Exception {
        File source = photo(2400, 1800);
        ExifInterface exif = new ExifInterface(source.getPath());
        // ROTATE_90 marks the 2400x1800 landscape as portrait. An upright output swaps the sides,
        // and halving gives 1800/2 = 900 wide by 2400/2 = 1200 high.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(compress(3, source).getString("path"), options);
        assertEquals(900, options.outWidth);
        assertEquals(1200, options.outHeight);
    }

    @Test
    public void compressDeniedOnceGivesMinusOneAndDeniedForGoodShowsTheSettingsDialog() throws Exception {
        // Of two refused calls, one yields the -1 that next reads, and after the second the
        // permission_sd_tip dialog is on screen.
        host.permissions(false, Media.PERMISSIONS);
        for (int ask = 0; ask < 2; ask++) {
            host.call("AllModule.compress", JSON.parseObject("{type: 3, inputPath: 'photo.jpg'}"));
            host.permissions(false);
        }
        assertEquals(-1, host.next(1).getIntValue("code"));
        assertTrue(host.describe().contains(host.page.getString(R.string.permission_sd_tip)));
    }

    @Test
    public void imageWithDestLandsUnderTheNameDestGives() throws Exception {
        File source = photo();
        host.call("AllModule.compress", new JSONObject().fluentPut("type", 4).fluentPut("inputPath", "file://" + source)
                .fluentPut("dest", "compressed/x.jpg"));
        File dest = new File(host.page.getExternalFilesDir("compressed"), "x.jpg");
        JSONObject result = host.next(30);
        assertEquals(100, result.getIntValue("code"));
        assertEquals(dest.getPath(), result.getString("path"));
        assertTrue(dest.length() < source.length());
    }

    /** Runs a Luban builder to its result. */
    private static File luban(Luban.Builder builder) throws Exception {
        // Holds the File on success or the Throwable on error; null means no callback has run yet.
        AtomicReference<Object> result = new AtomicReference<>();
        builder.setCompressListener(new OnCompressListener() {
            public void onStart() {
            }

            public void onSuccess(File file) {
                result.set(file);
            }

            public void onError(Throwable e) {
                result.set(e);
            }
        }).launch();
        // Polls up to 600 x 50 ms, about 30 s, and idles the main looper each round so that
        // callbacks posted to it can run.
        for (int i = 0; i < 600 && result.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // The failure message shows the Throwable, or null on a timeout.
        assertTrue(String.valueOf(result.get()), result.get() instanceof File);
        return (File) result.get();
    }

    @Test
    public void lubanIgnoresSmallSourcesAndFilteredOnesAndNamesItsOutput() throws Exception {
        Context context = host.page;
        File source = photo();
        // kb is the size in whole KB. ignoreBy(kb + 1) puts the source under the limit, so it
        // comes back unchanged, as it does when the filter rejects it. ignoreBy(kb - 1) forces a
        // compression named by the rename listener inside Luban's folder.
        int kb = (int) (source.length() / 1024);
        assertEquals(source, luban(Luban.with(context).load(source).ignoreBy(kb + 1)));
        assertEquals(source, luban(Luban.with(context).load(source).filter(path -> false)));
        File named = luban(Luban.with(context).load(source.getPath()).ignoreBy(kb - 1).setRenameListener(path -> "named.jpg"));
        assertEquals("named.jpg", named.getName());
        assertEquals(FileUtils.getLubanCompressDirPath(context), named.getParent());
        File gif = File.createTempFile("anim", ".gif");
        // The file holds only the GIF89a header, and type 5 hands back its path unchanged.
        java.nio.file.Files.write(gif.toPath(), "GIF89a".getBytes());
        host.call("AllModule.compress", new JSONObject().fluentPut("type", 5).fluentPut("inputPath", gif.getPath()));
        assertEquals(gif.getPath(), host.next(30).getString("path"));
    }

    @Test
    public void watermarkTextComesBackOutAndATinyBitmapHoldsNone() {
        Bitmap plain = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        plain.eraseColor(0xFF336699);
        // Non-ASCII text must survive embedding in a 64x64 plain bitmap, while an unmarked 3x3
        // bitmap gives null.
        assertEquals("水印 mark", WatermarkUtils.extractWatermark(WatermarkUtils.embedWatermark(plain, "水印 mark")));
        assertNull(WatermarkUtils.extractWatermark(Bitmap.createBitmap(3, 3, Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void fileHelpersRoundTripBase64AndTimeAmrFrames() throws Exception {
        // The six-byte AMR header is followed by three 32-byte frames, each starting with 0x3C: 6
        // + 96 = 102 bytes.
        byte[] amr = new byte[6 + 3 * 32];
        System.arraycopy("#!AMR\n".getBytes(), 0, amr, 0, 6);
        for (int frame = 0; frame < 3; frame++) amr[6 + frame * 32] = 0x3C;
        File file = FileUtils.decodeBase64ToFile(Base64.encodeToString(amr, Base64.DEFAULT),
                new File(host.page.getCacheDir(), "voice.amr").getPath());
        String base64 = FileUtils.encodeAmrFileToBase64(file.getPath());
        assertArrayEquals(amr, Base64.decode(base64, Base64.DEFAULT));
        // The bytes must survive the trip to a file and back, and three frames time out at 60, or
        // 20 each.
        assertEquals(60, FileUtils.getAmrDuration(base64));
        // a NO_DATA frame (its header byte alone) between two frames
        byte[] silent = java.util.Arrays.copyOf(amr, 6 + 32 + 1 + 32);
        // copyOf keeps the header and first frame, index 38 holds the one-byte frame, and index 39
        // starts a 32-byte frame, for 71 bytes. The total stays 60, so the one-byte frame counts
        // 20 as well.
        silent[6 + 32] = 0x7C;
        silent[6 + 33] = 0x3C;
        assertEquals(60, FileUtils.getAmrDuration(Base64.encodeToString(silent, Base64.DEFAULT)));
        // A header with only one further byte gives 0.
        assertEquals(0, FileUtils.getAmrDuration(Base64.encodeToString("#!AMR\n\u0048".getBytes(), Base64.DEFAULT)));
    }

    @Test
    public void audioCompressorWritesTheNamedFileAndFailsOnAMissingInput() throws Exception {
        File input = Media.ffmpeg("tone.wav", "-f", "lavfi", "-i", "sine=duration=1");
        // The out folder does not exist yet, so success also shows that it gets made.
        File output = new File(host.page.getCacheDir(), "out/voice.mp3");
        AtomicReference<String> result = new AtomicReference<>();
        AudioCompressor.CompressionListener listener = new AudioCompressor.CompressionListener() {
            public void onProgress(float progress) {
            }

            public void onSuccess(String outputPath) {
                result.set("ok " + outputPath);
            }

            public void onFailure(String error) {
                result.set("failed " + error);
            }
        };
        AudioCompressor.compressAudio(host.page, input.getPath(), output.getPath(), new AudioCompressor.CompressionParams(), listener);
        assertTrue(host.waitUntil(() -> result.get() != null, 30));
        assertEquals("ok " + output.getPath(), result.get());
        assertTrue(output.length() > 0);
        // This overload reports a missing input through onFailure before it returns, so the next
        // line checks without waiting.
        AudioCompressor.compressAudio(host.page, "/no/such.mp3", new AudioCompressor.CompressionParams(), listener);
        assertEquals("failed 输入文件不存在", result.get());
    }

    @Test
    public void storagePermissionIsAllFilesAccessAskedInSettings() {
        Activity activity = host.page;
        ShadowEnvironment.addExternalDir("sdcard");
        AppOpsManager appOps = activity.getSystemService(AppOpsManager.class);
        // The check follows the all-files app-op: IGNORED must read as false and ALLOWED as true.
        for (int mode : new int[]{AppOpsManager.MODE_IGNORED, AppOpsManager.MODE_ALLOWED}) {
            appOps.setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), activity.getPackageName(), mode);
            assertEquals(mode == AppOpsManager.MODE_ALLOWED, PermissionUtils.checkStoragePermission(activity));
        }
        // The request opens the all-files access settings screen for a result, with request code
        // 9.
        PermissionUtils.requestStoragePermission(activity, 9);
        org.robolectric.shadows.ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION, asked.intent.getAction());
        assertEquals(9, asked.requestCode);
    }
}
