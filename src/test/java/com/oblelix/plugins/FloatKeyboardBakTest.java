/*
 * Runs FloatKeyboardBak against the same stored config and scripted server that HostTestSupport
 * provides for the module. The first test holds the thread that prints the AI request until the
 * panel has been laid out, then waits for the "ai" event, checks that the server got one /ai
 * request and that aiT shows the reply. The second test makes the clipboard throw and expects the
 * app's details settings page to be started.
 */
package com.oblelix.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;

import com.lzf.easyfloat.EasyFloat;

import org.junit.After;
import org.junit.Test;

import java.io.PrintStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The older FloatKeyboardBak, on the same config the host stores: its AI request and its settings page. */
public class FloatKeyboardBakTest extends HostTestSupport {

    /**
     * Stores the config exactly as FloatKeyboardModule.show does, because init() reads it from the
     * preferences.
     */
    private FloatKeyboardBak bak(Context context, String config) {
        context.getSharedPreferences("data", Context.MODE_PRIVATE).edit().putString("value", config).apply();
        FloatKeyboardBak bak = FloatKeyboardBak.getInstance(context, callback);
        bak.init();
        return bak;
    }

    @After
    public void closeBak() {
        // Closes the singleton so the next test starts without its floats.
        FloatKeyboardBak.getInstance(app, null).close();
    }

    /** The AI worker's first step to the UI comes after the panel has been laid out, as on a phone once a frame has passed. */
    @Test
    public void pasteSendsTheAiRequestAndShowsItsReply() throws Exception {
        CountDownLatch reached = new CountDownLatch(1);
        CountDownLatch laidOut = new CountDownLatch(1);
        PrintStream out = System.out;
        // Lines starting with "Requst:" mark that the request is under way: the printing thread
        // signals reached, then blocks until laidOut opens.
        System.setOut(new PrintStream(out, true) {
            @Override
            public void println(String line) {
                super.println(line);
                if (!line.startsWith("Requst:")) return;
                reached.countDown();
                try {
                    laidOut.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        });
        // The finally block opens laidOut and restores System.out, so a failing assertion leaves
        // no thread blocked and no stream replaced.
        try {
            bak(app, config("t1")).showBig();
            idle();
            View panel = EasyFloat.getFloatView("liaoren_float2");
            copyToClipboard("你好");
            click(panel, R.id.pasteB);
            assertTrue(reached.await(5, TimeUnit.SECONDS));
            // The looper runs while the request is held, so the panel is laid out before any reply
            // arrives.
            idle();
            laidOut.countDown();
            waitFor(() -> lastEvent("ai") != null);
            idle();
            // Exactly one request reached /ai.
            assertEquals(1, server.count("/ai"));
            assertEquals("好的", text(panel, R.id.aiT));
        } finally {
            laidOut.countDown();
            System.setOut(out);
        }
    }

    @Test
    public void refusedClipboardOpensTheAppSettingsFromANonActivityContext() {
        RefusingContext context = new RefusingContext(app);
        // From here on, every clipboard access throws SecurityException.
        context.refuse = true;
        bak(context, config("t1")).clearPaste();
        Intent settings = started(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The data URI names this app's package, as built from Uri.fromParts("package", ...).
        assertEquals("package:com.oblelix.plugins", settings.getDataString());
    }
}
