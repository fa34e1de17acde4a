package com.fenvotro;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import com.brivazo.tt.imservice.service.FileDownService;
import com.brivazo.tt.imservice.service.IMService;
import com.brivazo.tt.imservice.service.LoadAudioService;

import de.greenrobot.event.EventBus;

import imserver.ImServer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays Android's and the page's parts for the tests and the start: binds IMService, opens the web app,
 * calls features as page script would and waits for what the page receives.
 */
public class AppHarness {
    private static int callbacks = 0;

    public static ImServer startServer() throws IOException {
        return ImServer.start(Paths.get("stubs/imserver/users.txt"));
    }

    /** The servers again on the ports of a stopped one, as after a restart. */
    public static ImServer restartServer(ImServer stopped) throws IOException {
        return new ImServer(Files.readAllLines(Paths.get("stubs/imserver/users.txt")), stopped.httpPort(), stopped.messagePort());
    }

    /** Creates IMService for the binding that the app asks for. */
    public static void bindIMService() {
        Application app = RuntimeEnvironment.getApplication();
        IBinder binder = Robolectric.setupService(IMService.class).onBind(new Intent(app, IMService.class));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, IMService.class), binder);
    }

    /**
     * A new EventBus for each test: Robolectric drops the main looper's queue between tests, and a dropped
     * delivery would leave the old bus waiting for it forever. The app's parts register on it as they start.
     */
    public static PandoraEntryStart openApp() {
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        bindIMService();
        return Robolectric.buildActivity(PandoraEntryStart.class).setup().get();
    }

    public static String call(PandoraEntryStart page, String action, Object... args) throws JSONException {
        return page.exec("jstx", action, new JSONArray(Arrays.asList(args)).toString());
    }

    /** Plays Android's part for the services that the app started. */
    public static void runStartedServices() {
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(FileDownService.class.getName())) {
                Robolectric.buildIntentService(FileDownService.class, intent).create().handleIntent();
            } else if (intent.getComponent().getClassName().equals(LoadAudioService.class.getName())) {
                Robolectric.buildIntentService(LoadAudioService.class, intent).create().handleIntent();
            }
        }
    }

    /** The microphone: silent 8 kHz 16-bit samples, as fast as a microphone gives them. */
    public static void connectMicrophone() {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                try {
                    Thread.sleep(sizeInBytes / 16);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return sizeInBytes;
            }
        });
    }

    /** Calls an action whose answer comes to a callback (a new id goes first in args), and waits for it. */
    public static JSONObject ask(PandoraEntryStart page, String action, Object... args) throws Exception {
        String callbackId = "cb" + ++callbacks;
        Object[] all = new Object[args.length + 1];
        all[0] = callbackId;
        System.arraycopy(args, 0, all, 1, args.length);
        call(page, action, all);
        return awaitCallback(page, callbackId);
    }

    /** The ids of a list of users. */
    public static List<String> ids(JSONArray users) throws JSONException {
        List<String> ids = new ArrayList<String>();
        for (int i = 0; i < users.length(); i++) {
            ids.add(users.getJSONObject(i).getString("id"));
        }
        return ids;
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    public static void idleUntil(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }

    public static void awaitScript(PandoraEntryStart page, String script) throws InterruptedException {
        idleUntil(script, () -> page.obtainWebview().scripts.contains(script));
    }

    /** The {status, message} that the page's callback got, or null. */
    public static JSONObject callback(PandoraEntryStart page, String callbackId) {
        String prefix = "bridge.callback(" + JSONObject.quote(callbackId) + ", ";
        List<String> scripts = page.obtainWebview().scripts;
        for (String script : scripts) {
            if (script.startsWith(prefix)) {
                try {
                    return new JSONObject(script.substring(prefix.length(), script.length() - 1));
                } catch (JSONException e) {
                    throw new IllegalStateException(script, e);
                }
            }
        }
        return null;
    }

    public static JSONObject awaitCallback(PandoraEntryStart page, String callbackId) throws InterruptedException {
        idleUntil("callback " + callbackId, () -> callback(page, callbackId) != null);
        return callback(page, callbackId);
    }
}
