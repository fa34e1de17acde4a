package com.brivazo.tt.imservice.manager;

import com.brivazo.tt.DB.DBInterface;
import com.brivazo.tt.DB.entity.MessageEntity;
import com.brivazo.tt.DB.entity.SessionEntity;
import com.brivazo.tt.imservice.event.MessageEvent;
import com.brivazo.tt.imservice.event.PriorityEvent;
import com.brivazo.tt.protobuf.helper.EntityChangeEngine;

import de.greenrobot.event.EventBus;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends, receives and keeps messages. Types: 1 text, 2 audio, 3 image, and 17, 18, 19 in a group.
 */
public class IMMessageManager {
    private static IMMessageManager inst = new IMMessageManager();

    public static final int MSG_SENDING = 1;
    public static final int MSG_FAILURE = 2;
    public static final int MSG_SUCCESS = 3;
    /** A message that comes over 500 s after its session's previous one is preceded by a time item. */
    private static final int TIME_GAP = 500;

    public static IMMessageManager instance() {
        return inst;
    }

    private static int now() {
        return (int) (System.currentTimeMillis() / 1000);
    }

    /** The text that the session list shows for a message. */
    private static String summary(MessageEntity message) {
        switch (message.getMsgType() & 15) {
            case 2:
                return "[语音]";
            case 3:
                return "[图片]";
            default:
                return message.getContent();
        }
    }

    /** Stores a message of mine in its session, SENDING_MESSAGE, and sends it. */
    private void send(String sessionKey, int msgType, String content) {
        String[] parts = EntityChangeEngine.spiltSessionKey(sessionKey);
        MessageEntity message = new MessageEntity();
        message.setFromId(IMLoginManager.instance().getLoginId());
        message.setSessionKey(sessionKey);
        message.setSessionType(Integer.parseInt(parts[0]));
        message.setSessionID(Integer.parseInt(parts[1]));
        message.setCreated(now());
        message.setUpdated(message.getCreated());
        message.setStatus(MSG_SENDING);
        message.setMsgType(message.getSessionType() == 2 ? msgType + 16 : msgType);
        message.setContent(content);
        DBInterface.instance().insertMessage(message);
        IMSessionManager.instance().onMessage(message, summary(message));
        EventBus.getDefault().post(new MessageEvent(MessageEvent.Event.SENDING_MESSAGE, message));
        resendMessage(message);
    }

    public void sendTextMessage(String sessionKey, String text) {
        send(sessionKey, 1, text);
    }

    public void sendImageMessage(String sessionKey, String path) {
    }

    public void startVoiceMessage(String sessionKey) {
    }

    public void endVoiceMessage(int discard) {
    }

    public void playVoice(String audioFile) {
    }

    /** Sends a stored message: the server's ack, a refusal or no answer sets its status. */
    public void resendMessage(final MessageEntity messageEntity) {
        JSONObject request = IMSocketManager.command("sendmsg", "to", messageEntity.getSessionID(), "peerType", messageEntity.getSessionType(),
                "msgType", messageEntity.getMsgType(), "content", messageEntity.getContent(), "created", messageEntity.getCreated());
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
        message.setStatus(status);
        DBInterface.instance().updateMessage(message);
        EventBus.getDefault().post(new MessageEvent(event, message));
    }

    public MessageEntity findMessageEntifyFromCurSession(String sessionKey, int msgId) {
        return getMessageBySesionKeyAndMsgID(sessionKey, msgId);
    }

    public MessageEntity getMessageBySesionKeyAndMsgID(String sessionKey, int msgId) {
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

    public void downloadFile(MessageEntity messageEntity) {
    }

    /** Takes the messages that came while I was offline. */
    void onLoginAnswer(JSONObject answer) throws JSONException {
        JSONArray messages = answer.getJSONArray("messages");
        for (int i = 0; i < messages.length(); i++) {
            onReceive(messages.getJSONObject(i));
        }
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
        message.setSessionID(message.getSessionType() == 1 ? message.getFromId() : json.getInt("to"));
        message.setSessionKey(EntityChangeEngine.getSessionKey(message.getSessionID(), message.getSessionType()));
        message.setCreated(json.getInt("created"));
        message.setUpdated(message.getCreated());
        message.setStatus(MSG_SUCCESS);
        message.setMsgType(json.getInt("msgType"));
        message.setContent(json.getString("content"));
        message.setLoadStatus((message.getMsgType() & 15) == 3 ? 5 : (message.getMsgType() & 15) == 2 ? 7 : 0);
        SessionEntity session = IMSessionManager.instance().findSession(message.getSessionKey());
        int previous = session == null ? 0 : session.getUpdated();
        DBInterface.instance().insertMessage(message);
        session = IMSessionManager.instance().onMessage(message, summary(message));
        if (!session.isOpen()) {
            IMUnreadMsgManager.instance().add(message.getSessionKey());
        }
        if (previous != 0 && message.getCreated() - previous > TIME_GAP) {
            EventBus.getDefault().post(new PriorityEvent(PriorityEvent.Event.MSG_INSERT_TIME, message));
        }
        EventBus.getDefault().post(new PriorityEvent(PriorityEvent.Event.MSG_RECEIVED_MESSAGE, message));
    }
}
