/*
 * An enum of three reconnection states: none, disabled and succeeded.
 */
package com.brivazo.tt.imservice.event;

/**
 * 重连的状态
 */
public enum ReconnectEvent {
    NONE,
    DISABLE,
    SUCCESS
}
