package com.brivazo.tt.imservice.manager;

import com.brivazo.tt.DB.DBInterface;
import com.brivazo.tt.DB.entity.UserEntity;
import com.brivazo.tt.imservice.entity.VerifyInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every user the server knows, each with incontact relative to the logged-in user, and friend requests.
 */
public class IMContactManager {
    private static IMContactManager inst = new IMContactManager();

    private final Map<Integer, UserEntity> userMap = new ConcurrentHashMap<Integer, UserEntity>();

    public static IMContactManager instance() {
        return inst;
    }

    static UserEntity userFromJson(JSONObject json) throws JSONException {
        UserEntity user = new UserEntity();
        user.setPeerId(json.getInt("id"));
        user.setRealName(json.getString("account"));
        user.setMainName(json.getString("nick"));
        user.setAvatar(json.optString("avatar"));
        user.setPhone(json.optString("phone"));
        user.setPs(json.optString("ps"));
        user.setIncontact(json.optInt("incontact"));
        return user;
    }

    /** Takes the users of a login's answer and stores them on the device. */
    void onLoginAnswer(JSONObject answer) throws JSONException {
        userMap.clear();
        JSONArray users = answer.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            UserEntity user = userFromJson(users.getJSONObject(i));
            userMap.put(user.getPeerId(), user);
            DBInterface.instance().saveUser(user);
        }
    }

    void onLocalLoad() {
        userMap.clear();
        for (UserEntity user : DBInterface.instance().loadUsers()) {
            userMap.put(user.getPeerId(), user);
        }
    }

    void reset() {
        userMap.clear();
    }

    public UserEntity findContact(int userId) {
        return userMap.get(userId);
    }

    /** A new list of every user, sorted by the pinyin of the nick. */
    public List<UserEntity> getContactSortedList() {
        List<UserEntity> users = new ArrayList<UserEntity>(userMap.values());
        Collections.sort(users, new Comparator<UserEntity>() {
            @Override
            public int compare(UserEntity a, UserEntity b) {
                return a.getPinyinElement().pinyin.compareTo(b.getPinyinElement().pinyin);
            }
        });
        return users;
    }

    public void addUserEntity(UserEntity userEntity) {
        userMap.put(userEntity.getPeerId(), userEntity);
        DBInterface.instance().saveUser(userEntity);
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
