/*
 * Runs one JUnit test under Robolectric that boots the host and plays the steps file whose path
 * comes from the steps system property.
 */
package com.pelvonor.apm.kr.host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * The start: boots the app under Robolectric and plays the steps file named by -Dsteps.
 * mvn -q test -Dtest=Example -Dsteps=example/steps.json
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void play() throws Exception {
        UniHost.boot().play(new File(System.getProperty("steps")));
    }
}
