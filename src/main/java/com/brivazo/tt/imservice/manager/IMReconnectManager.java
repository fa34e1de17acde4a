package com.brivazo.tt.imservice.manager;

import com.brivazo.tt.imservice.event.ReconnectEvent;

import de.greenrobot.event.EventBus;

/**
 * Keeps a login alive: after a lost connection, or when the network comes back, it logs in again,
 * retrying every second until it succeeds or the user logs out.
 */
public class IMReconnectManager {
    private static IMReconnectManager inst = new IMReconnectManager();
    private static final int RETRY_MS = 1000;

    /** Logged in on the message server now. */
    private volatile boolean loggedIn = false;
    /** A login to keep, from a login until the logout. */
    private volatile boolean active = false;

    public static IMReconnectManager instance() {
        return inst;
    }

    public boolean getReconnectStatus() {
        return loggedIn;
    }

    void onLoginSuccess() {
        loggedIn = true;
        active = true;
    }

    void reconnect() {
        active = true;
        IMLoginManager.instance().relogin();
    }

    void onDisconnected() {
        loggedIn = false;
        retry();
    }

    void onReloginFailed() {
        retry();
    }

    private void retry() {
        IMSocketManager.instance().schedule(() -> {
            if (active && !loggedIn) {
                IMLoginManager.instance().relogin();
            }
        }, RETRY_MS);
    }

    void onLogout() {
        boolean wasActive = active;
        active = false;
        loggedIn = false;
        if (wasActive) {
            EventBus.getDefault().post(ReconnectEvent.NONE);
        }
    }

    /** The network went away (DISABLE) or came back (a login again when one is to be kept). */
    public void onNetworkChange(boolean available) {
        if (!available) {
            EventBus.getDefault().post(ReconnectEvent.DISABLE);
        } else if (active && !loggedIn) {
            IMLoginManager.instance().relogin();
        }
    }
}
