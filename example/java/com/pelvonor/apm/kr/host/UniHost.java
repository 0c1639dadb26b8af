/*
 * Drives the app inside Robolectric the way a uni-app page and a user would. The constructor boots
 * the host page and creates the listed modules. play turns each JSON step into one public action,
 * and every action ends in settle, which idles the main looper and calls updateStack until nothing
 * changes. updateStack turns started activities into screens on a stack, tears down finished ones
 * and hands their results back to their starter, and parks permission and pick requests in asked
 * until permissions or pick answers them. Callbacks and the results of opened activities collect
 * in results, which next and the wait step read.
 */
package com.pelvonor.apm.kr.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.pelvonor.apm.kr.device.MediaStoreProvider;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * The uni-app host's part, under Robolectric (the Android host): boots the app from its manifest,
 * opens the host page, creates the modules that dcloud_uniplugins.json lists, calls their
 * methods, launches every activity that gets started and returns its result to its starter, answers
 * permission requests as the system does, and plays the user's part (permissions, taps, seek bars,
 * picking a file, back, push messages).
 */
public class UniHost {
    /**
     * One activity on the stack, with the Intent and request code that started it and the activity
     * that was on top at that moment. The host page is kept with a null intent, requestCode -1 and
     * no starter, so it never returns a result.
     */
    private static class Screen {
        final ActivityController<? extends Activity> controller;
        final Intent intent;
        final int requestCode;
        final Activity starter;

        Screen(ActivityController<? extends Activity> controller, Intent intent, int requestCode, Activity starter) {
            this.controller = controller;
            this.intent = intent;
            this.requestCode = requestCode;
            this.starter = starter;
        }
    }

    /**
     * Maps each module name to its instance, in the order dcloud_uniplugins.json lists them; call
     * looks a module up by the part of the target before the dot.
     */
    public final Map<String, UniModule> modules = new LinkedHashMap<>();
    public final HostActivity page;
    private final MediaStoreProvider mediaStore;
    /**
     * The host page sits at index 0 and is never removed; top() is the last entry.
     */
    private final List<Screen> stack = new ArrayList<>();
    /**
     * Callback data and opened-activity results, in arrival order; synchronized so that a callback
     * invoked off the main thread can add to it while waitUntil reads its size.
     */
    private final List<JSONObject> results = Collections.synchronizedList(new ArrayList<>());
    /** Open permission and pick requests, each with the activity that started it. */
    private final Map<Intent, Activity> asked = new LinkedHashMap<>();
    /** How often the user denied each permission. */
    private final Map<String, Integer> denials = new HashMap<>();
    /**
     * The Intent of the last open; updateStack compares against it by identity to decide which
     * finishing screen's result goes into results.
     */
    private Intent opened;
    /**
     * Index of the next entry next() hands out; it only ever grows.
     */
    private int consumed;
    /**
     * The size of results when the last call or open step began; a wait step waits for anything
     * past this index.
     */
    private int lastCallAt;
    /**
     * elapsedRealtime as of the last settle; it is static so that the next boot in the same JVM
     * can start its clock after it.
     */
    private static long clock;
    /**
     * The last screen description printed; settle prints a new one only when it differs.
     */
    private String shown;
    /**
     * How many posted notifications settle has printed so far.
     */
    private int notified;

    private UniHost() throws Exception {
        // Marks external storage as mounted, so app code that checks the storage state before
        // writing goes ahead.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // the clock runs on from the last boot in this JVM, as a real one does (libraries keep times in statics)
        ShadowSystemClock.advanceBy(Duration.ofMillis(Math.max(0, clock - SystemClock.elapsedRealtime()) + 1000));
        // Registers MediaStoreProvider under MediaStore's authority, so the app's media-library
        // queries reach it; media() fills it.
        mediaStore = Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        // setup takes the page through create, start and resume, so it is the live screen before
        // any module exists.
        ActivityController<HostActivity> controller = Robolectric.buildActivity(HostActivity.class).setup();
        page = controller.get();
        stack.add(new Screen(controller, null, -1, null));
        // The plugin list comes from the app's assets and must hold nativePlugins groups, each
        // with a plugins array.
        JSONObject config = JSON.parseObject(new String(page.getAssets().open("dcloud_uniplugins.json").readAllBytes()));
        for (Object group : config.getJSONArray("nativePlugins")) {
            for (Object item : ((JSONObject) group).getJSONArray("plugins")) {
                JSONObject plugin = (JSONObject) item;
                // Only entries of type module are instantiated. Each module class needs a
                // no-argument constructor that reflection can call here, or boot fails.
                if (!"module".equals(plugin.getString("type"))) continue;
                UniModule module = (UniModule) Class.forName(plugin.getString("class")).getDeclaredConstructor().newInstance();
                // Each module gets its own UniSDKInstance, built around the host page as its
                // context.
                module.mUniSDKInstance = new UniSDKInstance(page);
                // Also added to the page's list so that the module receives the page's Activity
                // events.
                page.modules.add(module);
                modules.put(plugin.getString("name"), module);
            }
        }
        // Lets any work posted while the modules were being created run before the first step.
        settle();
    }

    public static UniHost boot() throws Exception {
        return new UniHost();
    }

    /** Plays a steps file: a JSON array of steps (see README). */
    public void play(File steps) throws Exception {
        // Within one step the keys run in the fixed order below, so a step that holds both call
        // and wait makes the call first and then waits for its callback.
        for (Object item : JSON.parseArray(new String(Files.readAllBytes(steps.toPath())))) {
            JSONObject step = (JSONObject) item;
            System.out.println("> " + step.toJSONString());
            // Recorded before the call, so callbacks that fire during the call itself still count
            // for a wait later in the same step.
            if (step.containsKey("call") || step.containsKey("open")) lastCallAt = results.size();
            if (step.containsKey("call")) call(step.getString("call"), step.getJSONObject("options"));
            if (step.containsKey("open")) open(step.getString("open"));
            if (step.containsKey("grant")) permissions(true, step.getJSONArray("grant").toArray(new String[0]));
            if (step.containsKey("deny")) permissions(false, step.getJSONArray("deny").toArray(new String[0]));
            if (step.containsKey("tap")) tap(step.getString("tap"));
            if (step.containsKey("seek")) seek(step.getJSONObject("seek"));
            if (step.containsKey("pick")) pick(step.getString("pick"));
            if (step.containsKey("back")) back();
            if (step.containsKey("push")) push(step.getJSONObject("push"));
            if (step.containsKey("media")) media(step.getJSONArray("media"));
            if (step.containsKey("install")) install(step.getString("install"));
            if (step.containsKey("camera")) camera(step.getString("camera"));
            // A wait that times out is only printed; the run goes on with the next step.
            if (step.containsKey("wait") && !waitUntil(() -> results.size() > lastCallAt, step.getDoubleValue("wait"))) {
                System.out.println("(no callback within " + step.getDoubleValue("wait") + " s)");
            }
        }
    }

    /** Calls "Module.method" with its options as JavaScript would; each callback is printed. */
    public void call(String target, JSONObject options) throws Exception {
        // The target must have the form Module.method. Without a dot, name[1] throws, and an
        // unknown module name gives null, which fails at getClass.
        String[] name = target.split("\\.");
        UniModule module = modules.get(name[0]);
        // getMethods also returns inherited public methods. The first one with a matching name and
        // @UniJSMethod is used, so overloads are not told apart.
        for (Method method : module.getClass().getMethods()) {
            if (method.getName().equals(name[1]) && method.isAnnotationPresent(UniJSMethod.class)) {
                UniJSCallback callback = new UniJSCallback() {
                    // Held per callback, so releasing one call's callback does not affect
                    // callbacks from other calls.
                    private boolean released;

                    @Override
                    public void invoke(Object data) {
                        invokeAndKeepAlive(data);
                        // A plain invoke delivers its data and then releases, so every later
                        // invoke or keep-alive call on this callback is dropped.
                        released = true;
                    }

                    /** Each call reaches JavaScript until a plain invoke has released the callback. */
                    @Override
                    public void invokeAndKeepAlive(Object data) {
                        if (released) return;
                        System.out.println(target + " -> " + JSON.toJSONString(data));
                        // The data must convert to a JSON object; a bare string or number would
                        // fail this cast.
                        results.add((JSONObject) JSON.toJSON(data));
                    }
                };
                // The method must take the options and the callback as its two parameters; null
                // options arrive as an empty object.
                method.invoke(module, options != null ? options : new JSONObject(), callback);
                // Settles before returning, so activities started and work posted by the call have
                // already happened when the next step runs.
                settle();
                return;
            }
        }
        throw new IllegalArgumentException("no method " + target);
    }

    /** Opens an activity of the app for result from the host page, as a uni-app page opens a native page. */
    public void open(String activity) throws Exception {
        // The Intent is kept in opened so that its result can be recognised when the activity
        // finishes.
        opened = new Intent(page, Class.forName(activity));
        // Request code 1; the activity only reaches the stack when settle runs updateStack, which
        // takes it from Robolectric's record of activities started for result.
        page.startActivityForResult(opened, 1);
        settle();
    }

    /** The next callback (or result of an opened activity) not yet taken, waiting for it at most the given seconds. */
    public JSONObject next(double seconds) {
        // consumed advances only when an entry is handed out; a timeout throws AssertionError and
        // leaves the index unchanged.
        if (!waitUntil(() -> results.size() > consumed, seconds)) {
            throw new AssertionError("no callback within " + seconds + " s");
        }
        return results.get(consumed++);
    }

    /** Lets async work run (the main looper idles, activities start and finish) until the condition holds. */
    public boolean waitUntil(BooleanSupplier condition, double seconds) {
        // The deadline uses wall time, while each settle round idles the looper for 100 ms of its
        // own clock, so simulated time can run far ahead of real time.
        long deadline = System.currentTimeMillis() + (long) (seconds * 1000);
        while (!condition.getAsBoolean()) {
            // The condition is checked before the deadline, so a condition that already holds
            // returns true after one settle even when seconds is 0.
            if (System.currentTimeMillis() > deadline) return false;
            settle();
            try {
                // The short sleep gives background threads time to post their work before the next
                // settle.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // One last settle lets work that followed the condition finish before the caller moves on.
        settle();
        return true;
    }

    /** The user grants or denies; the open permission requests get the answer (what is not granted is denied). */
    public void permissions(boolean grant, String... permissions) {
        Application app = RuntimeEnvironment.getApplication();
        // The shadow changes what checkSelfPermission reports; answer reads that state back for
        // every name in a request.
        if (grant) shadowOf(app).grantPermissions(permissions);
        else shadowOf(app).denyPermissions(permissions);
        // Iterates over a copy because answer removes each request from asked. Every open
        // permission request is answered here, and names this step did not mention keep their
        // current state.
        for (Intent request : new ArrayList<>(asked.keySet())) {
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(request.getAction())) answer(request, true);
        }
        settle();
    }

    /** Whether the system answers that permission without asking: granted, or denied for good. */
    private boolean decided(String permission) {
        // Two or more denials by the user count as denied for good, so later requests for that
        // permission are answered at once without a prompt.
        return RuntimeEnvironment.getApplication().checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
                || denials.getOrDefault(permission, 0) >= 2;
    }

    /** Answers a permission request as the system does: the names and grant results as the request's result. */
    private void answer(Intent request, boolean byUser) {
        Application app = RuntimeEnvironment.getApplication();
        // The answer covers exactly the names in the request, in the same order, each with its
        // current grant state.
        String[] names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            results[i] = app.checkSelfPermission(names[i]);
            if (byUser && results[i] != PackageManager.PERMISSION_GRANTED) {
                // a first deny leaves it askable; a second is for good, as on Android 11 and later
                int times = denials.merge(names[i], 1, Integer::sum);
                shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(names[i], times == 1);
            }
        }
        // The result goes to the activity that was on top when the request was made, with
        // RESULT_OK and the names and results extras, as the system's permission screen returns
        // them.
        shadowOf(asked.remove(request)).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }

    /** The user picks that file in the app that answers the open ACTION_PICK / GET_CONTENT request. */
    public void pick(String path) {
        for (Intent request : asked.keySet()) {
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(request.getAction())) continue;
            // Only the first open non-permission request in asked is answered per call. The result
            // is a file Uri to the absolute path, and nothing checks that the file exists.
            shadowOf(asked.remove(request)).receiveResult(request, Activity.RESULT_OK,
                    new Intent().setData(Uri.fromFile(new File(path).getAbsoluteFile())));
            settle();
            return;
        }
        // Reached when asked holds no pick or get-content request.
        throw new IllegalStateException("nothing asks to pick a file");
    }

    /** The user moves the seek bars with those id names on the screen on top to those values. */
    public void seek(JSONObject values) {
        for (String idName : values.keySet()) {
            View bar = view(idName);
            // The id must resolve to a shown SeekBar on the top screen or one of its dialogs.
            if (!(bar instanceof SeekBar)) throw new IllegalArgumentException("no seek bar " + idName + " on " + describe());
            Bundle progress = new Bundle();
            // The value is read as an int and passed as the float the set-progress action expects.
            progress.putFloat(AccessibilityNodeInfo.ACTION_ARGUMENT_PROGRESS_VALUE, values.getIntValue(idName));
            // Goes through the accessibility set-progress action instead of setProgress, the path
            // the system uses for a set-progress request, and the bar clamps values outside
            // 0..max.
            bar.performAccessibilityAction(android.R.id.accessibilityActionSetProgress, progress);
        }
        settle();
    }

    /** Taps the first shown view with that id name (e.g. btn2, android:id/button1) on the screen on top (a touch goes to its first clickable one outward). */
    public void tap(String idName) {
        View view = view(idName);
        // The search then walks outward to the first clickable ancestor, the way a touch reaches
        // it. If none is clickable, the topmost view reached gets the click.
        if (view == null) throw new IllegalArgumentException("no view " + idName + " on " + describe());
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        settle();
    }

    /** The first shown view with that id name on the screen on top (its dialogs first), or null. */
    public View view(String idName) {
        Activity top = top();
        // Names are looked up in the top activity's package unless they carry their own, as
        // android:id/button1 does; an unknown name gives id 0.
        int id = top.getResources().getIdentifier(idName, "id", top.getPackageName());
        // Showing dialogs are searched first, in the order they were shown, so a dialog's view
        // wins over an activity view with the same id.
        for (Dialog dialog : dialogs()) {
            View found = find(dialog.getWindow().getDecorView(), id);
            if (found != null) return found;
        }
        return find(top.getWindow().getDecorView(), id);
    }

    /** The dialogs showing now (one shown again is listed once). */
    private static Set<Dialog> dialogs() {
        Set<Dialog> showing = new LinkedHashSet<>();
        // Robolectric's list keeps every dialog ever shown; only those still showing are kept, and
        // the set drops repeats.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) if (dialog.isShowing()) showing.add(dialog);
        return showing;
    }

    /** Presses the back key on the screen on top. */
    public void back() {
        // Sends both key down and key up, because back handling is completed by the up event.
        top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        settle();
    }

    /** Delivers a push message to the app's push service as FCM would: an Intent with the data as extras. */
    public void push(JSONObject data) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Uses the messaging-event action limited to the app's package, with every data field put
        // in as a string extra.
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        for (String key : data.keySet()) intent.putExtra(key, data.getString(key));
        // The app must declare a service for that action, or resolveService returns null and this
        // line throws.
        String service = app.getPackageManager().resolveService(intent, 0).serviceInfo.name;
        // Each push builds a fresh service instance, gives it one start command with startId 1 and
        // destroys it.
        Robolectric.buildService(Class.forName(service).asSubclass(Service.class), intent).create().startCommand(0, 1).destroy();
        settle();
    }

    /** Puts video files into the device's media library. */
    public void media(JSONArray paths) {
        // Files are added with absolute paths. No settle runs, since nothing in the app is told of
        // the change.
        for (Object path : paths) mediaStore.add(new File(path.toString()).getAbsoluteFile());
    }

    /** Installs an (empty) package on the device, e.g. com.google.android.gms. */
    public void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // The package is registered with the shadow package manager only, with just its name
        // filled in.
        shadowOf(pm).installPackage(info);
    }

    /** Points the device's camera at an image file. */
    public void camera(String path) {
        // Stores the absolute path in the scan.camera.image system property; only code that reads
        // that property sees it.
        System.setProperty("scan.camera.image", new File(path).getAbsolutePath());
    }

    public Activity top() {
        // The host page when nothing else is open, because index 0 is never removed.
        return stack.get(stack.size() - 1).controller.get();
    }

    /** Runs the main looper and the activity stack until nothing changes. */
    public void settle() {
        // Runs at most 200 rounds of 100 ms of looper time, 20 s of simulated time per settle, and
        // stops early once the stack has not changed and the looper is idle.
        for (int round = 0; round < 200; round++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (!updateStack() && shadowOf(Looper.getMainLooper()).isIdle()) break;
        }
        // Saved so the next boot in this JVM starts its clock after this point.
        clock = SystemClock.elapsedRealtime();
        String screen = describe();
        // Prints the screen only when its description changed, so repeated settles stay quiet.
        if (!screen.equals(shown)) {
            shown = screen;
            System.out.println("== screen: " + screen);
        }
        List<Notification> posted = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class))
                .getAllNotifications();
        // Prints only the notifications posted since the last settle, using notified as an index
        // into the full list.
        for (; notified < posted.size(); notified++) {
            Bundle extras = posted.get(notified).extras;
            System.out.println("(notification: " + extras.getCharSequence(Notification.EXTRA_TITLE) + ": "
                    + extras.getCharSequence(Notification.EXTRA_TEXT) + ")");
        }
    }

    private boolean updateStack() {
        boolean changed = false;
        // Walks from the top down and stops before index 0, so every finishing activity is
        // removed, even one below the top, while the host page is never removed.
        for (int i = stack.size() - 1; i > 0; i--) {
            Screen screen = stack.get(i);
            Activity activity = screen.controller.get();
            if (!activity.isFinishing()) continue;
            stack.remove(i);
            // Drops requests still open from the finishing activity, so a later grant, deny or
            // pick never answers into a destroyed activity.
            asked.values().removeIf(starter -> starter == activity);
            changed = true;
            // Identity comparison with opened; only the screen started by open adds an entry to
            // results, made of resultCode plus every result extra.
            if (screen.intent == opened) {
                JSONObject result = new JSONObject().fluentPut("resultCode", shadowOf(activity).getResultCode());
                Intent data = shadowOf(activity).getResultIntent();
                if (data != null && data.getExtras() != null) {
                    for (String key : data.getExtras().keySet()) result.put(key, data.getExtras().get(key));
                }
                System.out.println(activity.getClass().getSimpleName() + " -> " + result.toJSONString());
                results.add(result);
            }
            // Only screens started for result with a known starter pass their result back, with
            // the code and Intent the finishing activity set.
            if (screen.requestCode >= 0 && screen.starter != null) {
                shadowOf(screen.starter).receiveResult(screen.intent, shadowOf(activity).getResultCode(),
                        shadowOf(activity).getResultIntent());
            }
            try {
                // Errors thrown while the screen is being torn down are printed and do not stop
                // the run.
                screen.controller.pause().stop().destroy();
            } catch (RuntimeException e) {
                System.out.println("(" + activity.getClass().getSimpleName() + " closing: " + e + ")");
            }
        }
        ShadowActivity.IntentForResult started;
        // Drains every activity start recorded since the last round; each one is handled once.
        while ((started = shadowOf(page).getNextStartedActivityForResult()) != null) {
            ComponentName component = started.intent.getComponent();
            String action = started.intent.getAction();
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(action)) {
                // The request is parked with the current top activity as the one that gets the
                // answer.
                asked.put(started.intent, top());
                String[] names = started.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
                // If every name is already granted or denied for good, the system-style answer
                // goes out at once; otherwise it waits for a grant or deny step.
                if (Arrays.stream(names).allMatch(this::decided)) answer(started.intent, false);
                else System.out.println("(asks for permissions " + Arrays.toString(names) + ": grant or deny)");
                // Counts as a change so settle runs another round for the code that reacts to the
                // answer.
                changed = true;
                continue;
            }
            if (Intent.ACTION_PICK.equals(action) || Intent.ACTION_GET_CONTENT.equals(action)) {
                asked.put(started.intent, top());
                System.out.println("(asks to pick a file of type " + started.intent.getType() + ": pick)");
                continue;
            }
            // An implicit Intent other than the permission, pick and get-content requests is
            // printed and dropped.
            if (component == null) {
                System.out.println("(started " + action + ": nothing here answers it)");
                continue;
            }
            try {
                Class<? extends Activity> type = Class.forName(component.getClassName()).asSubclass(Activity.class);
                ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, started.intent);
                // Pushed before setup, so top() already returns the new activity while its
                // onCreate runs; the starter was read just before the push.
                stack.add(new Screen(controller, started.intent, started.requestCode, top()));
                controller.setup();
            } catch (ClassNotFoundException e) {
                System.out.println("(started " + component.getClassName() + ": not in this app)");
            }
            changed = true;
        }
        return changed;
    }

    private static View find(View view, int id) {
        // Depth-first, in child order: a hidden view hides its whole subtree, and the first match
        // wins.
        if (!view.isShown()) return null;
        if (view.getId() == id) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), id);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The screen on top: its name and the ids (with texts) of its shown views, then each dialog showing. */
    public String describe() {
        Set<String> views = new LinkedHashSet<>();
        collect(top().getWindow().getDecorView(), views, false);
        StringBuilder screen = new StringBuilder(top().getClass().getSimpleName() + " " + views);
        for (Dialog dialog : dialogs()) {
            views.clear();
            collect(dialog.getWindow().getDecorView(), views, true);
            screen.append(" + dialog ").append(views);
        }
        return screen.toString();
    }

    /** Collects the app's views with ids (with texts); in a dialog also every text (a message, buttons as android:id/button1). */
    private static void collect(View view, Set<String> views, boolean dialog) {
        if (!view.isShown()) return;
        boolean text = view instanceof TextView && ((TextView) view).getText().length() > 0;
        // The top byte of an app resource id is 0x7f, so for an activity only the app's views are
        // listed. In a dialog any view with text is also listed, including framework buttons.
        if (view.getId() >>> 24 == 0x7f || dialog && text) {
            // A view with no id gets an empty name, an app id its bare entry name, and any other
            // id its full name, such as android:id/button1.
            String name = view.getId() == View.NO_ID ? "" : view.getId() >>> 24 == 0x7f
                    ? view.getResources().getResourceEntryName(view.getId()) : view.getResources().getResourceName(view.getId());
            if (text) {
                name += " \"" + ((TextView) view).getText() + "\"";
            }
            // trim drops the leading space left when the name is empty, and the set lists a
            // repeated name once.
            views.add(name.trim());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), views, dialog);
        }
    }
}
