/*
 * Keeps an in-memory map of users by peerId, mirrored to DBInterface's user table, together with
 * the pending friend requests and the last search result. onLocalLoad fills the map from the
 * store; onLoginAnswer does the same and then lays the server's users over the stored ones,
 * keeping each stored remark. Requests go out through IMSocketManager, and their answer handlers
 * change the map and the store together through addUserEntity. motifyContact and the push handlers
 * report results by posting UserInfoEvent or VerifyInfoEvent on the EventBus.
 */
package com.brivazo.tt.imservice.manager;

import com.brivazo.tt.DB.DBInterface;
import com.brivazo.tt.DB.entity.UserEntity;
import com.brivazo.tt.DB.sp.SystemConfigSp;
import com.brivazo.tt.imservice.entity.VerifyInfo;
import com.brivazo.tt.imservice.event.GroupEvent;
import com.brivazo.tt.imservice.event.UserInfoEvent;
import com.brivazo.tt.imservice.event.VerifyInfoEvent;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every user the server knows, each with incontact relative to the logged-in user, and friend requests.
 */
public class IMContactManager {
    /**
     * Created eagerly and shared by every caller; reset clears its state.
     */
    private static IMContactManager inst = new IMContactManager();

    /**
     * A ConcurrentHashMap, so answer handlers and readers can use it from different threads; it
     * holds the same objects that findContact and the search list hand out.
     */
    private final Map<Integer, UserEntity> userMap = new ConcurrentHashMap<Integer, UserEntity>();
    /**
     * A CopyOnWriteArrayList: each iteration works on a snapshot, which lets dropVerifyInfo remove
     * entries inside its loop.
     */
    private final List<VerifyInfo> verifyInfoList = new CopyOnWriteArrayList<VerifyInfo>();
    /**
     * Each search answer and each reset replace this list as a whole rather than changing it in
     * place, so a list already handed out by getSearchUserList stays as it was.
     */
    private List<UserEntity> searchUserList = new ArrayList<UserEntity>();

    public static IMContactManager instance() {
        return inst;
    }

    /** A user as the server gives it; the avatar, a file server id, becomes its download URL. */
    static UserEntity userFromJson(JSONObject json) throws JSONException {
        UserEntity user = new UserEntity();
        user.setPeerId(json.getInt("id"));
        user.setRealName(json.getString("account"));
        user.setMainName(json.getString("nick"));
        String avatar = json.optString("avatar");
        // optString gives "" when the server sends no avatar, and "" is kept as is; otherwise the
        // DFS_DOWNLOAD prefix is put in front, so avatar "a1" with prefix P becomes P + "a1".
        user.setAvatar(avatar.isEmpty() ? avatar : SystemConfigSp.instance().getStrConfig(SystemConfigSp.SysCfgDimension.DFS_DOWNLOAD) + avatar);
        user.setPhone(json.optString("phone"));
        user.setPs(json.optString("ps"));
        // A missing incontact reads as 0, which means not in contacts.
        user.setIncontact(json.optInt("incontact"));
        return user;
    }

    /** Takes the users and friend requests of a login's answer; remarks are the device's own. */
    void onLoginAnswer(JSONObject answer) throws JSONException {
        // Loading the store first puts the device's remarks into userMap, where the loop below
        // looks them up.
        onLocalLoad();
        JSONArray users = answer.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            UserEntity user = userFromJson(users.getJSONObject(i));
            UserEntity stored = userMap.get(user.getPeerId());
            // The server's record replaces everything except the remark; a user that was never
            // stored gets a null remark.
            user.setRmkName(stored == null ? null : stored.getRmkName());
            // Writes through to the store; users stored earlier but absent from this answer remain
            // in both the map and the store.
            addUserEntity(user);
        }
        // The answer's list replaces any requests held before, including requests that were pushed
        // earlier.
        verifyInfoList.clear();
        // A missing "users" or "verify" array or field throws JSONException; users handled before
        // that point are already saved.
        JSONArray requests = answer.getJSONArray("verify");
        for (int i = 0; i < requests.length(); i++) {
            verifyInfoList.add(new VerifyInfo(requests.getJSONObject(i).getInt("from"), requests.getJSONObject(i).getString("msg")));
        }
    }

    void onLocalLoad() {
        // Clearing first drops users cached from an earlier login; DBInterface must already be
        // open on this login's file.
        userMap.clear();
        for (UserEntity user : DBInterface.instance().loadUsers()) {
            userMap.put(user.getPeerId(), user);
        }
    }

    void reset() {
        userMap.clear();
        verifyInfoList.clear();
        searchUserList = new ArrayList<UserEntity>();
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
                // Pinyin is rebuilt for both users on every comparison; because Collections.sort
                // is stable, users with equal pinyin keep the map's iteration order.
                return a.getPinyinElement().pinyin.compareTo(b.getPinyinElement().pinyin);
            }
        });
        return users;
    }

    public void addUserEntity(UserEntity userEntity) {
        // Updates the map and the store together; an entry with the same peerId is replaced in
        // both.
        userMap.put(userEntity.getPeerId(), userEntity);
        DBInterface.instance().saveUser(userEntity);
    }

    /** Asks the server for the users whose account, nick or id matches. */
    public void reqSearchUsers(String keywords) {
        IMSocketManager.instance().request(IMSocketManager.command("search", "keywords", keywords), UserInfoEvent.SEARCH_USER_LIST_OK,
                UserInfoEvent.SEARCH_USER_LIST_FAILED, UserInfoEvent.SEARCH_USER_LIST_TIMEOUT, answer -> {
                    List<UserEntity> found = new ArrayList<UserEntity>();
                    JSONArray users = answer.getJSONArray("users");
                    for (int i = 0; i < users.length(); i++) {
                        UserEntity user = userFromJson(users.getJSONObject(i));
                        // A user already in userMap is listed as that object, so its incontact and
                        // remark match the local state; unknown users are listed but are not added
                        // to the map or the store.
                        UserEntity known = userMap.get(user.getPeerId());
                        found.add(known == null ? user : known);
                    }
                    searchUserList = found;
                });
    }

    public List<UserEntity> getSearchUserList() {
        return searchUserList;
    }

    /** Adds (op 0) a user (peerType 1) or a group (2) to my contacts, or deletes it (op 1). */
    public void motifyContact(final int id, int peerType, final int op) {
        JSONObject request = IMSocketManager.command("motifycontact", "id", id, "peerType", peerType, "op", op);
        // Groups go through IMGroupManager with GroupEvent constants, where failure and timeout
        // both map to MOTIFY_FIAILED.
        if (peerType == 2) {
            IMGroupManager.instance().request(request, op == 0 ? GroupEvent.Event.MOTIFY_ADD_OK : GroupEvent.Event.MOTIFY_DEL_OK,
                    GroupEvent.Event.MOTIFY_FIAILED, GroupEvent.Event.MOTIFY_FIAILED);
            return;
        }
        // An anonymous Callback is used instead of a lambda because this handler covers timeouts
        // as well as answers.
        IMSocketManager.instance().request(request, new IMSocketManager.Callback() {
            @Override
            public void onAnswer(JSONObject answer) throws JSONException {
                int code = answer.getInt("code");
                UserEntity user = userMap.get(id);
                // Only code 0 for a user already in userMap changes incontact: add (op 0) sets it
                // to 1 and delete sets it to 0. Code 0 for a user not in the map falls to the else
                // branch and posts MOTIFY_FIAILED, as does any code other than 0 or 1.
                if (code == 0 && user != null) {
                    user.setIncontact(op == 0 ? 1 : 0);
                    addUserEntity(user);
                    EventBus.getDefault().post(op == 0 ? UserInfoEvent.MOTIFY_ADD_OK : UserInfoEvent.MOTIFY_DEL_OK);
                } else {
                    // Code 1 posts MOTIFY_ADD_NEEDVERIFY whatever op was.
                    EventBus.getDefault().post(code == 1 ? UserInfoEvent.MOTIFY_ADD_NEEDVERIFY : UserInfoEvent.MOTIFY_FIAILED);
                }
            }

            @Override
            public void onTimeout() {
                EventBus.getDefault().post(UserInfoEvent.MOTIFY_FIAILED);
            }
        });
    }

    /** Sends a friend request; the other user gets it at once when online, else at their next login. */
    public void addFriend(int userId, String msg) {
        // The answer handler is null, so nothing local changes when this request is answered.
        IMSocketManager.instance().request(IMSocketManager.command("addfriend", "id", userId, "msg", msg), UserInfoEvent.ADD_FRIEND_OK,
                UserInfoEvent.ADD_FRIEND_FAILED, UserInfoEvent.ADD_FRIEND_TIMEOUT, null);
    }

    /** Accepts the friend request of that user: each is then in the other's contacts. */
    public void onReqAcceptFriend(final int userId) {
        IMSocketManager.instance().request(IMSocketManager.command("acceptfriend", "id", userId), UserInfoEvent.ACCEPT_FRIEND_OK,
                UserInfoEvent.ACCEPT_FRIEND_FAILED, UserInfoEvent.ACCEPT_FRIEND_TIMEOUT, answer -> {
                    // Both steps run in the answer handler: the request leaves the list, and if
                    // the user is known, the user's incontact becomes 1 in both the map and the
                    // store.
                    dropVerifyInfo(userId);
                    setInContact(userId);
                });
    }

    /** Drops the friend request of that user. */
    public void onReqDenialFriend(int userId) {
        // The request is dropped locally before the server answers, and the denial is sent with no
        // answer handler.
        dropVerifyInfo(userId);
        IMSocketManager.instance().request(IMSocketManager.command("denyfriend", "id", userId), null);
    }

    private void dropVerifyInfo(int userId) {
        // Removes every request from that user, not just the first; VerifyInfo has no equals, so
        // remove(Object) matches by identity and each hit removes exactly that entry.
        for (VerifyInfo verifyInfo : verifyInfoList) {
            if (verifyInfo.getUserID() == userId) {
                verifyInfoList.remove(verifyInfo);
            }
        }
    }

    private void setInContact(int userId) {
        UserEntity user = userMap.get(userId);
        // A user not in userMap is left alone, and nothing is written to the store.
        if (user != null) {
            user.setIncontact(1);
            addUserEntity(user);
        }
    }

    public List<VerifyInfo> getVerifyInfoList() {
        // Returns the live list, not a copy, so changes made through it change this manager's
        // requests.
        return verifyInfoList;
    }

    /** Sends a change of the logged-in user's own record (field 1 nick, 0 avatar, 4 phone, 2 ps) or a remark (3) for the contact userId. */
    public void motifyUserInfo(int userId, int field, String value) {
        // The request is only sent; neither userMap nor the store changes here, so the local
        // record keeps the old value until something else updates it.
        IMSocketManager.instance().request(IMSocketManager.command("motifyuser", "id", userId, "field", field, "value", value), null);
    }

    /** Another user's friend request. */
    void onVerifyPush(JSONObject push) throws JSONException {
        VerifyInfo verifyInfo = new VerifyInfo(push.getInt("from"), push.getString("msg"));
        // Added without checking for an earlier request from the same user, so one user can have
        // several entries; dropVerifyInfo removes them all.
        verifyInfoList.add(verifyInfo);
        EventBus.getDefault().post(new VerifyInfoEvent(VerifyInfoEvent.Event.ReciveVerify, verifyInfo));
    }

    /** A user accepted my friend request. */
    void onAcceptedPush(JSONObject push) throws JSONException {
        // Marks the sender as a contact only if the sender is already in userMap; the event is
        // posted either way.
        setInContact(push.getInt("from"));
        EventBus.getDefault().post(new VerifyInfoEvent(VerifyInfoEvent.Event.Recive_Accepted_Verify));
    }
}
