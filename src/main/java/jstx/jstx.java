/*
 * Exposes the messaging layer to a web page as plugin methods, each taking the calling IWebview
 * and a JSONArray of positional arguments. Methods that return String answer at once with a value
 * wrapped by JSUtil.wrapJsVar. Most void methods answer later through JSUtil.execCallback, using
 * array element 0 as the callback id, via an anonymous EventListener that carries the same webview
 * and array into its onSuccess, onFaild and onTimeout handlers. Data comes from the IM*Manager
 * singletons and is turned into JSON by jstxJSON. Actions are handed to the jstxLogin,
 * jstxSession, jstxMessage, jstxContact and jstxGroup singletons. User, group and session keys are
 * split by EntityChangeEngine.spiltSessionKey into a type part at index 0 and an id part at index
 * 1.
 */
package jstx;

import com.brivazo.tt.DB.entity.GroupEntity;
import com.brivazo.tt.DB.entity.MessageEntity;
import com.brivazo.tt.DB.entity.SessionEntity;
import com.brivazo.tt.DB.entity.UserEntity;
import com.brivazo.tt.imservice.entity.UnreadEntity;
import com.brivazo.tt.imservice.entity.VerifyInfo;
import com.brivazo.tt.imservice.manager.IMContactManager;
import com.brivazo.tt.imservice.manager.IMGroupManager;
import com.brivazo.tt.imservice.manager.IMLoginManager;
import com.brivazo.tt.imservice.manager.IMMessageManager;
import com.brivazo.tt.imservice.manager.IMSessionManager;
import com.brivazo.tt.imservice.manager.IMUnreadMsgManager;
import com.brivazo.tt.protobuf.helper.EntityChangeEngine;
import com.brivazo.tt.utils.FileUtil;
import com.brivazo.tt.utils.Logger;

import io.dcloud.DHInterface.IWebview;
import io.dcloud.DHInterface.StandardFeature;
import io.dcloud.util.JSUtil;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every method reads its inputs by position from the array. org.json's optString and optInt give
 * an empty string or 0 for a missing slot, so absent arguments flow on as those defaults instead
 * of failing here. The only instance state is the logger; everything shared lives in the
 * singletons called below.
 */
public class jstx extends StandardFeature {
    private Logger logger = Logger.getLogger(jstx.class);

    /**
     * Ignores its arguments, registers the page's underlying webview with jstxWebView and returns
     * a one-element array holding the string "true", so the page gets an immediate value it can
     * test.
     */
    public String NullFunction(IWebview pWebview, JSONArray array) {
        jstxWebView.instance().addWebView(pWebview.obtainWebview());
        JSONArray userList = new JSONArray();
        userList.put("true");
        return JSUtil.wrapJsVar(userList);
    }

    /**
     * Arguments are 0 callback id, 1 login name and 2 login URL. The order is logOut, then init
     * with this call's webview and URL, then attemptLogin, so each attempt starts from a
     * logged-out state bound to the current page.
     */
    public void net_Login(IWebview pWebview, JSONArray array) {
        jstxLogin.instance().logOut();
        String loginName = array.optString(1);
        String loginURL = array.optString(2);
        logger.d("jstx...login....net ...name:" + loginName + "...url:" + loginURL);
        jstxLogin.instance().init(pWebview,loginURL);
        // The listener is built with the same webview and array. Its handlers read the callback id
        // back through getArray().optString(0) because they may run after this method has
        // returned.
        jstxLogin.instance().attemptLogin(loginName, new EventListener(pWebview, array) {
            public void onSuccess(Object response) {
                logger.d("jstx...net login ok");
                // Success sends OK with an empty string as payload, unlike net_offlineLogin, which
                // sends a one-element array.
                JSUtil.execCallback(getWebview(), getArray().optString(0), "", JSUtil.OK, false);
            }

            // Failure and timeout send the same ERROR payload, so the page cannot tell a rejected
            // login from one that got no answer.
            public void onFaild(Object response) {
                JSONArray newArray = new JSONArray();
                newArray.put("家校通登录失败");
                JSUtil.execCallback(getWebview(), getArray().optString(0), newArray, JSUtil.ERROR, false);
            }

            public void onTimeout() {
                JSONArray newArray = new JSONArray();
                newArray.put("家校通登录失败");
                JSUtil.execCallback(getWebview(), getArray().optString(0), newArray, JSUtil.ERROR, false);
            }
        });
    }

    //脱机登录
    public void net_offlineLogin(IWebview pWebview, JSONArray array) {
        // Uses the same argument layout and the same logOut-then-init order as net_Login. The
        // attempt goes through jstxLogin.net_offlineLogin, and each handler writes its own debug
        // line before answering.
        jstxLogin.instance().logOut();
        array.optString(0);
        String userName = array.optString(1);
        String loginURL = array.optString(2);
        logger.d("jstx...offline....net ...name:" + userName + "...url:" + loginURL);
        jstxLogin.instance().init(pWebview, loginURL);
        jstxLogin.instance().net_offlineLogin(userName, new EventListener(pWebview, array) {
            public void onSuccess(Object response) {
                logger.d("offline login success");
                JSONArray newArray = new JSONArray();
                // The OK payload here is a one-element array with a fixed English note. A page
                // shared with net_Login must accept both this array and the empty string that
                // net_Login sends.
                newArray.put("normal login success");
                JSUtil.execCallback(getWebview(), getArray().optString(0), newArray, JSUtil.OK, false);
            }

            public void onFaild(Object response) {
                logger.d("offline login onFaild");
                JSONArray newArray = new JSONArray();
                newArray.put("家校通登录失败");
                JSUtil.execCallback(getWebview(), getArray().optString(0), newArray, JSUtil.ERROR, false);
            }

            public void onTimeout() {
                logger.d("offline login onTimeout");
                JSONArray newArray = new JSONArray();
                newArray.put("家校通登录失败");
                JSUtil.execCallback(getWebview(), getArray().optString(0), newArray, JSUtil.ERROR, false);
            }
        });
    }

    /**
     * Ends the current login through jstxLogin and sends no callback or return value. net_Login
     * and net_offlineLogin call the same logOut before every attempt, so calling this first is not
     * required before logging in again.
     */
    public void LogOut(IWebview pWebview, JSONArray array) {
        logger.d("login....out ...");
        jstxLogin.instance().logOut();
    }

/**
     * 个人用户
     */

    public String GetSelf(IWebview pWebview, JSONArray array) throws JSONException {
        // Looks up the logged-in user's own entry in the contact cache by login id. A missing
        // entry is only logged and does not end the method early.
        UserEntity userEntity = IMContactManager.instance().findContact(IMLoginManager.instance().getLoginId());
        if (userEntity == null) {
            logger.e("找不到用户信息");
        }
        // The entity goes to jstxJSON's getUserInfoJson, the same converter used by GetContactUser
        // and GetUser, so every user object the page sees has one shape.
        JSONObject userInfo = jstxJSON.instance().getUserInfoJson(userEntity);
        return JSUtil.wrapJsVar(userInfo);
    }

    /**
     * Registers this webview with jstxContact before reading the contact list, so later contact
     * events from jstxContact have a page to reach.
     */
    public String GetContactUser(IWebview pWebview, JSONArray array) throws JSONException {
        jstxContact.instance().initWebView(pWebview);
        List<UserEntity> userEntityList = IMContactManager.instance().getContactSortedList();
        JSONArray userList = new JSONArray();
        for (UserEntity userEntity : userEntityList) {
            // Only users whose incontact flag is non-zero are returned; net_SearchUser keeps the
            // opposite set. An empty or fully filtered list yields an empty array rather than an
            // error.
            if (userEntity.getIncontact() != 0) {
                JSONObject userInfo = jstxJSON.instance().getUserInfoJson(userEntity);
                userList.put(userInfo);
            }
        }
        logger.d("UserList..." + JSUtil.wrapJsVar(userList));
        return JSUtil.wrapJsVar(userList);
    }

    /**
     * Argument 0 is a user key, which spiltSessionKey splits into [type, id].
     */
    public String GetUser(IWebview pWebview, JSONArray array) {
        String userKey = array.optString(0);
        String strings[] = EntityChangeEngine.spiltSessionKey(userKey);
        // A type other than 1 is only logged, and the id part is still used below. A non-numeric
        // part makes Integer.parseInt throw NumberFormatException, which nothing in this method
        // catches.
        if (Integer.parseInt(strings[0]) != 1) {

            logger.e("使用非用户信息，调用用户接口：id:" + userKey);
        }
        int userID = Integer.parseInt(strings[1]);
        JSONObject userInfo = new JSONObject();
        UserEntity userEntity;
        try {
            userEntity = IMContactManager.instance().findContact(userID);
            // When no contact matches the id, the page receives an empty JSON object instead of an
            // error, so callers should test for missing fields.
            if (userEntity == null) {
                logger.e("没找到对应人员信息， userID:" + userID);
                return JSUtil.wrapJsVar(userInfo);

            }
            // If getUserInfoJson throws JSONException, the trace is printed and the empty object
            // created above is returned.
            userInfo = jstxJSON.instance().getUserInfoJson(userEntity);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        logger.d("UserInfo..." + JSUtil.wrapJsVar(userInfo));
        return JSUtil.wrapJsVar(userInfo);
    }

/**
     * 群组部分
     */

    public String GetContactGroup(IWebview pWebview, JSONArray array) {
        JSONArray groupList = new JSONArray();
        // The webview is passed into jstxGroup.getContactGroupList. Each returned group is
        // converted in list order, and an empty list gives an empty array.
        List<GroupEntity> groupEntityList = jstxGroup.instance().getContactGroupList(pWebview);
        for (GroupEntity groupEntity : groupEntityList) {
            JSONObject groupInfo = jstxJSON.instance().getGroupInfoJson(groupEntity);
            groupList.put(groupInfo);
        }
        logger.d("GroupList..." + JSUtil.wrapJsVar(groupList));
        return JSUtil.wrapJsVar(groupList);
    }

    /**
     * Follows GetUser for groups and expects type 2; a mismatch is only logged.
     */
    public String GetGroup(IWebview pWebview, JSONArray array) {
        String groupKey = array.optString(0);
        String strings[] = EntityChangeEngine.spiltSessionKey(groupKey);
        if (Integer.parseInt(strings[0]) != 2) {
            logger.e("使用非用户信息，调用用户接口：id:" + groupKey);
        }
        int groupID = Integer.parseInt(strings[1]);
        GroupEntity groupEntity = IMGroupManager.instance().findGroup(groupID);
        // Unlike GetUser, a missing group returns a bare empty string rather than a wrapped empty
        // object, so the page has to handle both result shapes from these two calls.
        if (groupEntity == null) {
            logger.e("找不到对应群组,查询数据失败, groupID:" + groupID);
            return "";
        }
        JSONObject groupInfo = jstxJSON.instance().getGroupInfoJson(groupEntity);
        logger.d("GroupInfo..." + JSUtil.wrapJsVar(groupInfo));
        return JSUtil.wrapJsVar(groupInfo);
    }

    /**
     * Builds one object per pending verification request. The "user" field holds the requester's
     * contact JSON, looked up by the user id stored in the VerifyInfo, and the "msg" field holds
     * its message text.
     */
    public String GetVerifyList(IWebview pWebview, JSONArray array) {
        JSONArray verifyInfoList = new JSONArray();
        try {
            List<VerifyInfo> verifyEntifyList = IMContactManager.instance().getVerifyInfoList();
            if (verifyEntifyList == null) {
                logger.e("找不到对应验证信息列表,什么玩意");
            }
            logger.d("verifyEntifyList number:" + verifyEntifyList.size());
            for (VerifyInfo verifyEntiry : verifyEntifyList) {
                JSONObject verifyInfo = new JSONObject();
                // The requester is resolved through the contact cache each time, so the user JSON
                // reflects the current cached entry, not a copy stored with the request.
                JSONObject userInfo = jstxJSON.instance().getUserInfoJson(IMContactManager.instance().findContact(verifyEntiry.getUserID()));
                verifyInfo.putOpt("user", userInfo);
                verifyInfo.putOpt("msg", verifyEntiry.getMessage());
                verifyInfoList.put(verifyInfo);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return JSUtil.wrapJsVar(verifyInfoList);
    }

/**
     * 会话部分
     */

    public String GetSessionList(IWebview pWebview, JSONArray array) {
        // Registers the webview with jstxSession first, so session updates pushed later from
        // jstxSession have a page to reach.
        JSONArray sessionList = new JSONArray();
        try {
            jstxSession.instance().initWebView(pWebview);
            List<SessionEntity> recentSessionList = IMSessionManager.instance().getRecentSessionList();
            logger.d("refresh session number:" + recentSessionList.size());
            // An empty session list skips both branches and returns an empty array.
            if (recentSessionList.size() > 0) {
                // A single session is converted directly. Reversing one element would change
                // nothing, so both branches give the same order for that case.
                if (recentSessionList.size() == 1) {
                    JSONObject sessionInfo = jstxJSON.instance().getSessionInfoJson(recentSessionList.get(0));
                    sessionList.put(sessionInfo);
                } else if (recentSessionList.size() >= 2) {
                    // With two or more sessions, the list returned by the manager is reversed in
                    // place before conversion. The page therefore receives sessions in the
                    // opposite of the manager's order.
                    Collections.reverse(recentSessionList);
                    for (SessionEntity sessionEntity : recentSessionList) {
                        JSONObject sessionInfo = jstxJSON.instance().getSessionInfoJson(sessionEntity);
                        sessionList.put(sessionInfo);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        logger.d("sessionList..." + JSUtil.wrapJsVar(sessionList));
        return JSUtil.wrapJsVar(sessionList);
    }

    /**
     * Arguments are 0 callback id, 1 session key and 2 page size. The webview is registered with
     * jstxMessage so message events can reach this page.
     */
    public void net_OpenSession(IWebview pWebview, JSONArray array) {
        jstxMessage.instance().initWebView(pWebview);
        String CallBackID = array.optString(0);
        String skey = array.optString(1);
        logger.d("openSession....normal ...skey:" + skey);
        int pagelimit = array.optInt(2);

        SessionEntity sessionEntity;
        sessionEntity = IMSessionManager.instance().findSession(skey);
        // An unknown key does not fail. A session is created from the key itself, so opening a
        // chat with a new contact or group works without a prior session.
        if (sessionEntity == null) {
            sessionEntity = IMSessionManager.instance().createSessionBySessionKey(skey);
        }
        // The open flag is set on the entity and then handed to IMSessionManager. CloseSession
        // reverses both steps.
        sessionEntity.setIsOpen(true);
        IMSessionManager.instance().setSessionOpen(sessionEntity);
        // A latest message id of 0 is treated as a session with no messages yet. The page gets
        // ERROR with "[]" and nothing is loaded, so here ERROR means empty rather than failure.
        if (sessionEntity.getLatestMsgId() == 0) {
            logger.d("第一次打开对话框");
            JSUtil.execCallback(pWebview, CallBackID, "[]", JSUtil.ERROR, false);
        } else {
            try {
                logger.d("获取sessionMsg:" + sessionEntity.getSessionKey() + ".." + pagelimit);
                // This first page uses the getMessageListBySession overload that also receives the
                // webview and arguments; net_PullSession uses the two-argument form.
                List<MessageEntity> messageEntityList = jstxMessage.instance().getMessageListBySession(pWebview, array, sessionEntity, pagelimit);
                // A null or empty page is answered the same way as a new session: ERROR with "[]".
                if (messageEntityList == null || messageEntityList.size() < 1) {
                    logger.d("没有任何数据");
                    JSUtil.execCallback(pWebview, CallBackID, "[]", JSUtil.ERROR, false);
                } else {
                    JSONArray msgInfoList = new JSONArray();
                    // oldTime starts at the first message's time. A time entry goes before a
                    // message only when the reference time minus that message's time exceeds
                    // TIME_GAP. A list ordered newest first therefore gets separators at long
                    // gaps, while rising times give negative differences and no separators.
                    int oldTime = messageEntityList.get(0).getUpdated();
                    for (MessageEntity messageEntity : messageEntityList) {
                        int newTime = messageEntity.getUpdated();
                        // Example with TIME_GAP 500 and times 2000, 1800, 1200: 2000-1800=200 adds
                        // nothing, while 2000-1200=800 inserts a time entry before the third
                        // message.
                        if (oldTime - newTime > IMMessageManager.TIME_GAP) {
                            //时间间隔超过500时插入一条时间
                            JSONObject msgInfo = jstxJSON.instance().getMessageInfoJsonOfTime(messageEntity);
                            msgInfoList.put(msgInfo);
                            // Moving the reference only when a separator is inserted measures each
                            // gap from the last separator, not from the previous message. So 2000,
                            // 1700, 1400 with TIME_GAP 500 gets a separator before 1400
                            // (2000-1400=600).
                            oldTime = newTime;
                        }
                        JSONObject msgInfo = jstxJSON.instance().getMessageInfoJson(messageEntity);
                        msgInfoList.put(msgInfo);
                    }
                    //补一条最后的消息时间
                    JSONObject msgInfo = jstxJSON.instance().getMessageInfoJsonOfTime(messageEntityList.get(messageEntityList.size() - 1));
                    msgInfoList.put(msgInfo);
                    JSUtil.execCallback(pWebview, CallBackID, msgInfoList, JSUtil.OK, false);
                }
            } catch (JSONException e) {
                // A JSONException is printed and answered like an empty page: ERROR with "[]".
                e.printStackTrace();
                JSUtil.execCallback(pWebview, CallBackID, "[]", JSUtil.ERROR, false);
            }
        }
    }

    /**
     * Loads a further page for a session that already exists. Unlike net_OpenSession, it never
     * creates the session and does not register the webview. A JSONException from the conversion
     * is not caught here and leaves the method.
     */
    public void net_PullSession(IWebview pWebview, JSONArray array) throws JSONException {
        String CallBackID = array.optString(0);
        String skey = array.optString(1);
        int pagelimit = array.optInt(2);
        logger.d("net_PullSession ...skey:" + skey + "...count:" + pagelimit);
        SessionEntity sessionEntity;
        sessionEntity = IMSessionManager.instance().findSession(skey);
        // An unknown key is answered with ERROR and "[]", the same payload as an empty page, so
        // the page cannot tell the two apart by value.
        if (sessionEntity == null) {
            logger.e("看到这里说明问题大发了。。。can not find session, id = " + skey);
            JSUtil.execCallback(pWebview, CallBackID, "[]", JSUtil.ERROR, false);
        } else {
            List<MessageEntity> messageEntityList = jstxMessage.instance().getMessageListBySession(sessionEntity, pagelimit);
            // An empty or null page, which the log treats as the end of history, also answers
            // ERROR with "[]". The page can use this to stop asking for more.
            if (messageEntityList == null || messageEntityList.size() < 1) {
                logger.e("数据已经到头了，没有更多历史数据");
                JSUtil.execCallback(pWebview, CallBackID, "[]", JSUtil.ERROR, false);
            } else {
                JSONArray msgInfoList = new JSONArray();
                // The separator and closing time logic matches net_OpenSession. See the worked
                // example there, since this copy must be kept in step with it.
                int oldTime = messageEntityList.get(0).getUpdated();
                for (MessageEntity messageEntity : messageEntityList) {
                    int newTime = messageEntity.getUpdated();
                    if (oldTime - newTime > IMMessageManager.TIME_GAP) {
                        //时间间隔超过500时插入一条时间
                        JSONObject msgInfo = jstxJSON.instance().getMessageInfoJsonOfTime(messageEntity);
                        msgInfoList.put(msgInfo);
                        oldTime = newTime;
                    }
                    JSONObject msgInfo = jstxJSON.instance().getMessageInfoJson(messageEntity);
                    msgInfoList.put(msgInfo);
                }
                //补一条最后的消息时间
                JSONObject msgInfo = jstxJSON.instance().getMessageInfoJsonOfTime(messageEntityList.get(messageEntityList.size() - 1));
                msgInfoList.put(msgInfo);
                JSUtil.execCallback(pWebview, CallBackID, msgInfoList, JSUtil.OK, false);
            }
        }
    }

    /**
     * Builds one session summary with the fields id, name, type, lastmsg, unreadcount, top, shield
     * and lasttime. An unknown key returns an empty object.
     */
    public String GetSession(IWebview pWebview, JSONArray array) {
        JSONObject sessionInfo = new JSONObject();
        try {
            String skey = array.optString(0);
            SessionEntity sessionEntity = IMSessionManager.instance().findSession(skey);
            if (sessionEntity == null) {
                logger.e("错误数据");
                return JSUtil.wrapJsVar(sessionInfo);
            }
            sessionInfo.putOpt("id", sessionEntity.getSessionKey());
            // Peer type 1 takes its name from contacts, and any other type is looked up as a
            // group. A missing user or group gives an empty name rather than an error.
            if (sessionEntity.getPeerType() == 1) {
                UserEntity userEntity = IMContactManager.instance().findContact(sessionEntity.getPeerId());
                if (userEntity == null) {
                    logger.e("can find peer ");
                    sessionInfo.putOpt("name", "");
                } else {
                    sessionInfo.putOpt("name", userEntity.getMainName());
                }
            } else {
                GroupEntity groupEntity = IMGroupManager.instance().findGroup(sessionEntity.getPeerId());
                if (groupEntity == null) {
                    logger.e("can not find group");
                    sessionInfo.putOpt("name", "");
                } else {
                    sessionInfo.putOpt("name", groupEntity.getMainName());
                }
            }
            sessionInfo.putOpt("type", sessionEntity.getPeerType());
            sessionInfo.putOpt("lastmsg", sessionEntity.getLatestMsgData());
            // The unread count is looked up by session key, and a session with no unread entry
            // reports 0.
            UnreadEntity unreadEntity = IMUnreadMsgManager.instance().findUnread(sessionEntity.getSessionKey());
            if (unreadEntity == null) {
                logger.e("can not find unreadSession");
                sessionInfo.putOpt("unreadcount", 0);

            } else {
                sessionInfo.putOpt("unreadcount", unreadEntity.getUnReadCnt());
            }
            sessionInfo.putOpt("top", sessionEntity.getIsTop());
            sessionInfo.putOpt("shield", sessionEntity.getShield());
            sessionInfo.putOpt("lasttime", sessionEntity.getUpdated());
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        return JSUtil.wrapJsVar(sessionInfo);
    }


    /**
     * Clears the open flag that net_OpenSession set and hands the entity to IMSessionManager. An
     * unknown key and a successful close return the same wrapped empty string, so the page cannot
     * detect the miss.
     */
    public String CloseSession(IWebview pWebview, JSONArray array) {
        String skey = array.optString(0);
        SessionEntity sessionEntity = IMSessionManager.instance().findSession(skey);
        if (sessionEntity == null) {
            logger.e("错误数据");
            return JSUtil.wrapJsVar("");
        }
        sessionEntity.setIsOpen(false);
        IMSessionManager.instance().setSessionOpen(sessionEntity);
        logger.d("jstx...closeSession...sid:" + skey);
        return JSUtil.wrapJsVar("");
    }


    /**
     * Reads no argument and returns IMUnreadMsgManager's total unread count as a wrapped number.
     */
    public String GetTotalUnreadCount(IWebview pWebview, JSONArray array) {
        logger.d("jstx...GetTotalUnreadCount");
        int count = IMUnreadMsgManager.instance().getTotalUnreadCount();
        return JSUtil.wrapJsVar(count);
    }


    /**
     * Hands removal of the session with the key in argument 0 to jstxSession. The method returns a
     * wrapped empty string without checking whether the key existed.
     */
    public String RemoveSession(IWebview pWebview, JSONArray array) {
        String skey = array.optString(0);
        logger.d("jstx...RemoveSession...sid:" + skey);
        jstxSession.instance().removeSession(skey);
        return JSUtil.wrapJsVar("");
    }


    /**
     * Argument 1 is the top flag. optInt turns a missing or non-numeric value into 0, which is
     * passed to jstxSession unchanged. SetSessionShowNick and ShieldSession read their flags the
     * same way.
     */
    public String TopSession(IWebview pWebview, JSONArray array) throws JSONException {
        String skey = array.optString(0);
        int top = array.optInt(1);
        logger.d("jstx...TopSession...skey:" + skey);
        jstxSession.instance().topSession(skey,top);
        return JSUtil.wrapJsVar("");
    }

    /**
     * Sets the show-nick flag from argument 1 for the session in argument 0 through jstxSession.
     * It returns a wrapped empty string and gives no result back to the page.
     */
    public String SetSessionShowNick(IWebview pWebview, JSONArray array) throws JSONException {
        String skey = array.optString(0);
        int shownick = array.optInt(1);
        logger.d("jstx...SetSessionShowNick...skey:" + skey);
        jstxSession.instance().showNick(skey,shownick);
        return JSUtil.wrapJsVar("");
    }

    /**
     * Sets the shield flag from argument 1 for the session in argument 0 through jstxSession, with
     * the same empty return as TopSession.
     */
    public String ShieldSession(IWebview pWebview, JSONArray array) throws JSONException {
        String skey = array.optString(0);
        int shield = array.optInt(1);
        logger.d("jstx...ShieldSession...skey:" + skey);
        jstxSession.instance().setShieldSession(skey,shield);
        return JSUtil.wrapJsVar("");
    }


    /**
     * Deletes stored messages by session key through jstxMessage. This method does not remove the
     * session entry itself.
     */
    public String clearSessionMessage(IWebview pWebview, JSONArray array) {
        String skey = array.optString(0);
        logger.d("jstx...clearSessionMessage...skey:" + skey);
        jstxMessage.instance().deleteMessagesBySessionId(skey);
        return JSUtil.wrapJsVar("");
    }



    /**
     * Argument 0 is a user key and argument 1 a session key.
     */
    public String GetUserSessionNick(IWebview pWebview, JSONArray array) {
        String userKey = array.optString(0);
        String strings[] = EntityChangeEngine.spiltSessionKey(userKey);
        int userType = Integer.parseInt(strings[0]);
        // A key whose type is not 1 is only logged, and its id is still used to look up the
        // nickname inside that session.
        if (userType != 1) {
            logger.e("不是单用户对象：" + userKey);
        }
        int userID = Integer.parseInt(strings[1]);
        String skey = array.optString(1);
        String userNick = jstxSession.instance().getUserNickInSession(skey,userID);
        logger.d("userSessionNick...skey:" + skey + "...userID;" + userID + "...nick:" + userNick);
        return JSUtil.wrapJsVar(userNick);
    }

    /**
     * Returns the users that jstxSession lists as excluded for the session key, filtered like
     * GetContactUser to those with a non-zero incontact flag.
     */
    public String GetExcludeUserBySession(IWebview pWebview, JSONArray array) throws JSONException {
        String skey = array.optString(0);
        List<UserEntity> userEntityList = jstxSession.instance().getExcludeUsers(skey);
        JSONArray userList = new JSONArray();
        for (UserEntity userEntity : userEntityList) {
            if (userEntity.getIncontact() != 0) {
                JSONObject userInfo = jstxJSON.instance().getUserInfoJson(userEntity);
                userList.put(userInfo);
            }
        }
        return JSUtil.wrapJsVar(userList);
    }


/**
     * 消息部分
     */

    public String SendCloseKey(IWebview pWebview, JSONArray array) {
        // Passes the id in argument 0 to jstxWebView.notifyClose and returns a wrapped empty
        // string.
        String id = array.optString(0);
        jstxWebView.instance().notifyClose(id);
        return JSUtil.wrapJsVar("");
    }

    /**
     * Arguments are 0 callback id, 1 session key and 2 text.
     */
    public void SendTextMessage(IWebview pWebview, JSONArray array) {
        array.optString(0);
        String skey = array.optString(1);
        String text = array.optString(2);
        jstxMessage.instance().SendTextMessage(skey, text, new EventListener(pWebview, array) {
            // On success the listener's response is cast to MessageEntity and returned as a
            // one-element array of message JSON. It is built by the same getMessageInfoJson that
            // net_OpenSession uses, so the page can append it to the loaded list.
            public void onSuccess(Object response) throws JSONException {
                JSONArray msgInfoList = new JSONArray();
                // The cast expects jstxMessage to pass a MessageEntity to onSuccess; any other
                // type would raise ClassCastException inside the handler.
                MessageEntity messageEntity = (MessageEntity) response;
                JSONObject messageInfo = jstxJSON.instance().getMessageInfoJson(messageEntity);
                msgInfoList.put(messageInfo);
                logger.d("sendtextMsg: " + messageInfo);
                JSUtil.execCallback(getWebview(), getArray().optString(0), msgInfoList, JSUtil.OK, false);
            }

            // Failure and timeout both answer ERROR with the same text, so the page cannot tell
            // them apart.
            public void onFaild(Object response) {
                JSONArray newArray = new JSONArray();
                newArray.put("message....sendText .. failed");
                JSUtil.execCallback(getWebview(), getArray().optString(0), "发送失败", JSUtil.ERROR, false);
            }

            public void onTimeout() {
                JSONArray newArray = new JSONArray();
                newArray.put("message....sendText .. failed");
                JSUtil.execCallback(getWebview(), getArray().optString(0), "发送失败", JSUtil.ERROR, false);
            }
        });
    }

    /**
     * Arguments are 0 callback id, 1 session key and 2 image location.
     */
    public void SendImageMessage(IWebview pWebview, JSONArray array) {
        array.optString(0);
        String skey = array.optString(1);
        String url = array.optString(2);
        if(url.startsWith("file://")){
            url = url.substring(7);
        }
        logger.d("message....SendImageMessage ...skey:" + skey + "...url:" + url);
        jstxMessage.instance().SendImageMessage(skey, url, new EventListener(pWebview, array) {
            // Success returns the sent image message in the same one-element array shape as
            // SendTextMessage.
            public void onSuccess(Object response) throws JSONException {
                JSONArray msgInfoList = new JSONArray();
                MessageEntity messageEntity = (MessageEntity) response;
                JSONObject messageInfo = jstxJSON.instance().getMessageInfoJson(messageEntity);
                msgInfoList.put(messageInfo);
                logger.d("sendImageMsg: " + messageInfo);
                JSUtil.execCallback(getWebview(), getArray().optString(0), msgInfoList, JSUtil.OK, false);
            }
            public void onFaild(Object response) {
                JSONArray newArray = new JSONArray();
                newArray.put("message....sendText .. failed");
                JSUtil.execCallback(getWebview(), getArray().optString(0), "发送失败", JSUtil.ERROR, false);
            }
            public void onTimeout() {
                JSONArray newArray = new JSONArray();
                newArray.put("message....sendText .. failed");
                JSUtil.execCallback(getWebview(), getArray().optString(0), "发送失败", JSUtil.ERROR, false);
            }
        });
    }

    /**
     * Starts recording for the session in argument 1. Success answers OK with an empty string; the
     * message JSON comes from file_EndVoice instead.
     */
    public void StartVoice(IWebview pWebview, JSONArray array) {
        array.optString(0);
        String skey = array.optString(1);
        logger.d("message....StartVoice ...skey:" + skey);
        jstxMessage.instance().startVoiceMessage(skey, new EventListener(pWebview, array) {
            public void onSuccess(Object response) throws JSONException {
                logger.d("StartVoice success ");
                JSUtil.execCallback(getWebview(), getArray().optString(0), "", JSUtil.OK, false);
            }
            public void onFaild(Object response) {
                JSONArray newArray = new JSONArray();
                newArray.put("message....sendVoiceMsg .. failed");
                JSUtil.execCallback(getWebview(), getArray().optString(0), "发送失败", JSUtil.ERROR, false);
            }
            public void onTimeout() {
                JSONArray newArray = new JSONArray();
                newArray.put("message....sendVoiceMsg .. failed");
                JSUtil.execCallback(getWebview(), getArray().optString(0), "发送失败", JSUtil.ERROR, false);
            }
        });
    }

    /**
     * Argument 1 is the discard flag passed as an int to endVoiceMessage, and it is 0 when absent.
     * StartVoice must have been called first for there to be a recording to end.
     */
    public void file_EndVoice(IWebview pWebview, JSONArray array) throws JSONException {
        array.optString(0);
        int discard = array.optInt(1);
        logger.d("message....file_EndVoice ...discard:" + discard);
        jstxMessage.instance().endVoiceMessage(discard, new EventListener(pWebview, array) {
            // Success returns the voice message in the same one-element array shape as the other
            // send methods.
            public void onSuccess(Object response) throws JSONException {
                JSONArray msgInfoList = new JSONArray();
                MessageEntity messageEntity = (MessageEntity) response;
                JSONObject messageInfo = jstxJSON.instance().getMessageInfoJson(messageEntity);
                msgInfoList.put(messageInfo);
                logger.d("sendVoiceMsg: " + messageInfo);
                JSUtil.execCallback(getWebview(), getArray().optString(0), msgInfoList, JSUtil.OK, false);
            }
            // Failure reports that the recording was too short, while timeout reports a send
            // failure, so here the page can tell the two cases apart.
            public void onFaild(Object response) {
                JSONArray newArray = new JSONArray();
                newArray.put("message....sendVoiceMsg .. failed");
                JSUtil.execCallback(getWebview(), getArray().optString(0), "时间太短了", JSUtil.ERROR, false);
            }
            public void onTimeout() {
                JSONArray newArray = new JSONArray();
                newArray.put("message....sendVoiceMsg .. failed");
                JSUtil.execCallback(getWebview(), getArray().optString(0), "发送失败", JSUtil.ERROR, false);
            }
        });
    }


/**
     * 通讯录
     */

    public void net_SearchUser(IWebview pWebview, JSONArray array) {
        // Argument 1 holds the search keywords passed to jstxContact.searchUsers.
        array.optString(0);
        String keywords = array.optString(1);
        logger.d("searchUsers ..." + keywords);
        jstxContact.instance().searchUsers(keywords, new EventListener(pWebview, array) {
            // The listener's response is ignored. Results are read back from
            // IMContactManager.getSearchUserList, so they depend on the manager having stored them
            // before onSuccess runs.
            public void onSuccess(Object response) throws JSONException {
                List<UserEntity> userEntityList = IMContactManager.instance().getSearchUserList();
                logger.d("search user num..." + userEntityList.size());
                JSONArray userInfoList = new JSONArray();
                for (UserEntity user : userEntityList) {
                    // Only users with incontact 0 are returned, the complement of GetContactUser,
                    // so existing contacts do not appear as search hits.
                    if (user.getIncontact() == 0) {//0还没有在通讯录中
                        JSONObject userInfo = jstxJSON.instance().getUserInfoJson(user);
                        userInfoList.put(userInfo);
                    }
                }
                JSUtil.execCallback(getWebview(), getArray().optString(0), userInfoList, JSUtil.OK, false);
            }
            public void onFaild(Object response) {
                JSONArray newArray = new JSONArray();
                newArray.put("contact....search user .. failed");
                JSUtil.execCallback(getWebview(), getArray().optString(0), "查找失败", JSUtil.ERROR, false);
            }
            public void onTimeout() {
                JSONArray newArray = new JSONArray();
                newArray.put("contact....search user .. failed");
                JSUtil.execCallback(getWebview(), getArray().optString(0), "查找超时", JSUtil.ERROR, false);
            }
        });
    }

    /**
     * Only the id part of the key in argument 1 is used, and its type part is not checked.
     */
    public void net_AddUserToContact(IWebview pWebview, JSONArray array) {
        array.optString(0);
        String userKey = array.optString(1);
        logger.d("net_AddUserToContact ...id:" + userKey);
        String strings[] = EntityChangeEngine.spiltSessionKey(userKey);
        int userID = Integer.parseInt(strings[1]);
        jstxContact.instance().reqAddUserToContact(userID, new EventListener(pWebview, array) {
            public void onSuccess(Object response) throws JSONException {
                JSONArray newArray = new JSONArray();
                newArray.put("contact....reqAddUserToContact .. success");
                JSUtil.execCallback(getWebview(), getArray().optString(0), newArray, JSUtil.OK, false);
            }
            // On failure the page receives the literal "verify" as its ERROR payload. It differs
            // from the timeout text, so the page can tell the two outcomes apart by value.
            public void onFaild(Object response) {
                logger.d("contact....reqAddUserToContact .. failed..." + response);
                JSUtil.execCallback(getWebview(), getArray().optString(0), "verify", JSUtil.ERROR, false);
            }
            public void onTimeout() {
                JSONArray newArray = new JSONArray();
                newArray.put("contact....reqAddUserToContact .. failed");
                JSUtil.execCallback(getWebview(), getArray().optString(0), "添加失败", JSUtil.ERROR, false);
            }
        });
    }

    /**
     * Arguments are 0 callback id and 1 user key. The id part of the key goes to the delete
     * request, and the full key is used for the session step below.
     */
    public void net_DeleteUserFromContact(IWebview pWebview, JSONArray array) throws JSONException {
        array.optString(0);
        String userKey = array.optString(1);
        String strings[] = EntityChangeEngine.spiltSessionKey(userKey);
        int userID = Integer.parseInt(strings[1]);

        logger.d("net_DeleteUserFromContact ...id:" + userID);
        jstxContact.instance().reqDelUserToContact(userID, new EventListener(pWebview, array) {
            public void onSuccess(Object response) throws JSONException {
                JSONArray newArray = new JSONArray();
                newArray.put("contact....reqDelUserToContact .. success");
                JSUtil.execCallback(getWebview(), getArray().optString(0), newArray, JSUtil.OK, false);
            }
            public void onFaild(Object response) {
                logger.d("contact....reqDelUserToContact .. failed..." + response);
                JSUtil.execCallback(getWebview(), getArray().optString(0), "删除失败", JSUtil.ERROR, false);
            }
            public void onTimeout() {
                JSONArray newArray = new JSONArray();
                newArray.put("contact....reqDelUserToContact .. failed");
                JSUtil.execCallback(getWebview(), getArray().optString(0), "删除失败", JSUtil.ERROR, false);
            }
        });
        // The session removal runs right after the request is issued. It does not wait for the
        // listener, so it happens whatever onSuccess, onFaild or onTimeout later reports.
        jstxSession.instance().removeSessionJS(userKey);
    }

/**
     * 加友与通知部分
     */

    public void net_AddFriend(IWebview pWebview, JSONArray array) {
        // Sends a friend request with the note from argument 2 to the id in the key from argument
        // 1; the key's type part is ignored.
        array.optString(0);
        String userKey = array.optString(1);
        String strings[] = EntityChangeEngine.spiltSessionKey(userKey);
        int userID = Integer.parseInt(strings[1]);

        String msg = array.optString(2);

        logger.d("addFriend ...id:" + userID + "...msg:" + msg);
        jstxContact.instance().addFriend(userID, msg, new EventListener(pWebview, array) {
            public void onSuccess(Object response) throws JSONException {
                logger.d("contact....addFriend .. success");
                JSUtil.execCallback(getWebview(), getArray().optString(0), "success", JSUtil.OK, false);
            }
            public void onFaild(Object response) {
                logger.d("contact....addFriend .. failed");
                JSUtil.execCallback(getWebview(), getArray().optString(0), "添加好友失败", JSUtil.ERROR, false);
            }
            public void onTimeout() {
                logger.d("contact....addFriend .. onTimeout");
                JSUtil.execCallback(getWebview(), getArray().optString(0), "添加好友失败", JSUtil.ERROR, false);
            }
        });
    }

    /**
     * Accepts a friend request from the user whose id is taken from the key in argument 1. It
     * answers OK with "success", and failure and timeout share one ERROR text.
     */
    public void net_AcceptFriend(IWebview pWebview, JSONArray array) {
        array.optString(0);
        String userKey = array.optString(1);
        String strings[] = EntityChangeEngine.spiltSessionKey(userKey);
        
        int userID = Integer.parseInt(strings[1]);
        logger.d("AcceptFriend ...id:" + userID);
        jstxContact.instance().acceptFriend(userID, new EventListener(pWebview, array) {
            public void onSuccess(Object response) throws JSONException {
                logger.d("contact....AcceptFriend .. success");
                JSUtil.execCallback(getWebview(), getArray().optString(0), "success", JSUtil.OK, false);
            }
            public void onFaild(Object response) {
                logger.d("contact....AcceptFriend .. failed");
                JSUtil.execCallback(getWebview(), getArray().optString(0), "接受失败", JSUtil.ERROR, false);
            }
            public void onTimeout() {
                logger.d("contact....AcceptFriend .. onTimeout");
                JSUtil.execCallback(getWebview(), getArray().optString(0), "接受失败", JSUtil.ERROR, false);
            }
        });
    }

    /**
     * Rejects the request through denialFriend with a null listener. This method therefore sends
     * no callback to the page, even though argument 0 is the usual callback slot.
     */
    public void net_DiffuseFriend(IWebview pWebview, JSONArray array) {
        array.optString(0);
        String userKey = array.optString(1);
        String strings[] = EntityChangeEngine.spiltSessionKey(userKey);
        int userID = Integer.parseInt(strings[1]);
        logger.d("denialFriend ...id:" + userID);
        jstxContact.instance().denialFriend(userID, null);
    }

/**
     * 备注部分
     */

public void net_ModifyContactUserRmk(IWebview pWebview, JSONArray array) {
    // Arguments are 0 callback id, 1 user key and 2 remark text.
    String uid = array.optString(1);
    String rmk = array.optString(2);
    String strings[] = EntityChangeEngine.spiltSessionKey(uid);

    // A non-user type is only logged, and the id part is still used for the change.
    if (Integer.parseInt(strings[0]) != 1) {
        logger.e("非单人用户, id:" + uid);
    }
    // Unlike most net_ methods, modifyUserRmk returns a boolean synchronously, so the callback in
    // argument 0 fires right away with OK or ERROR.
    boolean isTrue = jstxContact.instance().modifyUserRmk(Integer.parseInt(strings[1]), rmk);
    if (isTrue) {
        JSUtil.execCallback(pWebview, array.optString(0), "修改备注成功", JSUtil.OK, false);
    } else {
        JSUtil.execCallback(pWebview, array.optString(0), "修改备注失败", JSUtil.ERROR, false);
    }
}
    /**
     * 群组部分
     */

    public void net_AddGroupToContact(IWebview pWebview, JSONArray array) {
        // Requests adding the group whose id is taken from the key in argument 1 to the contact
        // list. Success answers with a one-element status array, and failure and timeout share one
        // ERROR text.
        array.optString(0);
        String groupKey = array.optString(1);
        String strings[] = EntityChangeEngine.spiltSessionKey(groupKey);
        int groupID = Integer.parseInt(strings[1]);
        logger.d("jstx...AddGroupToContact ...id:" + groupID);
        jstxGroup.instance().reqAddGroupToContact(groupID, new EventListener(pWebview, array) {
            public void onSuccess(Object response) throws JSONException {
                JSONArray newArray = new JSONArray();
                newArray.put("contact....AddGroupToContact .. success");
                JSUtil.execCallback(getWebview(), getArray().optString(0), newArray, JSUtil.OK, false);
            }
            public void onFaild(Object response) {
                logger.d("contact....AddGroupToContact .. failed..." + response);
                JSUtil.execCallback(getWebview(), getArray().optString(0), "添加失败", JSUtil.ERROR, false);
            }
            public void onTimeout() {
                JSONArray newArray = new JSONArray();
                newArray.put("contact....AddGroupToContact .. failed");
                JSUtil.execCallback(getWebview(), getArray().optString(0), "添加失败", JSUtil.ERROR, false);
            }
        });
    }

    /**
     * Requests removing the group whose id is taken from the key in argument 1 from the contact
     * list.
     */
    public void net_DeleteGroupFromContact(IWebview pWebview, JSONArray array) {
        array.optString(0);
        String groupKey = array.optString(1);
        String strings[] = EntityChangeEngine.spiltSessionKey(groupKey);
        int groupID = Integer.parseInt(strings[1]);
        logger.d("jstx...DelGroupToContact ...id:" + groupID);

        jstxGroup.instance().reqDelGroupToContact(groupID
                , new EventListener(pWebview, array) {
                    public void onSuccess(Object response) throws JSONException {
                        logger.d("jstx....DelGroupToContact .. success");
                        // On success the response is treated as the affected GroupEntity and
                        // returned as group JSON, not as a status string.
                        GroupEntity groupEntity = (GroupEntity) response;
                        JSONObject groupInfo = jstxJSON.instance().getGroupInfoJson(groupEntity);
                        logger.d("GroupInfo..." + JSUtil.wrapJsVar(groupInfo));
                        JSUtil.execCallback(getWebview(), getArray().optString(0), groupInfo, JSUtil.OK, false);
                    }
                    public void onFaild(Object response) {
                        logger.d("jstx....DelGroupToContact .. failed..." + response);
                        JSUtil.execCallback(getWebview(), getArray().optString(0), "删除失败", JSUtil.ERROR, false);
                    }
                    public void onTimeout() {
                        logger.d("jstx....DelGroupToContact .. timeout");
                        JSUtil.execCallback(getWebview(), getArray().optString(0), "删除失败", JSUtil.ERROR, false);
                    }
                });
    }

    public void net_CreateGroup(IWebview pWebview, JSONArray array) throws JSONException {
        array.optString(0);
        logger.d("jstx...net_CreateGroup ...");
        // Argument 1 must be a JSON array of user keys. getJSONArray throws JSONException out of
        // the method if the slot is missing or holds another type.
        JSONArray lsuid = array.getJSONArray(1);
        // Member ids go into a HashSet, so repeated ids collapse.
        Set<Integer> memberList = new HashSet<Integer>();
        for (int i = 0; i < lsuid.length(); i++) {
            String userKey = lsuid.getString(i);
            int userID = Integer.parseInt(EntityChangeEngine.spiltSessionKey(userKey)[1]);
            memberList.add(userID);
        }
        // The logged-in user is added after the page's list. For user 3 and keys with ids 5, 5 and
        // 7, the set becomes {3, 5, 7}, and adding 3 again would not duplicate it.
        memberList.add(IMLoginManager.instance().getLoginId());

        /** 打印本地建群操作信息 */
        String toLog = "群组成员：";
        // HashSet iteration order is not the input order, so this log line may list ids in any
        // order.
        for (Integer integer : memberList) {
            toLog += integer + "...";
        }
        logger.d(toLog);
        jstxGroup.instance().reqCreateGroup(memberList
                , new EventListener(pWebview, array) {
                    public void onSuccess(Object response) throws JSONException {
                        logger.d("jstx....net_CreateGroup .. success");
                        GroupEntity groupEntity = (GroupEntity) response;
                        JSONObject groupInfo = jstxJSON.instance().getGroupInfoJson(groupEntity);
                        logger.d("GroupInfo..." + JSUtil.wrapJsVar(groupInfo));
                        JSUtil.execCallback(getWebview(), getArray().optString(0), groupInfo, JSUtil.OK, false);
                    }
                    public void onFaild(Object response) {
                        logger.d("jstx....net_CreateGroup .. failed..." + response);
                        JSUtil.execCallback(getWebview(), getArray().optString(0), "创建失败", JSUtil.ERROR, false);
                    }
                    public void onTimeout() {
                        logger.d("jstx....net_CreateGroup .. timeout");
                        JSUtil.execCallback(getWebview(), getArray().optString(0), "创建失败", JSUtil.ERROR, false);
                    }
                });
    }

    /**
     * Argument 1 is the group key and argument 2 the new name. Success answers with the plain
     * string "success".
     */
    public void net_ModifyGroupName(IWebview pWebview, JSONArray array) throws JSONException {
        array.optString(0);
        String groupKey = array.optString(1);
        String strings[] = EntityChangeEngine.spiltSessionKey(groupKey);
        int groupId = Integer.parseInt(strings[1]);
        String newGroupName = array.optString(2);

        logger.d("jstx...net_ModifyGroupName ...groupId:" + groupId + "...newName:" + newGroupName);
        jstxGroup.instance().reqModifyGroupName(groupId, newGroupName
                , new EventListener(pWebview, array) {
                    public void onSuccess(Object response) throws JSONException {
                        logger.d("jstx....net_ModifyGroupName .. success");
                        JSUtil.execCallback(getWebview(), getArray().optString(0), "success", JSUtil.OK, false);
                    }
                    public void onFaild(Object response) {
                        logger.d("jstx....net_ModifyGroupName .. failed..." + response);
                        JSUtil.execCallback(getWebview(), getArray().optString(0), "修改失败", JSUtil.ERROR, false);
                    }
                    public void onTimeout() {
                        logger.d("jstx....net_ModifyGroupName .. timeout");
                        JSUtil.execCallback(getWebview(), getArray().optString(0), "修改失败", JSUtil.ERROR, false);
                    }
                });
    }

    /**
     * Only the group id and the new nickname from argument 2 are sent; no user id is passed.
     * Unlike its neighbours, this method writes no log lines.
     */
    public void net_ModifyGroupUserNick(IWebview pWebview, JSONArray array) throws JSONException {
        array.optString(0);
        String groupKey = array.optString(1);
        String strings[] = EntityChangeEngine.spiltSessionKey(groupKey);
        int groupId = Integer.parseInt(strings[1]);
        String newGroupNick = array.optString(2);

        jstxGroup.instance().reqModifyGroupUserNick(groupId, newGroupNick
                , new EventListener(pWebview, array) {
                    public void onSuccess(Object response) throws JSONException {
                        JSUtil.execCallback(getWebview(), getArray().optString(0), "success", JSUtil.OK, false);
                    }
                    public void onFaild(Object response) {
                        JSUtil.execCallback(getWebview(), getArray().optString(0), "修改失败", JSUtil.ERROR, false);
                    }
                    public void onTimeout() {
                        JSUtil.execCallback(getWebview(), getArray().optString(0), "修改失败", JSUtil.ERROR, false);
                    }
                });
    }


    /**
     * Arguments are 0 callback id, 1 group key and 2 an array of user keys.
     */
    public void net_AddUserToGroup(final IWebview pWebview, final JSONArray array) throws JSONException {
        array.optString(0);
        String groupKey = array.optString(1);
        int groupId = Integer.parseInt(EntityChangeEngine.spiltSessionKey(groupKey)[1]);
        JSONArray userIdArray = array.optJSONArray(2);
        // Ids are gathered in a HashSet, so the log can show a larger array length than set size
        // when keys repeat.
        Set<Integer> userIdList = new HashSet<Integer>();
        for (int i = 0; i < userIdArray.length(); i++) {
            String userKey = userIdArray.getString(i);
            int userID = Integer.parseInt(EntityChangeEngine.spiltSessionKey(userKey)[1]);
            userIdList.add(userID);
        }
        logger.d("jstx...net_AddUserToGroup ...groupId:" + groupId + "...userIdArray:" + userIdArray.length() + "...userIdList:" + userIdList.size());
        jstxGroup.instance().reqAddUsersToGroup(groupId, userIdList
                , new EventListener(pWebview, array) {
                    //增加操作成功
                    public void onSuccess(Object response) throws JSONException {
                        logger.d("jstx....net_AddUserToGroup .. success");
                        // Success returns the group's JSON from the GroupEntity response. A null
                        // entity is only logged before conversion.
                        GroupEntity groupEntity = (GroupEntity) response;
                        if (groupEntity == null) {
                            logger.e("找不到对应群组,什么玩意");
                        }
                        JSONObject groupInfo = jstxJSON.instance().getGroupInfoJson(groupEntity);
                        JSUtil.execCallback(getWebview(), getArray().optString(0), groupInfo, JSUtil.OK, false);
                    }
                    public void onFaild(Object response) {
                        logger.d("jstx....net_AddUserToGroup .. failed..." + response);
                        JSUtil.execCallback(getWebview(), getArray().optString(0), "添加失败", JSUtil.ERROR, false);
                    }
                    public void onTimeout() {
                        logger.d("jstx....net_AddUserToGroup .. timeout");
                        JSUtil.execCallback(getWebview(), getArray().optString(0), "添加失败", JSUtil.ERROR, false);
                    }
                });
    }

    /**
     * Arguments are 0 callback id, 1 group key and 2 the key of the single user to remove.
     */
    public void net_DelUserFromGroup(IWebview pWebview, JSONArray array) throws JSONException {
        array.optString(0);
        String groupKey = array.optString(1);
        String strings[] = EntityChangeEngine.spiltSessionKey(groupKey);
        int groupId = Integer.parseInt(strings[1]);
        String userKey = array.optString(2);
        String userStrings[] = EntityChangeEngine.spiltSessionKey(userKey);
        int userId = Integer.parseInt(userStrings[1]);

        logger.d("jstx...net_DelUserFromGroup ...groupId:" + groupId + "...userId:" + userId);
        // The single id is wrapped in a one-element set because reqDelUserFromGroup takes a set,
        // the same shape net_AddUserToGroup builds.
        Set<Integer> userIdList = new HashSet<Integer>();
        userIdList.add(userId);
        jstxGroup.instance().reqDelUserFromGroup(groupId, userIdList
                , new EventListener(pWebview, array) {
                    public void onSuccess(Object response) throws JSONException {
                        logger.d("jstx....DelUserFromGroup .. success");
                        JSUtil.execCallback(getWebview(), getArray().optString(0), "删除成功", JSUtil.OK, false);
                    }
                    public void onFaild(Object response) {
                        logger.d("jstx....DelUserFromGroup .. failed..." + response);
                        JSUtil.execCallback(getWebview(), getArray().optString(0), "删除失败", JSUtil.ERROR, false);
                    }
                    public void onTimeout() {
                        logger.d("jstx....DelUserFromGroup .. timeout");
                        JSUtil.execCallback(getWebview(), getArray().optString(0), "删除失败", JSUtil.ERROR, false);
                    }
                });

    }


    /**
     * Leaves the group whose id is taken from the key in argument 1. The page gets fixed success
     * or failure text, and failure and timeout share one text.
     */
    public void net_QuitGroup(IWebview pWebview, JSONArray array) throws JSONException {
        array.optString(0);
        String groupKey = array.optString(1);
        String strings[] = EntityChangeEngine.spiltSessionKey(groupKey);
        int groupId = Integer.parseInt(strings[1]);
        logger.d("jstx...net_QuitGroup ...groupId:" + groupId);

        jstxGroup.instance().reqQuitFromGroup(groupId
                , new EventListener(pWebview, array) {
                    public void onSuccess(Object response) throws JSONException {
                        logger.d("jstx....net_QuitGroup .. success");
                        JSUtil.execCallback(getWebview(), getArray().optString(0), "退出成功", JSUtil.OK, false);
                    }
                    public void onFaild(Object response) {
                        logger.d("jstx....net_QuitGroup .. failed..." + response);
                        JSUtil.execCallback(getWebview(), getArray().optString(0), "退出失败", JSUtil.ERROR, false);
                    }
                    public void onTimeout() {
                        logger.d("jstx....net_QuitGroup .. timeout");
                        JSUtil.execCallback(getWebview(), getArray().optString(0), "退出失败", JSUtil.ERROR, false);
                    }
                });
    }

    /**
     * 播放音频消息
     */
    public void PlayAudio(IWebview pWebview, JSONArray array) throws JSONException {
        // Argument 1 is a local audio file path.
        array.optString(0);
        String audioFile = array.optString(1);
        logger.d("jstx...PlayAudio ...audioFile:" + audioFile);
        boolean isExist = FileUtil.isFileExist(audioFile);
        // An empty path, or a file that FileUtil reports as missing, answers ERROR with "failed"
        // at once and returns, so playVoice is only called for a path that existed at check time.
        if (audioFile.isEmpty() || !isExist) {
            JSUtil.execCallback(pWebview, array.optString(0), "failed", JSUtil.ERROR, false);
            return;
        }
        jstxMessage.instance().playVoice(audioFile
                , new EventListener(pWebview, array) {
                    public void onSuccess(Object response) throws JSONException {
                        logger.d("jstx....PlayAudio .. success");
                        JSUtil.execCallback(getWebview(), getArray().optString(0), "播放成功", JSUtil.OK, false);
                    }

                    public void onFaild(Object response) {
                        logger.d("jstx....PlayAudio .. failed..." + response);
                        JSUtil.execCallback(getWebview(), getArray().optString(0), "播放失败", JSUtil.ERROR, false);
                    }

                    public void onTimeout() {
                        logger.d("jstx....PlayAudio .. timeout");
                        JSUtil.execCallback(getWebview(), getArray().optString(0), "播放失败", JSUtil.ERROR, false);
                    }
                });
    }


    /**
     * 发送失败的消息重发
     */
    public void ReSendMessage(IWebview pWebview, JSONArray array) throws JSONException {
        // Argument 1 is the numeric message id. optInt gives 0 when it is missing, and that 0 is
        // passed on unchanged.
        array.optString(0);
        int msgId = array.optInt(1);
        logger.d("jstx...ReSendMessage ...msgId:" + msgId);

        jstxMessage.instance().resendMessage(msgId
                , new EventListener(pWebview, array) {
                    // Success answers with a fixed status string rather than the message JSON, so
                    // the page has to update the message's shown state by itself.
                    public void onSuccess(Object response) throws JSONException {

                        logger.d("jstx....ReSendMessage .. success");
                        JSUtil.execCallback(getWebview(), getArray().optString(0), "重发成功", JSUtil.OK, false);
                    }

                    public void onFaild(Object response) {
                        logger.d("jstx....ReSendMessage .. failed..." + response);
                        JSUtil.execCallback(getWebview(), getArray().optString(0), "重发失败", JSUtil.ERROR, false);
                    }

                    public void onTimeout() {
                        logger.d("jstx....ReSendMessage .. timeout");
                        JSUtil.execCallback(getWebview(), getArray().optString(0), "重发失败", JSUtil.ERROR, false);
                    }
                });
    }

    /**
     * 举报对话
     */
    public String ReportSession(IWebview pWebview, JSONArray array) throws JSONException {
        // Argument 0 is a session key and argument 1 the report text.
        String sKey = array.optString(0);
        String strings[] = EntityChangeEngine.spiltSessionKey(sKey);
        // Only the id part of the key is sent. Its type part, user or group, is dropped, so a user
        // and a group with the same id produce the same report target here.
        int sid = Integer.parseInt(strings[1]);
        String msg = array.optString(1);

        jstxSession.instance().reportSession(sid, msg);

        return JSUtil.wrapJsVar("");
    }

    /**
     * 修改账户信息
     */

    public void UpdateUser(IWebview pWebview, JSONArray array) {
        // Unlike the other void methods, argument 0 is not a callback id. Slots 0 to 4 are nick,
        // avatar, telephone, ps and login id, and nothing is sent back to the page.
        String nick = array.optString(0);
        String avatar = array.optString(1);
        String telphone = array.optString(2);
        String ps = array.optString(3);
        String loginID = array.optString(4);

        jstxContact.instance().updateUser(nick, avatar, telphone, ps, loginID);
    }


    public String GetNetState(IWebview pWebview, JSONArray array) {
        // Asks jstxNetwork for a connectivity code using the webview's Android context and returns
        // it as a wrapped number. The meaning of each code is set inside jstxNetwork.
        int state = jstxNetwork.instance().getNetworkConnnet(pWebview.getContext());

        logger.d("net state..." + state + "..." + JSUtil.wrapJsVar(state));
        return JSUtil.wrapJsVar(state);
    }

    /**
     * Has the same return shape as GetNetState but reports jstxNetwork's service connection code,
     * which needs no context.
     */
    public String GetConnectState(IWebview pWebview, JSONArray array) {
        int state = jstxNetwork.instance().getServiceConnnet();
        return JSUtil.wrapJsVar(state);
    }
}
