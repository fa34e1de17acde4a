/*
 * Pairs a session key with its unread count; the key is fixed at construction, and only the count
 * can change.
 */
package com.brivazo.tt.imservice.entity;

/**
 * The count of unread messages of one session.
 */
public class UnreadEntity {
    private String sessionKey;
    private int unReadCnt;

    public UnreadEntity(String sessionKey, int unReadCnt) {
        this.sessionKey = sessionKey;
        this.unReadCnt = unReadCnt;
    }

    public String getSessionKey() {
        return sessionKey;
    }

    public int getUnReadCnt() {
        return unReadCnt;
    }

    public void setUnReadCnt(int unReadCnt) {
        this.unReadCnt = unReadCnt;
    }
}
