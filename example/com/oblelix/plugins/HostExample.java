/*
 * Runs the plugin end to end the way the host app would, printing what it sees instead of
 * asserting. It registers a launcher activity, builds a config pointing at the stub server, and
 * calls show() on the module with a callback that prints every event. It then taps change_float on
 * the icon float, puts a message on the clipboard and taps editL on the TAG2 float. It waits for
 * an event of type "ai", taps the first reply and prints the clipboard. Between steps, run()
 * advances the paused main looper and printFloats() dumps the visible texts.
 */
package com.oblelix.plugins;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lzf.easyfloat.EasyFloat;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.JSCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * The host example: plays the uni-app host app under Robolectric against the stub server
 * (stub.host, stub.port, stub.token, stub.salt), and prints what comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    /**
     * Set by the callback once any event of type "ai" arrives, and never reset because it is ORed
     * in; it ends the wait loop after the paste.
     */
    private boolean aiDone;

    @Test
    public void runHostApp() {
        // HostActivity becomes a launcher activity in the shadow package manager, so
        // getLaunchIntentForPackage finds an intent and ClipBoardUtil.backApp does not return
        // early.
        Application app = RuntimeEnvironment.getApplication();
        ComponentName launcher = new ComponentName(app, "com.oblelix.plugins.HostActivity");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);

        String server = "http://" + System.getProperty("stub.host") + ":" + System.getProperty("stub.port");
        JSONObject config = new JSONObject();
        config.put("token", System.getProperty("stub.token"));
        config.put("salt", System.getProperty("stub.salt"));
        config.put("search_url", server + "/search");
        config.put("ai_url", server + "/ai");
        // Each style carries title, style_id and custom_id; CustomAdapter shows only the title.
        config.put("styles", JSONArray.parse("[{\"title\":\"幽默\",\"style_id\":1,\"custom_id\":0},"
                + "{\"title\":\"温柔\",\"style_id\":2,\"custom_id\":0}]"));

        FloatKeyboardModule module = new FloatKeyboardModule();
        // The module reads its context from mWXSDKInstance, so this must be set before any of its
        // methods run.
        module.mWXSDKInstance = new WXSDKInstance(app);
        module.show(config.toJSONString(), new JSCallback() {
            @Override
            public void invoke(Object data) {
                // Both callback paths end here, so events sent either way are printed and counted;
                // the cast expects each event to be a JSONObject.
                invokeAndKeepAlive(data);
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                System.out.println("event: " + data);
                aiDone |= "ai".equals(((JSONObject) data).getString("type"));
            }
        });
        run(300);
        printFloats("after show()");

        View icon = EasyFloat.getFloatView(FloatKeyboard.TAG);
        icon.findViewById(R.id.change_float).performClick();
        run(300);
        // The message goes on the clipboard before editL is tapped, so the panel's delayed
        // clipboard read finds it.
        app.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText(null, "你在干嘛呢？"));
        EasyFloat.getFloatView(FloatKeyboard.TAG2).findViewById(R.id.editL).performClick();
        // Polls at most 100 rounds of run(100), about 10 s of looper time, and stops early once
        // aiDone is set.
        for (int i = 0; i < 100 && !aiDone; i++) run(100);
        run(300);
        printFloats("after pasting “你在干嘛呢？” into the reply panel");

        ViewGroup replies = EasyFloat.getFloatView(FloatKeyboard.TAG2).findViewById(R.id.listView);
        // Only runs when the reply list has rows; a tap on a CustomAdapter2 row hands its position
        // to the panel's listener.
        if (replies.getChildCount() > 0) {
            replies.getChildAt(0).performClick();
            run(300);
            System.out.println("clipboard: " + ClipBoardUtil.paste(app));
            printFloats("after copying the first reply");
        }
        module.close();
    }

    /**
     * Sleeps half the span in real time so worker threads can progress, then runs every
     * main-looper task due within the full span. For run(300) that is 150 ms of sleep and 300 ms
     * of looper time, which covers ClipboardServiceHelper's 200 ms delay.
     */
    private static void run(long millis) {
        try {
            Thread.sleep(millis / 2);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void printFloats(String when) {
        System.out.println("== floats " + when);
        // Only floats that exist and are visible are printed, so a missing tag prints nothing.
        for (String tag : new String[]{FloatKeyboard.TAG, FloatKeyboard.TAG2, FloatKeyboard.TAG3}) {
            View view = EasyFloat.getFloatView(tag);
            if (view != null && view.getVisibility() == View.VISIBLE) {
                StringBuilder texts = new StringBuilder();
                collectTexts(view, texts);
                System.out.println(tag + ":" + texts);
            }
        }
    }

    /**
     * Walks the tree depth first and skips invisible subtrees; a TextView with text adds "
     * [text]", so a panel holding "A" and an empty TextView yields " [A]".
     */
    private static void collectTexts(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append(" [").append(((TextView) view).getText()).append(']');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectTexts(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
