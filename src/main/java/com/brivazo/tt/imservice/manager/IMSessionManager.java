package com.brivazo.tt.imservice.manager;

import com.brivazo.tt.DB.DBInterface;
import com.brivazo.tt.DB.entity.SessionEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Recent sessions, kept on the device.
 */
public class IMSessionManager {
    private static IMSessionManager inst = new IMSessionManager();

    private final Map<String, SessionEntity> sessionMap = new ConcurrentHashMap<String, SessionEntity>();

    public static IMSessionManager instance() {
        return inst;
    }

    void onLocalLoad() {
        sessionMap.clear();
        for (SessionEntity session : DBInterface.instance().loadSessions()) {
            sessionMap.put(session.getSessionKey(), session);
        }
    }

    void reset() {
        sessionMap.clear();
    }

    /** The same instance for a key every time, null for an unknown one. */
    public SessionEntity findSession(String sessionKey) {
        return sessionMap.get(sessionKey);
    }

    public SessionEntity createSessionBySessionKey(String sessionKey) {
        return null;
    }

    public void setSessionOpen(SessionEntity sessionEntity) {
    }

    /** A new list, newest first. */
    public List<SessionEntity> getRecentSessionList() {
        List<SessionEntity> sessions = new ArrayList<SessionEntity>(sessionMap.values());
        Collections.sort(sessions, new Comparator<SessionEntity>() {
            @Override
            public int compare(SessionEntity a, SessionEntity b) {
                return Integer.compare(b.getUpdated(), a.getUpdated());
            }
        });
        return sessions;
    }

    public void reqRemoveSession(String sessionKey) {
    }

    public void setSessionTop(String sessionKey, int isTop) {
    }

    public void setSessionShowNick(String sessionKey, int showNick) {
    }

    public void setSessionShield(String sessionKey, int shield) {
    }

    public void reportSession(int peerId, String content) {
    }

    public void clearSessionInfo(String sessionKey) {
    }
}
