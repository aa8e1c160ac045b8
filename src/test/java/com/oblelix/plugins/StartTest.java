/*
 * Robolectric tests of the calls the host makes on the module: show, showBig, login, close,
 * clearPaste, isOpenKeyboard and requestBackgroundPopupPermission, plus how long a toast stays.
 * Each test shows the module with a config, usually idles, then acts through a module call or a
 * click. It then checks whether the window is attached, which views are shown, the events sent,
 * the started intents and the current toast.
 */
package com.oblelix.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;

import java.time.Duration;

/** The host's own calls through the module: start, the reply panel, login, close, the clipboard and settings. */
public class StartTest extends HostTestSupport {

    @Test
    public void showPutsTheIconOnScreenWithItsBarOpenUnlessTheFloatKeyboardIsOff() {
        // By default the icon shows with its bar open and the label "AI". After close, showing
        // again with useFloatKeyboard off attaches the icon with the bar closed.
        module.show(config("t1"), callback);
        idle();
        assertTrue(icon().isAttachedToWindow());
        assertTrue(shown(icon(), R.id.change_bar));
        assertEquals("AI", text(icon(), R.id.float_icon));

        module.close();
        module.show(config("t1", "useFloatKeyboard", false), callback);
        idle();
        assertTrue(icon().isAttachedToWindow());
        assertFalse(shown(icon(), R.id.change_bar));
    }

    @Test
    public void iconTapOpensAndClosesTheBar() {
        module.show(config("t1"), callback);
        idle();
        // Each icon tap toggles the bar, so two taps return it to open.
        click(icon(), R.id.float_icon);
        assertFalse(shown(icon(), R.id.change_bar));
        click(icon(), R.id.float_icon);
        assertTrue(shown(icon(), R.id.change_bar));
    }

    @Test
    public void loggedOutPanelOffersLoginAndLoginSendsTheHostBack() {
        // An empty token means logged out, so opening the panel shows loginL and closes the bar.
        module.show(config(""), callback);
        idle();
        click(icon(), R.id.change_float);
        View panel = panel();
        assertTrue(shown(panel, R.id.loginL));
        assertFalse(shown(icon(), R.id.change_bar));
        // Calling showBig while the panel is open keeps the same panel view instead of building a
        // second one.
        module.showBig();
        idle();
        assertSame(panel, panel());

        // The login button sends a login event with code -1 and "not login", closes the panel,
        // starts the host with type login and toasts.
        click(panel, R.id.loginB);
        JSONObject event = lastEvent("login");
        assertEquals(-1, (int) event.getInteger("code"));
        assertEquals("not login", event.getString("msg"));
        assertNull(panel());
        assertEquals("login", hostStarted().getStringExtra("type"));
        assertEquals("请先登录", toast());
    }

    @Test
    public void loginWithThePanelOpenShowsTheStyleGridWithTheFirstMarked() {
        module.show(config(""), callback);
        idle();
        click(icon(), R.id.change_float);
        // Logging in while the panel is open swaps the login layout for the style grid, and the
        // first style is selected.
        module.login("t2");
        idle();
        assertFalse(shown(panel(), R.id.loginL));
        assertTrue(shown(panel(), R.id.gridL));
        RecyclerView grid = panel().findViewById(R.id.recycler_view);
        assertEquals("幽默", ((android.widget.TextView) grid.getChildAt(0)).getText().toString());
        assertEquals("温柔", ((android.widget.TextView) grid.getChildAt(1)).getText().toString());
        assertTrue(grid.getChildAt(0).isSelected());
        assertFalse(grid.getChildAt(1).isSelected());
    }

    @Test
    public void closeRemovesBothFloatsAndALaterShowBuildsAFreshOne() {
        module.show(config("t1"), callback);
        idle();
        click(icon(), R.id.change_float);
        View oldIcon = icon();
        // close takes both windows away with no idle needed. The next show builds a new icon view
        // rather than reusing the old one.
        module.close();
        assertNull(icon());
        assertNull(panel());
        assertFalse(oldIcon.isAttachedToWindow());

        module.show(config("t1"), callback);
        idle();
        assertNotSame(oldIcon, icon());
        assertTrue(icon().isAttachedToWindow());
    }

    @Test
    public void clearPasteEmptiesTheClipboardOrOpensTheSettingsWhereItIsRefused() {
        RefusingContext context = new RefusingContext(app);
        module = moduleOn(context);
        module.show(config("t1"), callback);
        copyToClipboard("你好");
        // A successful clearPaste empties the clipboard without opening settings.
        module.clearPaste();
        assertEquals("", ClipBoardUtil.paste(app));
        assertNull(started(Settings.ACTION_APPLICATION_DETAILS_SETTINGS));

        context.refuse = true;
        module.clearPaste();
        // The refused case only shows its toast and the app-details settings page, for this
        // package's URI, after idle.
        idle();
        assertEquals("写入粘贴版失败，检查权限是否始终允许写入粘贴板！", toast());
        Intent settings = started(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        assertEquals("package:com.oblelix.plugins", settings.getDataString());
    }

    @Test
    public void isOpenKeyboardFollowsThisPackagesEnabledInputMethod() {
        module.show(config("t1"), callback);
        assertFalse(module.isOpenKeyboard());
        enableOwnInputMethod();
        assertTrue(module.isOpenKeyboard());
    }

    @Test
    public void backgroundPopupPermissionOpensThePermissionPage() {
        module.show(config("t1"), callback);
        module.requestBackgroundPopupPermission();
        // The permission page is not started synchronously; it appears only after the main looper
        // runs, and it carries FLAG_ACTIVITY_NEW_TASK.
        assertNull(started(Settings.ACTION_APPLICATION_DETAILS_SETTINGS));
        idle();
        Intent page = started(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        assertTrue((page.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void aNewToastReplacesTheOldAndGoesAfterItsTime() {
        module.show(config("t1", "useFloatKeyboard", false), callback);
        idle();
        click(icon(), R.id.change_search);
        assertEquals("请先复制Ta说的话", toast());
        // At 1500 ms a second toast replaces the first. It is still shown at 2500 ms and gone at
        // 3500 ms, so it lasts over 1000 and at most 2000 ms. If the first toast's timer, with
        // that same lifetime, could still hide a toast, it would have fired by 2000 ms; so a toast
        // still showing at 2500 ms means the old timer no longer hides the new one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        click(icon(), R.id.float_icon);
        assertEquals("您还未启用聊天高手输入法哦", toast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertNotNull(toast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertNull(toast());
    }
}
