/*
 * Connects the web page's chat view to the IM message manager. Send, voice and resend calls queue
 * the caller's listener under each event the action can raise, then hand off to IMMessageManager.
 * The MessageEvent, AudioEvent and PriorityEvent handlers pop the matching listener, answer it,
 * and push the affected message to the page as a one-element JSON array through
 * evaluateJavascript. sessionKey and msgCount hold the open session and how many of its messages
 * have been paged in, shared by the two getMessageListBySession overloads and resendMessage.
 * initWebView must run before the page can get any update, since every script call is skipped
 * while webview is null.
 */
package jstx;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.brivazo.tt.DB.entity.MessageEntity;
import com.brivazo.tt.DB.entity.SessionEntity;
import com.brivazo.tt.imservice.event.AudioEvent;
import com.brivazo.tt.imservice.event.MessageEvent;
import com.brivazo.tt.imservice.event.PriorityEvent;
import com.brivazo.tt.imservice.manager.IMMessageManager;
import com.brivazo.tt.imservice.manager.IMSessionManager;
import com.brivazo.tt.utils.Logger;

import de.greenrobot.event.EventBus;

import io.dcloud.DHInterface.IWebview;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class jstxMessage {

    private static jstxMessage inst = new jstxMessage();

    private Logger logger = Logger.getLogger(jstxMessage.class);

    /**
     * Key of the session last opened by the first getMessageListBySession overload; the paging
     * overload and resendMessage work only against this session.
     */
    private String sessionKey = "";
    /**
     * Number of messages already handed out for sessionKey, used as the offset of the next page.
     */
    private int msgCount = 0;

    private EventListenerQueue eventListenerQueue = EventListenerQueue.instance();

    IMMessageManager messageManager = IMMessageManager.instance();

    private WebView webview = null;

    public static jstxMessage instance() {
        return inst;
    }

    /**
     * Registers on EventBus and keeps the Android WebView behind the page so the handlers can
     * later call its scripts; registering here lets incoming messages reach the page even before
     * any send call.
     */
    public void initWebView(IWebview iWebview) {
        if ((!EventBus.getDefault().isRegistered(this))) {
            EventBus.getDefault().register(this);
        }
        webview = iWebview.obtainWebview();
    }

    public WebView getWebview(){
        return webview;
    }

    /**
     * Loads the first page of a session and resets the paging state: msgCount becomes pagelimit
     * and sessionKey the session's key. History is fetched from the session's latest message,
     * using its id and creation time, limited to msgCount entries. If that latest message cannot
     * be found it returns null, though the paging state has already been reset.
     */
    public List<MessageEntity> getMessageListBySession(IWebview webview, JSONArray jsonArray, SessionEntity entity, int pagelimit) {
        logger.d("消息列表初始化");
        msgCount = pagelimit;
        sessionKey = entity.getSessionKey();
        List<MessageEntity> resultList = null;
        MessageEntity msgEntify = IMMessageManager.instance().getMessageBySesionKeyAndMsgID(entity.getSessionKey(), entity.getLatestMsgId());
        if (msgEntify == null) {
            return resultList;
        } else {
            resultList = IMMessageManager.instance().getHistoryMsg(sessionKey, msgEntify.getMsgId(), msgEntify.getCreated(), msgCount);
        }
        return resultList;
    }

    /**
     * Loads the next page for the session opened by the other overload and returns null for any
     * other session key. It asks for msgCount+pagelimit messages, returns only those past the
     * first msgCount, then advances msgCount by how many it returned. Example: after a first page
     * of 20, a pull with pagelimit 20 requests 40; if 35 come back it returns items 20 to 34 (15
     * of them) and msgCount becomes 35; if 20 or fewer come back it returns null and msgCount
     * stays 20.
     */
    public List<MessageEntity> getMessageListBySession(SessionEntity entity, int pagelimit) {
        List<MessageEntity> resultList = null;
        if (!entity.getSessionKey().equals(sessionKey)) {
            logger.e("sessionEntity.getSessionKey() != sessionKey   这里根本不应该走到");
            return resultList;
        } else {
            MessageEntity msgEntify = IMMessageManager.instance().getMessageBySesionKeyAndMsgID(entity.getSessionKey(), entity.getLatestMsgId());
            if (msgEntify == null) {
                return resultList;
            }
            List<MessageEntity> messageEntityList = IMMessageManager.instance().getHistoryMsgofPull(sessionKey, msgEntify.getMsgId(), msgEntify.getCreated(), msgCount+pagelimit);
            if(messageEntityList.size()>msgCount){
                // subList returns a view over messageEntityList, not a copy.
                resultList = messageEntityList.subList(msgCount,messageEntityList.size());
                msgCount = msgCount+resultList.size();
            }
            return resultList;
        }
    }

    /**
     * The listener is queued under the sending event and the three acknowledgement outcomes before
     * the send, so events raised by the send find it waiting. Registration is repeated here
     * because the handlers depend on it even if initWebView was never called.
     */
    public void SendTextMessage(String skey,String content,EventListener eventListener) {
        if ((!EventBus.getDefault().isRegistered(this))) {
            EventBus.getDefault().register(this);
        }
        eventListenerQueue.pushMessageEvent(MessageEvent.Event.SENDING_MESSAGE,eventListener);
        eventListenerQueue.pushMessageEvent(MessageEvent.Event.ACK_SEND_MESSAGE_OK,eventListener);
        eventListenerQueue.pushMessageEvent(MessageEvent.Event.ACK_SEND_MESSAGE_FAILURE,eventListener);
        eventListenerQueue.pushMessageEvent(MessageEvent.Event.ACK_SEND_MESSAGE_TIME_OUT,eventListener);
        messageManager.sendTextMessage(skey,content);
    }

    /**
     * Queues the same keys as a text send plus the upload-failure key; onEventMainThread answers
     * that failure with the listener queued under ACK_SEND_MESSAGE_FAILURE.
     */
    public void SendImageMessage(String sessionKey,String url,EventListener eventListener){
        if ((!EventBus.getDefault().isRegistered(this))) {
            EventBus.getDefault().register(this);
        }
        eventListenerQueue.pushMessageEvent(MessageEvent.Event.SENDING_MESSAGE,eventListener);
        eventListenerQueue.pushMessageEvent(MessageEvent.Event.ACK_SEND_MESSAGE_OK,eventListener);
        eventListenerQueue.pushMessageEvent(MessageEvent.Event.ACK_SEND_MESSAGE_FAILURE,eventListener);
        eventListenerQueue.pushMessageEvent(MessageEvent.Event.ACK_SEND_MESSAGE_TIME_OUT,eventListener);
        eventListenerQueue.pushMessageEvent(MessageEvent.Event.HANDLER_IMAGE_UPLOAD_FAILD,eventListener);
        messageManager.sendImageMessage(sessionKey,url);
    }

    /**
     * Only AUDIO_START is queued here; the recording is sent by endVoiceMessage, which queues the
     * send outcomes.
     */
    public void startVoiceMessage(String skey,EventListener eventListener){
       if ((!EventBus.getDefault().isRegistered(this))) {
            EventBus.getDefault().register(this);
        }
        eventListenerQueue.pushMessageEvent(MessageEvent.Event.AUDIO_START,eventListener);
        messageManager.startVoiceMessage(skey);
    }

    /**
     * Queues the same keys as an image send, then has the manager finish the recording with
     * discard passed through unchanged.
     */
    public void endVoiceMessage(int discard,EventListener eventListener) throws JSONException {
        if ((!EventBus.getDefault().isRegistered(this))) {
            EventBus.getDefault().register(this);
        }
        eventListenerQueue.pushMessageEvent(MessageEvent.Event.SENDING_MESSAGE,eventListener);
        eventListenerQueue.pushMessageEvent(MessageEvent.Event.ACK_SEND_MESSAGE_OK,eventListener);
        eventListenerQueue.pushMessageEvent(MessageEvent.Event.ACK_SEND_MESSAGE_FAILURE,eventListener);
        eventListenerQueue.pushMessageEvent(MessageEvent.Event.ACK_SEND_MESSAGE_TIME_OUT,eventListener);
        eventListenerQueue.pushMessageEvent(MessageEvent.Event.HANDLER_IMAGE_UPLOAD_FAILD,eventListener);
        messageManager.endVoiceMessage(discard);
    }

    public void playVoice(String audioFile,EventListener eventListener) {
        if ((!EventBus.getDefault().isRegistered(this))) {
            EventBus.getDefault().register(this);
        }
        // The listener is keyed by an AudioEvent rather than a MessageEvent, so the AudioEvent
        // handler answers it when playback stops.
        eventListenerQueue.pushMessageEvent(AudioEvent.AUDIO_STOP_PLAY, eventListener);
        messageManager.playVoice(audioFile);
    }

    /**
     * Resends the message with id mid from the session in sessionKey, or only logs if it is not
     * found. Its status is reset to 0 first. Only the three acknowledgement keys are queued, so a
     * resend gets no SENDING_MESSAGE callback.
     */
    public void resendMessage(int mid,EventListener eventListener) {
        MessageEntity messageEntify = messageManager.findMessageEntifyFromCurSession(sessionKey, mid);
        if (messageEntify == null) {
            logger.e("未能获得相应message");
        } else {
            messageEntify.setStatus(0);
            if ((!EventBus.getDefault().isRegistered(this))) {
                EventBus.getDefault().register(this);
            }
            eventListenerQueue.pushMessageEvent(MessageEvent.Event.ACK_SEND_MESSAGE_OK,eventListener);
            eventListenerQueue.pushMessageEvent(MessageEvent.Event.ACK_SEND_MESSAGE_FAILURE,eventListener);
            eventListenerQueue.pushMessageEvent(MessageEvent.Event.ACK_SEND_MESSAGE_TIME_OUT,eventListener);
            messageManager.resendMessage(messageEntify);
        }
    }

    public void deleteMessagesBySessionId(String skey){
        messageManager.deleteMessagesBySessionKey(skey);
        IMSessionManager.instance().clearSessionInfo(skey);
    }

    /**
     * EventBus delivers this on the main thread, which is also where WebView.evaluateJavascript
     * must be called. Each case updates the page only when a queued listener was popped, so events
     * with no waiting caller never reach the page.
     */
    public void onEventMainThread(MessageEvent messageEven) throws JSONException {
        MessageEvent.Event  event = messageEven.getEvent();
        EventListener eventListener;
        switch (event) {
            case SENDING_MESSAGE:
                logger.d("event...SENDING_MESSAGE");
                eventListener = eventListenerQueue.popMessageEvent(MessageEvent.Event.SENDING_MESSAGE);
                if(eventListener != null) {
                    MessageEntity msgEntity = messageEven.getMessageEntity();
                    eventListener.onSuccess(msgEntity);

                    JSONArray msgInfoList = new JSONArray();
                    JSONObject msgInfo = jstxJSON.instance().getMessageInfoJson(msgEntity);
                    msgInfoList.put(msgInfo);
                    if(webview!=null){
                        // The page gets a call of the form jstx_unreq.MessageUpdated([...]), where
                        // the JSON array text doubles as a script literal; the callback only logs
                        // the script's result.
                        webview.evaluateJavascript("jstx_unreq.MessageUpdated(" + msgInfoList.toString() + ")", new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String s) {
                                logger.d("LogName", s);
                            }
                        });
                    }
                }
                break;
            case ACK_SEND_MESSAGE_OK:
            case ACK_SEND_MESSAGE_FAILURE:
            case ACK_SEND_MESSAGE_TIME_OUT:
                logger.d("event...ACK_SEND_MESSAGE_OK");
                // Pops by the actual event, so each acknowledgement outcome is answered by the
                // listener queued under its own key.
                eventListener = eventListenerQueue.popMessageEvent(event);
                if(eventListener != null) {
                    MessageEntity msgEntity = messageEven.getMessageEntity();
                    // OK passes the message entity, FAILURE a fixed failure text, and TIME_OUT
                    // calls onTimeout.
                    if (event == MessageEvent.Event.ACK_SEND_MESSAGE_OK) {
                        eventListener.onSuccess(msgEntity);
                    } else if (event == MessageEvent.Event.ACK_SEND_MESSAGE_FAILURE) {
                        eventListener.onFaild("发送失败");
                    } else {
                        eventListener.onTimeout();
                    }
                    if(webview!=null){
                        List<MessageEntity> messageEntityList = new ArrayList<MessageEntity>();
                        messageEntityList.add(msgEntity);
                        JSONArray msgInfoList = new JSONArray();
                        for (MessageEntity messageEntity : messageEntityList) {
                            JSONObject msgInfo = jstxJSON.instance().getMessageInfoJson(messageEntity);
                            msgInfoList.put(msgInfo);
                        }
                        logger.d(msgInfoList.toString());
                        if(webview != null){
                            webview.evaluateJavascript("jstx_unreq.MessageUpdated(" + msgInfoList.toString() + ")", new ValueCallback<String>() {
                                @Override
                                public void onReceiveValue(String s) {
                                    logger.d("LogName", s);
                                }
                            });
                        }
                    }
                }
                break;
            case HANDLER_IMAGE_UPLOAD_FAILD:
                // Uses the listener queued under ACK_SEND_MESSAGE_FAILURE rather than the
                // upload-failure key and reports a fixed text; the failed message is then pushed
                // to the page like any other update.
                eventListener = eventListenerQueue.popMessageEvent(MessageEvent.Event.ACK_SEND_MESSAGE_FAILURE);
                if(eventListener != null) {
                    eventListener.onFaild("时间太短了");
                    logger.d("event...ACK_SEND_MESSAGE_FAILURE");
                    MessageEntity msgEntity = messageEven.getMessageEntity();
                    JSONArray msgInfoList = new JSONArray();
                    JSONObject msgInfo = jstxJSON.instance().getMessageInfoJson(msgEntity);
                    msgInfoList.put(msgInfo);
                    if(webview!=null){
                    webview.evaluateJavascript("jstx_unreq.MessageUpdated(" + msgInfoList.toString() + ")", new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String s) {
                            logger.d("LogName", s);
                        }
                    });
                    }
                }
                break;
            case AUDIO_START:
                logger.d("event...AUDIO_START");
                eventListener = eventListenerQueue.popMessageEvent(MessageEvent.Event.AUDIO_START);
                if(eventListener != null) {
                    eventListener.onSuccess("success");
                }
                break;
        }

    }

    /**
     * Handles messages that arrive from the server. Each case checks whether the message's session
     * is open, converts the message to a one-element JSON array and forwards it: new messages and
     * time markers go to receiveMessage, updates of received messages to updateMessage. The
     * session lookup result is used directly, so the session must already exist in
     * IMSessionManager.
     */
    public void onEventMainThread(PriorityEvent priorityEvent) throws JSONException {
        PriorityEvent.Event event = priorityEvent.getEvent();
        switch (event) {
            case MSG_RECEIVED_MESSAGE:
                logger.d("event...MSG_RECEIVED_MESSAGE");
                MessageEntity msgEntity = priorityEvent.getMessageEntify();
                boolean isCurrent = false;
                if(IMSessionManager.instance().findSession(msgEntity.getSessionKey()).isOpen()){
                    isCurrent = true;
                };
                JSONArray msgInfoList = new JSONArray();
                JSONObject msgInfo = jstxJSON.instance().getMessageInfoJson(msgEntity);
                msgInfoList.put(msgInfo);
                receiveMessage(msgInfoList.toString(),isCurrent);
                break;
            case MSG_INSERT_TIME:
                logger.d("event...MSG_INSERT_TIME");
                MessageEntity msgEntity1 = priorityEvent.getMessageEntify();
                boolean isCurrent1 = false;
                if(IMSessionManager.instance().findSession(msgEntity1.getSessionKey()).isOpen()){
                    isCurrent1 = true;
                };
                JSONArray msgInfoList1 = new JSONArray();
                // Time markers use a separate JSON conversion from ordinary messages.
                JSONObject msgInfo1 = jstxJSON.instance().getMessageInfoJsonOfTime(msgEntity1);
                msgInfoList1.put(msgInfo1);
                receiveMessage(msgInfoList1.toString(),isCurrent1);
                break;
            case MSG_RECEIVED_MESSAGE_UPDATE:
                logger.d("event...MSG_RECEIVED_MESSAGE_UPDATE");
                MessageEntity msgEntity2 = priorityEvent.getMessageEntify();
                boolean isCurrent2 = false;
                if(IMSessionManager.instance().findSession(msgEntity2.getSessionKey()).isOpen()){
                    isCurrent2 = true;
                };
                JSONArray msgInfoList2 = new JSONArray();
                JSONObject msgInfo2 = jstxJSON.instance().getMessageInfoJson(msgEntity2);
                msgInfoList2.put(msgInfo2);
                updateMessage(msgInfoList2.toString(),isCurrent2);
                break;
        }
    }

    /**
     * Answers the listener queued by playVoice once playback stops; other AudioEvent values are
     * ignored.
     */
    public void onEventMainThread(AudioEvent audioEvent) throws JSONException {
        switch (audioEvent) {
            case AUDIO_STOP_PLAY:
                EventListener eventListener = eventListenerQueue.popMessageEvent(AudioEvent.AUDIO_STOP_PLAY);
                if(eventListener != null) {
                    eventListener.onSuccess("success");
                }
                break;
        }
    }

    /**
     * Calls the page's ReciveMessages only when the message's session is open and the webview is
     * set, but always refreshes the session list, so that list still changes for sessions that are
     * not open.
     */
    public void receiveMessage(String receiveMsg,boolean isCurrent) throws JSONException {

        if(isCurrent && webview!=null){
            logger.d("receiveMsg:"+receiveMsg);
            webview.evaluateJavascript("jstx_unreq.ReciveMessages("+receiveMsg+")",new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s) {
                    logger.d("ReciveMessages",s);
                }
            });
        }
        jstxSession.instance().updateSessionList();
    }

    /**
     * Same gating and session refresh as receiveMessage, but calls MessageUpdated instead of
     * ReciveMessages.
     */
    public void updateMessage(String receiveMsg,boolean isCurrent) throws JSONException {
        if(isCurrent && webview != null){
            logger.d("receiveMsgUpdate:"+receiveMsg);
            webview.evaluateJavascript("jstx_unreq.MessageUpdated("+receiveMsg+")",new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s) {
                    logger.d("ReciveMessages",s);
                }
            });
        }
        jstxSession.instance().updateSessionList();
    }

}
