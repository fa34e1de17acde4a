package com.fenvotro;

import static org.junit.Assert.assertEquals;

import com.brivazo.tt.DB.sp.SystemConfigSp;
import com.brivazo.tt.imservice.manager.IMLoginManager;

import imserver.ImServer;

import io.dcloud.util.JSUtil;

import java.io.InputStream;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;

/**
 * A test with the IM servers' stand-in running with the sample users and the web app open; it ends logged out.
 */
public abstract class ImTestBase {
    protected ImServer server;
    protected PandoraEntryStart page;
    protected final int now = (int) (System.currentTimeMillis() / 1000);

    @Before
    public void startServersAndApp() throws Exception {
        server = AppHarness.startServer();
        page = AppHarness.openApp();
    }

    @After
    public void logOutAndStopServers() {
        IMLoginManager.instance().logOut();
        server.stop();
    }

    protected JSONObject ask(String action, Object... args) throws Exception {
        return AppHarness.ask(page, action, args);
    }

    /** Logs in through net_Login, which must answer OK. */
    protected void login(String name) throws Exception {
        assertEquals(JSUtil.OK, ask("net_Login", name, server.loginUrl()).getInt("status"));
    }

    /** A page call inside a wait's condition. */
    protected String callInWait(String action) {
        try {
            return AppHarness.call(page, action);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A file from the file server, by its id. */
    protected byte[] fetch(String fileId) throws Exception {
        try (InputStream in = new URL(SystemConfigSp.instance().getStrConfig(SystemConfigSp.SysCfgDimension.DFS_DOWNLOAD) + fileId).openStream()) {
            return in.readAllBytes();
        }
    }

    /** The page received a script that starts with prefix and holds part. */
    protected boolean received(String prefix, String part) {
        return page.obtainWebview().scripts.stream().anyMatch(s -> s.startsWith(prefix) && s.contains(part));
    }
}
