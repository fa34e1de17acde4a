package com.brivazo.tt.imservice.manager;

/**
 * Logs in again after a lost connection. Placeholder bodies until the login issue.
 */
public class IMReconnectManager {
    private static IMReconnectManager inst = new IMReconnectManager();

    public static IMReconnectManager instance() {
        return inst;
    }

    public boolean getReconnectStatus() {
        return false;
    }
}
