/*
 * Handles message sending, voice recording and playback, and incoming messages for all sessions.
 * The low four bits of a message type give its kind, and a group session adds 16. Text is stored
 * and sent at once. An image is uploaded on the socket manager's executor first, then stored and
 * sent with the returned file id. A voice message is recorded to a WAV file by a thread that runs
 * until endVoiceMessage stops it. It is then stored and handed to LoadAudioService, and sent when
 * onEvent sees AUDIO_UPLOAD_SUCCESS. Every send ends in acked, which sets the status, updates the
 * database and posts an event. onReceive stores incoming messages, updates their session and the
 * unread count, and posts them.
 */
package com.brivazo.tt.imservice.manager;

import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Environment;

import com.brivazo.tt.DB.DBInterface;
import com.brivazo.tt.DB.entity.MessageEntity;
import com.brivazo.tt.DB.entity.SessionEntity;
import com.brivazo.tt.DB.sp.SystemConfigSp;
import com.brivazo.tt.imservice.entity.AudioMessage;
import com.brivazo.tt.imservice.event.AudioEvent;
import com.brivazo.tt.imservice.event.MessageEvent;
import com.brivazo.tt.imservice.event.PriorityEvent;
import com.brivazo.tt.imservice.service.FileDownService;
import com.brivazo.tt.imservice.service.LoadAudioService;
import com.brivazo.tt.protobuf.helper.EntityChangeEngine;
import com.brivazo.tt.utils.Logger;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends, receives and keeps messages. Types: 1 text, 2 audio, 3 image, and 17, 18, 19 in a group.
 */
public class IMMessageManager {
    private static IMMessageManager inst = new IMMessageManager();
    private Logger logger = Logger.getLogger(IMMessageManager.class);
    /**
     * At 16-bit mono this is 16000 bytes per second, the figure used both for the length in
     * seconds and for the WAV header.
     */
    private static final int SAMPLE_RATE = 8000;

    /**
     * The recording thread keeps reading only while this field still holds its own recorder.
     * endVoiceMessage sets it to null to stop the thread.
     */
    private volatile AudioRecord audioRecord;
    /**
     * Written by the recording thread, and read in endVoiceMessage only after join, when it is
     * final.
     */
    private volatile int recordedBytes;
    private Thread recordThread;
    private File recordFile;
    private String recordSessionKey;

    /**
     * Status values stored on a message: sending until acked sets success or failure.
     */
    public static final int MSG_SENDING = 1;
    public static final int MSG_FAILURE = 2;
    public static final int MSG_SUCCESS = 3;
    /** A message that comes over 500 s after its session's previous one is preceded by a time item. */
    public static final int TIME_GAP = 500;

    public static IMMessageManager instance() {
        return inst;
    }

    private static int now() {
        // Seconds since the epoch, the unit of created, updated and TIME_GAP.
        return (int) (System.currentTimeMillis() / 1000);
    }

    /** The text that the session list shows for a message. */
    private static String summary(MessageEntity message) {
        // Masking with 15 keeps the base kind. Group audio, type 18, masks to 2 and gets the same
        // placeholder as type 2.
        switch (message.getMsgType() & 15) {
            case 2:
                return "[语音]";
            case 3:
                return "[图片]";
            default:
                return message.getContent();
        }
    }

    /** Fills a new message of mine to a session. */
    private static <T extends MessageEntity> T newMessage(T message, String sessionKey, int msgType, String content) {
        // parts[0] is used as the session type and parts[1] as the session id. Integer.parseInt
        // throws NumberFormatException if either is not a number.
        String[] parts = EntityChangeEngine.spiltSessionKey(sessionKey);
        message.setFromId(IMLoginManager.instance().getLoginId());
        message.setSessionKey(sessionKey);
        message.setSessionType(Integer.parseInt(parts[0]));
        message.setSessionID(Integer.parseInt(parts[1]));
        message.setCreated(now());
        message.setUpdated(message.getCreated());
        message.setStatus(MSG_SENDING);
        // Example: a text (1) to a session of type 2 is stored as 17, and an image (3) as 19.
        message.setMsgType(message.getSessionType() == 2 ? msgType + 16 : msgType);
        message.setContent(content);
        return message;
    }

    /** Stores a message of mine in its session: SENDING_MESSAGE. */
    private static void store(MessageEntity message) {
        // Saved before the session is updated and SENDING_MESSAGE is posted, so subscribers can
        // find it in the database.
        DBInterface.instance().insertMessage(message);
        IMSessionManager.instance().onMessage(message, summary(message));
        EventBus.getDefault().post(new MessageEvent(MessageEvent.Event.SENDING_MESSAGE, message));
    }

    public void sendTextMessage(String sessionKey, String text) {
        MessageEntity message = newMessage(new MessageEntity(), sessionKey, 1, text);
        store(message);
        // For type 1, resendMessage transmits the content unchanged.
        resendMessage(message);
    }

    /**
     * Uploads the image, then stores it (its local path) and sends it with the file server's id; one that
     * cannot be uploaded is stored as failed.
     */
    public void sendImageMessage(String sessionKey, final String path) {
        // The content starts as the local file path.
        final MessageEntity message = newMessage(new MessageEntity(), sessionKey, 3, path);
        message.setLoadStatus(6);
        // The upload blocks, so it runs as a task on the socket manager's executor.
        IMSocketManager.instance().execute(() -> {
            String fileId = upload(new File(path));
            // An image that cannot be uploaded is still saved and shown in its session, but as
            // failed, without SENDING_MESSAGE and without being sent.
            if (fileId == null) {
                message.setStatus(MSG_FAILURE);
                DBInterface.instance().insertMessage(message);
                IMSessionManager.instance().onMessage(message, summary(message));
                EventBus.getDefault().post(new MessageEvent(MessageEvent.Event.HANDLER_IMAGE_UPLOAD_FAILD, message));
                return;
            }
            // The stored content stays the local path while the server gets the file id.
            // resendMessage relies on that path to upload again.
            store(message);
            transmit(message, fileId);
        });
    }

    /** Posts a file to the file server as the form field "files"; its id, or null when it cannot be uploaded. */
    private String upload(File file) {
        // A missing path or a directory returns null without any request.
        if (!file.isFile()) {
            return null;
        }
        try {
            HttpPost post = new HttpPost(SystemConfigSp.instance().getStrConfig(SystemConfigSp.SysCfgDimension.DFS_UPLOAD));
            post.setEntity(MultipartEntityBuilder.create().setMode(HttpMultipartMode.BROWSER_COMPATIBLE).setCharset(StandardCharsets.UTF_8).addBinaryBody("files", file).build());
            HttpResponse response = new DefaultHttpClient().execute(post);
            // Any status other than 200 counts as a failed upload.
            if (response.getStatusLine().getStatusCode() != 200) {
                return null;
            }
            // Expects a body of the form {"msgObj":[{"fileId":…}]}. A missing key or element
            // throws and yields null.
            return new JSONObject(EntityUtils.toString(response.getEntity(), "utf-8")).getJSONArray("msgObj").getJSONObject(0).getString("fileId");
        } catch (IOException | JSONException | RuntimeException e) {
            logger.e("upload of %s failed: %s", file, e);
            return null;
        }
    }

    /** Records from the microphone (16-bit mono PCM into a WAV file): AUDIO_START. */
    public void startVoiceMessage(String sessionKey) {
        Context context = IMLoginManager.instance().getContext();
        // mkdirs creates any missing parent folders, and an existing folder does no harm.
        File folder = new File(Environment.getExternalStorageDirectory(), "Android/data/" + context.getPackageName() + "/voice");
        folder.mkdirs();
        recordSessionKey = sessionKey;
        // Named by the current time in milliseconds, so recordings do not overwrite one another.
        recordFile = new File(folder, System.currentTimeMillis() + ".wav");
        // The buffer is at least SAMPLE_RATE / 5 = 1600 bytes, which is 0.1 s of audio at 16000
        // bytes per second.
        int bufferSize = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), SAMPLE_RATE / 5);
        final AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        record.startRecording();
        // Set only after startRecording. The thread compares the field against this same instance,
        // and a later recording that replaces it also ends this thread's loop.
        audioRecord = record;
        recordedBytes = 0;
        final File file = recordFile;
        final byte[] buffer = new byte[bufferSize];
        recordThread = new Thread(() -> {
            try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
                // Reserves 44 zero bytes for the header, which is written over once the data size
                // is known.
                out.write(new byte[44]);
                while (audioRecord == record) {
                    // Only a positive count is written, so a negative error code from read is
                    // skipped and the loop keeps trying.
                    int read = record.read(buffer, 0, buffer.length);
                    if (read > 0) {
                        out.write(buffer, 0, read);
                        recordedBytes += read;
                    }
                }
                // Rewinds to the reserved bytes and writes the real header with the final byte
                // count.
                out.seek(0);
                out.write(wavHeader(recordedBytes));
            } catch (IOException e) {
                logger.e("recording failed: %s", e);
            }
        }, "voice-record");
        recordThread.start();
        EventBus.getDefault().post(new MessageEvent(MessageEvent.Event.AUDIO_START, null));
    }

    /**
     * Builds a 44-byte little-endian PCM WAV header: PCM format 1, one channel, 8000 Hz, 16000
     * bytes per second, block align 2, 16 bits. Example: 32000 data bytes give a RIFF size of
     * 32036 and a data size of 32000.
     */
    private static byte[] wavHeader(int dataBytes) {
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + dataBytes).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        header.putInt(16).putShort((short) 1).putShort((short) 1).putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2).putShort((short) 2).putShort((short) 16);
        header.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(dataBytes);
        return header.array();
    }

    /**
     * Stops recording: discard drops it, one under a second is HANDLER_IMAGE_UPLOAD_FAILD, else the audio
     * message is stored and uploaded through LoadAudioService, to be sent once uploaded.
     */
    public void endVoiceMessage(int discard) {
        // A local copy, so this call alone stops the recorder. A null means nothing is recording
        // and the call does nothing.
        AudioRecord record = audioRecord;
        if (record == null) {
            return;
        }
        audioRecord = null;
        try {
            // Waiting for the thread ensures the header is written and recordedBytes is final. An
            // interrupt is re-flagged on the thread rather than lost.
            recordThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // Stop and release happen only after the thread has left its read loop, so no read runs on
        // a released recorder.
        record.stop();
        record.release();
        // Integer division: 24000 bytes give 1 s, and 15999 bytes give 0.
        int seconds = recordedBytes / (SAMPLE_RATE * 2);
        // A nonzero discard deletes the file, and no message is created.
        if (discard != 0) {
            recordFile.delete();
            return;
        }
        AudioMessage message = newMessage(new AudioMessage(), recordSessionKey, 2, audioContent(recordFile.getPath(), seconds));
        message.setAudioPath(recordFile.getPath());
        message.setLoadStatus(3);
        // A recording under a second is deleted and never stored. Only the failure event carries
        // the message.
        if (seconds < 1) {
            recordFile.delete();
            message.setStatus(MSG_FAILURE);
            EventBus.getDefault().post(new MessageEvent(MessageEvent.Event.HANDLER_IMAGE_UPLOAD_FAILD, message));
            return;
        }
        // The class registers itself once, so onEvent receives the upload results. The guard
        // avoids registering the same subscriber twice, which EventBus rejects.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        store(message);
        Context context = IMLoginManager.instance().getContext();
        // The message travels to the upload service as an Intent extra under this key.
        context.startService(new Intent(context, LoadAudioService.class).putExtra("com.brivazo.tt.upload.audio.intent", message));
    }

    /** An audio message's content: where its file is, and its length in seconds. */
    private static String audioContent(String url, int seconds) {
        try {
            // Example: {"httpurl":"/…/voice/123.wav","length":3}.
            return new JSONObject().put("httpurl", url).put("length", seconds).toString();
        } catch (JSONException e) {
            // The checked JSONException is rethrown unchecked.
            throw new IllegalArgumentException(e);
        }
    }

    /** An uploaded recording is sent with the file server's id; one that failed to upload failed to send. */
    public void onEvent(MessageEvent event) throws JSONException {
        // Once registered, this receives every posted MessageEvent, including the ones this class
        // posts itself. Only the two upload events lead to any action.
        MessageEntity message = event.getMessageEntity();
        if (event.getEvent() == MessageEvent.Event.AUDIO_UPLOAD_SUCCESS) {
            // The length is read back from the stored content JSON, and the message's audio path
            // goes out as httpurl.
            transmit(message, audioContent(((AudioMessage) message).getAudioPath(), new JSONObject(message.getContent()).getInt("length")));
        } else if (event.getEvent() == MessageEvent.Event.AUDIO_UPLOAD_FAILD) {
            acked(message, MSG_FAILURE, MessageEvent.Event.ACK_SEND_MESSAGE_FAILURE);
        }
    }

    /** Plays an audio file: AUDIO_STOP_PLAY when it has played. */
    public void playVoice(String audioFile) {
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(audioFile);
            // The player is released when playback completes, and AUDIO_STOP_PLAY is posted after
            // that.
            player.setOnCompletionListener(mediaPlayer -> {
                mediaPlayer.release();
                EventBus.getDefault().post(AudioEvent.AUDIO_STOP_PLAY);
            });
            player.prepare();
            player.start();
        } catch (IOException | RuntimeException e) {
            logger.e("cannot play %s: %s", audioFile, e);
            // A player that fails to load or start is released here instead.
            player.release();
        }
    }

    /** Sends a stored message again; an image or audio message uploads its local file again and sends the new id. */
    public void resendMessage(final MessageEntity messageEntity) {
        final int type = messageEntity.getMsgType() & 15;
        // Every kind other than audio and image is sent with its stored content as it is.
        if (type != 2 && type != 3) {
            transmit(messageEntity, messageEntity.getContent());
            return;
        }
        IMSocketManager.instance().execute(() -> {
            try {
                // An audio message's content is JSON whose httpurl is the local file. An image's
                // content is the path itself.
                JSONObject audio = type == 2 ? new JSONObject(messageEntity.getContent()) : null;
                String fileId = upload(new File(audio == null ? messageEntity.getContent() : audio.getString("httpurl")));
                if (fileId == null) {
                    acked(messageEntity, MSG_FAILURE, MessageEvent.Event.ACK_SEND_MESSAGE_FAILURE);
                } else {
                    // Audio goes out with the new file id as httpurl and the same length. An image
                    // goes out with the bare file id.
                    transmit(messageEntity, audio == null ? fileId : audioContent(fileId, audio.getInt("length")));
                }
            } catch (JSONException e) {
                // Content that is not valid JSON marks the message as failed instead of throwing
                // off the executor.
                acked(messageEntity, MSG_FAILURE, MessageEvent.Event.ACK_SEND_MESSAGE_FAILURE);
            }
        });
    }

    /** Sends a message with that content: the server's ack, a refusal or no answer sets its status. */
    private void transmit(final MessageEntity messageEntity, String content) {
        // created is the message's original time, so a resend keeps its first timestamp.
        JSONObject request = IMSocketManager.command("sendmsg", "to", messageEntity.getSessionID(), "peerType", messageEntity.getSessionType(),
                "msgType", messageEntity.getMsgType(), "content", content, "created", messageEntity.getCreated());
        IMSocketManager.instance().request(request, new IMSocketManager.Callback() {
            @Override
            public void onAnswer(JSONObject answer) throws JSONException {
                boolean ok = answer.getInt("code") == 0;
                acked(messageEntity, ok ? MSG_SUCCESS : MSG_FAILURE, ok ? MessageEvent.Event.ACK_SEND_MESSAGE_OK : MessageEvent.Event.ACK_SEND_MESSAGE_FAILURE);
            }

            @Override
            public void onTimeout() {
                acked(messageEntity, MSG_FAILURE, MessageEvent.Event.ACK_SEND_MESSAGE_TIME_OUT);
            }
        });
    }

    private void acked(MessageEntity message, int status, MessageEvent.Event event) {
        // The status is set, then saved, then posted, so a subscriber reading the database sees
        // the new status.
        message.setStatus(status);
        DBInterface.instance().updateMessage(message);
        EventBus.getDefault().post(new MessageEvent(event, message));
    }

    public MessageEntity findMessageEntifyFromCurSession(String sessionKey, int msgId) {
        return getMessageBySesionKeyAndMsgID(sessionKey, msgId);
    }

    public MessageEntity getMessageBySesionKeyAndMsgID(String sessionKey, int msgId) {
        // Asks for one message at or before msgId. The result is null when the nearest one has a
        // different id, for example when msgId was deleted.
        List<MessageEntity> messages = DBInterface.instance().loadMessages(sessionKey, msgId, 1);
        return messages.isEmpty() || messages.get(0).getMsgId() != msgId ? null : messages.get(0);
    }

    /** Up to count messages of the session at or before that one, newest first. */
    public List<MessageEntity> getHistoryMsg(String sessionKey, int msgId, int created, int count) {
        return DBInterface.instance().loadMessages(sessionKey, msgId, count);
    }

    public List<MessageEntity> getHistoryMsgofPull(String sessionKey, int msgId, int created, int count) {
        return getHistoryMsg(sessionKey, msgId, created, count);
    }

    public void deleteMessagesBySessionKey(String sessionKey) {
        DBInterface.instance().deleteMessages(sessionKey);
    }

    public void updateMessage(MessageEntity messageEntity) {
        DBInterface.instance().updateMessage(messageEntity);
    }

    /** Downloads the file of a received image or audio message through FileDownService. */
    public void downloadFile(MessageEntity messageEntity) {
        Context context = IMLoginManager.instance().getContext();
        context.startService(new Intent(context, FileDownService.class).putExtra("com.brivazo.tt.download.file.intent", messageEntity));
    }

    /** Takes the messages that came while I was offline. */
    void onLoginAnswer(JSONObject answer) throws JSONException {
        // Unlike "groups", "messages" is required: getJSONArray throws when it is absent.
        JSONArray messages = answer.getJSONArray("messages");
        for (int i = 0; i < messages.length(); i++) {
            onReceive(messages.getJSONObject(i));
        }
        // Called once, after every offline message has been counted.
        IMUnreadMsgManager.instance().onListLoaded();
    }

    /**
     * A message from the server: stored (an image not yet downloaded, an audio not yet downloaded), its
     * session made or updated, counted unread when the session is not open, then MSG_RECEIVED_MESSAGE.
     */
    void onReceive(JSONObject json) throws JSONException {
        MessageEntity message = new MessageEntity();
        message.setFromId(json.getInt("from"));
        message.setSessionType(json.getInt("peerType"));
        // In a session of type 1 the session id is the sender. Otherwise it is the "to" id, so a
        // message from user 7 to group 30 lands in session 30.
        message.setSessionID(message.getSessionType() == 1 ? message.getFromId() : json.getInt("to"));
        message.setSessionKey(EntityChangeEngine.getSessionKey(message.getSessionID(), message.getSessionType()));
        message.setCreated(json.getInt("created"));
        message.setUpdated(message.getCreated());
        message.setStatus(MSG_SUCCESS);
        message.setMsgType(json.getInt("msgType"));
        message.setContent(json.getString("content"));
        // Tested on the low four bits, so group image 19 and group audio 18 get the same load
        // status as 3 and 2.
        message.setLoadStatus((message.getMsgType() & 15) == 3 ? 5 : (message.getMsgType() & 15) == 2 ? 7 : 0);
        SessionEntity session = IMSessionManager.instance().findSession(message.getSessionKey());
        // Read before onMessage runs, so the gap below is measured against the session as it stood
        // before this message. A new session gives 0.
        int previous = session == null ? 0 : session.getUpdated();
        DBInterface.instance().insertMessage(message);
        session = IMSessionManager.instance().onMessage(message, summary(message));
        // A message is counted unread only when its session is not open.
        if (!session.isOpen()) {
            IMUnreadMsgManager.instance().add(message.getSessionKey());
        }
        // Example: previous 1000, created 1600, a gap of 600 > 500, so MSG_INSERT_TIME is posted
        // before the message itself. A session's first message never gets one.
        if (previous != 0 && message.getCreated() - previous > TIME_GAP) {
            EventBus.getDefault().post(new PriorityEvent(PriorityEvent.Event.MSG_INSERT_TIME, message));
        }
        EventBus.getDefault().post(new PriorityEvent(PriorityEvent.Event.MSG_RECEIVED_MESSAGE, message));
    }
}
