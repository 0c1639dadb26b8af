/*
 * Turns each push message's data into one JSON string and sends that same string down both
 * delivery paths, EventBus first and then the observers.
 */
package com.pelvonor.apm.kr.uniplugin_googlepush;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.pelvonor.apm.kr.uniplugin_googlepush.obs.MessageNotifier;

import org.greenrobot.eventbus.EventBus;

/**
 * Receives each push message and hands its data, as JSON, to GooglePushModule: through EventBus
 * (FCMessageEvent) and through MessageNotifier.
 */
public class PushMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Only the key/value data map is serialized, so a notification title or body is not passed
        // on.
        String message = JSON.toJSONString(remoteMessage.getData());
        Log.e("HH push", "onMessageReceived " + message);
        EventBus.getDefault().post(new FCMessageEvent(message));
        MessageNotifier.getInstance().notifyMessage(message);
    }
}
