/*
 * Bridges contact operations between a web page and the IM contact and login managers. Each
 * request method first makes sure this singleton is registered on the default EventBus. It then
 * stores the caller's EventListener in EventListenerQueue under each outcome enum the request can
 * produce, and only then asks IMContactManager to act. When the manager posts a UserInfoEvent or
 * VerifyInfoEvent, the matching onEventMainThread handler fetches the stored listener by that enum
 * and calls its success, failure or timeout hook. For some outcomes it also runs JavaScript in the
 * WebView captured by initWebView, so the page reloads its contact list.
 */
package jstx;

import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.Toast;

import com.brivazo.tt.DB.entity.UserEntity;
import com.brivazo.tt.DB.sp.SystemConfigSp;
import com.brivazo.tt.imservice.entity.VerifyInfo;
import com.brivazo.tt.imservice.event.UserInfoEvent;
import com.brivazo.tt.imservice.event.VerifyInfoEvent;
import com.brivazo.tt.imservice.manager.IMContactManager;
import com.brivazo.tt.imservice.manager.IMLoginManager;
import com.brivazo.tt.utils.Logger;

import de.greenrobot.event.EventBus;

import io.dcloud.DHInterface.IWebview;

import org.json.JSONException;
import org.json.JSONObject;

public class jstxContact {
    private Logger logger = Logger.getLogger(jstxContact.class);
    /**
     * Eagerly created singleton; this is the object registered on EventBus, so every handler below
     * runs on this one instance.
     */
    private static jstxContact inst = new jstxContact();

    /**
     * Shared registry that hands listeners from the request methods to the event handlers.
     */
    private EventListenerQueue eventListenerQueue = EventListenerQueue.instance();

    public static jstxContact instance() {
        return inst;
    }

    /**
     * Android WebView taken from the IWebview in initWebView; it stays null until then, and all
     * JavaScript callbacks go to it.
     */
    private WebView webview;

    /**
     * Call this before relying on page callbacks: it registers for events, captures the WebView
     * the handlers use, and records the two verify event kinds. Each call appends those two values
     * to the verify list again.
     */
    public void initWebView(IWebview iWebview){
        // The isRegistered check keeps the same subscriber from being registered twice, because
        // several entry points all try to register.
        if(!EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().register(this);
        }
        webview = iWebview.obtainWebview();

        //设置接收验证信息
        eventListenerQueue.pushVerifyEvent(VerifyInfoEvent.Event.ReciveVerify);
        eventListenerQueue.pushVerifyEvent(VerifyInfoEvent.Event.Recive_Accepted_Verify);
    }
    /**
     * @Description 请求搜索用户信息
     * @param keywords 搜索昵称前后+ ID
     */
    public void searchUsers(String keywords ,EventListener eventListener){
        if(!EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().register(this);
        }
        // One listener is stored under all three outcome keys, so whichever of success, failure or
        // timeout arrives reaches it. Keys are per event kind, so a second search made before the
        // first one answers replaces the first caller's listener.
        eventListenerQueue.pushUserInfoEvent(UserInfoEvent.SEARCH_USER_LIST_OK , eventListener);
        eventListenerQueue.pushUserInfoEvent(UserInfoEvent.SEARCH_USER_LIST_FAILED , eventListener);
        eventListenerQueue.pushUserInfoEvent(UserInfoEvent.SEARCH_USER_LIST_TIMEOUT, eventListener);
        // Listeners are pushed before the request is sent, so even a fast reply already finds
        // them.
        IMContactManager.instance().reqSearchUsers(keywords);
    }

    /**
     * @Description 添加一个用户到联系人
     * @param eventListener
     */
    public void reqAddUserToContact(int userID , EventListener eventListener){
        if(!EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().register(this);
        }
        eventListenerQueue.pushUserInfoEvent(UserInfoEvent.MOTIFY_ADD_OK , eventListener);
        // Add and delete both register under MOTIFY_FIAILED, so that key holds the listener of
        // whichever of the two ran last.
        eventListenerQueue.pushUserInfoEvent(UserInfoEvent.MOTIFY_FIAILED , eventListener);
        eventListenerQueue.pushUserInfoEvent(UserInfoEvent.MOTIFY_ADD_NEEDVERIFY,eventListener);
        // Add passes 0 as the last argument and reqDelUserToContact passes 1; the middle argument
        // is 1 in both.
        IMContactManager.instance().motifyContact(userID,1,0);
    }
    /**
     * @Description 从联系人中删除一个用户
     * @param eventListener
     */
    public void reqDelUserToContact(int userID , EventListener eventListener){
        if(!EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().register(this);
        }
        eventListenerQueue.pushUserInfoEvent(UserInfoEvent.MOTIFY_DEL_OK , eventListener);
        eventListenerQueue.pushUserInfoEvent(UserInfoEvent.MOTIFY_FIAILED , eventListener);
        IMContactManager.instance().motifyContact(userID,1,1);
    }

    /**
     * @Description 添加一个好友
     * @param eventListener
     */
    public void addFriend(int userID , String msg, EventListener eventListener){
        if(!EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().register(this);
        }
        // Same three-key pattern as searchUsers, so the one listener receives whichever add-friend
        // outcome arrives.
        eventListenerQueue.pushUserInfoEvent(UserInfoEvent.ADD_FRIEND_OK , eventListener);
        eventListenerQueue.pushUserInfoEvent(UserInfoEvent.ADD_FRIEND_FAILED , eventListener);
        eventListenerQueue.pushUserInfoEvent(UserInfoEvent.ADD_FRIEND_TIMEOUT , eventListener);
        IMContactManager.instance().addFriend(userID ,msg );
    }
    /**
     * @Description 接受添加好友请求
     * @param eventListener
     */
    public void acceptFriend(int userID , EventListener eventListener){
        if(!EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().register(this);
        }
        // The accept outcomes use their own keys, so a pending addFriend listener is not replaced
        // by this call.
        eventListenerQueue.pushUserInfoEvent(UserInfoEvent.ACCEPT_FRIEND_OK , eventListener);
        eventListenerQueue.pushUserInfoEvent(UserInfoEvent.ACCEPT_FRIEND_FAILED , eventListener);
        eventListenerQueue.pushUserInfoEvent(UserInfoEvent.ACCEPT_FRIEND_TIMEOUT , eventListener);
        IMContactManager.instance().onReqAcceptFriend(userID );
    }

    /**
     * @Description 拒绝添加一个好友的请求
     * @param eventListener
     */
    public void denialFriend(int userID , EventListener eventListener){
        if(!EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().register(this);
        }
        // No listener is stored here, so the outcome of a denial is not reported back through
        // EventListenerQueue.
        IMContactManager.instance().onReqDenialFriend(userID );
    }


    /**
     * @Description 更新用户信息
     */
    public void updateUser(String nick , String avatar , String telphone , String ps , String loginID){
        logger.e("newUser:"+loginID+"....oldUesr:"+IMLoginManager.instance().loginUserName);
        // Edits are allowed only for the account currently logged in; an empty loginID, or one
        // that differs from the current login name, returns without any change.
        if((loginID.isEmpty()||!loginID.equals(IMLoginManager.instance().loginUserName))){
            return;
        }
        // The entity is looked up by the numeric login id, while the check above compares the
        // login name.
        UserEntity userEntity = IMContactManager.instance().findContact(IMLoginManager.instance().getLoginId());
        // With no cached entity the call only logs: nothing is sent and the page is not refreshed.
        if(userEntity == null){
            logger.e("数据错误");
        }else{
            // Each field is sent only when it is non-empty and differs from the cached value, so
            // an empty string means leave it unchanged. Each changed field becomes its own
            // motifyUserInfo call with its own type code: 1 nick, 0 avatar, 4 phone, 2 ps.
            if(!nick.isEmpty() && !nick.equals(userEntity.getMainName())){
                userEntity.setMainName(nick);
                IMContactManager.instance().motifyUserInfo(IMLoginManager.instance().getLoginId(), 1 , nick);
            }
            if(!avatar.isEmpty() && !avatar.equals(userEntity.getAvatar()) ){
                // The cached entity stores the full URL, built by prefixing the configured
                // download base, while the server receives only the given value wrapped in JSON.
                // Example: with base B and avatar "a.png", the entity gets B + "a.png" and the
                // server gets {"httpurl":"a.png"}.
                String oldAvatarurl = SystemConfigSp.instance().getStrConfig(SystemConfigSp.SysCfgDimension.DFS_DOWNLOAD);
                userEntity.setAvatar(oldAvatarurl+avatar);
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.putOpt("httpurl", avatar);
                    IMContactManager.instance().motifyUserInfo(IMLoginManager.instance().getLoginId(), 0 , jsonObject.toString());
                }catch (JSONException e){
                    logger.e("解析头像地址失败");
                    e.printStackTrace();
                }
            }
            if(!telphone.isEmpty() && !telphone.equals(userEntity.getPhone())){
                userEntity.setPhone(telphone);
                IMContactManager.instance().motifyUserInfo(IMLoginManager.instance().getLoginId(), 4 , telphone);
            }
            if(!ps.isEmpty() && !ps.equals(userEntity.getPs()) ){
                userEntity.setPs(ps);
                IMContactManager.instance().motifyUserInfo(IMLoginManager.instance().getLoginId(), 2 , ps);
            }
            // The entity is written back to the contact cache and to the login info even when no
            // field changed, and then the page is told to reload contacts.
            IMContactManager.instance().addUserEntity(userEntity);
            IMLoginManager.instance().setLoginInfo(userEntity);
            RefreshContact();
        }
    }

    /**
     * @Description 修改一个联系人备注
     */
    public boolean modifyUserRmk( int userID,String rmk){
        // Returns false only when the contact is not cached. Otherwise it returns true, including
        // when the remark is empty or unchanged and nothing is sent.
        UserEntity userEntity = IMContactManager.instance().findContact(userID);
        if(userEntity == null){
            logger.e("数据错误");
            return false;
        }else{
            if(!rmk.isEmpty() && !rmk.equals(userEntity.getRmkName())){
                userEntity.setRmkName(rmk);
                // Type code 3 carries the remark.
                IMContactManager.instance().motifyUserInfo(userID, 3 , rmk);
            }
            // The entity is stored again whether or not the remark changed.
            IMContactManager.instance().addUserEntity(userEntity);
            return true;
        }
    }

    /// ##########################################事件响应事件---------部分##################################
    /**
     *@Description 用户信息事件响应
     */
    public  void onEventMainThread(UserInfoEvent userInfoEvent) throws JSONException {
        // EventBus calls this method by its name on the main thread for each posted UserInfoEvent.
        // Each case looks up the listener pushed by the matching request under the same enum value
        // and calls one hook with a fixed string; for example, ADD_FRIEND_FAILED leads to
        // onFaild("false").
        switch (userInfoEvent){
            case SEARCH_USER_LIST_OK:
                logger.d("jstxcontact...searchUser....success");
                // Search success passes only the string "true"; no result list is handed to the
                // listener here.
                String json = "true";
                eventListenerQueue.popUserInfoEvent(UserInfoEvent.SEARCH_USER_LIST_OK).onSuccess(json);
                break;
            case SEARCH_USER_LIST_FAILED:
                logger.d("jstxcontact...searchUser....failed");
                eventListenerQueue.popUserInfoEvent(UserInfoEvent.SEARCH_USER_LIST_FAILED).onFaild("查找失败");
                break;
            case SEARCH_USER_LIST_TIMEOUT:
                logger.d("jstxcontact...searchUser....timeout");
                eventListenerQueue.popUserInfoEvent(UserInfoEvent.SEARCH_USER_LIST_TIMEOUT).onTimeout();
                break;
            case MOTIFY_ADD_OK:
                logger.d("jstxcontact...motify add....success");
                String addok = "true";
                eventListenerQueue.popUserInfoEvent(UserInfoEvent.MOTIFY_ADD_OK).onSuccess(addok);
                // After a contact is added, the page is also asked to reload its contact list; the
                // value the script returns is only logged.
                webview.evaluateJavascript("jstx_unreq.RefreshContact()", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                        logger.d("LogName", value);
                    }
                });
                break;
            case MOTIFY_DEL_OK:
                logger.d("jstxcontact...motify del....success");
                String delok = "true";
                eventListenerQueue.popUserInfoEvent(UserInfoEvent.MOTIFY_DEL_OK).onSuccess(delok);
                // Deleting a contact triggers the same page reload as adding one.
                webview.evaluateJavascript("jstx_unreq.RefreshContact()", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                        logger.d("LogName", value);
                    }
                });
                break;
            // An add that needs verification is reported through onFaild with "verify", so the
            // page can tell it apart from other outcomes.
            case MOTIFY_ADD_NEEDVERIFY:
                logger.d("jstxcontact...motify add....failed");
                String need = "verify";
                eventListenerQueue.popUserInfoEvent(UserInfoEvent.MOTIFY_ADD_NEEDVERIFY).onFaild(need);
                break;
            // This shared failure key, used by both add and delete, is delivered as onTimeout
            // rather than onFaild.
            case MOTIFY_FIAILED:
                logger.d("jstxcontact...motify add....timeout");
                eventListenerQueue.popUserInfoEvent(UserInfoEvent.MOTIFY_FIAILED).onTimeout();
                break;
            case ADD_FRIEND_OK:
                logger.d("jstxcontact...addFriend....success");
                String addFriendok = "true";
                eventListenerQueue.popUserInfoEvent(UserInfoEvent.ADD_FRIEND_OK).onSuccess(addFriendok);
                break;
            case ADD_FRIEND_FAILED:
                logger.d("jstxcontact...addFriend....failed");
                String addFriendFalse = "false";
                eventListenerQueue.popUserInfoEvent(UserInfoEvent.ADD_FRIEND_FAILED).onFaild(addFriendFalse);
                break;
            case ADD_FRIEND_TIMEOUT:
                logger.d("jstxcontact...addFriend....timeout");
                eventListenerQueue.popUserInfoEvent(UserInfoEvent.ADD_FRIEND_TIMEOUT).onTimeout();
                break;
            case ACCEPT_FRIEND_OK:
                logger.d("jstxcontact...acceptFriend....success");
                String acceptFriendok = "true";
                eventListenerQueue.popUserInfoEvent(UserInfoEvent.ACCEPT_FRIEND_OK).onSuccess(acceptFriendok);
                break;
            case ACCEPT_FRIEND_FAILED:
                logger.d("jstxcontact...acceptFriend....failed");
                String acceptFriendFalse = "false";
                eventListenerQueue.popUserInfoEvent(UserInfoEvent.ACCEPT_FRIEND_FAILED).onFaild(acceptFriendFalse);
                break;
            case ACCEPT_FRIEND_TIMEOUT:
                logger.d("jstxcontact...acceptFriend....timeout");
                eventListenerQueue.popUserInfoEvent(UserInfoEvent.ACCEPT_FRIEND_TIMEOUT).onTimeout();
                break;
            default:break;
        }
    }

    /**
     * Verification events need no stored listener and report straight to the page through
     * JavaScript. Both cases do nothing while initWebView has not yet supplied a WebView.
     */
    public void onEventMainThread(VerifyInfoEvent verifyInfoEvent) throws JSONException {
        VerifyInfoEvent.Event event = verifyInfoEvent.getEvent();
        VerifyInfo verifyInfoEntify = verifyInfoEvent.getVerifyInfo();

        switch (event){
            case ReciveVerify:{
                JSONObject verifyInfo = new JSONObject();
                JSONObject userInfo = new JSONObject();
                // If the requesting user is not in the contact cache, "user" stays an empty object
                // and only the message carries data.
                UserEntity userEntity = IMContactManager.instance().findContact(verifyInfoEntify.getUserID());
                if (userEntity == null) {
                    logger.e("没有找到user.....ID:" + verifyInfoEntify.getUserID());
                } else {
                    userInfo = jstxJSON.instance().getUserInfoJson(userEntity);
                }
                // Builds {"user": {...}, "msg": text} and passes it as a literal argument, for
                // example jstx_unreq.ReciveVerify({"user":{},"msg":"hi"}).
                verifyInfo.putOpt("user", userInfo);
                verifyInfo.putOpt("msg", verifyInfoEntify.getMessage());
                if (webview != null) {
                    logger.d("js.....ReciveVerify..."+verifyInfo);
                    webview.evaluateJavascript("jstx_unreq.ReciveVerify(" + verifyInfo.toString() + ")", new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {
                            logger.d("ReciveVerify", value);
                        }
                    });
                }
                break;
            }
            // An accepted request only triggers a contact list reload on the page.
            case Recive_Accepted_Verify:{
                if (webview != null) {
                    /// 发送一个刷新指令
                    logger.d("js.....Recive_Accepted_Verify...");
                    webview.evaluateJavascript("jstx_unreq.RefreshContact()", new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {
                            logger.d("Recive_Accepted_Verify", value);
                        }
                    });
                }
            break;
        }
            default:break;
        }

    }

    /**
     * Uses the application context of the captured WebView; does nothing before initWebView.
     */
    protected void toast(String context){
        if(webview != null) {
            Toast.makeText(webview.getContext().getApplicationContext(), context, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Asks the page to reload contacts and skips the call while no WebView has been captured;
     * updateUser calls this after saving profile changes.
     */
    public void RefreshContact(){
        if (webview != null) {
            webview.evaluateJavascript("jstx_unreq.RefreshContact()", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    logger.d("LogName", value);
                }
            });
        }
    }
}
