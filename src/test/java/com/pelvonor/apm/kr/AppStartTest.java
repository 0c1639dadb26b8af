/*
 * Boots the app under Robolectric and checks its start-up wiring: the application class, both
 * modules under their registered names, and two FileProvider authorities. It also checks that a
 * compress call is refused before any work starts.
 */
package com.pelvonor.apm.kr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.core.content.FileProvider;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.pelvonor.apm.kr.host.UniHost;
import com.pelvonor.apm.kr.uniplugin_allmodule.AllModule;
import com.pelvonor.apm.kr.uniplugin_googlepush.GooglePushModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void appBootsAndTheHostFindsBothModulesByName() throws Exception {
        UniHost host = UniHost.boot();
        assertTrue(RuntimeEnvironment.getApplication() instanceof MyApplication);
        assertTrue(host.modules.get("AllModule") instanceof AllModule);
        assertTrue(host.modules.get("GooglePushModule") instanceof GooglePushModule);
        File file = new File(host.page.getExternalFilesDir(null), "a.jpg");
        // getUriForFile throws when no provider has this authority or its paths do not cover the
        // file, so each match shows that provider serves the external files folder.
        for (String authority : new String[]{"com.pelvonor.apm.kr.dc.fileprovider", "com.pelvonor.apm.kr.FileProvider"}) {
            assertEquals(authority, FileProvider.getUriForFile(host.page, authority, file).getAuthority());
        }

        // An empty inputPath ends the call at once with code 0 and a message, so next(1) is enough
        // to catch it.
        host.call("AllModule.compress", JSON.parseObject("{type: 3, inputPath: ''}"));
        JSONObject result = host.next(1);
        assertEquals(0, result.getIntValue("code"));
        assertEquals("inputPath is empty", result.getString("msg"));
    }
}
