/*
 * Robolectric tests of sessions as the page sees them, for user 1 (zhangsan) against peers
 * connected through RawClient or kept offline by the message server. A session id joins a peer
 * type and an id: 1_2 is user 2 (stype 1, sid 2), and 2_1 is the first group made. Tests send
 * through the page, have peers send raw sendmsg requests, and read results from the page's
 * answers, its session queries and the jstx_unreq scripts its WebView keeps. Message status is 1
 * when sent, 3 once acknowledged and 2 when failed, as the assertions use it.
 */
package com.fenvotro;

import static com.fenvotro.AppHarness.awaitScript;
import static com.fenvotro.AppHarness.call;
import static com.fenvotro.AppHarness.idleUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import io.dcloud.util.JSUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SessionTest extends ImTestBase {

    @Before
    public void logIn() throws Exception {
        login("zhangsan");
        call(page, "GetSessionList");
    }

    /**
     * A raw text message (msgType 1): peerType 1 sends to a user, 2 to a group.
     */
    private static JSONObject text(int to, int peerType, String content, int created) throws Exception {
        return new JSONObject().put("cmd", "sendmsg").put("to", to).put("peerType", peerType).put("msgType", 1)
                .put("content", content).put("created", created);
    }

    /**
     * The type of each item in page order: 1 is a text message and 14 a time item placed among the
     * messages.
     */
    private static List<Integer> types(JSONArray items) throws Exception {
        List<Integer> types = new ArrayList<Integer>();
        for (int i = 0; i < items.length(); i++) {
            types.add(items.getJSONObject(i).getInt("type"));
        }
        return types;
    }

    @Test
    public void sendTextMessage() throws Exception {
        assertEquals("[]", ask("net_OpenSession", "1_2", 20).getString("message"));
        try (RawClient lisi = new RawClient(server, "lisi")) {
            JSONObject sent = ask("SendTextMessage", "1_2", "你好").getJSONArray("message").getJSONObject(0);
            assertEquals(1, sent.getInt("type"));
            assertEquals("你好", sent.getString("text"));
            assertEquals(2, sent.getInt("sid"));
            assertEquals(1, sent.getInt("stype"));
            assertEquals(1, sent.getInt("status"));
            // The send is reported first with status 1 and later, on the ack, by a MessageUpdated
            // push with status 3.
            idleUntil("ack", () -> received("jstx_unreq.MessageUpdated(", "\"status\":3"));
            JSONObject got = lisi.awaitPush("msg").getJSONObject("msg");
            assertEquals("你好", got.getString("content"));
            assertEquals(1, got.getInt("from"));
        }
        JSONObject session = new JSONArray(call(page, "GetSessionList")).getJSONObject(0);
        assertEquals("1_2", session.getString("id"));
        assertEquals("你好", session.getString("lastmsg"));
    }

    @Test
    public void receivedMessagesCountUnreadUntilOpened() throws Exception {
        try (RawClient lisi = new RawClient(server, "lisi")) {
            lisi.request(text(1, 1, "在吗", now));
            idleUntil("unread", () -> "1".equals(callInWait("GetTotalUnreadCount")));
            assertEquals(1, new JSONObject(call(page, "GetSession", "1_2")).getInt("unreadcount"));
            assertTrue(received("jstx_unreq.SessionUpdated(", "在吗"));

            JSONArray opened = ask("net_OpenSession", "1_2", 20).getJSONArray("message");
            // Opening returns the text and then its time item, newest first, and clears the unread
            // count.
            assertEquals(List.of(1, 14), types(opened));
            assertEquals("0", call(page, "GetTotalUnreadCount"));

            // Sent 600 after the first while the session is open: it comes through ReciveMessages
            // with a time item of its own, and unread stays 0.
            lisi.request(text(1, 1, "明天开会", now + 600));
            idleUntil("ReciveMessages", () -> received("jstx_unreq.ReciveMessages(", "明天开会"));
            assertTrue(received("jstx_unreq.ReciveMessages([{", "\"type\":14"));
            assertEquals("0", call(page, "GetTotalUnreadCount"));
        }
        assertEquals("{}", call(page, "GetSession", "1_9"));
    }

    @Test
    public void offlineMessagesArriveAtLoginAndPageNewestFirst() throws Exception {
        try (RawClient lisi = new RawClient(server, "lisi")) {
            for (int offset : new int[] {0, 100, 200, 900, 1000}) {
                // User 3 is offline, so the server keeps all five messages and hands them over at
                // wangwu's login, where the unread count becomes 5.
                lisi.request(text(3, 1, "m" + offset, now + offset));
            }
        }
        login("wangwu");
        assertEquals("5", call(page, "GetTotalUnreadCount"));

        JSONArray first = ask("net_OpenSession", "1_2", 3).getJSONArray("message");
        // A page of 3 messages, newest first. m1000 and m900 are 100 apart and share a time item,
        // while m200 is 700 earlier and gets its own, giving 1,1,14,1,14.
        assertEquals(List.of(1, 1, 14, 1, 14), types(first));
        assertEquals("m1000", first.getJSONObject(0).getString("text"));
        assertEquals("m200", first.getJSONObject(3).getString("text"));
        login("wangwu");
        // The next page holds m100, m0 and their time item. One more pull finds nothing older and
        // fails with ERROR.
        JSONArray older = ask("net_PullSession", "1_2", 3).getJSONArray("message");
        assertEquals(List.of(1, 1, 14), types(older));
        assertEquals("m0", older.getJSONObject(1).getString("text"));
        assertEquals(JSUtil.ERROR, ask("net_PullSession", "1_2", 3).getInt("status"));
        assertEquals("[]", ask("net_PullSession", "1_9", 3).getString("message"));
        call(page, "CloseSession", "1_2");
    }

    @Test
    public void groupMessagesReachEveryMember() throws Exception {
        // The server gives the first group id 1, so its session is 2_1, with users 2 and 3 as
        // members.
        ask("net_CreateGroup", new JSONArray().put("1_2").put("1_3"));
        try (RawClient lisi = new RawClient(server, "lisi"); RawClient wangwu = new RawClient(server, "wangwu")) {
            ask("SendTextMessage", "2_1", "大家好");
            for (RawClient member : List.of(lisi, wangwu)) {
                JSONObject got = member.awaitPush("msg").getJSONObject("msg");
                // Each member gets the group text as msgType 17, with to set to the group id
                // rather than to the member.
                assertEquals(17, got.getInt("msgType"));
                assertEquals(1, got.getInt("to"));
            }
            lisi.request(new JSONObject(text(1, 2, "收到", now).toString()).put("msgType", 17));
            idleUntil("group message", () -> "1".equals(callInWait("GetTotalUnreadCount")));
        }
        assertEquals("收到", new JSONObject(call(page, "GetSession", "2_1")).getString("lastmsg"));
        assertEquals(List.of(), AppHarness.ids(new JSONArray(call(page, "GetExcludeUserBySession", "2_1"))));
        assertEquals(List.of("1_3"), AppHarness.ids(new JSONArray(call(page, "GetExcludeUserBySession", "1_2"))));
    }

    @Test
    public void sessionFlagsRemovalAndClearing() throws Exception {
        ask("SendTextMessage", "1_2", "你好");
        ask("net_OpenSession", "1_2", 20);
        // Each flag is set to 1 and read back: top and shield on the session, shownick on user
        // 1_2.
        call(page, "TopSession", "1_2", 1);
        call(page, "ShieldSession", "1_2", 1);
        call(page, "SetSessionShowNick", "1_2", 1);
        JSONObject session = new JSONObject(call(page, "GetSession", "1_2"));
        assertEquals(1, session.getInt("top"));
        assertEquals(1, session.getInt("shield"));
        assertEquals(1, new JSONObject(call(page, "GetUser", "1_2")).getInt("shownick"));
        // Waits for a SessionUpdated script that carries exactly the current session list.
        awaitScript(page, "jstx_unreq.SessionUpdated(" + new JSONArray(call(page, "GetSessionList")) + ")");

        ask("net_ModifyContactUserRmk", "1_2", "老李");
        // The remark comes back as a JSON string literal, quotes included.
        assertEquals("\"老李\"", call(page, "GetUserSessionNick", "1_2", "1_2"));

        call(page, "clearSessionMessage", "1_2");
        assertEquals("[]", ask("net_PullSession", "1_2", 20).getString("message"));
        assertEquals("[]", ask("net_OpenSession", "1_2", 20).getString("message"));
        call(page, "RemoveSession", "1_2");
        assertEquals("[]", call(page, "GetSessionList"));
    }

    /**
     * Counts the MessageUpdated scripts with the given status among those kept since the list was
     * last cleared.
     */
    private long updates(String status) {
        return page.obtainWebview().scripts.stream().filter(s -> s.startsWith("jstx_unreq.MessageUpdated(") && s.contains("\"status\":" + status)).count();
    }

    @Test
    public void aFailedMessageIsSentAgain() throws Exception {
        ask("net_OpenSession", "1_2", 20);
        AppHarness.connectMicrophone();
        File image = new File(Environment.getExternalStorageDirectory(), "IMG_0600.jpg");
        byte[] bytes = {1, 2, 3};
        Files.write(image.toPath(), bytes);
        call(page, "NullFunction");
        // Clearing here means updates counts only pushes from the rest of this test.
        page.obtainWebview().scripts.clear();
        // The server closes every client socket just before the text is sent. The page must then
        // report the connection lost (0) and restored (1).
        server.dropClients();
        call(page, "SendTextMessage", "cb_text", "1_2", "掉线瞬间的文字");
        awaitScript(page, "jstx_unreq.ConnectStateChange(\"0\")");
        awaitScript(page, "jstx_unreq.ConnectStateChange(\"1\")");
        // With the server stopped, the test waits for three status-2 updates, one each for the
        // text, the image and the voice.
        server.stop();
        assertEquals("发送失败", ask("SendImageMessage", "1_2", image.getPath()).getString("message"));
        ask("StartVoice", "1_2");
        Thread.sleep(1100);
        File voice = new File(ask("file_EndVoice", 0).getJSONArray("message").getJSONObject(0).getString("audiofile"));
        idleUntil("three failures", () -> {
            AppHarness.runStartedServices();
            return updates("2") == 3;
        });

        JSONArray failed = ask("net_OpenSession", "1_2", 20).getJSONArray("message"); // newest first, then a time item
        // The newest failed message cannot be resent while the server is down.
        assertEquals("重发失败", ask("ReSendMessage", failed.getJSONObject(0).getInt("id")).getString("message"));
        server = AppHarness.restartServer(server);
        idleUntil("logged in again", () -> "1".equals(callInWait("GetConnectState")));
        Map<Integer, String> got = new HashMap<Integer, String>();
        // lisi logs in before the resends, so all three arrive as pushes to him online.
        try (RawClient lisi = new RawClient(server, "lisi")) {
            for (int i = 0; i < 3; i++) {
                assertEquals(2, failed.getJSONObject(i).getInt("status"));
                assertEquals("重发成功", ask("ReSendMessage", failed.getJSONObject(i).getInt("id")).getString("message"));
            }
            for (int i = 0; i < 3; i++) {
                // The pushes may come in any order, so they are keyed by msgType: 1 the text, 3
                // the image's file id, 2 the voice JSON with httpurl.
                JSONObject msg = lisi.awaitPush("msg").getJSONObject("msg");
                got.put(msg.getInt("msgType"), msg.getString("content"));
            }
        }
        assertEquals("掉线瞬间的文字", got.get(1));
        assertArrayEquals(bytes, fetch(got.get(3)));
        assertArrayEquals(Files.readAllBytes(voice.toPath()), fetch(new JSONObject(got.get(2)).getString("httpurl")));
        idleUntil("acks", () -> updates("3") == 3);
    }

    @Test
    public void reportsReachTheServer() throws Exception {
        call(page, "ReportSession", "1_2", "骚扰");
        // The server records a report as the reporter's id, the peer's id and the text, here user
        // 1 reporting user 2.
        idleUntil("report", () -> server.reports().contains("1 reports 2: 骚扰"));
    }
}
