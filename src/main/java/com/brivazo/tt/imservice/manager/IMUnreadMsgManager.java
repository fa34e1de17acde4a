package com.brivazo.tt.imservice.manager;

import com.brivazo.tt.imservice.entity.UnreadEntity;

/**
 * Unread counts per session. Placeholder bodies until the sessions issue.
 */
public class IMUnreadMsgManager {
    private static IMUnreadMsgManager inst = new IMUnreadMsgManager();

    public static IMUnreadMsgManager instance() {
        return inst;
    }

    void reset() {
    }

    public UnreadEntity findUnread(String sessionKey) {
        return null;
    }

    public int getTotalUnreadCount() {
        return 0;
    }
}
