/*
 * Status codes for user-profile operations: fetching user info, searching users, adding friends
 * and accepting friends, each outcome as its own constant.
 */
package com.brivazo.tt.imservice.event;

/**
 * 用户资料相关的操作
 */
public enum  UserInfoEvent {
    //获取用户信息
    USER_INFO_OK,
    USER_INFO_UPDATE,
    //搜索的状态
    SEARCH_USER_LIST_OK,
    SEARCH_USER_LIST_FAILED,
    SEARCH_USER_LIST_TIMEOUT,
    //加好友的状态
    ADD_FRIEND_OK,
    ADD_FRIEND_FAILED,
    ADD_FRIEND_TIMEOUT,
    MOTIFY_ADD_OK,
    MOTIFY_DEL_OK,
    MOTIFY_ADD_NEEDVERIFY,
    MOTIFY_FIAILED,

    //接受好友
    ACCEPT_FRIEND_OK,
    ACCEPT_FRIEND_FAILED,
    ACCEPT_FRIEND_TIMEOUT
}
