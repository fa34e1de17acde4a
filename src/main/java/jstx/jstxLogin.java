/*
 * Bridges web-page login calls to the IM service and reports the outcome back through listeners
 * and page notifications. attemptLogin and net_offlineLogin queue the caller's listener under each
 * outcome event and then start a login. The EventBus handlers below pop a listener for whichever
 * outcome arrives and call onSuccess or onFaild. If the service is not bound yet, the login is
 * parked in needLogin and loginName and replayed by the connector once it connects. init must run
 * first: it binds the service and registers this object on EventBus, and socket and reconnect
 * events also reach the page as "0"/"1" state strings.
 */
package jstx;

import com.brivazo.tt.DB.sp.SystemConfigSp;
import com.brivazo.tt.imservice.event.LoginEvent;
import com.brivazo.tt.imservice.event.ReconnectEvent;
import com.brivazo.tt.imservice.event.SocketEvent;
import com.brivazo.tt.imservice.manager.IMLoginManager;
import com.brivazo.tt.imservice.service.IMService;
import com.brivazo.tt.imservice.support.IMServiceConnector;
import com.brivazo.tt.utils.Logger;

import de.greenrobot.event.EventBus;

import io.dcloud.DHInterface.IWebview;

import org.json.JSONException;

public class jstxLogin {


    /**
     * Single shared instance; callers reach this class only through instance().
     */
    private static jstxLogin inst = new jstxLogin();
    /**
     * Stays null until onIMServiceConnected runs; attemptLogin uses that null to decide whether to
     * defer the login.
     */
    private IMService imService;
    private Logger logger = Logger.getLogger(jstxLogin.class);
    private EventListenerQueue eventListenerQueue = EventListenerQueue.instance();
    /**
     * Pending-login flag and name, set together by attemptLogin and consumed once by the
     * connector; if attemptLogin runs twice before the service binds, only the later name is kept.
     */
    private boolean needLogin = false;
    private String loginName = "";

    public static jstxLogin instance() {
        return inst;
    }

    private IMServiceConnector imServiceConnector = new IMServiceConnector() {
        @Override
        public void onServiceDisconnected() {
            logger.d("jstxLogin...onServiceDisconnected");
        }

        @Override
        public void onIMServiceConnected() {
            imService = imServiceConnector.getIMService();
            if(needLogin){
                needLogin = false;
                // Replays the deferred login with the same fixed second argument attemptLogin
                // passes directly; the flag is cleared first so a later reconnect of the service
                // does not log in again.
                imService.getLoginManager().login(loginName,"fenvotro");
            }
        }
    };

    public void init(IWebview webView, String url) {
        SystemConfigSp.instance().init(webView.getContext());
        // The login server address is saved in the shared config before the service is bound.
        SystemConfigSp.instance().setStrConfig(SystemConfigSp.SysCfgDimension.LOGINSERVER, url);
        imServiceConnector.connect(webView.getActivity());
        // The guard stops repeated init calls from registering this object twice; without
        // registration none of the onEventMainThread handlers would run.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    public void attemptLogin(String loginName,EventListener eventListener) {

        // The listener is queued under three login outcomes and two socket failures before the
        // login starts, so whichever of them arrives finds it waiting.
        eventListenerQueue.pushLoginEvent(LoginEvent.LOGIN_OK,eventListener);
        eventListenerQueue.pushLoginEvent(LoginEvent.LOGIN_INNER_FAILED,eventListener);
        eventListenerQueue.pushLoginEvent(LoginEvent.LOGIN_AUTH_FAILED,eventListener);
        eventListenerQueue.pushSocketEvent(SocketEvent.CONNECT_MSG_SERVER_FAILED,eventListener);
        eventListenerQueue.pushSocketEvent(SocketEvent.REQ_MSG_SERVER_ADDRS_FAILED,eventListener);
        if(imService == null){
            needLogin = true;
            this.loginName = loginName;
        }else {
            imService.getLoginManager().login(loginName, "fenvotro");
        }
    }

    public void net_offlineLogin(String loginName,EventListener eventListener){
        eventListenerQueue.pushLoginEvent(LoginEvent.LOCAL_LOGIN_SUCCESS,eventListener);
        eventListenerQueue.pushLoginEvent(LoginEvent.LOGIN_INNER_FAILED,eventListener);
        IMLoginManager.instance().offlineLogin(loginName);
    }

    public void logOut(){
        IMLoginManager.instance().logOut();
    }

    /**
     * EventBus calls this on the main thread for each posted LoginEvent; values not listed fall
     * through the switch with no effect.
     */
    public void onEventMainThread(LoginEvent event) throws JSONException {
        EventListener eventListener;
        switch (event) {
            case LOCAL_LOGIN_SUCCESS:
                logger.d("jstx...login...local..success");
                // This case uses the popped listener with no null check, so it relies on
                // net_offlineLogin having queued one.
                eventListener = eventListenerQueue.popLoginEvent(LoginEvent.LOCAL_LOGIN_SUCCESS);
                String result = "true";
                eventListener.onSuccess(result);
                break;
            case LOGIN_OK:
                logger.d("event...loginok....net_login_success");
                eventListener = eventListenerQueue.popLoginEvent(LoginEvent.LOGIN_OK);
                result = "true";
                if(eventListener != null) {
                    eventListener.onSuccess(result);
                }
                break;
            case LOGIN_AUTH_FAILED:
            case LOGIN_INNER_FAILED:
                logger.e("event...LOGIN_AUTH_FAILED...LOGIN_INNER_FAILED");
                // Both failure kinds pop the listener queued under LOGIN_INNER_FAILED, which
                // attemptLogin and net_offlineLogin both register.
                eventListener = eventListenerQueue.popLoginEvent(LoginEvent.LOGIN_INNER_FAILED);
                result = "登录失败";
                if(eventListener != null) {
                    eventListener.onFaild(result);
                }
                break;
        }
    }

    /**
     * Maps socket states to the page's connection flag: "0" on disconnect or failure, "1" while
     * connecting or connected. The two failure cases also end a pending login by popping the
     * LOGIN_INNER_FAILED listener, the same one a login failure uses.
     */
    public void onEventMainThread(SocketEvent socketEvent){
        EventListener eventListener;
        switch (socketEvent){
            case MSG_SERVER_DISCONNECTED:
                jstxWebView.instance().connectStateChangeNotify("0");
                break;
            case REQ_MSG_SERVER_ADDRS_FAILED:
                jstxWebView.instance().connectStateChangeNotify("0");
                eventListener = eventListenerQueue.popLoginEvent(LoginEvent.LOGIN_INNER_FAILED);
                String result = "登录失败";
                if(eventListener != null){
                    eventListener.onFaild(result);
                }
                break;
            case CONNECT_MSG_SERVER_FAILED:
                jstxWebView.instance().connectStateChangeNotify("0");
                eventListener = eventListenerQueue.popLoginEvent(LoginEvent.LOGIN_INNER_FAILED);
                result = "登录失败";
                if(eventListener != null) {
                    eventListener.onFaild(result);
                }
                break;
            case CONNECTING_MSG_SERVER:
            case CONNECT_MSG_SERVER_SUCCESS:
                jstxWebView.instance().connectStateChangeNotify("1");
                break;
        }
    }

    /**
     * Reports reconnect state as a separate network flag: NONE and DISABLE give "0", SUCCESS gives
     * "1", and any other value leaves the page untouched.
     */
    public void onEventMainThread(ReconnectEvent reconnectEvent){
        switch (reconnectEvent) {
            case NONE:
            case DISABLE:
                jstxWebView.instance().netwrokStatusChangeNotify("0");
                break;
            case SUCCESS:
                jstxWebView.instance().netwrokStatusChangeNotify("1");
                break;
        }
    }

}
