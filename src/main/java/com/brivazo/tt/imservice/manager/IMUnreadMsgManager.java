/*
 * Tracks an UnreadEntity per session key in a concurrent map. add creates an entry at 0 when
 * needed and adds one, and read removes the whole entry. Each change posts an UnreadEvent for
 * listeners. getTotalUnreadCount sums every entry, so two sessions with 3 and 2 unread give 5.
 */
package com.brivazo.tt.imservice.manager;

import com.brivazo.tt.imservice.entity.UnreadEntity;
import com.brivazo.tt.imservice.event.UnreadEvent;

import de.greenrobot.event.EventBus;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Unread counts per session: a message counts while its session is not open.
 */
public class IMUnreadMsgManager {
    private static IMUnreadMsgManager inst = new IMUnreadMsgManager();

    private final Map<String, UnreadEntity> unreadMap = new ConcurrentHashMap<String, UnreadEntity>();

    public static IMUnreadMsgManager instance() {
        return inst;
    }

    void reset() {
        unreadMap.clear();
    }

    public UnreadEntity findUnread(String sessionKey) {
        return unreadMap.get(sessionKey);
    }

    public int getTotalUnreadCount() {
        int count = 0;
        for (UnreadEntity unread : unreadMap.values()) {
            count += unread.getUnReadCnt();
        }
        return count;
    }

    void add(String sessionKey) {
        UnreadEntity unread = unreadMap.get(sessionKey);
        if (unread == null) {
            unread = new UnreadEntity(sessionKey, 0);
            unreadMap.put(sessionKey, unread);
        }
        unread.setUnReadCnt(unread.getUnReadCnt() + 1);
        EventBus.getDefault().post(new UnreadEvent(UnreadEvent.Event.UNREAD_MSG_RECEIVED));
    }

    void read(String sessionKey) {
        // The entry is removed rather than set to 0, so findUnread afterwards returns null.
        // jstx.GetSession reports that as unreadcount 0.
        unreadMap.remove(sessionKey);
        EventBus.getDefault().post(new UnreadEvent(UnreadEvent.Event.SESSION_READED_UNREAD_MSG));
    }

    void onListLoaded() {
        EventBus.getDefault().post(new UnreadEvent(UnreadEvent.Event.UNREAD_MSG_LIST_OK));
    }
}
