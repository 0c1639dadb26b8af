package io.dcloud.application;

import android.app.Application;

/**
 * Stand-in for the uni-app host's Application: a plain Application.
 */
public class DCloudApplication extends Application {
}
