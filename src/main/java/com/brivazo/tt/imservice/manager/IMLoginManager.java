package com.brivazo.tt.imservice.manager;

import com.brivazo.tt.DB.entity.UserEntity;

/**
 * Logs the user in on the message server. Placeholder bodies until the login issue.
 */
public class IMLoginManager {
    private static IMLoginManager inst = new IMLoginManager();

    public String loginUserName = "";
    private UserEntity loginInfo;

    public static IMLoginManager instance() {
        return inst;
    }

    public void login(String userName, String password) {
    }

    public void offlineLogin(String userName) {
    }

    public void logOut() {
    }

    public int getLoginId() {
        return loginInfo == null ? 0 : loginInfo.getPeerId();
    }

    public void setLoginInfo(UserEntity loginInfo) {
        this.loginInfo = loginInfo;
    }
}
