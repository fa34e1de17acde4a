package com.brivazo.tt.imservice.manager;

import com.brivazo.tt.DB.entity.MessageEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * Sends, receives and keeps messages. Placeholder bodies until the messages issues.
 */
public class IMMessageManager {
    private static IMMessageManager inst = new IMMessageManager();

    public static IMMessageManager instance() {
        return inst;
    }

    public void sendTextMessage(String sessionKey, String text) {
    }

    public void sendImageMessage(String sessionKey, String path) {
    }

    public void startVoiceMessage(String sessionKey) {
    }

    public void endVoiceMessage(int discard) {
    }

    public void playVoice(String audioFile) {
    }

    public void resendMessage(MessageEntity messageEntity) {
    }

    public MessageEntity findMessageEntifyFromCurSession(String sessionKey, int msgId) {
        return null;
    }

    public MessageEntity getMessageBySesionKeyAndMsgID(String sessionKey, int msgId) {
        return null;
    }

    public List<MessageEntity> getHistoryMsg(String sessionKey, int msgId, int created, int count) {
        return new ArrayList<MessageEntity>();
    }

    public List<MessageEntity> getHistoryMsgofPull(String sessionKey, int msgId, int created, int count) {
        return new ArrayList<MessageEntity>();
    }

    public void deleteMessagesBySessionKey(String sessionKey) {
    }

    public void updateMessage(MessageEntity messageEntity) {
    }

    public void downloadFile(MessageEntity messageEntity) {
    }
}
