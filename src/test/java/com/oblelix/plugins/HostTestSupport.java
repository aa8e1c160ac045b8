/*
 * Base class for the host-side tests. Before each test it starts a fresh ScriptedServer, registers
 * the launcher activity and binds a module to the application. After each test it closes the
 * module, dismisses the TAG3 float and stops the server. Helpers build configs pointing at that
 * server, drive the paused main looper, look up float views, fill the clipboard, and find recorded
 * events and started activities. Events reach the tests only through callback, which records
 * keep-alive events in order.
 */
package com.oblelix.plugins;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lzf.easyfloat.EasyFloat;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.JSCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** Plays the host app: its launcher activity, the module on a WXSDKInstance, and a callback that keeps each event. */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTestSupport {
    /**
     * The same activity HostExample registers; hostStarted() looks for it.
     */
    static final String LAUNCHER = "com.oblelix.plugins.HostActivity";

    protected Application app;
    protected FloatKeyboardModule module;
    /**
     * Copy-on-write lets the callback append while lastEvent reads by index.
     */
    protected final List<JSONObject> events = new CopyOnWriteArrayList<>();
    protected final JSCallback callback = new JSCallback() {
        @Override
        public void invoke(Object data) {
            // A one-shot invoke fails the test, so every event must be sent keep-alive.
            throw new AssertionError("events are sent keep-alive");
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            events.add((JSONObject) data);
        }
    };

    /**
     * A new server for every test, so request counts such as count("/ai") start at zero.
     */
    protected ScriptedServer server;

    @Before
    public void setUpHost() throws IOException {
        server = new ScriptedServer();
        app = RuntimeEnvironment.getApplication();
        ComponentName launcher = new ComponentName(app, LAUNCHER);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);
        module = moduleOn(app);
    }

    @After
    public void closeFloats() {
        // Closes the module first, then dismisses TAG3 separately, then stops the server.
        module.close();
        EasyFloat.dismiss(FloatKeyboard.TAG3);
        server.stop();
    }

    /**
     * Works with any context, such as a RefusingContext, because the module takes its context from
     * the WXSDKInstance.
     */
    static FloatKeyboardModule moduleOn(Context context) {
        FloatKeyboardModule module = new FloatKeyboardModule();
        module.mWXSDKInstance = new WXSDKInstance(context);
        return module;
    }

    /** A config as the host app writes it, pointing at the scripted server, with two styles; extra pairs are key, value. */
    String config(String token, Object... extra) {
        JSONObject config = new JSONObject();
        config.put("token", token);
        config.put("salt", "s1");
        config.put("search_url", server.url("/search"));
        config.put("ai_url", server.url("/ai"));
        JSONArray styles = new JSONArray();
        styles.add(style("幽默", 11, 21));
        styles.add(style("温柔", 12, 22));
        config.put("styles", styles);
        // config("t1", "k", 5) adds "k": 5, and a pair whose key already exists, such as "token",
        // replaces that value.
        for (int i = 0; i < extra.length; i += 2) config.put((String) extra[i], extra[i + 1]);
        return config.toJSONString();
    }

    static JSONObject style(String title, int styleId, int customId) {
        JSONObject style = new JSONObject();
        style.put("title", title);
        style.put("style_id", styleId);
        style.put("custom_id", customId);
        return style;
    }

    /**
     * 500 ms of looper time covers ClipboardServiceHelper's 200 ms delay.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** Runs the main looper until the condition holds, while worker threads talk to a server. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 200 rounds of 25 ms real sleep and 50 ms looper time: about 5 s of wall time and
        // 10 s of looper time before the AssertionError.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        if (!condition.getAsBoolean()) throw new AssertionError("condition not met in time");
    }

    static View icon() {
        return EasyFloat.getFloatView(FloatKeyboard.TAG);
    }

    static View panel() {
        return EasyFloat.getFloatView(FloatKeyboard.TAG2);
    }

    /**
     * Idles after the click, so delayed work set off by the tap has run before the caller checks.
     */
    static View click(View root, int id) {
        View view = root.findViewById(id);
        view.performClick();
        idle();
        return view;
    }

    static boolean shown(View root, int id) {
        return root.findViewById(id).getVisibility() == View.VISIBLE;
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Null when no TAG3 float exists.
     */
    static String toast() {
        View toast = EasyFloat.getFloatView(FloatKeyboard.TAG3);
        return toast == null ? null : text(toast, R.id.toastT);
    }

    /**
     * A window is focusable when FLAG_NOT_FOCUSABLE is clear in its layout params;
     * ClipboardServiceHelper depends on the float having focus.
     */
    static boolean focusable(View window) {
        return (((WindowManager.LayoutParams) window.getLayoutParams()).flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) == 0;
    }

    /**
     * Makes the shadow InputMethodManager report one enabled input method, whose package is this
     * app's.
     */
    void enableOwnInputMethod() {
        InputMethodInfo own = new InputMethodInfo(app.getPackageName(), "com.oblelix.plugins.Ime", "ime", null);
        shadowOf(app.getSystemService(InputMethodManager.class)).setEnabledInputMethodInfoList(Collections.singletonList(own));
    }

    void copyToClipboard(String text) {
        app.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText(null, text));
    }

    /**
     * Searches from the newest event backwards, so the latest event of that type wins.
     */
    JSONObject lastEvent(String type) {
        for (int i = events.size() - 1; i >= 0; i--) {
            if (type.equals(events.get(i).getString("type"))) return events.get(i);
        }
        return null;
    }

    /**
     * Holds intents already drained from the shadow but not yet matched, so a lookup for one
     * action does not lose intents meant for later lookups.
     */
    private final List<Intent> startedActivities = new java.util.ArrayList<>();

    /** Takes out the latest activity started whose action or class is the given one, or null. */
    Intent started(String actionOrClass) {
        // Drains every newly started activity into the buffer, then scans it oldest first and
        // removes the first match.
        for (Intent intent = shadowOf(app).getNextStartedActivity(); intent != null; intent = shadowOf(app).getNextStartedActivity()) {
            startedActivities.add(intent);
        }
        for (Intent intent : startedActivities) {
            // Explicit intents match by component class name and implicit ones by action; the
            // settings intent has no component, so it matches ACTION_APPLICATION_DETAILS_SETTINGS.
            String name = intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getAction();
            if (actionOrClass.equals(name)) {
                // Removing inside the loop is followed at once by return, so iteration never
                // continues over the changed list.
                startedActivities.remove(intent);
                return intent;
            }
        }
        return null;
    }

    Intent hostStarted() {
        return started(LAUNCHER);
    }

    /** A context whose clipboard refuses every use while refuse is set, as a phone does without the permission. */
    static class RefusingContext extends ContextWrapper {
        boolean refuse;

        RefusingContext(Context base) {
            super(base);
        }

        @Override
        public Object getSystemService(String name) {
            // Only the clipboard service is refused; every other service, and all services while
            // refuse is false, come from the base context.
            if (refuse && Context.CLIPBOARD_SERVICE.equals(name)) throw new SecurityException("clipboard refused");
            return super.getSystemService(name);
        }
    }
}
