/*
 * A plain Activity that passes its result, permission, resume and destroy callbacks on to each
 * module in its list, in list order. UniHost fills the list while it boots, so a module only gets
 * the events that happen after it has been added.
 */
package com.pelvonor.apm.kr.host;

import android.app.Activity;
import android.content.Intent;

import io.dcloud.feature.uniapp.common.UniModule;

import java.util.ArrayList;
import java.util.List;

/**
 * The uni-app host's page: hands its Activity events to every module.
 */
public class HostActivity extends Activity {
    /**
     * Package-private so UniHost can add each module it creates; the order here is the order in
     * which modules receive events.
     */
    final List<UniModule> modules = new ArrayList<>();

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Modules see the result only after the Activity's own handling has run.
        for (UniModule module : modules) module.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (UniModule module : modules) module.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        for (UniModule module : modules) module.onActivityResume();
    }

    @Override
    protected void onDestroy() {
        // Modules are told of the teardown before super.onDestroy runs, while the Activity is
        // still intact.
        for (UniModule module : modules) module.onActivityDestroy();
        super.onDestroy();
    }
}
