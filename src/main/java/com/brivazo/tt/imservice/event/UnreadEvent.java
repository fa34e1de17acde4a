/*
 * Wraps one Event constant in an object; the field is public and can be reassigned after
 * construction.
 */
package com.brivazo.tt.imservice.event;

/**
 * 未读消息的变化
 */
public class UnreadEvent {
    public Event event;

    public enum Event {
        SESSION_READED_UNREAD_MSG,
        UNREAD_MSG_RECEIVED,
        UNREAD_MSG_LIST_OK
    }

    public UnreadEvent(Event event) {
        this.event = event;
    }
}
