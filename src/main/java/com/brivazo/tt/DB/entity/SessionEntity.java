/*
 * One entry of the conversation list, stored in the session table under sessionKey;
 * DBInterface.saveSession writes every field except open, and loadSessions reads them back.
 */
package com.brivazo.tt.DB.entity;

/**
 * A conversation with a user (peerType 1) or a group (peerType 2), keyed "peerType_peerId".
 */
public class SessionEntity {
    /**
     * For example "2_7" for group 7 or "1_42" for user 42; it is the table's primary key, so each
     * conversation has one row.
     */
    private String sessionKey;
    private int peerId;
    private int peerType;
    private int latestMsgId;
    private String latestMsgData;
    private int updated;
    private int isTop;
    private int shield;
    private int shownick;
    /**
     * Kept only in memory: the table has no column for it, so a session loaded from the store has
     * it false until setIsOpen is called.
     */
    private boolean open;

    public String getSessionKey() {
        return sessionKey;
    }

    public void setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
    }

    public int getPeerId() {
        return peerId;
    }

    public void setPeerId(int peerId) {
        this.peerId = peerId;
    }

    public int getPeerType() {
        return peerType;
    }

    public void setPeerType(int peerType) {
        this.peerType = peerType;
    }

    public int getLatestMsgId() {
        return latestMsgId;
    }

    public void setLatestMsgId(int latestMsgId) {
        this.latestMsgId = latestMsgId;
    }

    public String getLatestMsgData() {
        return latestMsgData;
    }

    public void setLatestMsgData(String latestMsgData) {
        this.latestMsgData = latestMsgData;
    }

    public int getUpdated() {
        return updated;
    }

    public void setUpdated(int updated) {
        this.updated = updated;
    }

    public int getIsTop() {
        return isTop;
    }

    public void setIsTop(int isTop) {
        this.isTop = isTop;
    }

    public int getShield() {
        return shield;
    }

    public void setShield(int shield) {
        this.shield = shield;
    }

    public int getShownick() {
        return shownick;
    }

    public void setShownick(int shownick) {
        this.shownick = shownick;
    }

    public boolean isOpen() {
        return open;
    }

    public void setIsOpen(boolean open) {
        this.open = open;
    }
}
