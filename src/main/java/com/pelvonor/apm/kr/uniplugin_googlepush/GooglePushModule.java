/*
 * Bridges Firebase Cloud Messaging to uni-app JavaScript, where JS calls fetch a registration
 * token, add or drop message listeners, and show a test notification. Messages arrive two ways:
 * FCMessageEvent objects posted on EventBus, which are delivered on the main thread to
 * messageCallback, and MessageNotifier observer calls, which go to observerCallBack. Each reply is
 * a JSON object with a numeric code. getGooglePushToken and registerMessageListener both overwrite
 * messageCallback, so the token result and later messages go to whichever callback was stored
 * last. EventBus registration also follows activity resume and destroy.
 */
package com.pelvonor.apm.kr.uniplugin_googlepush;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.alibaba.fastjson.JSONObject;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.messaging.FirebaseMessaging;
import com.pelvonor.apm.kr.uniplugin_googlepush.obs.MessageNotifier;
import com.pelvonor.apm.kr.uniplugin_googlepush.obs.MessageObserver;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Sends pushes to JS two ways: EventBus events go to messageCallback, and MessageNotifier observer
 * calls go to observerCallBack. Both are invoked and kept alive, so every message reaches JS.
 */
public class GooglePushModule extends UniModule implements MessageObserver {
    /**
     * Shared by the token fetch and EventBus delivery; while null, results and messages are
     * dropped rather than queued.
     */
    private UniJSCallback messageCallback;


    @UniJSMethod
    public void getGooglePushToken(JSONObject options, UniJSCallback messageReceiveCallback) {
        Log.e("HHH ", "getGooglePushToken >>>>>>  来了老弟~~");
        messageCallback = messageReceiveCallback;
        // The result comes back only through messageCallback, either at once with code -1 or later
        // from the token task.
        onCheckGooglePlayServices();
    }


    @UniJSMethod
    public void registerMessageListener(JSONObject options, UniJSCallback messageReceiveCallback) {
        Log.e("HHHH ", "uniapp registerMessageListener");
        messageCallback = messageReceiveCallback;
        // Auto-init lets Firebase create and refresh the registration token without an explicit
        // request.
        if (!FirebaseMessaging.getInstance().isAutoInitEnabled()) {
            FirebaseMessaging.getInstance().setAutoInitEnabled(true);
        }
        // The check is needed because EventBus throws on a second register of the same subscriber,
        // and onActivityResume may already have registered this module.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @UniJSMethod
    public void unregisterMessageListener(JSONObject options, UniJSCallback unregisterCallback) {
        Log.e("HHHH ", "uniapp unregisterMessageListener");
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        // Clearing this also discards a token fetch still in flight, since its listener returns
        // early on null.
        messageCallback = null;
        // Plain invoke, because the callback is used once; code 200 with an empty token marks the
        // unregister reply.
        unregisterCallback.invoke(new JSONObject() {
            {
                put("code", 200);
                put("msg", "unregister message listener");
                put("token", "");
            }
        });
    }

    /**
     * MAIN mode moves delivery to the Android main thread, whatever thread posted the event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFCMessageEvent(FCMessageEvent event) {
        Log.e("HHHH ", "send to uniapp " + event.getMessage());

        try {
            if (null != messageCallback) {
                // 处理服务中发来的 消息
                messageCallback.invokeAndKeepAlive(new JSONObject() {
                    {
                        put("code", 100);
                        put("msg", "Success!");
                        put("data", event.getMessage());
                    }
                });
            } else {
                Log.e("HHHH ", "send to uniapp messageCallback = null");
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("HHHH ", "send to uniapp error =  " + e.getMessage());
        }


    }

    /**
     * Independent of messageCallback; only the observer path through MessageNotifier uses it.
     */
    private UniJSCallback observerCallBack;

    @UniJSMethod
    public void registerObserverListener(JSONObject options, UniJSCallback messageReceiveCallback) {
        Log.e("HH", "registerObserverListener");
        observerCallBack = messageReceiveCallback;
        // The callback is stored before adding the observer, so a message that arrives at once
        // finds it set.
        MessageNotifier.getInstance().addObserver(this);
    }

    @UniJSMethod
    public void unregisterObserverListener(JSONObject options, UniJSCallback unregisterCallback) {
        Log.e("HH", "unregisterObserverListener");
        observerCallBack = null;
        unregisterCallback.invoke(new JSONObject() {
            {
                put("code", 200);
                put("msg", "unregister message listener");
                put("token", "");
            }
        });

        // The callback is cleared before removal, so a message delivered in between is dropped by
        // the null check in onMessageReceived.
        MessageNotifier.getInstance().removeObserver(this);
    }


    @Override
    public void onMessageReceived(String message) {
        Log.e("HH", "onMessageReceived" + message);
        // A local copy, so an unregister between the null check and the call cannot null it
        // midway.
        UniJSCallback observerCallBack = this.observerCallBack;
        if (null != observerCallBack) {
            // 处理服务中发来的 消息
            observerCallBack.invokeAndKeepAlive(new JSONObject() {
                {
                    // 1000 sets observer messages apart from the EventBus ones, which use 100.
                    put("code", 1000);
                    put("msg", "watcher Success!");
                    put("data", message);
                }
            });

        }
    }


    private void onCheckGooglePlayServices() {

        // Any non-SUCCESS result goes to the else branch. For example, a code of 1 (service
        // missing) yields code -1 with "errorCode = 1".
        int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(mUniSDKInstance.getContext());
        Log.e("HH ", "isAvailable code ==" + code);
        if (code == ConnectionResult.SUCCESS) {

            if (!FirebaseMessaging.getInstance().isAutoInitEnabled()) {
                FirebaseMessaging.getInstance().setAutoInitEnabled(true);
            }

            // Completes asynchronously and reads messageCallback at completion, so a callback
            // registered meanwhile gets the result, and none after an unregister. Codes are 100 for
            // a token and 101 for a failed fetch.
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(task -> {
                        if (messageCallback == null) {
                            return;
                        }
                        if (!task.isSuccessful()) {
                            messageCallback.invoke(new JSONObject() {
                                {
                                    put("code", 101);
                                    put("msg", "Service unavailable!");
                                    put("token", "");
                                }
                            });

                            Log.e("HH", "Fetching FCM registration token failed", task.getException());
                            return;
                        }

                        // Get new FCM registration token
                        String googleFCMToken = task.getResult();
                        Log.e("HH", "Google_token==" + googleFCMToken);

                        messageCallback.invoke(new JSONObject() {
                            {
                                put("code", 100);
                                put("msg", "success");
                                put("token", googleFCMToken);
                            }
                        });


                    });

        } else {
            // Runs synchronously, using the callback that getGooglePushToken has just stored.
            messageCallback.invoke(new JSONObject() {
                {
                    put("code", -1);
                    put("msg", "device not support!!!，errorCode = " + code);
                    put("token", "");
                }
            });
        }
    }


    @UniJSMethod
    public void showNotifycation(JSONObject options, UniJSCallback callback) {
        // Both options and callback are ignored, so JS never gets a reply from this call.
        showTestNotification();
    }

    @Override
    public void onActivityResume() {
        super.onActivityResume();
        Log.e("HH   GooglePushModule", "onActivityResume");
        // Registering again on each resume lets EventBus delivery restart after onActivityDestroy.
        // After unregisterMessageListener, events are only logged until a callback is stored
        // again.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }


    @Override
    public void onActivityDestroy() {
        // Unregistering before super keeps events from reaching a module that is being torn down.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onActivityDestroy();
    }

    private void showTestNotification() {
        Context context = mUniSDKInstance.getContext();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String channelId = "push";
        // Channels exist only from API 26. Creating the same id again does not fail, so each call
        // can do it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(channelId, "Push", NotificationManager.IMPORTANCE_DEFAULT));
        }
        ApplicationInfo info = context.getApplicationInfo();
        // The fixed id 1 makes each test notification replace the previous one instead of
        // stacking.
        manager.notify(1, new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(info.icon)
                .setContentTitle(context.getPackageManager().getApplicationLabel(info))
                .setContentText("Test notification")
                .setAutoCancel(true)
                .build());
    }


}
