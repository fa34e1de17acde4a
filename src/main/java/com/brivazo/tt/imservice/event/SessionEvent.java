/*
 * An enum with a single constant, which signals that the recent session list changed.
 */
package com.brivazo.tt.imservice.event;

/**
 * 会话列表的变化
 */
public enum SessionEvent {
    RECENT_SESSION_LIST_UPDATE
}
