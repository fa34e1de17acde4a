/*
 * Keeps the groups the logged-in user belongs to in a map keyed by group id. The map is filled
 * from a login answer, which also saves the groups to the database, or from the database on a
 * local load, and reset empties it. Each request method builds a command and sends it through
 * IMSocketManager.request, and the answer or timeout becomes a GroupEvent posted on the EventBus.
 * A successful answer and a server push both go through onGroup, which keeps the group in the map
 * and database only while the logged-in user is still listed as a member.
 */
package com.brivazo.tt.imservice.manager;

import com.brivazo.tt.DB.DBInterface;
import com.brivazo.tt.DB.entity.GroupEntity;
import com.brivazo.tt.imservice.event.GroupEvent;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The groups I belong to, kept on the device; changes go through the message server.
 */
public class IMGroupManager {
    /**
     * A single eager instance that every caller shares.
     */
    private static IMGroupManager inst = new IMGroupManager();

    /**
     * Keyed by the group's peer id. A ConcurrentHashMap allows iteration while entries change, and
     * it rejects null keys and values.
     */
    private final Map<Integer, GroupEntity> groupMap = new ConcurrentHashMap<Integer, GroupEntity>();

    public static IMGroupManager instance() {
        return inst;
    }

    /**
     * "id", "name", "creator" and "members" are required, and getInt, getString and getJSONArray
     * throw JSONException when one is missing. "incontact" falls back to 0, and a member's "nick"
     * falls back to "". Members are appended in array order.
     */
    static GroupEntity groupFromJson(JSONObject json) throws JSONException {
        GroupEntity group = new GroupEntity();
        group.setPeerId(json.getInt("id"));
        group.setMainName(json.getString("name"));
        group.setCreatorId(json.getInt("creator"));
        group.setIncontact(json.optInt("incontact"));
        JSONArray members = json.getJSONArray("members");
        for (int i = 0; i < members.length(); i++) {
            JSONObject member = members.getJSONObject(i);
            group.getUserInfoList().add(new GroupEntity.GroupUserInfo(member.getInt("id"), member.optString("nick")));
        }
        return group;
    }

    /** Takes the groups of a login's answer and stores them on the device. */
    void onLoginAnswer(JSONObject answer) throws JSONException {
        // Clearing first means no group from an earlier login survives, so afterwards the map
        // holds exactly the groups in this answer.
        groupMap.clear();
        JSONArray groups = answer.optJSONArray("groups");
        // An absent "groups" array is not an error: the loop does not run, and an empty list is
        // saved.
        for (int i = 0; groups != null && i < groups.length(); i++) {
            GroupEntity group = groupFromJson(groups.getJSONObject(i));
            groupMap.put(group.getPeerId(), group);
        }
        DBInterface.instance().saveGroups(new ArrayList<GroupEntity>(groupMap.values()));
    }

    void onLocalLoad() {
        // Replaces the map's contents with what the database holds, not a merge.
        groupMap.clear();
        for (GroupEntity group : DBInterface.instance().loadGroups()) {
            groupMap.put(group.getPeerId(), group);
        }
    }

    void reset() {
        groupMap.clear();
    }

    public GroupEntity findGroup(int groupId) {
        // Null when the id is not one of my groups.
        return groupMap.get(groupId);
    }

    /** A new list of the groups I belong to, sorted by name. */
    public List<GroupEntity> getNormalGroupSortedList() {
        // A copy of the values, so sorting it or changing it leaves the map untouched.
        List<GroupEntity> groups = new ArrayList<GroupEntity>(groupMap.values());
        Collections.sort(groups, new Comparator<GroupEntity>() {
            @Override
            public int compare(GroupEntity a, GroupEntity b) {
                // String.compareTo orders by character code, which is case-sensitive: "Zoo" sorts
                // before "apple".
                return a.getMainName().compareTo(b.getMainName());
            }
        });
        return groups;
    }

    /** The user's nick in the group, "" when none or unknown. */
    public String getUserNickInGroup(int groupId, int userId) {
        GroupEntity group = groupMap.get(groupId);
        // An unknown group loops over an empty list, so the method falls through to "".
        for (GroupEntity.GroupUserInfo member : group == null ? new ArrayList<GroupEntity.GroupUserInfo>() : group.getUserInfoList()) {
            if (member.getGroupUserId() == userId) {
                // Returns the nick of the first matching member. That nick can itself be "" when
                // the JSON had none.
                return member.getGroupNick();
            }
        }
        return "";
    }

    public void reqCreateTempGroup(String groupName, Set<Integer> memberList) {
        // The member ids go out in the Set's iteration order.
        request(IMSocketManager.command("creategroup", "name", groupName, "members", new JSONArray(memberList)),
                GroupEvent.Event.CREATE_GROUP_OK, GroupEvent.Event.CREATE_GROUP_FAIL, GroupEvent.Event.CREATE_GROUP_TIMEOUT);
    }

    /** Changes the group's name (field 3) or my nick in it (4). */
    public void reqModifyGroupInfo(int groupId, int field, String value) {
        // The field number and value are passed on unchanged, and the answer's group is kept
        // through onGroup.
        request(IMSocketManager.command("modifygroup", "id", groupId, "field", field, "value", value),
                GroupEvent.Event.CHANGE_GROUP_INFO_OK, GroupEvent.Event.CHANGE_GROUP_INFO_FAILED, GroupEvent.Event.CHANGE_GROUP_INFO_TIMEOUT);
    }

    public void reqAddGroupMember(int groupId, Set<Integer> userIdList) {
        request(IMSocketManager.command("addmembers", "id", groupId, "members", new JSONArray(userIdList)),
                GroupEvent.Event.CHANGE_GROUP_MEMBER_ADD_SUCCESS, GroupEvent.Event.CHANGE_GROUP_MEMBER_FAIL, GroupEvent.Event.CHANGE_GROUP_MEMBER_TIMEOUT);
    }

    public void reqRemoveGroupMember(int groupId, Set<Integer> userIdList) {
        request(IMSocketManager.command("removemembers", "id", groupId, "members", new JSONArray(userIdList)),
                GroupEvent.Event.CHANGE_GROUP_MEMBER_DEL_SUCCESS, GroupEvent.Event.CHANGE_GROUP_MEMBER_FAIL, GroupEvent.Event.CHANGE_GROUP_MEMBER_TIMEOUT);
    }

    public void reqQuitFromGroup(int groupId) {
        request(IMSocketManager.command("quitgroup", "id", groupId),
                GroupEvent.Event.CHANGE_GROUP_MEMBER_QUIT_SUCCESS, GroupEvent.Event.CHANGE_GROUP_MEMBER_FAIL, GroupEvent.Event.CHANGE_GROUP_MEMBER_TIMEOUT);
    }

    /** Sends a group request: ok with the group of the answer, failed for a refusal, timeout when no answer comes. */
    void request(JSONObject request, final GroupEvent.Event ok, final GroupEvent.Event failed, final GroupEvent.Event timeout) {
        // The callback reports exactly one of the three events for each request: onAnswer for an
        // answer, onTimeout when none comes.
        IMSocketManager.instance().request(request, new IMSocketManager.Callback() {
            @Override
            public void onAnswer(JSONObject answer) throws JSONException {
                // Any nonzero code counts as a refusal, and the failed event carries no group. A
                // missing "code" makes getInt throw out of onAnswer.
                if (answer.getInt("code") != 0) {
                    EventBus.getDefault().post(new GroupEvent(failed));
                } else {
                    // onGroup updates the map and database before the post, so a subscriber that
                    // calls findGroup already sees the new state.
                    EventBus.getDefault().post(new GroupEvent(ok, onGroup(answer.getJSONObject("group"))));
                }
            }

            @Override
            public void onTimeout() {
                EventBus.getDefault().post(new GroupEvent(timeout));
            }
        });
    }

    /** Keeps the group as the server gives it while I am a member, else drops it. */
    private GroupEntity onGroup(JSONObject json) throws JSONException {
        // Example: after quitgroup, the answer's member list no longer holds my login id, so the
        // loop finds no match and the group is removed.
        GroupEntity group = groupFromJson(json);
        for (GroupEntity.GroupUserInfo member : group.getUserInfoList()) {
            if (member.getGroupUserId() == IMLoginManager.instance().getLoginId()) {
                // Replaces any older copy of the group in both the map and the database.
                groupMap.put(group.getPeerId(), group);
                DBInterface.instance().saveGroup(group);
                return group;
            }
        }
        groupMap.remove(group.getPeerId());
        DBInterface.instance().deleteGroup(group.getPeerId());
        return group;
    }

    /** Another member changed a group of mine. */
    void onGroupPush(JSONObject push) throws JSONException {
        // A push runs through the same keep-or-drop rule as an answer, then posts
        // GROUP_INFO_UPDATED with the resulting group.
        EventBus.getDefault().post(new GroupEvent(GroupEvent.Event.GROUP_INFO_UPDATED, onGroup(push.getJSONObject("group"))));
    }
}
