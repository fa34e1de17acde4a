package com.fenvotro;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;

import com.brivazo.tt.imservice.manager.IMLoginManager;

import imserver.ImServer;

import java.io.File;
import java.io.FileWriter;
import java.util.List;

import org.json.JSONArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as Android would (LauncherApplication, StartActivity, then the PandoraEntryStart it starts,
 * with IMService bound) and plays the page: it calls features through the runtime's bridge as page script
 * would, and prints every script the page receives. The IM servers' stand-in runs with the sample users.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    private PandoraEntryStart page;
    private int printed = 0;

    @Test
    public void start() throws Exception {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        Intent next = shadowOf(start).getNextStartedActivity();
        System.out.println("StartActivity started " + next.getComponent().getClassName() + ", finishing: " + start.isFinishing());
        AppHarness.bindIMService();
        page = Robolectric.buildActivity(PandoraEntryStart.class, next).setup().get();

        call("jstx", "NullFunction", "[]");
        call("math", "add", "[\"http://127.0.0.1/media/clip.mp4\"]");
        System.out.println("  then: " + shadowOf(page).getNextStartedActivity());

        File file = new File(Environment.getExternalStorageDirectory(), "notes.txt");
        try (FileWriter writer = new FileWriter(file)) {
            writer.write("notes");
        }
        call("RunTimeExternal", "OpenFile", new JSONArray().put("cb_open").put(file.getPath())
                .put("com.example.viewer").put("com.example.viewer.ViewActivity").toString());
        System.out.println("  then: " + shadowOf(page).getNextStartedActivity());
        call("jstx", "SendCloseKey", "[\"page-2\"]");

        ImServer server = AppHarness.startServer();
        System.out.println("IM servers' stand-in started with the sample users; login server " + server.loginUrl());
        try {
            call("jstx", "net_Login", new JSONArray().put("cb_login").put("zhangsan").put(server.loginUrl()).toString());
            AppHarness.awaitCallback(page, "cb_login");
            call("jstx", "GetSelf", "[]");
            call("jstx", "GetConnectState", "[]");
        } finally {
            IMLoginManager.instance().logOut();
            server.stop();
        }
    }

    private void call(String feature, String action, String args) throws Exception {
        System.out.println("page -> " + feature + "." + action + " " + args);
        System.out.println("  returns: " + page.exec(feature, action, args));
        List<String> scripts = page.obtainWebview().scripts;
        for (; printed < scripts.size(); printed++) {
            System.out.println("  page receives: " + scripts.get(printed));
        }
    }
}
