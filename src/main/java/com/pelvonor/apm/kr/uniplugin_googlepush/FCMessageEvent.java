/*
 * Wraps one push message string so it can be posted as an EventBus event.
 */
package com.pelvonor.apm.kr.uniplugin_googlepush;

public class FCMessageEvent {

    private String message;

    public FCMessageEvent(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

}
