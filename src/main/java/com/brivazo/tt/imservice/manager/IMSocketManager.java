package com.brivazo.tt.imservice.manager;

import com.brivazo.tt.utils.Logger;

import de.greenrobot.event.EventBus;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The connection to the message server: one JSON object a line each way. A request carries a "seq"
 * that its answer repeats; a line without one is a push. Network work runs on one background thread.
 */
public class IMSocketManager {
    private static IMSocketManager inst = new IMSocketManager();
    private Logger logger = Logger.getLogger(IMSocketManager.class);

    public static final int REQUEST_TIMEOUT_MS = 5000;
    private static final int CONNECT_TIMEOUT_MS = 3000;

    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    private final AtomicInteger seq = new AtomicInteger();
    private final Map<Integer, Callback> pending = new ConcurrentHashMap<Integer, Callback>();
    private Socket socket;
    private Writer writer;

    /** Gets the server's answer to a request, or no answer in time. */
    public interface Callback {
        void onAnswer(JSONObject answer) throws JSONException;

        void onTimeout();
    }

    public static IMSocketManager instance() {
        return inst;
    }

    /** A request: its command and then name, value pairs. */
    public static JSONObject command(String cmd, Object... nameValues) {
        JSONObject request = new JSONObject();
        try {
            request.put("cmd", cmd);
            for (int i = 0; i < nameValues.length; i += 2) {
                request.put((String) nameValues[i], nameValues[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return request;
    }

    /** Handles the answer of a request that the server carried out. */
    public interface AnswerHandler {
        void handle(JSONObject answer) throws JSONException;
    }

    /**
     * Sends a request whose outcome is an event: okEvent once onOk (if any) has handled an answer with
     * code 0, failedEvent for any other code, timeoutEvent when no answer comes in time.
     */
    public void request(JSONObject request, final Object okEvent, final Object failedEvent, final Object timeoutEvent, final AnswerHandler onOk) {
        request(request, new Callback() {
            @Override
            public void onAnswer(JSONObject answer) throws JSONException {
                if (answer.getInt("code") != 0) {
                    EventBus.getDefault().post(failedEvent);
                    return;
                }
                if (onOk != null) {
                    onOk.handle(answer);
                }
                EventBus.getDefault().post(okEvent);
            }

            @Override
            public void onTimeout() {
                EventBus.getDefault().post(timeoutEvent);
            }
        });
    }

    /** Runs network work on the connection's thread, in order. */
    public void execute(Runnable task) {
        executor.execute(task);
    }

    public void schedule(Runnable task, long delayMs) {
        executor.schedule(task, delayMs, TimeUnit.MILLISECONDS);
    }

    /** Connects to the message server, closing any earlier connection; false when it cannot be reached. */
    public boolean connect(String host, int port) {
        close();
        Socket connection = new Socket();
        try {
            connection.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
            synchronized (this) {
                socket = connection;
                writer = new OutputStreamWriter(connection.getOutputStream(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            logger.e("connect to %s:%d failed: %s", host, port, e);
            return false;
        }
        Thread reader = new Thread(() -> read(connection), "im-socket");
        reader.setDaemon(true);
        reader.start();
        return true;
    }

    public synchronized boolean isConnected() {
        return socket != null;
    }

    /** Sends a request; its callback, if any, gets the answer, or onTimeout when none comes in time. */
    public void request(JSONObject request, Callback callback) {
        int number = seq.incrementAndGet();
        try {
            request.put("seq", number);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        if (callback == null) {
            executor.execute(() -> write(request));
            return;
        }
        pending.put(number, callback);
        executor.execute(() -> write(request));
        executor.schedule(() -> {
            Callback waiting = pending.remove(number);
            if (waiting != null) {
                waiting.onTimeout();
            }
        }, REQUEST_TIMEOUT_MS, TimeUnit.MILLISECONDS);
    }

    /** On logout: the pending requests get neither answer nor timeout. */
    public void dropPending() {
        pending.clear();
    }

    private void write(JSONObject message) {
        try {
            synchronized (this) {
                if (writer == null) {
                    return;
                }
                writer.write(message.toString() + "\n");
                writer.flush();
            }
        } catch (IOException e) {
            logger.e("send failed: %s", e);
        }
    }

    /** Closes the connection on purpose: no disconnection is reported; pending requests still get their answer or timeout. */
    public synchronized void close() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                logger.e("close failed: %s", e);
            }
            socket = null;
            writer = null;
        }
    }

    private void read(Socket connection) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                JSONObject message = new JSONObject(line);
                if (message.has("seq")) {
                    Callback callback = pending.remove(message.getInt("seq"));
                    if (callback != null) {
                        callback.onAnswer(message);
                    }
                } else {
                    onPush(message);
                }
            }
        } catch (IOException | JSONException e) {
            logger.d("connection ends: %s", e);
        }
        synchronized (this) {
            if (socket != connection) {
                return;
            }
            socket = null;
            writer = null;
        }
        IMLoginManager.instance().onDisconnected();
    }

    private void onPush(JSONObject push) throws JSONException {
        logger.d("push: %s", push);
        switch (push.getString("push")) {
            case "verify":
                IMContactManager.instance().onVerifyPush(push);
                break;
            case "accepted":
                IMContactManager.instance().onAcceptedPush(push);
                break;
            case "group":
                IMGroupManager.instance().onGroupPush(push);
                break;
            case "msg":
                IMMessageManager.instance().onReceive(push.getJSONObject("msg"));
                break;
            default:
                break;
        }
    }
}
