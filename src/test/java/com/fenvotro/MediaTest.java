/*
 * Robolectric tests of image and voice messages between the app's logged-in user zhangsan (user 1)
 * and lisi, a second user who speaks the raw message protocol through RawClient. Each test drives
 * the page through ask or call. It then checks what lisi's socket receives, the bytes that fetch
 * returns for an uploaded file id, and the files and jstx_unreq scripts the app produces on
 * external storage. Incoming media are produced by lisi sending a message back to user 1. The
 * app's download is then awaited as a MessageUpdated push naming messagePics.
 */
package com.fenvotro;

import static com.fenvotro.AppHarness.awaitCallback;
import static com.fenvotro.AppHarness.call;
import static com.fenvotro.AppHarness.idleUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import com.brivazo.tt.DB.sp.SystemConfigSp;

import io.dcloud.util.JSUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class MediaTest extends ImTestBase {
    private RawClient lisi;

    /**
     * Runs before each test in this order: the app user logs in and opens session 1_2, and only
     * then lisi logs in, so messages from the app find him online and are pushed to him.
     */
    @Before
    public void logIn() throws Exception {
        login("zhangsan");
        ask("net_OpenSession", "1_2", 20);
        lisi = new RawClient(server, "lisi");
        AppHarness.connectMicrophone();
    }

    @After
    public void closeLisi() throws Exception {
        lisi.close();
    }

    /** Waits for a MessageUpdated push that holds the text given. */
    private void awaitUpdate(String part) throws Exception {
        // Each poll calls runStartedServices before checking received, so whatever that call runs
        // between polls can produce the awaited push.
        idleUntil("MessageUpdated with " + part, () -> {
            AppHarness.runStartedServices();
            return received("jstx_unreq.MessageUpdated(", part);
        });
    }

    @Test
    public void imageMessagesAreUploadedSentAndDownloaded() throws Exception {
        File image = new File(Environment.getExternalStorageDirectory(), "运动会 0420.jpg");
        byte[] bytes = {(byte) 0xFF, (byte) 0xD8, 13, 10, 45, 45, 0, 1, 2, (byte) 0xFF, (byte) 0xD9};
        Files.write(image.toPath(), bytes);

        JSONObject sent = ask("SendImageMessage", "1_2", "file://" + image.getPath()).getJSONArray("message").getJSONObject(0);
        assertEquals(3, sent.getInt("type"));
        assertEquals(image.getPath(), sent.getString("text"));
        JSONObject got = lisi.awaitPush("msg").getJSONObject("msg");
        assertEquals(3, got.getInt("msgType"));
        // The push's content is the uploaded file's id, so fetching it must return exactly the
        // bytes written.
        assertArrayEquals(bytes, fetch(got.getString("content")));

        // lisi sends the same message back to user 1, keeping msgType 3 and the file id as
        // content, so the app receives an image it has to download. created is replaced with the
        // test's now.
        lisi.request(new JSONObject(got.toString()).put("cmd", "sendmsg").put("to", 1).put("created", now));
        awaitUpdate("messagePics");
        // The download is saved under Android/data/com.fenvotro/messagePics, named by the file id
        // itself.
        File downloaded = new File(Environment.getExternalStorageDirectory(), "Android/data/com.fenvotro/messagePics/" + got.getString("content"));
        assertArrayEquals(bytes, Files.readAllBytes(downloaded.toPath()));
        String newest = ask("net_OpenSession", "1_2", 1).getJSONArray("message").getJSONObject(0).getString("text");
        assertEquals(downloaded.getPath(), newest);

        // A path that does not exist fails in the answer itself, with ERROR status and the failure
        // message.
        JSONObject failed = ask("SendImageMessage", "1_2", "/no/such/photo.jpg");
        assertEquals(JSUtil.ERROR, failed.getInt("status"));
        assertEquals("发送失败", failed.getString("message"));
    }

    @Test
    public void aFailedDownloadSavesNothingAndIsTriedAgain() throws Exception {
        byte[] bytes = {1, 2, 3, 4, 5, 6, 7, 8};
        File saved = new File(Environment.getExternalStorageDirectory(), "Android/data/com.fenvotro/messagePics/7_photo.jpg");
        AtomicInteger answered = new AtomicInteger();
        try (ServerSocket files = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            Thread fileServer = new Thread(() -> { // a 404, then an answer cut off once the file is begun, then the file
                for (int n = 1; ; n++) {
                    try (Socket client = files.accept()) {
                        BufferedReader request = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.US_ASCII));
                        // Drops the request line and headers up to the blank line that ends them.
                        // The path is not read, so every request gets the next answer in the
                        // sequence.
                        while (!request.readLine().isEmpty()) {
                            continue;
                        }
                        // Answer 1 is a 404 with a 9-byte body. Later answers send the 8 file
                        // bytes, but answer 2 writes only 3 of them while its Content-Length still
                        // says 8, so the client sees the body end early.
                        byte[] body = n == 1 ? "not found".getBytes(StandardCharsets.US_ASCII) : bytes;
                        OutputStream out = client.getOutputStream();
                        out.write(("HTTP/1.1 " + (n == 1 ? "404 Not Found" : "200 OK") + "\r\nContent-Length: " + body.length
                                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                        out.write(body, 0, n == 2 ? 3 : body.length);
                        out.flush();
                        // Only on answer 2, the connection stays open until the partial file
                        // appears or 5000 ms pass, so the app has started writing the file before
                        // the connection drops.
                        for (long end = System.currentTimeMillis() + 5000; n == 2 && !saved.exists() && System.currentTimeMillis() < end; ) {
                            Thread.yield();
                        }
                    } catch (IOException e) {
                        return;
                    }
                    // Set only after the socket closes, so a wait for answer n also means that
                    // answer is complete.
                    answered.set(n);
                }
            });
            fileServer.start();
            // Download URLs now lead to this local server instead of the one the login gave.
            SystemConfigSp.instance().setStrConfig(SystemConfigSp.SysCfgDimension.DFS_DOWNLOAD, "http://127.0.0.1:" + files.getLocalPort() + "/");
            lisi.request(new JSONObject().put("cmd", "sendmsg").put("to", 1).put("peerType", 1).put("msgType", 3).put("content", "7_photo.jpg").put("created", now));
            idleUntil("the 404", () -> {
                AppHarness.runStartedServices();
                return answered.get() == 1;
            });
            // The test expects each reopen of the session to bring one more download attempt: the
            // cut-off answer after the 404, then the full file.
            ask("net_OpenSession", "1_2", 1);
            idleUntil("the cut-off answer and its file removed", () -> {
                AppHarness.runStartedServices();
                return answered.get() == 2 && !saved.exists();
            });
            ask("net_OpenSession", "1_2", 1);
            awaitUpdate("messagePics");
            assertArrayEquals(bytes, Files.readAllBytes(saved.toPath()));
        }
    }

    @Test
    public void voiceMessagesAreRecordedUploadedSentAndDownloaded() throws Exception {
        // The 1300 ms sleep makes the recording longer than one second, and audiolength is then 1,
        // counted in whole seconds.
        assertEquals(JSUtil.OK, ask("StartVoice", "1_2").getInt("status"));
        Thread.sleep(1300);
        JSONObject sent = ask("file_EndVoice", 0).getJSONArray("message").getJSONObject(0);
        assertEquals(2, sent.getInt("type"));
        assertEquals(1, sent.getInt("audiolength"));
        File recording = new File(sent.getString("audiofile"));
        assertTrue(recording.length() > 16000);

        AppHarness.runStartedServices();
        JSONObject got = lisi.awaitPush("msg").getJSONObject("msg");
        // For voice the push's content is itself JSON text: length in seconds, and httpurl holding
        // the uploaded file's id.
        JSONObject content = new JSONObject(got.getString("content"));
        assertEquals(1, content.getInt("length"));
        assertArrayEquals(Files.readAllBytes(recording.toPath()), fetch(content.getString("httpurl")));

        lisi.request(new JSONObject(got.toString()).put("cmd", "sendmsg").put("to", 1).put("created", now));
        awaitUpdate("messagePics");
        JSONObject newest = ask("net_OpenSession", "1_2", 1).getJSONArray("message").getJSONObject(0);
        assertTrue(newest.getString("audiofile").endsWith("messagePics/" + content.getString("httpurl")));
        assertEquals(1, newest.getInt("audiolength"));
    }

    @Test
    public void shortOrDiscardedRecordingsAreNotSent() throws Exception {
        ask("StartVoice", "1_2");
        JSONObject tooShort = ask("file_EndVoice", 0);
        assertEquals(JSUtil.ERROR, tooShort.getInt("status"));
        assertEquals("时间太短了", tooShort.getString("message"));

        ask("StartVoice", "1_2");
        Thread.sleep(1100);
        // With 1 as its argument file_EndVoice discards an 1100 ms recording: the voice folder
        // stays empty and no callback for cb_discard is found.
        call(page, "file_EndVoice", "cb_discard", 1);
        File voice = new File(Environment.getExternalStorageDirectory(), "Android/data/com.fenvotro/voice");
        assertEquals(0, voice.list().length);
        assertNull(AppHarness.callback(page, "cb_discard"));
    }

    @Test
    public void playAudioAnswersWhenPlayed() throws Exception {
        // ShadowMediaPlayer needs media info for a data source. This provider gives every source a
        // 400 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(400, 0));
        File audio = new File(Environment.getExternalStorageDirectory(), "a.wav");
        Files.write(audio.toPath(), new byte[] {1});
        call(page, "PlayAudio", "cb_play", audio.getPath());
        // Idling the main looper for a second runs the 400 ms playback to its end, after which
        // cb_play must hold the success message.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("播放成功", awaitCallback(page, "cb_play").getString("message"));

        assertEquals("failed", ask("PlayAudio", "").getString("message"));
        assertEquals("failed", ask("PlayAudio", "/no/such.wav").getString("message"));
    }
}
