package com.pelvonor.apm.kr.uniplugin_googlepush.obs;

/**
 * Observer Pattern:
 * when  received google push msg ,doing something as MessageObserver is needed
 *
 */
public interface MessageObserver {

    /**
     *
     *  messageReceived callbacks
     *
     * @param jsonMessage the received message
     */
    void onMessageReceived(String jsonMessage);
}
