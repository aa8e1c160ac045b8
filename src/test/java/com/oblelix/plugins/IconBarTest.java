/*
 * Robolectric tests of the floating icon's action bar, run through the module and helpers
 * inherited from HostTestSupport. Each test starts the module with a config, clicks one bar button
 * and then checks several results: the toast, the events reported to the callback, the intents
 * started and the icon window's focusable state. Clipboard refusal is simulated by rebuilding the
 * module on a RefusingContext. The screenshot tests also fake the device's manufacturer and
 * packages.
 */
package com.oblelix.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Settings;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;

/** The icon's action bar: switch input, quick and deep search, screenshot analysis. */
public class IconBarTest extends HostTestSupport {

    /**
     * Shows the module with token "t1" plus any extra key/value pairs for the config, then calls
     * idle() so the icon exists before a test looks up its views.
     */
    private void start(Object... extra) {
        module.show(config("t1", extra), callback);
        idle();
    }

    /**
     * Expected outcome when the module's own input method is not enabled: a toast, an
     * open_keyboard_setting event to the callback, and the host started with that same type.
     */
    private void assertSentToInputMethodSettings() {
        assertEquals("您还未启用聊天高手输入法哦", toast());
        assertEquals("open_keyboard_setting", lastEvent("open_keyboard_setting").getString("type"));
        assertEquals("open_keyboard_setting", hostStarted().getStringExtra("type"));
    }

    @Test
    public void switchInputSendsToSettingsWithoutTheImeElseShowsThePickerUntilTheImeChanges() {
        start();
        click(icon(), R.id.change_input);
        Intent settings = started(Settings.ACTION_INPUT_METHOD_SETTINGS);
        assertSentToInputMethodSettings();
        assertNotNull(settings);

        // Once the input method is enabled, the same click hides the bar and leaves the icon
        // focusable instead of going to settings.
        enableOwnInputMethod();
        icon().findViewById(R.id.change_input).performClick();
        assertFalse(shown(icon(), R.id.change_bar));
        assertTrue(focusable(icon()));
        // Only the ACTION_INPUT_METHOD_CHANGED broadcast takes focus away again, so the module has
        // to be listening for it while the icon is shown.
        app.sendBroadcast(new Intent(Intent.ACTION_INPUT_METHOD_CHANGED));
        // Runs the main looper so the broadcast reaches the module's receiver before focus is
        // checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(focusable(icon()));
    }

    @Test
    public void iconTapWithoutTheFloatKeyboardChecksTheImeFirst() {
        // With useFloatKeyboard off, tapping the icon does the same input-method check as
        // change_input. Once the method is enabled, the tap only makes the icon focusable and
        // starts no host activity.
        start("useFloatKeyboard", false);
        click(icon(), R.id.float_icon);
        assertSentToInputMethodSettings();

        enableOwnInputMethod();
        icon().findViewById(R.id.float_icon).performClick();
        assertTrue(focusable(icon()));
        assertNull(hostStarted());
    }

    @Test
    public void quickAndDeepSearchHandTheClipboardToTheHostApp() {
        // The module is rebuilt on this context so that setting refuse around a single click makes
        // that click fail to read the clipboard.
        RefusingContext context = new RefusingContext(app);
        module = moduleOn(context);
        start();
        int[] buttons = {R.id.change_search, R.id.deep_seek};
        String[] types = {"float_search", "deep_seek"};
        // Both buttons go through the same three cases in turn: copied text is handed to the host
        // with its type, an empty clipboard gives a toast, and a refused clipboard gives the
        // permission dialog.
        for (int i = 0; i < 2; i++) {
            copyToClipboard("你在干嘛");
            click(icon(), buttons[i]);
            Intent host = hostStarted();
            assertEquals(types[i], host.getStringExtra("type"));
            assertEquals("你在干嘛", host.getStringExtra("msg"));
            assertFalse(focusable(icon()));

            copyToClipboard("");
            click(icon(), buttons[i]);
            assertEquals("请先复制Ta说的话", toast());
            assertNull(hostStarted());

            // refuse is reset straight after the click so that the next loop pass can write the
            // clipboard again.
            context.refuse = true;
            click(icon(), buttons[i]);
            context.refuse = false;
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("开启粘贴板读写权限", shadowOf(dialog).getTitle().toString());
            assertFalse(focusable(icon()));
            dialog.dismiss();
        }
    }

    @Test
    public void screenshotHidesTheIconUntilTheCaptureStops() {
        // Notifications are turned off first, yet the click must still leave notification
        // NOTIFICATION_ID posted.
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        start();
        click(icon(), R.id.jietu_fenxi);
        assertNotNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(NotificationUtils.NOTIFICATION_ID));
        assertFalse(shown(icon(), R.id.change_bar));
        assertEquals(View.GONE, icon().getVisibility());
        Intent capture = started(ProjectionPermissionActivity.class.getName());
        assertEquals(ProjectionPermissionActivity.class.getName(), capture.getComponent().getClassName());
        // The capture activity is started from outside an activity, so it needs
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((capture.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // The stop broadcast is the package name plus ".ACTION_CAPTURE_STOPPED", limited to this
        // package. Handling it is what makes the icon visible again.
        app.sendBroadcast(new Intent(app.getPackageName() + ".ACTION_CAPTURE_STOPPED").setPackage(app.getPackageName()));
        idle();
        assertEquals(View.VISIBLE, icon().getVisibility());
    }

    @Test
    public void onHyperOsTheScreenProtectionDialogComesFirstAndItsAnswerGoesOnToTheCapture() {
        // Manufacturer and incremental version are set so the module takes the HyperOS path. The
        // security-center activity is registered with an ACTION_VIEW filter so that it resolves.
        ShadowBuild.setManufacturer("Xiaomi");
        ShadowBuild.setVersionIncremental("OS2.0.1.0.VNCCNXM");
        ComponentName protection = new ComponentName("com.miui.securitycenter", "com.miui.electricrisk.ElectricProtectScreenActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(protection);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(protection, new IntentFilter(Intent.ACTION_VIEW));
        start("close_screen_privacy", false);
        click(icon(), R.id.jietu_fenxi);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("AI截屏分析权限说明", shadowOf(dialog).getTitle().toString());
        assertNull(started(ProjectionPermissionActivity.class.getName()));

        // Until the dialog's neutral button is pressed, no capture is started. Pressing it and
        // idling is what finally starts ProjectionPermissionActivity.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertNotNull(started(ProjectionPermissionActivity.class.getName()));
    }
}
