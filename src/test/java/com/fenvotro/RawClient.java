/*
 * Connects to the message server's port and starts a daemon thread that files each incoming JSON
 * line as an answer if it has seq, else as a push. It then logs in with the shared password and
 * asserts code 0.
 */
package com.fenvotro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import imserver.ImServer;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A second user in the tests: a plain client of the stand-in message server's protocol, logged in.
 */
public class RawClient implements Closeable {
    private final Socket socket;
    private final Writer writer;
    private final BlockingQueue<JSONObject> answers = new LinkedBlockingQueue<JSONObject>();
    private final BlockingQueue<JSONObject> pushes = new LinkedBlockingQueue<JSONObject>();
    /**
     * Numbers requests from 1. request takes the next queued answer without matching its seq, so
     * requests must be made one at a time.
     */
    private int seq = 0;

    public RawClient(ImServer server, String name) throws Exception {
        socket = new Socket("127.0.0.1", server.messagePort());
        writer = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
                // Ends silently when the socket closes or a line is not JSON. The daemon flag
                // keeps this thread from holding the JVM open.
                for (String line; (line = in.readLine()) != null; ) {
                    JSONObject message = new JSONObject(line);
                    (message.has("seq") ? answers : pushes).add(message);
                }
            } catch (IOException | JSONException e) {
                // closed
            }
        });
        reader.setDaemon(true);
        reader.start();
        assertEquals(0, request(new JSONObject().put("cmd", "login").put("name", name).put("password", "fenvotro")).getInt("code"));
    }

    public JSONObject request(JSONObject request) throws Exception {
        writer.write(request.put("seq", ++seq).toString() + "\n");
        writer.flush();
        JSONObject answer = answers.poll(5, TimeUnit.SECONDS);
        assertNotNull("answer to " + request, answer);
        return answer;
    }

    public JSONObject awaitPush(String type) throws Exception {
        // Pushes of other types are taken off the queue and dropped while searching. Each poll
        // waits up to 5 s, so the whole wait can be longer.
        for (JSONObject push; (push = pushes.poll(5, TimeUnit.SECONDS)) != null; ) {
            if (push.getString("push").equals(type)) {
                return push;
            }
        }
        throw new AssertionError("no push " + type);
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }
}
