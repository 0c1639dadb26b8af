package io.dcloud.feature.uniapp.bridge;

/**
 * Stand-in for the uni-app host's callback into JavaScript.
 */
public interface UniJSCallback {
    void invoke(Object data);
}
