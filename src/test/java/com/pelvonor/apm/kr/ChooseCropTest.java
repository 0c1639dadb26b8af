/*
 * Drives the video pick-and-crop flow under Robolectric. Each test boots the host with one
 * generated clip as the only gallery media, taps through the gallery and crop screens by view id,
 * and then reads the JSON the call returns. The cases cover a successful cut, backing out of each
 * screen, refused permissions, the agent screen's entry and a direct gallery call.
 */
package com.pelvonor.apm.kr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.luck.picture.lib.entity.LocalMedia;
import com.pelvonor.apm.kr.host.UniHost;
import com.pelvonor.apm.kr.uniplugin_allmodule.R;
import com.pelvonor.apm.kr.uniplugin_allmodule.crop.CropActivity;
import com.pelvonor.apm.kr.uniplugin_allmodule.crop.utils.picture.PictureSelectorUtils;
import com.pelvonor.apm.kr.uniplugin_allmodule.crop.view.AgentActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ChooseCropTest {
    private UniHost host;
    private File video;

    @Before
    public void boot() throws Exception {
        host = UniHost.boot();
        // host.media makes this 3-second clip what the gallery lists, which leaves room for the
        // 1000 to 2000 ms cut below.
        video = Media.video(3);
        host.media(new JSONArray().fluentAdd(video.getPath()));
    }

    /** The user picks the video in the gallery. */
    private void pickInGallery() {
        // The check control is not there until the gallery has listed the clip, so the tap waits
        // for it, up to 20.
        assertTrue(host.waitUntil(() -> host.view("btnCheck") != null, 20));
        host.tap("btnCheck");
        host.tap("ps_tv_complete");
    }

    /** The user crops start..end ms and confirms. */
    private void crop(int start, int end) {
        assertTrue(host.top() instanceof CropActivity);
        // Both seek bars take positions in milliseconds, so crop(1000, 2000) asks for a one-second
        // cut.
        host.seek(new JSONObject().fluentPut("sb_start", start).fluentPut("sb_end", end));
        host.tap("btn_confirm");
    }

    @Test
    public void pickAndCropGivesTheCutVideoAndItsThumbnail() throws Exception {
        host.permissions(true, Media.PERMISSIONS);
        host.call("AllModule.startAndroidChooseVideo", null);
        pickInGallery();
        crop(1000, 2000);
        JSONObject result = host.next(60);
        assertEquals(100, result.getIntValue("code"));
        assertTrue(result.getString("cropPath").endsWith(".mp4"));
        // The cut must last 2000 - 1000 = 1000 ms, with 150 ms of slack either way.
        assertEquals(1000, Media.durationMs(result.getString("cropPath")), 150);
        assertTrue(result.getString("thumbPath").endsWith(".jpg") && new File(result.getString("thumbPath")).exists());
    }

    @Test
    public void backInTheGalleryCancelsAndBackInTheCropReopensTheGallery() throws Exception {
        host.permissions(true, Media.PERMISSIONS);
        host.call("AllModule.startAndroidChooseVideo", null);
        pickInGallery();
        // Back on the crop screen returns to the gallery rather than ending the call, which is why
        // the check control shows again.
        host.back();
        assertTrue(host.waitUntil(() -> host.view("btnCheck") != null, 20));
        // Back in the gallery cancels the call: code 0, with both paths present as empty strings.
        host.back();
        JSONObject result = host.next(10);
        assertEquals(0, result.getIntValue("code"));
        assertEquals("", result.getString("cropPath"));
        assertEquals("", result.getString("thumbPath"));
    }

    @Test
    public void deniedOnceGivesMinusOneAndForGoodLeadsToTheSettingsOrCancelsAsMinusOne() throws Exception {
        host.call("AllModule.startAndroidChooseVideo", null);
        host.permissions(false);
        assertEquals(-1, host.next(10).getIntValue("code"));
        host.call("AllModule.startAndroidChooseVideo", null);
        // A second refusal shows the dialog with the permissions_open_tips text, and its button2
        // cancels with -1 as well.
        host.permissions(false);
        assertTrue(host.describe().contains(host.page.getString(R.string.permissions_open_tips)));
        host.tap("android:id/button2");
        assertEquals(-1, host.next(10).getIntValue("code"));
        // After a refusal for good, the next call goes straight to that dialog, and button1 opens
        // this app's details page in system settings.
        host.call("AllModule.startAndroidChooseVideo", null);
        host.tap("android:id/button1");
        Intent settings = shadowOf(host.page).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + host.page.getPackageName(), settings.getDataString());
    }

    @Test
    public void agentScreensSecondButtonEndsWithTheCrop() throws Exception {
        host.permissions(true, Media.PERMISSIONS);
        // AgentActivity is opened directly, and its btn2 leads into the same gallery and crop. Its
        // result carries resultCode and a crop_path key rather than cropPath.
        host.open(AgentActivity.class.getName());
        host.tap("btn2");
        pickInGallery();
        crop(0, 1000);
        JSONObject result = host.next(60);
        assertEquals(Activity.RESULT_OK, result.getIntValue("resultCode"));
        assertEquals(100, result.getIntValue("code"));
        assertTrue(new File(result.getString("crop_path")).exists());
    }

    @Test
    public void multiModeGalleryHandsThePickToTheListener() {
        host.permissions(true, Media.PERMISSIONS);
        ArrayList<String> picked = new ArrayList<>();
        PictureSelectorUtils.chooseImage(host.page, new PictureSelectorUtils.OnPictureSelectorListener() {
            public void onSelect(ArrayList<LocalMedia> result, String path) {
                picked.add(path);
            }

            public void onCancel() {
                picked.add("cancel");
            }
        });
        // settle lets the gallery screen start before pickInGallery looks for it; a cancel would
        // put "cancel" first in picked instead of the path.
        host.settle();
        pickInGallery();
        assertEquals(video.getAbsolutePath(), picked.get(0));
    }
}
