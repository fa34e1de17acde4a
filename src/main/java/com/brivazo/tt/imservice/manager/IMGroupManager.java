package com.brivazo.tt.imservice.manager;

import com.brivazo.tt.DB.DBInterface;
import com.brivazo.tt.DB.entity.GroupEntity;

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
 * The groups I belong to.
 */
public class IMGroupManager {
    private static IMGroupManager inst = new IMGroupManager();

    private final Map<Integer, GroupEntity> groupMap = new ConcurrentHashMap<Integer, GroupEntity>();

    public static IMGroupManager instance() {
        return inst;
    }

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
        groupMap.clear();
        JSONArray groups = answer.optJSONArray("groups");
        for (int i = 0; groups != null && i < groups.length(); i++) {
            GroupEntity group = groupFromJson(groups.getJSONObject(i));
            groupMap.put(group.getPeerId(), group);
        }
        DBInterface.instance().saveGroups(new ArrayList<GroupEntity>(groupMap.values()));
    }

    void onLocalLoad() {
        groupMap.clear();
        for (GroupEntity group : DBInterface.instance().loadGroups()) {
            groupMap.put(group.getPeerId(), group);
        }
    }

    void reset() {
        groupMap.clear();
    }

    public GroupEntity findGroup(int groupId) {
        return groupMap.get(groupId);
    }

    /** A new list of the groups I belong to, sorted by name. */
    public List<GroupEntity> getNormalGroupSortedList() {
        List<GroupEntity> groups = new ArrayList<GroupEntity>(groupMap.values());
        Collections.sort(groups, new Comparator<GroupEntity>() {
            @Override
            public int compare(GroupEntity a, GroupEntity b) {
                return a.getMainName().compareTo(b.getMainName());
            }
        });
        return groups;
    }

    public List<GroupEntity> getNormalGroupSortedList2() {
        return getNormalGroupSortedList();
    }

    public String getUserNickInGroup(int groupId, int userId) {
        return "";
    }

    public void reqCreateTempGroup(String groupName, Set<Integer> memberList) {
    }

    public void reqModifyGroupInfo(int groupId, int field, String value) {
    }

    public void reqAddGroupMember(int groupId, Set<Integer> userIdList) {
    }

    public void reqRemoveGroupMember(int groupId, Set<Integer> userIdList) {
    }

    public void reqQuitFromGroup(int groupId) {
    }
}
