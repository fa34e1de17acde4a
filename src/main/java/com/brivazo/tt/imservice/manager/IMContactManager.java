package com.brivazo.tt.imservice.manager;

import com.brivazo.tt.DB.entity.UserEntity;
import com.brivazo.tt.imservice.entity.VerifyInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Users, contacts and friend requests. Placeholder bodies until the contacts issue.
 */
public class IMContactManager {
    private static IMContactManager inst = new IMContactManager();

    public static IMContactManager instance() {
        return inst;
    }

    public UserEntity findContact(int userId) {
        return null;
    }

    public List<UserEntity> getContactSortedList() {
        return new ArrayList<UserEntity>();
    }

    public void addUserEntity(UserEntity userEntity) {
    }

    public void reqSearchUsers(String keywords) {
    }

    public List<UserEntity> getSearchUserList() {
        return new ArrayList<UserEntity>();
    }

    public void motifyContact(int id, int peerType, int operation) {
    }

    public void addFriend(int userId, String msg) {
    }

    public void onReqAcceptFriend(int userId) {
    }

    public void onReqDenialFriend(int userId) {
    }

    public List<VerifyInfo> getVerifyInfoList() {
        return new ArrayList<VerifyInfo>();
    }

    public void motifyUserInfo(int userId, int field, String value) {
    }
}
