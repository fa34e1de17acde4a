package com.brivazo.tt.imservice.manager;

import com.brivazo.tt.DB.entity.SessionEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * Recent sessions. Placeholder bodies until the sessions issue.
 */
public class IMSessionManager {
    private static IMSessionManager inst = new IMSessionManager();

    public static IMSessionManager instance() {
        return inst;
    }

    public SessionEntity findSession(String sessionKey) {
        return null;
    }

    public SessionEntity createSessionBySessionKey(String sessionKey) {
        return null;
    }

    public void setSessionOpen(SessionEntity sessionEntity) {
    }

    public List<SessionEntity> getRecentSessionList() {
        return new ArrayList<SessionEntity>();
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
