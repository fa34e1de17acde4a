/*
 * Robolectric checks of the app's start-up paths: the application's onCreate removing the app
 * folder on external storage, StartActivity handing over to PandoraEntryStart and finishing, the
 * page answering exec calls, the LaunchApplicationActivity layout and SpeekerToast. Each test
 * builds its own activity, so the tests share nothing beyond the Robolectric environment.
 */
package com.fenvotro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.brivazo.tt.ui.widget.SpeekerToast;

import elnoRa.LaunchApplicationActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void appStartDeletesTheExternalDataFolder() throws Exception {
        File data = new File(Environment.getExternalStorageDirectory(), "Android/data/com.fenvotro");
        File file = new File(data, "messagePics/a.jpg");
        // The file is created inside a new subdirectory, so the check below shows onCreate removes
        // a non-empty folder tree and not only an empty folder.
        assertTrue(file.getParentFile().mkdirs() && file.createNewFile());

        RuntimeEnvironment.getApplication().onCreate();

        assertFalse(data.exists());
        // The second onCreate runs with the folder already gone, which shows start-up tolerates a
        // missing folder.
        RuntimeEnvironment.getApplication().onCreate();
        assertFalse(data.exists());
    }

    @Test
    public void startActivityOpensTheWebAppAndFinishes() throws Exception {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        // This is the intent StartActivity fired during setup, and it is reused to build the page
        // so the page starts exactly as StartActivity asked.
        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(PandoraEntryStart.class.getName(), next.getComponent().getClassName());
        assertTrue(start.isFinishing());

        PandoraEntryStart page = Robolectric.buildActivity(PandoraEntryStart.class, next).setup().get();
        ViewGroup content = page.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof WebView);
        // exec takes a service name, an action and a JSON-array string of arguments, and returns
        // its answer as a string; for NullFunction the answer is a one-element array holding the
        // string true.
        assertEquals("[\"true\"]", page.exec("jstx", "NullFunction", "[]"));
        // math add is given a video URL, and its answer echoes that URL.
        assertTrue(page.exec("math", "add", "[\"http://127.0.0.1/v.mp4\"]").contains("v.mp4"));
        // An action the service does not know yields null rather than an error string.
        assertEquals(null, page.exec("RunTimeExternal", "Unknown", "[]"));
    }

    @Test
    public void launchApplicationActivityShowsItsLayout() {
        LaunchApplicationActivity activity = Robolectric.buildActivity(LaunchApplicationActivity.class).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertEquals(1, content.getChildCount());
        assertTrue(content.getChildAt(0) instanceof FrameLayout);
    }

    @Test
    public void speekerToastShowsItsText() {
        // The activity is only built and not set up, because the toast needs nothing more than a
        // Context.
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).get();
        SpeekerToast.show(activity, "对方已挂断", Toast.LENGTH_LONG);
        assertEquals("对方已挂断", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
    }
}
