/*
 * Keeps recent sessions in a concurrent map keyed by session key. onLocalLoad fills the map from
 * DBInterface, and reset empties it. onMessage and the setters for top, nick, shield and latest
 * message write through save, which stores the session and posts RECENT_SESSION_LIST_UPDATE.
 * createSessionBySessionKey stores a new session without posting. The page layer reads sessions
 * through findSession and getRecentSessionList.
 */
package com.brivazo.tt.imservice.manager;

import com.brivazo.tt.DB.DBInterface;
import com.brivazo.tt.DB.entity.MessageEntity;
import com.brivazo.tt.DB.entity.SessionEntity;
import com.brivazo.tt.imservice.event.SessionEvent;
import com.brivazo.tt.protobuf.helper.EntityChangeEngine;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Recent sessions, kept on the device; changes post RECENT_SESSION_LIST_UPDATE.
 */
public class IMSessionManager {
    private static IMSessionManager inst = new IMSessionManager();

    /**
     * ConcurrentHashMap takes no null keys, so findSession, put or remove with a null session key
     * throws NullPointerException.
     */
    private final Map<String, SessionEntity> sessionMap = new ConcurrentHashMap<String, SessionEntity>();

    public static IMSessionManager instance() {
        return inst;
    }

    void onLocalLoad() {
        // Clearing first drops sessions that are no longer stored. If the loaded list holds one
        // key twice, the last entry wins.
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

    /** A new session with no message yet, kept on the device. */
    public SessionEntity createSessionBySessionKey(String sessionKey) {
        // The limit of 2 turns "1_5" into ["1", "5"]. A key without "_" throws
        // ArrayIndexOutOfBoundsException at parts[1], and a non-numeric part throws
        // NumberFormatException, in both cases before anything is stored.
        String[] parts = EntityChangeEngine.spiltSessionKey(sessionKey);
        SessionEntity session = new SessionEntity();
        session.setSessionKey(sessionKey);
        session.setPeerType(Integer.parseInt(parts[0]));
        session.setPeerId(Integer.parseInt(parts[1]));
        session.setLatestMsgData("");
        // The map and the database both get the session here, but no update event is posted.
        sessionMap.put(sessionKey, session);
        DBInterface.instance().saveSession(session);
        return session;
    }

    /** Opening a session reads its unread messages. */
    public void setSessionOpen(SessionEntity sessionEntity) {
        // Only an open session clears its unread entry. A session flagged closed keeps its count.
        if (sessionEntity.isOpen()) {
            IMUnreadMsgManager.instance().read(sessionEntity.getSessionKey());
        }
    }

    /** Makes a message its session's latest, creating the session when it has none. */
    SessionEntity onMessage(MessageEntity message, String text) {
        SessionEntity session = findSession(message.getSessionKey());
        if (session == null) {
            // A new session is saved once by createSessionBySessionKey and again by save below
            // with the message data, and only the second save posts the event.
            session = createSessionBySessionKey(message.getSessionKey());
        }
        session.setLatestMsgId(message.getMsgId());
        session.setLatestMsgData(text);
        // The message's created time becomes the session's updated time, which
        // getRecentSessionList sorts on.
        session.setUpdated(message.getCreated());
        save(session);
        return session;
    }

    private void save(SessionEntity session) {
        DBInterface.instance().saveSession(session);
        EventBus.getDefault().post(SessionEvent.RECENT_SESSION_LIST_UPDATE);
    }

    /** A new list, newest first. */
    public List<SessionEntity> getRecentSessionList() {
        // The copy lets the caller change or reorder the list, as jstx.GetSessionList does with
        // Collections.reverse, without touching the map.
        List<SessionEntity> sessions = new ArrayList<SessionEntity>(sessionMap.values());
        Collections.sort(sessions, new Comparator<SessionEntity>() {
            @Override
            public int compare(SessionEntity a, SessionEntity b) {
                // The arguments are swapped to sort newest first. Example: a session updated at
                // 300 comes before one at 100. Sessions with equal times keep the map's iteration
                // order, which is not fixed.
                return Integer.compare(b.getUpdated(), a.getUpdated());
            }
        });
        return sessions;
    }

    public void reqRemoveSession(String sessionKey) {
        // An unknown key is still deleted from the database, and the update event is still posted.
        sessionMap.remove(sessionKey);
        DBInterface.instance().deleteSession(sessionKey);
        EventBus.getDefault().post(SessionEvent.RECENT_SESSION_LIST_UPDATE);
    }

    public void setSessionTop(String sessionKey, int isTop) {
        SessionEntity session = findSession(sessionKey);
        // An unknown key is ignored and posts no event. The same holds for the nick and shield
        // setters.
        if (session != null) {
            session.setIsTop(isTop);
            save(session);
        }
    }

    public void setSessionShowNick(String sessionKey, int showNick) {
        SessionEntity session = findSession(sessionKey);
        if (session != null) {
            session.setShownick(showNick);
            save(session);
        }
    }

    public void setSessionShield(String sessionKey, int shield) {
        SessionEntity session = findSession(sessionKey);
        if (session != null) {
            session.setShield(shield);
            save(session);
        }
    }

    /** Reports the peer of a session to the server. */
    public void reportSession(int peerId, String content) {
        // A null callback means no answer or timeout is tracked. If no connection is open, the
        // socket manager's write finds no writer and drops the request.
        IMSocketManager.instance().request(IMSocketManager.command("report", "id", peerId, "content", content), null);
    }

    /** The session shows no message any more. */
    public void clearSessionInfo(String sessionKey) {
        SessionEntity session = findSession(sessionKey);
        if (session != null) {
            // A latest message id of 0 makes jstx.net_OpenSession answer "[]" without loading any
            // history.
            session.setLatestMsgId(0);
            session.setLatestMsgData("");
            save(session);
        }
    }
}
