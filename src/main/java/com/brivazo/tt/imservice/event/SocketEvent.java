/*
 * An enum of the stages of the message-server connection, from address-request failure through
 * connecting to connected or disconnected.
 */
package com.brivazo.tt.imservice.event;

/**
 * 消息服务器连接的状态
 */
public enum SocketEvent {
    MSG_SERVER_DISCONNECTED,
    REQ_MSG_SERVER_ADDRS_FAILED,
    CONNECT_MSG_SERVER_FAILED,
    CONNECTING_MSG_SERVER,
    CONNECT_MSG_SERVER_SUCCESS
}
