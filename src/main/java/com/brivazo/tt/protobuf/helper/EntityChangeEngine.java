package com.brivazo.tt.protobuf.helper;

/**
 * Session keys are "peerType_peerId": 1 a user, 2 a group.
 */
public class EntityChangeEngine {

    public static String getSessionKey(int peerId, int peerType) {
        return peerType + "_" + peerId;
    }

    /** {peerType, peerId} as strings. */
    public static String[] spiltSessionKey(String sessionKey) {
        return sessionKey.split("_", 2);
    }
}
