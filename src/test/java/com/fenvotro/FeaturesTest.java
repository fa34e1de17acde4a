/*
 * Checks bridge features of PandoraEntryStart that need no login: RunTimeExternal OpenFile
 * launching a viewer, math add starting VideoPlayActivity, and jstx SendCloseKey reaching each
 * registered page. A fresh page is set up before each test. Answers sent back to a page are read
 * from the script list its web view records, newest last. The tests call NullFunction on a page
 * before SendCloseKey, and the last test checks that a destroyed page is released and no longer
 * blocks delivery.
 */
package com.fenvotro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.MediaController;
import android.widget.VideoView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FeaturesTest {
    private PandoraEntryStart page;

    @Before
    public void openPage() {
        page = Robolectric.buildActivity(PandoraEntryStart.class).setup().get();
    }

    private String lastScript(PandoraEntryStart target) {
        // This throws if the page has been sent no script yet, so callers use it only after an
        // action that answers the page.
        List<String> scripts = target.obtainWebview().scripts;
        return scripts.get(scripts.size() - 1);
    }

    @Test
    public void openFileViewsAnExistingFileInTheGivenApp() throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), "report.pdf");
        assertTrue(file.createNewFile());
        // The arguments are the callback id, the file path, the target package and the target
        // activity class, in that order.
        JSONArray args = new JSONArray().put("cb1").put(file.getPath()).put("com.example.reader").put("com.example.reader.Main");

        // OpenFile returns null at once. Its result arrives as a callback script, which is checked
        // below.
        assertNull(page.exec("RunTimeExternal", "OpenFile", args.toString()));

        Intent intent = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.fromFile(file), intent.getData());
        assertEquals("com.example.reader.Main", intent.getComponent().getClassName());
        assertEquals("com.example.reader", intent.getComponent().getPackageName());
        String script = lastScript(page);
        // Status 1 marks success. The callback also echoes the three arguments after the callback
        // id as a JSON array.
        assertTrue(script, script.contains("\"cb1\"") && script.contains("\"status\":1"));
        assertTrue(script, script.contains(new JSONArray().put(file.getPath()).put("com.example.reader").put("com.example.reader.Main").toString()));
    }

    @Test
    public void openFileAnswersErrorForAMissingFile() throws Exception {
        // When no file exists at the path, status 9 is answered and no activity starts.
        JSONArray args = new JSONArray().put("cb2").put("/no/such/file.pdf").put("com.example.reader").put("com.example.reader.Main");
        page.exec("RunTimeExternal", "OpenFile", args.toString());
        assertNull(shadowOf(page).getNextStartedActivity());
        assertTrue(lastScript(page).contains("\"status\":9"));
    }

    @Test
    public void mathAddPlaysTheUrlAndATouchShowsTheController() throws Exception {
        String url = "http://127.0.0.1:8080/media/lesson.mp4";
        // Wrapping the raw answer in brackets and parsing it as an array unquotes it, so the
        // answer must be a single JSON string holding the URL.
        assertEquals(url, new JSONArray("[" + page.exec("math", "add", new JSONArray().put(url).toString()) + "]").getString(0));

        Intent intent = shadowOf(page).getNextStartedActivity();
        // The player is built from the intent math add fired, and it must load the same URI and be
        // in the START state.
        VideoPlayActivity player = Robolectric.buildActivity(VideoPlayActivity.class, intent).setup().get();
        VideoView video = player.findViewById(R.id.videoPlayer);
        assertEquals(url, shadowOf(video).getVideoURIString());
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());

        // The controller is read from the VideoView's private field because the view offers no
        // getter for it, and a single ACTION_DOWN must make it show.
        MediaController controller = ReflectionHelpers.getField(video, "mMediaController");
        long now = SystemClock.uptimeMillis();
        video.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertTrue(controller.isShowing());
    }

    @Test
    public void sendCloseKeyReachesEveryRegisteredPage() throws Exception {
        PandoraEntryStart other = Robolectric.buildActivity(PandoraEntryStart.class).setup().get();
        // Both pages call NullFunction before the close key is sent.
        assertEquals("[\"true\"]", page.exec("jstx", "NullFunction", "[]"));
        other.exec("jstx", "NullFunction", "[]");

        // The sender gets back an empty JSON string, while every page called so far, the sender
        // included, receives NeedClose with the key.
        assertEquals("\"\"", page.exec("jstx", "SendCloseKey", "[\"chat-5\"]"));

        assertEquals("jstx_unreq.NeedClose(\"chat-5\")", lastScript(page));
        assertEquals("jstx_unreq.NeedClose(\"chat-5\")", lastScript(other));
    }

    @Test
    public void aClosedPageIsLetGo() throws Exception {
        ActivityController<PandoraEntryStart> closed = Robolectric.buildActivity(PandoraEntryStart.class).setup();
        closed.get().exec("jstx", "NullFunction", "[]");
        // Once the controller is nulled only this weak reference remains, so the page can be
        // collected only if nothing else still holds it.
        WeakReference<PandoraEntryStart> ref = new WeakReference<PandoraEntryStart>(closed.get());
        closed.pause().stop().destroy();
        closed = null;
        // This allows up to 100 rounds of gc with 20 ms pauses, about 2 seconds, because a single
        // System.gc call need not collect.
        for (int i = 0; i < 100 && ref.get() != null; i++) {
            System.gc();
            Thread.sleep(20);
        }
        assertNull(ref.get());
        // SendCloseKey still reaches the live page after the other page was collected.
        page.exec("jstx", "NullFunction", "[]");
        page.exec("jstx", "SendCloseKey", "[\"chat-6\"]");
        assertEquals("jstx_unreq.NeedClose(\"chat-6\")", lastScript(page));
    }
}
