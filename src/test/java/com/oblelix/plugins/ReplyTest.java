/*
 * Robolectric tests of the reply panel against local HTTP servers. Most tests script the shared
 * ScriptedServer `server` by setting its searchJson, aiText and aiStatus, then read what it
 * recorded through count and requests. One test runs a ReplyServer over a replies file and checks
 * real streaming. A paste sends one /search and, unless enableAi is false, one /ai request. The
 * replies fill listView, the AI text fills aiT, and events for the host are checked through
 * lastEvent.
 */
package com.oblelix.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.InetAddress;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import replyserver.ReplyServer;

/** The reply panel against a server on this machine: paste, replies, the AI reply, styles, copy, server codes. */
public class ReplyTest extends HostTestSupport {

    /**
     * Shows the module, idles so the icon exists, then clicks change_float to open the panel that
     * every test here works on.
     */
    private void openPanel(String config) {
        module.show(config, callback);
        idle();
        click(icon(), R.id.change_float);
    }

    /** Pastes through the given control and waits for the AI answer and the search's reply list. */
    private void paste(String text, int control) throws InterruptedException {
        copyToClipboard(text);
        // Events are cleared so that lastEvent("ai") can only come from this paste.
        events.clear();
        // The /search count is taken before the click so the wait needs a new request. An earlier
        // paste's request would otherwise satisfy it at once.
        long searches = server.count("/search");
        click(panel(), control);
        // The AI answer and the search answer arrive separately, so the wait needs both before the
        // test goes on.
        waitFor(() -> lastEvent("ai") != null && server.count("/search") > searches);
        idle();
    }

    /**
     * Every child of the group must be a TextView, otherwise the cast throws.
     */
    private static List<String> texts(ViewGroup group) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) texts.add(((TextView) group.getChildAt(i)).getText().toString());
        return texts;
    }

    private ViewGroup replies() {
        return panel().findViewById(R.id.listView);
    }

    @Test
    public void pasteFillsTheRepliesAndStreamsTheAiReplyFromTheStubServer() throws Exception {
        // The panel is pointed at this server through search_url and ai_url built from
        // stub.port(). The finally block stops the server even when an assertion fails.
        ReplyServer stub = new ReplyServer(0, "t1", "s1", Path.of("stubs/server/replies.tsv"));
        try {
            String url = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + stub.port();
            openPanel(config("t1", "search_url", url + "/search", "ai_url", url + "/ai"));
            copyToClipboard("你在干嘛呢？");
            // Pasting through editL hides that prompt and shows the clipboard text in editText.
            click(panel(), R.id.editL);
            assertFalse(shown(panel(), R.id.editL));
            assertEquals("你在干嘛呢？", text(panel(), R.id.editText));
            Set<String> seen = new HashSet<>();
            // Each poll records the current aiT text, so more than three distinct values proves
            // the AI reply arrived in several pieces rather than all at once.
            waitFor(() -> {
                seen.add(text(panel(), R.id.aiT));
                return lastEvent("ai") != null;
            });
            waitFor(() -> replies().getChildCount() == 2);
            // When the stream ends, the ai event carries "done" as its msg.
            assertEquals("done", lastEvent("ai").getString("msg"));
            assertTrue("streamed in pieces: " + seen, seen.size() > 3);
            String ai = text(panel(), R.id.aiT);
            assertTrue(ai, ai.contains("幽默") && ai.contains("你在干嘛呢"));
            assertEquals(List.of("在想你呀，你呢？", "刚忙完，正准备找你聊天呢"), texts(replies()));

            copyToClipboard("晚安");
            events.clear();
            click(panel(), R.id.pasteB);
            waitFor(() -> lastEvent("ai") != null && texts(replies()).contains("晚安，梦里见"));
            // The list holds only the second paste's two replies, so a new paste replaces the old
            // rows rather than adding to them.
            assertEquals(List.of("晚安，梦里见", "早点睡，明天我叫你起床"), texts(replies()));
        } finally {
            stub.stop();
        }
    }

    @Test
    public void pasteWantsClipboardTextALoginAndNoReadUnderWay() {
        openPanel(config("t1"));
        copyToClipboard("");
        click(panel(), R.id.pasteB);
        assertEquals("请先复制Ta说的话，再点击粘贴", toast());
        // Two clicks with no idle between them: the second finds the first clipboard read still
        // running and shows the busy toast.
        panel().findViewById(R.id.pasteB).performClick();
        panel().findViewById(R.id.pasteB).performClick();
        assertEquals("请稍后..", toast());
        idle();

        // The panel is reopened with an empty token. A paste then reports login code -1 and closes
        // the panel. An empty request list shows that nothing in this test reached the server.
        module.close();
        openPanel(config(""));
        click(panel(), R.id.pasteB);
        assertEquals(-1, (int) lastEvent("login").getInteger("code"));
        assertNull(panel());
        assertEquals(0, server.requests.size());
    }

    @Test
    public void pickingAStyleMarksItAndAsksOnlyTheAiAgainInThatStyle() throws Exception {
        server.searchJson = "{\"code\":0,\"data\":[{\"id\":1,\"content\":\"嗯\"}]}";
        openPanel(config("t1"));
        paste("在吗", R.id.editL);
        ViewGroup grid = panel().findViewById(R.id.recycler_view);
        events.clear();
        // Picks the second style cell. The counts that follow show the pick re-asks only the AI:
        // one /search and two /ai requests in total.
        grid.getChildAt(1).performClick();
        waitFor(() -> lastEvent("ai") != null);
        idle();
        assertTrue(grid.getChildAt(1).isSelected());
        assertFalse(grid.getChildAt(0).isSelected());
        assertEquals(1, server.count("/search"));
        assertEquals(2, server.count("/ai"));
        // Index 2 is the restyled request, because paste already waited for both the search and
        // the first AI request.
        Map<String, String> again = server.requests.get(2);
        assertEquals("温柔", again.get("style"));
        assertEquals("12", again.get("style_id"));
        assertEquals("22", again.get("custom_id"));
        assertEquals("在吗", again.get("prompt"));
        // Every request must carry token, app "float" and key, where key is the MD5 of the time
        // header followed by "s1". For example, time "123" gives key md5("123s1").
        for (Map<String, String> request : server.requests) {
            assertEquals("t1", request.get("token"));
            assertEquals("float", request.get("app"));
            assertEquals(md5(request.get("time") + "s1"), request.get("key"));
        }
    }

    /**
     * Hashes the UTF-8 bytes and writes each byte as two lower-case hex digits, giving 32
     * characters.
     */
    private static String md5(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    @Test
    public void copyingAReplyOrTheAiTextFillsTheClipboard() throws Exception {
        RefusingContext context = new RefusingContext(app);
        module = moduleOn(context);
        // The first reply's content is "你好呀" wrapped in quotes, with id 5. The second has id 0.
        server.searchJson = "{\"code\":0,\"data\":[{\"id\":5,\"content\":\"\\\"你好呀\\\"\"},{\"id\":0,\"content\":\"嗯嗯\"}]}";
        server.aiText = "AI的回复";
        openPanel(config("t1"));
        paste("在吗", R.id.editL);
        waitFor(() -> replies().getChildCount() == 2);

        replies().getChildAt(0).performClick();
        idle();
        // The clipboard gets the text without its quotes, while the copy event keeps the quoted
        // content as msg and the reply id as code.
        assertEquals("你好呀", ClipBoardUtil.paste(app));
        assertEquals("复制成功", toast());
        JSONObject copy = lastEvent("copy");
        assertEquals(5, (int) copy.getInteger("code"));
        assertEquals("\"你好呀\"", copy.getString("msg"));

        events.clear();
        replies().getChildAt(1).performClick();
        idle();
        assertEquals("嗯嗯", ClipBoardUtil.paste(app));
        // Copying the reply with id 0 still fills the clipboard but sends no copy event.
        assertNull(lastEvent("copy"));

        click(panel(), R.id.aiGetB);
        assertEquals("AI的回复", ClipBoardUtil.paste(app));

        context.refuse = true;
        click(panel(), R.id.aiGetB);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("开启粘贴板读写权限", shadowOf(dialog).getTitle().toString());
        dialog.dismiss();
    }

    @Test
    public void serverCodesReachTheHostAndMinus100LogsOut() throws Exception {
        // enableAi is false, so each paste makes only a /search request. The loop waits for the
        // search event alone.
        openPanel(config("t1", "enableAi", false));
        copyToClipboard("在吗");
        for (int code : new int[]{-1, -10, -11}) {
            server.searchJson = "{\"code\":" + code + ",\"data\":\"failed " + code + "\"}";
            events.clear();
            click(panel(), R.id.pasteB);
            waitFor(() -> lastEvent("search") != null);
            idle();
            assertEquals(code, (int) lastEvent("search").getInteger("code"));
            assertEquals("failed " + code, lastEvent("search").getString("msg"));
            // Code -1 shows an error toast. Codes -10 and -11 start the host with type openvip.
            if (code == -1) {
                assertEquals("发生错误了", toast());
            } else {
                assertEquals("openvip", hostStarted().getStringExtra("type"));
            }
        }

        // Code -100 shows the login layout, toasts and starts the host's login. After that, the
        // next paste closes the panel.
        server.searchJson = "{\"code\":-100,\"data\":\"expired\"}";
        click(panel(), R.id.pasteB);
        waitFor(() -> shown(panel(), R.id.loginL));
        assertEquals("请重新登录", toast());
        assertEquals("login", hostStarted().getStringExtra("type"));
        click(panel(), R.id.pasteB);
        assertNull(panel());
    }

    @Test
    public void aiRepliesAboutQuotaOrVipGetAMarkerThatSendsTheHostToBuy() throws Exception {
        openPanel(config("t1"));
        // Each case gives the AI text, the marker the panel appends to it, and the event and host
        // type that tapping aiT must produce.
        String[][] cases = {
                {"次数用完了，请购买充值次数包", "【点击充值恋爱导师次数包】", "recharge"},
                {"请先开通VIP", "【点击开通VIP会员】", "openvip"},
                {"升级永久VIP更划算", "【点击升级VIP会员】", "openvip"}};
        for (String[] reply : cases) {
            server.aiText = reply[0];
            paste("在吗", R.id.pasteB);
            assertEquals(reply[0] + reply[1], text(panel(), R.id.aiT));
            click(panel(), R.id.aiT);
            assertNotNull(lastEvent(reply[2]));
            assertEquals(reply[2], hostStarted().getStringExtra("type"));
        }

        // A 503 status on /ai is reported to the host as the ai event's code.
        server.aiStatus = 503;
        paste("在吗", R.id.pasteB);
        assertEquals(503, (int) lastEvent("ai").getInteger("code"));
    }

    @Test
    public void clearEmptiesThePanelAndSwithGoesBackToTheIcon() throws Exception {
        server.searchJson = "{\"code\":0,\"data\":[{\"id\":1,\"content\":\"嗯\"}]}";
        openPanel(config("t1"));
        paste("在吗", R.id.editL);
        // Clear empties the typed and AI text, hides the AI, list and editL2 sections, and shows
        // the editL prompt again.
        click(panel(), R.id.clearButton);
        assertEquals("", text(panel(), R.id.editText));
        assertEquals("", text(panel(), R.id.aiT));
        assertFalse(shown(panel(), R.id.aiL));
        assertFalse(shown(panel(), R.id.listView));
        assertFalse(shown(panel(), R.id.editL2));
        assertTrue(shown(panel(), R.id.editL));

        // swith hides the panel window and makes the icon visible again.
        click(panel(), R.id.swith);
        assertEquals(View.GONE, panel().getVisibility());
        assertEquals(View.VISIBLE, icon().getVisibility());
    }
}
