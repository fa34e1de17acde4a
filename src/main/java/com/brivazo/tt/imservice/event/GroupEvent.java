/*
 * Wraps an Event constant with the group it concerns. The one-argument constructor leaves the
 * group null, so a handler has to check before using it. The group branch of
 * IMContactManager.motifyContact passes MOTIFY_FIAILED for both failure and timeout, so those two
 * cases arrive as the same constant.
 */
package com.brivazo.tt.imservice.event;

import com.brivazo.tt.DB.entity.GroupEntity;

/**
 * A group request's outcome, or a change made by another member, with the group it concerns.
 */
public class GroupEvent {
    private Event event;
    private GroupEntity groupEntity;

    public enum Event {
        MOTIFY_ADD_OK,
        MOTIFY_DEL_OK,
        MOTIFY_ADD_NEEDVERIFY,
        MOTIFY_FIAILED,

        CREATE_GROUP_OK,
        CREATE_GROUP_FAIL,
        CREATE_GROUP_TIMEOUT,

        CHANGE_GROUP_INFO_OK,
        CHANGE_GROUP_INFO_FAILED,
        CHANGE_GROUP_INFO_TIMEOUT,

        CHANGE_GROUP_MEMBER_ADD_SUCCESS,
        CHANGE_GROUP_MEMBER_DEL_SUCCESS,
        CHANGE_GROUP_MEMBER_QUIT_SUCCESS,
        CHANGE_GROUP_MEMBER_FAIL,
        CHANGE_GROUP_MEMBER_TIMEOUT,

        GROUP_INFO_UPDATED
    }

    public GroupEvent(Event event) {
        this.event = event;
    }

    public GroupEvent(Event event, GroupEntity groupEntity) {
        this.event = event;
        this.groupEntity = groupEntity;
    }

    public Event getEvent() {
        return event;
    }

    public GroupEntity getGroupEntity() {
        return groupEntity;
    }
}
