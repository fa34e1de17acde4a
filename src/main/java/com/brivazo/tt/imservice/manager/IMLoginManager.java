/*
 * Runs the login sequence: fetch a JSON server list over HTTP, store the file server URLs, connect
 * to the message server and send a login command. A successful answer opens the per-user database
 * and feeds the answer to the contact, group, session and message managers in a fixed order. The
 * relogin flag decides whether failures go to IMReconnectManager or are posted as a LoginEvent.
 * offlineLogin rebuilds the same state from the database, then triggers a reconnect. logOut undoes
 * both paths and closes the database.
 */
package com.brivazo.tt.imservice.manager;

import android.content.Context;

import com.brivazo.tt.DB.DBInterface;
import com.brivazo.tt.DB.entity.UserEntity;
import com.brivazo.tt.DB.sp.SystemConfigSp;
import com.brivazo.tt.imservice.event.LoginEvent;
import com.brivazo.tt.imservice.event.ReconnectEvent;
import com.brivazo.tt.imservice.event.SocketEvent;
import com.brivazo.tt.utils.Logger;

import de.greenrobot.event.EventBus;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Logs the user in: asks the login server for the message server's address and the file server's URLs,
 * connects, logs in and loads what the user has; or restores the last online login from the device.
 */
public class IMLoginManager {
    /**
     * A single eager instance shared by all the managers.
     */
    private static IMLoginManager inst = new IMLoginManager();
    private Logger logger = Logger.getLogger(IMLoginManager.class);
    /**
     * Applied to both the connect and the read of the login server request, so each phase gives up
     * after 3000 ms.
     */
    private static final int HTTP_TIMEOUT_MS = 3000;

    /**
     * Starts as "" and is set back to "" by logOut.
     */
    public String loginUserName = "";
    /**
     * Held in memory so relogin can send it again. It is also saved in the database config for
     * offlineLogin.
     */
    private String loginPassword;
    private int loginId;
    private UserEntity loginInfo;
    private Context context;

    public static IMLoginManager instance() {
        return inst;
    }

    /** IMService hands the managers the app's context. */
    public void onStartIMManager(Context context) {
        // Keeps the application context rather than the one passed in, so the singleton does not
        // hold on to an Activity.
        this.context = context.getApplicationContext();
    }

    Context getContext() {
        return context;
    }

    public void login(String userName, String password) {
        loginUserName = userName;
        loginPassword = password;
        // The whole sequence is handed to IMSocketManager.execute instead of running on the
        // caller's thread.
        IMSocketManager.instance().execute(() -> connectAndLogin(false));
    }

    /** Logs in again with the last login's name and password, in the background. */
    void relogin() {
        // Reuses loginUserName and loginPassword as they are, from the last login or from
        // offlineLogin.
        IMSocketManager.instance().execute(() -> connectAndLogin(true));
    }

    private void connectAndLogin(final boolean relogin) {
        JSONObject servers;
        try {
            // A null or malformed URL throws MalformedURLException, which is an IOException, so
            // every failure to reach or parse the login server ends here.
            servers = new JSONObject(httpGet(SystemConfigSp.instance().getStrConfig(SystemConfigSp.SysCfgDimension.LOGINSERVER)));
        } catch (IOException | JSONException | RuntimeException e) {
            logger.e("login server: %s", e);
            EventBus.getDefault().post(SocketEvent.REQ_MSG_SERVER_ADDRS_FAILED);
            // A null event means a first login posts only the SocketEvent above, with no
            // LoginEvent.
            failed(relogin, null);
            return;
        }
        // optString stores "" when a URL is absent.
        SystemConfigSp.instance().setStrConfig(SystemConfigSp.SysCfgDimension.DFS_DOWNLOAD, servers.optString("fileDownload"));
        SystemConfigSp.instance().setStrConfig(SystemConfigSp.SysCfgDimension.DFS_UPLOAD, servers.optString("fileUpload"));
        EventBus.getDefault().post(SocketEvent.CONNECTING_MSG_SERVER);
        // optInt yields port 0 when "msgServerPort" is absent.
        if (!IMSocketManager.instance().connect(servers.optString("msgServerHost"), servers.optInt("msgServerPort"))) {
            EventBus.getDefault().post(SocketEvent.CONNECT_MSG_SERVER_FAILED);
            failed(relogin, null);
            return;
        }
        EventBus.getDefault().post(SocketEvent.CONNECT_MSG_SERVER_SUCCESS);
        JSONObject request = IMSocketManager.command("login", "name", loginUserName, "password", loginPassword);
        IMSocketManager.instance().request(request, new IMSocketManager.Callback() {
            @Override
            public void onAnswer(JSONObject answer) throws JSONException {
                // Code 0 is success, code 1 is reported as an authentication failure, and any
                // other code as an inner failure.
                if (answer.getInt("code") == 0) {
                    onLoginAnswer(answer, relogin);
                } else {
                    // The connection is closed before the failure is reported, so a refused login
                    // leaves no socket open.
                    IMSocketManager.instance().close();
                    failed(relogin, answer.getInt("code") == 1 ? LoginEvent.LOGIN_AUTH_FAILED : LoginEvent.LOGIN_INNER_FAILED);
                }
            }

            @Override
            public void onTimeout() {
                IMSocketManager.instance().close();
                // No answer is treated like a server-side failure, and again the connection is
                // closed first.
                failed(relogin, LoginEvent.LOGIN_INNER_FAILED);
            }
        });
    }

    private void failed(boolean relogin, LoginEvent event) {
        // A relogin never posts a LoginEvent: its failures go only to the reconnect manager.
        if (relogin) {
            IMReconnectManager.instance().onReloginFailed();
        } else if (event != null) {
            EventBus.getDefault().post(event);
        }
    }

    private void onLoginAnswer(JSONObject answer, boolean relogin) throws JSONException {
        loginId = answer.getInt("self");
        DBInterface db = DBInterface.instance();
        // The database is opened per user name before any manager runs, because
        // IMGroupManager.onLoginAnswer saves into it right away.
        db.open(context, loginUserName);
        // offlineLogin reads these two keys back later.
        db.setConfig("loginId", String.valueOf(loginId));
        db.setConfig("password", loginPassword);
        // Contacts are loaded first so that findContact(loginId) below can find the user.
        IMContactManager.instance().onLoginAnswer(answer);
        IMGroupManager.instance().onLoginAnswer(answer);
        if (!relogin) {
            // Sessions are loaded from the database only on a first login, so a relogin keeps the
            // sessions already in memory. Either way they are in place before the message manager
            // runs, whose onReceive updates sessions.
            IMSessionManager.instance().onLocalLoad();
        }
        IMMessageManager.instance().onLoginAnswer(answer);
        // Null when the contact list does not contain the user.
        loginInfo = IMContactManager.instance().findContact(loginId);
        IMReconnectManager.instance().onLoginSuccess();
        // The reconnect manager is told before the event is posted. Which event goes out depends
        // on whether this was a relogin.
        EventBus.getDefault().post(relogin ? ReconnectEvent.SUCCESS : LoginEvent.LOGIN_OK);
    }

    /** Restores what the last online login of that name stored on the device, then logs in again in the background. */
    public void offlineLogin(String userName) {
        loginUserName = userName;
        DBInterface db = DBInterface.instance();
        db.open(context, userName);
        String storedId = db.getConfig("loginId");
        // No stored id means this name never logged in online on this device. The database is
        // closed again and the login fails.
        if (storedId == null) {
            db.close();
            EventBus.getDefault().post(LoginEvent.LOGIN_INNER_FAILED);
            return;
        }
        // Integer.parseInt throws NumberFormatException when the stored value is not a number.
        loginId = Integer.parseInt(storedId);
        loginPassword = db.getConfig("password");
        IMContactManager.instance().onLocalLoad();
        IMGroupManager.instance().onLocalLoad();
        // Only contacts, groups and sessions are restored here. The messages stay in the database
        // until they are asked for.
        IMSessionManager.instance().onLocalLoad();
        loginInfo = IMContactManager.instance().findContact(loginId);
        EventBus.getDefault().post(LoginEvent.LOCAL_LOGIN_SUCCESS);
        // Local success is posted before the reconnect starts, so the stored data is usable while
        // the connection is attempted.
        IMReconnectManager.instance().reconnect();
    }

    /** Leaves the server, closes the connection and forgets the login and its data. */
    public void logOut() {
        final IMSocketManager socket = IMSocketManager.instance();
        if (socket.isConnected()) {
            // Sent only over a live connection and with a null callback, so no answer is waited
            // for.
            socket.request(IMSocketManager.command("logout"), null);
        }
        socket.dropPending();
        // The close is queued on the socket manager's executor rather than called on this thread.
        socket.execute(socket::close);
        IMReconnectManager.instance().onLogout();
        loginUserName = "";
        loginPassword = null;
        loginId = 0;
        loginInfo = null;
        // Each manager is reset while the database is still open, and the database is closed last.
        IMContactManager.instance().reset();
        IMGroupManager.instance().reset();
        IMSessionManager.instance().reset();
        IMUnreadMsgManager.instance().reset();
        DBInterface.instance().close();
    }

    /** The connection was lost after login. */
    void onDisconnected() {
        // The UI is told first, then the reconnect manager takes over.
        EventBus.getDefault().post(SocketEvent.MSG_SERVER_DISCONNECTED);
        IMReconnectManager.instance().onDisconnected();
    }

    public int getLoginId() {
        return loginId;
    }

    public void setLoginInfo(UserEntity loginInfo) {
        this.loginInfo = loginInfo;
    }

    /**
     * Returns the whole response body decoded as UTF-8. With HttpURLConnection, a status of 400 or
     * above makes getInputStream throw an IOException.
     */
    private static String httpGet(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(HTTP_TIMEOUT_MS);
        connection.setReadTimeout(HTTP_TIMEOUT_MS);
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // read returns -1 at the end of the stream, and each chunk of up to 4096 bytes is
            // appended to the body.
            for (int n; (n = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
            }
            return new String(body.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            // Runs whether reading succeeded or threw.
            connection.disconnect();
        }
    }
}
