/*
 * A single shared registry whose notifyMessage calls each observer in registration order, on the
 * caller's thread.
 */
package com.pelvonor.apm.kr.uniplugin_googlepush.obs;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands each received push message to every registered MessageObserver.
 */
public class MessageNotifier {
    private static final MessageNotifier INSTANCE = new MessageNotifier();

    /**
     * Copy-on-write lets an observer add or remove itself while a notify loop runs, without a
     * ConcurrentModificationException.
     */
    private final List<MessageObserver> observers = new CopyOnWriteArrayList<>();

    public static MessageNotifier getInstance() {
        return INSTANCE;
    }

    public void addObserver(MessageObserver observer) {
        // An observer added twice is still called only once.
        if (!observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public void removeObserver(MessageObserver observer) {
        observers.remove(observer);
    }

    public void notifyMessage(String jsonMessage) {
        for (MessageObserver observer : observers) {
            observer.onMessageReceived(jsonMessage);
        }
    }
}
