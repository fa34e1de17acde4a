/*
 * Drives the whole app under Robolectric. It launches StartActivity, takes the intent that
 * activity started, binds IMService through AppHarness and builds PandoraEntryStart from that
 * intent. From then on, each step goes through page.exec as page script would, and prints what the
 * call returns plus any scripts the web view has received since the last print. Against a running
 * ImServer, several accounts log in and out in turn, send text, image and voice messages, and wait
 * on the main looper for acks and downloads. The finally block logs out and stops the server even
 * when a wait fails.
 */
package com.fenvotro;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;

import com.brivazo.tt.imservice.manager.IMLoginManager;

import imserver.ImServer;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.Arrays;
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
    /**
     * Index of the first script in the web view's list not yet printed. Only printScripts advances
     * it, and it relies on the list only growing.
     */
    private int printed = 0;

    @Test
    public void start() throws Exception {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        // PandoraEntryStart is later built with this very intent, so it starts as it would after
        // StartActivity.
        Intent next = shadowOf(start).getNextStartedActivity();
        System.out.println("StartActivity started " + next.getComponent().getClassName() + ", finishing: " + start.isFinishing());
        // The binding is set up before the page activity is built, so a bind request made during
        // its setup is answered.
        AppHarness.bindIMService();
        page = Robolectric.buildActivity(PandoraEntryStart.class, next).setup().get();

        call("jstx", "NullFunction", "[]");
        call("math", "add", "[\"http://127.0.0.1/media/clip.mp4\"]");
        // getNextStartedActivity gives null when the call started no activity.
        System.out.println("  then: " + shadowOf(page).getNextStartedActivity());

        File file = new File(Environment.getExternalStorageDirectory(), "notes.txt");
        try (FileWriter writer = new FileWriter(file)) {
            writer.write("notes");
        }
        // The arguments are the callback id, the file path, then a package and activity name.
        call("RunTimeExternal", "OpenFile", new JSONArray().put("cb_open").put(file.getPath())
                .put("com.example.viewer").put("com.example.viewer.ViewActivity").toString());
        System.out.println("  then: " + shadowOf(page).getNextStartedActivity());
        call("jstx", "SendCloseKey", "[\"page-2\"]");

        ImServer server = AppHarness.startServer();
        System.out.println("IM servers' stand-in started with the sample users; login server " + server.loginUrl());
        try {
            ask("net_Login", "cb_login", "zhangsan", server.loginUrl());
            jstx("GetSelf");
            jstx("GetConnectState");
            jstx("GetContactUser");
            ask("net_SearchUser", "cb_search", "sun");
            ask("net_AddUserToContact", "cb_add", "1_5");
            ask("net_AddFriend", "cb_friend", "1_4", "我是张三");
            jstx("LogOut");
            ask("net_Login", "cb_login2", "zhaoliu", server.loginUrl());
            jstx("GetVerifyList");
            ask("net_AcceptFriend", "cb_accept", "1_1");
            jstx("LogOut");
            ask("net_Login", "cb_login3", "zhangsan", server.loginUrl());
            jstx("GetContactUser");
            jstx("GetSessionList");
            jstx("GetContactGroup");
            ask("net_CreateGroup", "cb_group", new JSONArray().put("1_2").put("1_3"));
            ask("net_ModifyGroupName", "cb_rename", "2_1", "家长群");
            ask("net_AddUserToGroup", "cb_member", "2_1", new JSONArray().put("1_5"));
            ask("net_OpenSession", "cb_open1", "1_2", 20);
            ask("SendTextMessage", "cb_text1", "1_2", "李老师好，明天家长会几点开始？");
            // The ack shows up as a MessageUpdated script with status 3. The main looper is idled
            // until one appears, and the test fails after ten seconds.
            AppHarness.idleUntil("the ack", () -> page.obtainWebview().scripts.stream()
                    .anyMatch(script -> script.startsWith("jstx_unreq.MessageUpdated(") && script.contains("\"status\":3")));
            printScripts();
            jstx("LogOut");
            ask("net_Login", "cb_login4", "lisi", server.loginUrl());
            jstx("GetSessionList");
            jstx("GetTotalUnreadCount");
            ask("net_OpenSession", "cb_open2", "1_1", 20);
            ask("SendTextMessage", "cb_text2", "1_1", "下午三点，在三年级二班教室。");
            jstx("LogOut");
            ask("net_Login", "cb_login5", "zhangsan", server.loginUrl());
            jstx("GetSessionList");
            ask("net_OpenSession", "cb_open3", "1_2", 20);

            File photo = new File(Environment.getExternalStorageDirectory(), "class-photo.jpg");
            Files.write(photo.toPath(), new byte[] {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9});
            ask("SendImageMessage", "cb_image", "1_2", "file://" + photo.getPath());
            AppHarness.connectMicrophone();
            ask("StartVoice", "cb_voice", "1_2");
            // The microphone source sleeps sizeInBytes/16 ms per read (16 bytes per ms at 8 kHz
            // 16-bit), so a 3200-byte read takes 200 ms; this sleep lets about 1.5 s of audio
            // record.
            Thread.sleep(1500);
            ask("file_EndVoice", "cb_endvoice", 0);
            // Robolectric starts no services itself, so the intents queued by the sends are handed
            // to FileDownService or LoadAudioService here.
            AppHarness.runStartedServices();
            AppHarness.idleUntil("both sent", () -> page.obtainWebview().scripts.stream()
                    .filter(script -> script.startsWith("jstx_unreq.MessageUpdated(") && script.contains("\"status\":3")).count() >= 4);
            printScripts();
            jstx("LogOut");
            ask("net_Login", "cb_login6", "lisi", server.loginUrl());
            ask("net_OpenSession", "cb_open4", "1_1", 3);
            AppHarness.idleUntil("both downloaded", () -> {
                // Services run on each pass because opening the session can queue download intents
                // at any point while waiting.
                AppHarness.runStartedServices();
                return page.obtainWebview().scripts.stream().filter(script -> script.startsWith("jstx_unreq.MessageUpdated(")
                        && script.contains("messagePics")).count() >= 2;
            });
            printScripts();
            ask("net_OpenSession", "cb_open5", "1_1", 3);
        } finally {
            Thread.sleep(500); // downloads that the last page view started end before the servers stop
            IMLoginManager.instance().logOut();
            server.stop();
        }
    }

    private void jstx(String action, Object... args) throws Exception {
        // For example, jstx("GetSelf") sends "[]", and a nested JSONArray argument stays a nested
        // array.
        call("jstx", action, new JSONArray(Arrays.asList(args)).toString());
    }

    /** Calls a jstx action whose answer comes to the callback named first, and waits for it. */
    private void ask(String action, Object... args) throws Exception {
        jstx(action, args);
        // Callback ids must be unique within the run, because callback() returns the first
        // matching bridge.callback script.
        AppHarness.awaitCallback(page, (String) args[0]);
        printScripts();
    }

    private void call(String feature, String action, String args) throws Exception {
        System.out.println("page -> " + feature + "." + action + " " + args);
        // exec's return is the synchronous answer. Asynchronous answers arrive later as scripts.
        System.out.println("  returns: " + page.exec(feature, action, args));
        printScripts();
    }

    private void printScripts() {
        List<String> scripts = page.obtainWebview().scripts;
        // With printed at 5 and 8 scripts, this prints indices 5 to 7 and leaves printed at 8.
        for (; printed < scripts.size(); printed++) {
            System.out.println("  page receives: " + scripts.get(printed));
        }
    }
}
