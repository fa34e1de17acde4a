/*
 * One message as it moves between the message table and the rest of the client; DBInterface maps
 * each field to the column of the same name, and the database assigns msgId.
 */
package com.brivazo.tt.DB.entity;

import java.io.Serializable;

/**
 * One message; sessionID and sessionType are its session's peer id and peer type. Types: 1 text,
 * 2 audio, 3 image, and 17, 18, 19 in a group. Times are in seconds.
 */
public class MessageEntity implements Serializable {
    /**
     * Stays 0 until insertMessage sets it from the new row id; updateMessage finds the row by this
     * value, and loadMessages pages on it.
     */
    private int msgId;
    private int fromId;
    /**
     * deleteMessages and loadMessages select rows by this key, matching the whole string.
     */
    private String sessionKey;
    private int sessionID;
    private int sessionType;
    /**
     * Seconds held in an int and stored as is in an INTEGER column; updated is kept the same way.
     */
    private int created;
    private int updated;
    private int status;
    private int msgType;
    private String content;
    private int loadStatus;

    public int getMsgId() {
        return msgId;
    }

    public void setMsgId(int msgId) {
        this.msgId = msgId;
    }

    public int getFromId() {
        return fromId;
    }

    public void setFromId(int fromId) {
        this.fromId = fromId;
    }

    public String getSessionKey() {
        return sessionKey;
    }

    public void setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
    }

    public int getSessionID() {
        return sessionID;
    }

    public void setSessionID(int sessionID) {
        this.sessionID = sessionID;
    }

    public int getSessionType() {
        return sessionType;
    }

    public void setSessionType(int sessionType) {
        this.sessionType = sessionType;
    }

    public int getCreated() {
        return created;
    }

    public void setCreated(int created) {
        this.created = created;
    }

    public int getUpdated() {
        return updated;
    }

    public void setUpdated(int updated) {
        this.updated = updated;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getMsgType() {
        return msgType;
    }

    public void setMsgType(int msgType) {
        this.msgType = msgType;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getLoadStatus() {
        return loadStatus;
    }

    public void setLoadStatus(int loadStatus) {
        this.loadStatus = loadStatus;
    }
}
