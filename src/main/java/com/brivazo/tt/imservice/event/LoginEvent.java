/*
 * An enum of the outcomes a login attempt reports, one constant for each.
 */
package com.brivazo.tt.imservice.event;

/**
 * 登录的结果
 */
public enum LoginEvent {
    LOCAL_LOGIN_SUCCESS,
    LOGIN_OK,
    LOGIN_AUTH_FAILED,
    LOGIN_INNER_FAILED
}
