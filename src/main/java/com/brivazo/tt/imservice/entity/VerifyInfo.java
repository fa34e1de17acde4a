package com.brivazo.tt.imservice.entity;

/**
 * A friend request to me: who sent it and its text.
 */
public class VerifyInfo {
    private int userID;
    private String message;

    public VerifyInfo(int userID, String message) {
        this.userID = userID;
        this.message = message;
    }

    public int getUserID() {
        return userID;
    }

    public String getMessage() {
        return message;
    }
}
