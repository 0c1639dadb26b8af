/*
 * Drives GooglePushModule through a UniHost booted afresh for each test. Calls go in by module and
 * method name, and each callback result comes back as a JSONObject from next, whose argument is
 * how long it waits. The tests check three things: a token needs the Play services package and
 * repeats once issued, both listener kinds get every push until removed, and showing a
 * notification posts exactly one.
 */
package com.pelvonor.apm.kr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.pelvonor.apm.kr.host.UniHost;
import com.pelvonor.apm.kr.uniplugin_googlepush.GooglePushModule;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private UniHost host;

    @Before
    public void boot() throws Exception {
        host = UniHost.boot();
    }

    @Test
    public void tokenNeedsPlayServicesAndStaysTheSame() throws Exception {
        host.call("GooglePushModule.getGooglePushToken", null);
        // With no com.google.android.gms package installed, the availability check fails, so the
        // call must answer code -1 rather than a token.
        assertEquals(-1, host.next(1).getIntValue("code"));
        host.install("com.google.android.gms");
        host.call("GooglePushModule.getGooglePushToken", null);
        // Once the package is installed, the same call answers code 100 with a token.
        JSONObject first = host.next(1);
        host.call("GooglePushModule.getGooglePushToken", null);
        assertEquals(100, first.getIntValue("code"));
        // The FirebaseMessaging stub keeps the first token it makes, so a second request returns
        // the same string.
        assertEquals(first.getString("token"), host.next(1).getString("token"));
        // unregistered while the token is on its way
        UniJSCallback none = new UniJSCallback() {
            public void invoke(Object data) {
            }

            public void invokeAndKeepAlive(Object data) {
            }
        };
        GooglePushModule module = (GooglePushModule) host.modules.get("GooglePushModule");
        // Calling the module directly, with callbacks that ignore their data, lets unregister run
        // right after the token request. The test passes as long as settle completes without
        // throwing.
        module.getGooglePushToken(new JSONObject(), none);
        module.unregisterMessageListener(new JSONObject(), none);
        host.settle();
    }

    /** Each push reaches the listener with its data, and none after the listener is removed. */
    private void listen(String name, int code) throws Exception {
        host.call("GooglePushModule.register" + name, null);
        host.push(JSON.parseObject("{title: 'Hi', n: '1'}"));
        JSONObject message = host.next(1);
        assertEquals(code, message.getIntValue("code"));
        // Pushes are compared as parsed JSON, so the key order in the delivered data string does
        // not matter.
        assertEquals(JSON.parseObject("{title: 'Hi', n: '1'}"), JSON.parseObject(message.getString("data")));
        host.push(JSON.parseObject("{title: 'again'}"));
        assertEquals(JSON.parseObject("{title: 'again'}"), JSON.parseObject(host.next(1).getString("data")));
        host.call("GooglePushModule.unregister" + name, null);
        assertEquals(200, host.next(1).getIntValue("code"));
        host.push(JSON.parseObject("{title: 'late'}"));
        // late stays null whether next returns null or throws an AssertionError after its short
        // wait, so either outcome shows that no push got through after removal.
        JSONObject late = null;
        try {
            late = host.next(0.5);
        } catch (AssertionError none) {
        }
        assertNull(late);
    }

    @Test
    public void eventBusListenerGetsPushesUntilRemoved() throws Exception {
        // The event-bus listener marks each delivered push with code 100.
        listen("MessageListener", 100);
    }

    @Test
    public void observerListenerGetsPushesUntilRemoved() throws Exception {
        // The observer listener marks each delivered push with code 1000 instead.
        listen("ObserverListener", 1000);
    }

    @Test
    public void showNotifycationPostsOneNotification() throws Exception {
        host.call("GooglePushModule.showNotifycation", null);
        // Robolectric's shadow of NotificationManager counts the posted notifications, so exactly
        // one must be showing.
        assertEquals(1, shadowOf(host.page.getSystemService(NotificationManager.class)).size());
    }
}
