/*
 * Holds one group row in memory; DBInterface fills the scalar fields from the groups table and the
 * member list from that table's JSON column.
 */
package com.brivazo.tt.DB.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * A group with its members and each one's nick in it; incontact 0 = not in my contacts.
 */
public class GroupEntity {
    private int peerId;
    private String mainName;
    private int creatorId;
    private int incontact;
    /**
     * Starts empty rather than null, so loadGroups can add members through getUserInfoList on a
     * fresh entity and saveGroup can loop over the list.
     */
    private List<GroupUserInfo> userInfoList = new ArrayList<GroupUserInfo>();

    public static class GroupUserInfo {
        private int groupUserId;
        private String groupNick;

        public GroupUserInfo(int groupUserId, String groupNick) {
            this.groupUserId = groupUserId;
            // A null nick becomes "", so saveGroup always writes a string and loadGroups'
            // getString finds one.
            this.groupNick = groupNick == null ? "" : groupNick;
        }

        public int getGroupUserId() {
            return groupUserId;
        }

        /** "" when the member has no nick in the group, never null. */
        public String getGroupNick() {
            return groupNick;
        }
    }

    public int getPeerId() {
        return peerId;
    }

    public void setPeerId(int peerId) {
        this.peerId = peerId;
    }

    public String getMainName() {
        return mainName;
    }

    public void setMainName(String mainName) {
        this.mainName = mainName;
    }

    public int getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(int creatorId) {
        this.creatorId = creatorId;
    }

    public int getIncontact() {
        return incontact;
    }

    public void setIncontact(int incontact) {
        this.incontact = incontact;
    }

    /**
     * Returns the live list, not a copy; adding to it changes the group itself.
     */
    public List<GroupUserInfo> getUserInfoList() {
        return userInfoList;
    }

    public void setUserInfoList(List<GroupUserInfo> userInfoList) {
        this.userInfoList = userInfoList;
    }
}
