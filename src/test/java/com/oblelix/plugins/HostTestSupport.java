package com.oblelix.plugins;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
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

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** Plays the host app: its launcher activity, the module on a WXSDKInstance, and a callback that keeps each event. */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTestSupport {
    static final String LAUNCHER = "com.oblelix.plugins.HostActivity";

    protected Application app;
    protected FloatKeyboardModule module;
    protected final List<JSONObject> events = new CopyOnWriteArrayList<>();
    protected final JSCallback callback = new JSCallback() {
        @Override
        public void invoke(Object data) {
            throw new AssertionError("events are sent keep-alive");
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            events.add((JSONObject) data);
        }
    };

    @Before
    public void setUpHost() {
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
        module.close();
        EasyFloat.dismiss(FloatKeyboard.TAG3);
    }

    static FloatKeyboardModule moduleOn(Context context) {
        FloatKeyboardModule module = new FloatKeyboardModule();
        module.mWXSDKInstance = new WXSDKInstance(context);
        return module;
    }

    /** A config as the host app writes it, with two styles; extra pairs are key, value, key, value. */
    static String config(String token, Object... extra) {
        JSONObject config = new JSONObject();
        config.put("token", token);
        config.put("search_url", "http://127.0.0.1:1/search");
        config.put("ai_url", "http://127.0.0.1:1/ai");
        JSONArray styles = new JSONArray();
        styles.add(style("幽默", 11, 21));
        styles.add(style("温柔", 12, 22));
        config.put("styles", styles);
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

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** Runs the main looper until the condition holds, while worker threads talk to a server. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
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

    static String toast() {
        View toast = EasyFloat.getFloatView(FloatKeyboard.TAG3);
        return toast == null ? null : text(toast, R.id.toastT);
    }

    static boolean focusable(View float1) {
        return (((WindowManager.LayoutParams) float1.getLayoutParams()).flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) == 0;
    }

    void copyToClipboard(String text) {
        app.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText(null, text));
    }

    JSONObject lastEvent(String type) {
        for (int i = events.size() - 1; i >= 0; i--) {
            if (type.equals(events.get(i).getString("type"))) return events.get(i);
        }
        return null;
    }

    /** The next activity started that is not the host's, or the host's launch intent when type is given. */
    Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    /** Drains started activities and returns the first that brings the host app back, or null. */
    Intent hostStarted() {
        for (Intent intent = nextStarted(); intent != null; intent = nextStarted()) {
            if (intent.getComponent() != null && LAUNCHER.equals(intent.getComponent().getClassName())) return intent;
        }
        return null;
    }
}
