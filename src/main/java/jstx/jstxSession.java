/*
 * Bridges the chat session layer to one embedded web page. Calls from the page change session
 * flags through IMSessionManager, then push the refreshed recent-session list back as JSON by
 * running jstx_unreq functions in the WebView. initWebView must run first, since it both
 * subscribes this object to EventBus and stores the WebView; until then the three methods that
 * write to the page do nothing. Session, unread and group events delivered on the main thread
 * trigger the same pushes.
 */
package jstx;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.brivazo.tt.DB.entity.GroupEntity;
import com.brivazo.tt.DB.entity.SessionEntity;
import com.brivazo.tt.DB.entity.UserEntity;
import com.brivazo.tt.imservice.event.SessionEvent;
import com.brivazo.tt.imservice.event.UnreadEvent;
import com.brivazo.tt.imservice.manager.IMContactManager;
import com.brivazo.tt.imservice.manager.IMGroupManager;
import com.brivazo.tt.imservice.manager.IMLoginManager;
import com.brivazo.tt.imservice.manager.IMSessionManager;
import com.brivazo.tt.protobuf.helper.EntityChangeEngine;
import com.brivazo.tt.utils.Logger;

import de.greenrobot.event.EventBus;

import io.dcloud.DHInterface.IWebview;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class jstxSession {
    /**
     * Eagerly created shared instance returned by instance().
     */
    private static jstxSession inst = new jstxSession();
    private Logger logger = Logger.getLogger(jstxSession.class);
    /**
     * Only the most recently passed page is kept: each initWebView call replaces it, and while it
     * is null every push is skipped.
     */
    private WebView webView = null;
    private EventListenerQueue eventListenerQueue = EventListenerQueue.instance();

    IMSessionManager sessionManager = IMSessionManager.instance();

    public static jstxSession instance() {
        return inst;
    }

    public void initWebView(IWebview pwebview) {
        // The guard lets initWebView be called once per page without subscribing the same object
        // to EventBus twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        this.webView = pwebview.obtainWebview();
    }

    public void removeSession(String sessionKey) {
        sessionManager.reqRemoveSession(sessionKey);
    }

    /**
     * Changes the flag and then pushes the whole list, so the page sees the new order without
     * waiting for a session event. The JSONException comes from building that list.
     */
    public void topSession(String sessionKey, int isTop) throws JSONException {
        sessionManager.setSessionTop(sessionKey, isTop);
        updateSessionList();
    }

    /**
     * Same pattern as topSession: update the flag in the manager, then push the full list.
     */
    public void showNick(String sessionKey, int show) throws JSONException {
        sessionManager.setSessionShowNick(sessionKey, show);
        updateSessionList();
    }

    public void setShieldSession(String sessionKey, int show) throws JSONException {
        sessionManager.setSessionShield(sessionKey, show);
        updateSessionList();
    }

    public String getUserNickInSession(String sessionKey, int sendID) {
        // The key splits into a numeric session type at index 0 and a peer or group id at index 1.
        // A non-numeric part makes parseInt throw NumberFormatException.
        String[] items = EntityChangeEngine.spiltSessionKey(sessionKey);
        String Nick = "";
        // session type 1 = single chat, 2 = group chat
        if (Integer.parseInt(items[0]) == 1) {
            // In a single chat sendID is not used: the result is the peer's remark name, an
            // unknown contact gives an empty string, and a type other than 1 or 2 also returns "".
            UserEntity contactor = IMContactManager.instance().findContact(Integer.parseInt(items[1]));
            if (contactor == null)
                Nick = "";
            else
                Nick = contactor.getRmkName();
        } else if (Integer.parseInt(items[0]) == 2) {
            // In a group chat the sender id selects the member whose nickname in that group is
            // returned.
            Nick = IMGroupManager.instance().getUserNickInGroup(Integer.parseInt(items[1]), sendID);
        }

        return Nick;
    }

    public void reportSession(int id, String content){
        IMSessionManager.instance().reportSession(id,content);
    }
    public void deleteSession(String sessionkey) {
        IMSessionManager.instance().reqRemoveSession(sessionkey);
    }

    /**
     * Builds the contacts that could still be added to the session: the logged-in user is removed
     * first, then the single-chat peer or the group's members.
     */
    public List<UserEntity> getExcludeUsers(String sessionKey) {
        List<UserEntity> userList = IMContactManager.instance().getContactSortedList();
        for (int i = 0; i < userList.size(); i++) {
            if (userList.get(i).getPeerId() == IMLoginManager.instance().getLoginId()) {
                userList.remove(i);
            }
        }
        String[] items = EntityChangeEngine.spiltSessionKey(sessionKey);
        int id = Integer.parseInt(items[1]);
        int type = Integer.parseInt(items[0]);

        if (type == 1) {
            for (int i = 0; i < userList.size(); i++) {
                if (userList.get(i).getPeerId() == id) {
                    userList.remove(i);
                }
            }
        } else if (type == 2) {
            // An unknown group id leaves the list with only the logged-in user removed.
            GroupEntity group = IMGroupManager.instance().findGroup(id);
            if (group != null) {
                List<GroupEntity.GroupUserInfo> list = group.getUserInfoList();
                for (int i = 0; i < list.size(); i++) {
                    for (int j = 0; j < userList.size(); j++)
                        if (userList.get(j).getPeerId() == list.get(i).getGroupUserId()) {
                            userList.remove(j);
                            // Stops at the first match, so each group member removes at most one
                            // contact entry.
                            break;
                        }
                }
            }

        }
        return userList;
    }

    // 事件处理
    public void onEventMainThread(SessionEvent event) throws JSONException {
        // EventBus calls onEventMainThread methods on the UI thread, where
        // WebView.evaluateJavascript has to run. A recent-session update refreshes both the
        // session list and the group list.
        switch (event) {
            case RECENT_SESSION_LIST_UPDATE:
                updateSessionList();
                updateContactGroupList();
                break;
        }
    }

    public void onEventMainThread(UnreadEvent event)
            throws JSONException {
        UnreadEvent.Event type = event.event;
        switch (type) {
            // 未读个数的更新
            case SESSION_READED_UNREAD_MSG:
            case UNREAD_MSG_RECEIVED:
            case UNREAD_MSG_LIST_OK:
                updateSessionList();
                break;
            // Any other unread event leaves the page unchanged.
            default:
                break;
        }
    }

    public void updateSessionList() throws JSONException {
        if (this.webView != null) {
            logger.d("refresh session");
            JSONArray js = new JSONArray();
            // Each session becomes one JSON object from jstxJSON, in the order returned by
            // getRecentSessionList.
            List<SessionEntity> recentSessionList = IMSessionManager.instance().getRecentSessionList();
            for (SessionEntity sessionEntity : recentSessionList) {
                JSONObject item = jstxJSON.instance().getSessionInfoJson(sessionEntity);
                js.put(item);
            }
            logger.e(js.toString());
            // A JSONArray's text is a valid JavaScript array literal, so it is spliced straight in
            // as the argument. For example, two sessions give
            // jstx_unreq.SessionUpdated([{...},{...}]). The callback only logs the script's
            // result.
            this.webView.evaluateJavascript("jstx_unreq.SessionUpdated(" + js.toString() + ")", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s) {
                    logger.d( "SessionUpdated", s);
                }
            });
        }
    }

    public void removeSessionJS(String sessionKey) throws JSONException {
        if (this.webView != null) {
            logger.d("remove session.." + sessionKey);
            // The key is wrapped in double quotes to form a JavaScript string literal, e.g. key k
            // becomes jstx_unreq.RemoveSession("k").
            this.webView.evaluateJavascript("jstx_unreq.RemoveSession(" + "\"" + sessionKey + "\"" + ")", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s) {
                    logger.d("SessionUpdated", s);
                }
            });
        }
    }

    public void updateContactGroupList() throws JSONException {
        if (this.webView != null) {
            logger.d("update GroupList");
            JSONArray js = new JSONArray();
            // Only the normal groups are sent, in the manager's sorted order, as one array passed
            // to jstx_unreq.GroupUpdated.
            List<GroupEntity> glist = IMGroupManager.instance().getNormalGroupSortedList();
            for (GroupEntity entity : glist) {
                JSONObject item = jstxJSON.instance().getGroupInfoJson(entity);
                js.put(item);
            }
            this.webView.evaluateJavascript("jstx_unreq.GroupUpdated(" + js.toString() + ")", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s) {
                    logger.d("GroupUpdated", s);
                }
            });
        }
    }

}
