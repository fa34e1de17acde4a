/*
 * Checks login, logout, offline login and connection state through the page against the test
 * server. The private login helper passes an explicit callback id and waits for the matching
 * callback, so failed logins can be inspected as well as successful ones. NullFunction is called
 * before each test. GetConnectState and GetNetState answer "1" or "0", and state changes are
 * pushed to the page as ConnectStateChange and NetWorkStateChange scripts.
 */
package com.fenvotro;

import static com.fenvotro.AppHarness.awaitCallback;
import static com.fenvotro.AppHarness.awaitScript;
import static com.fenvotro.AppHarness.call;
import static com.fenvotro.AppHarness.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.brivazo.tt.imservice.manager.IMSocketManager;

import com.sun.net.httpserver.HttpServer;

import io.dcloud.util.JSUtil;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends ImTestBase {

    @Before
    public void registerPage() throws Exception {
        call(page, "NullFunction");
    }

    private JSONObject login(String callbackId, String name, String url) throws Exception {
        // The call's own return is ignored. The result arrives later as a callback script keyed by
        // callbackId, which awaitCallback waits for and parses.
        call(page, "net_Login", callbackId, name, url);
        return awaitCallback(page, callbackId);
    }

    @Test
    public void loginAnswersOkAndGivesTheUser() throws Exception {
        assertEquals(JSUtil.OK, login("cb1", "zhangsan", server.loginUrl()).getInt("status"));

        JSONObject self = new JSONObject(call(page, "GetSelf"));
        assertEquals("1_1", self.getString("id"));
        assertEquals("zhangsan", self.getString("account"));
        assertEquals("张三", self.getString("nick"));
        // py and fl follow the account: zhangsan gives py zhangsan and fl zs.
        assertEquals("zhangsan", self.getString("py"));
        assertEquals("zs", self.getString("fl"));
        assertEquals("1", call(page, "GetConnectState"));
        awaitScript(page, "jstx_unreq.ConnectStateChange(\"1\")");
    }

    @Test
    public void loginFailsForAnUnknownNameOrUnreachableServers() throws Exception {
        // A failure answer carries its message inside a JSON array rather than as a plain string.
        JSONObject unknown = login("cb1", "nobody", server.loginUrl());
        assertEquals(JSUtil.ERROR, unknown.getInt("status"));
        assertEquals("家校通登录失败", unknown.getJSONArray("message").getString(0));

        int closedPort;
        // Binding port 0 and then closing the socket yields a loopback port with nothing
        // listening, so a login URL on that port cannot connect.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        assertEquals(JSUtil.ERROR, login("cb2", "zhangsan", "http://127.0.0.1:" + closedPort + "/login").getInt("status"));

        // This login server answers with status 200 but points the message server at the closed
        // port. The HTTP step passes, the socket step fails, and login must still answer ERROR.
        HttpServer loginServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        byte[] body = ("{\"msgServerHost\":\"127.0.0.1\",\"msgServerPort\":" + closedPort + "}").getBytes(StandardCharsets.UTF_8);
        loginServer.createContext("/login", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        loginServer.start();
        try {
            String url = "http://127.0.0.1:" + loginServer.getAddress().getPort() + "/login";
            assertEquals(JSUtil.ERROR, login("cb3", "zhangsan", url).getInt("status"));
        } finally {
            loginServer.stop(0);
        }
        // After all three failures the connection state reads 0.
        assertEquals("0", call(page, "GetConnectState"));
    }

    @Test
    public void logOutClosesTheConnection() throws Exception {
        login("cb1", "zhangsan", server.loginUrl());
        call(page, "LogOut");
        // The socket may close only after LogOut returns, so the test idles until it is down
        // before checking the state.
        idleUntil("connection closed", () -> !IMSocketManager.instance().isConnected());
        assertEquals("0", call(page, "GetConnectState"));
    }

    @Test
    public void offlineLoginReadsTheDeviceThenReconnects() throws Exception {
        // With no earlier login on the device, offline login fails.
        call(page, "net_offlineLogin", "cb0", "zhangsan", server.loginUrl());
        assertEquals("家校通登录失败", awaitCallback(page, "cb0").getJSONArray("message").getString(0));
        login("cb1", "zhangsan", server.loginUrl());
        call(page, "LogOut");
        // After one real login and logout, the server is stopped. The next offline login then
        // answers normal login success and gives the user's nick, yet the state stays
        // disconnected.
        server.stop();

        call(page, "net_offlineLogin", "cb2", "zhangsan", server.loginUrl());
        JSONObject answer = awaitCallback(page, "cb2");
        assertEquals(JSUtil.OK, answer.getInt("status"));
        assertEquals("normal login success", answer.getJSONArray("message").getString(0));
        assertEquals("张三", new JSONObject(call(page, "GetSelf")).getString("nick"));
        assertEquals("0", call(page, "GetConnectState"));

        call(page, "LogOut");
        // With a server running again, offline login also connects, so ConnectStateChange 1
        // arrives and the state turns to 1.
        server = AppHarness.startServer();
        // Clearing the scripts ensures the awaited ConnectStateChange comes from this login and
        // not an earlier one.
        page.obtainWebview().scripts.clear();
        call(page, "net_offlineLogin", "cb3", "zhangsan", server.loginUrl());
        awaitScript(page, "jstx_unreq.ConnectStateChange(\"1\")");
        idleUntil("logged in again", () -> "1".equals(callInWait("GetConnectState")));
    }

    @Test
    public void netStateFollowsTheActiveNetwork() throws Exception {
        assertEquals("1", call(page, "GetNetState"));
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the state reads 0.
        shadowOf(manager).setActiveNetworkInfo(null);
        assertEquals("0", call(page, "GetNetState"));
    }

    @Test
    public void aLostConnectionIsReportedAndLoggedInAgain() throws Exception {
        login("cb1", "zhangsan", server.loginUrl());
        page.obtainWebview().scripts.clear();
        // Once the server drops its clients, the page must hear ConnectStateChange 0 and
        // NetWorkStateChange 1, and the connection state must return to 1 without any further call
        // from the test.
        server.dropClients();
        awaitScript(page, "jstx_unreq.ConnectStateChange(\"0\")");
        awaitScript(page, "jstx_unreq.NetWorkStateChange(\"1\")");
        idleUntil("logged in again", () -> "1".equals(callInWait("GetConnectState")));
    }
}
