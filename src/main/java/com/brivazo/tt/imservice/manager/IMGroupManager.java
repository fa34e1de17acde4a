package com.brivazo.tt.imservice.manager;

import com.brivazo.tt.DB.entity.GroupEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * The groups I belong to. Placeholder bodies until the groups issue.
 */
public class IMGroupManager {
    private static IMGroupManager inst = new IMGroupManager();

    public static IMGroupManager instance() {
        return inst;
    }

    public GroupEntity findGroup(int groupId) {
        return null;
    }

    public List<GroupEntity> getNormalGroupSortedList() {
        return new ArrayList<GroupEntity>();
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
