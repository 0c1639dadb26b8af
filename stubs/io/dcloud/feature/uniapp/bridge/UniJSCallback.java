package io.dcloud.feature.uniapp.bridge;

/**
 * Stand-in for the uni-app host's callback into JavaScript: invoke calls it once and the host then
 * releases it; invokeAndKeepAlive keeps it for later calls.
 */
public interface UniJSCallback {
    void invoke(Object data);

    void invokeAndKeepAlive(Object data);
}
