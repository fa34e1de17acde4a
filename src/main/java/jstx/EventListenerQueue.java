/*
 * Process-wide registry that maps event enum values to the EventListener waiting for them, with
 * one map per area: login, socket, user info, group, session and message. A request stores its
 * listener with a push method, and the event handler later fetches it with the matching pop method
 * using the same enum value, then calls a hook on it. Pop does not remove the entry, so a listener
 * stays mapped until another push with the same key replaces it. Three further lists only record
 * enum values for verify, priority and unread events.
 */
package jstx;

import com.brivazo.tt.utils.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EventListenerQueue {
    /**
     * Eagerly created single instance; every caller of instance() shares these maps and lists.
     */
    private static EventListenerQueue listenerQueue = new EventListenerQueue();
    public static EventListenerQueue instance() {
        return listenerQueue;
    }
    private Logger logger = Logger.getLogger(EventListenerQueue.class);

    /**登录授权事件接口**/
    private Map<Enum , EventListener> loginCallBackQueue = new ConcurrentHashMap<Enum , EventListener>();

    /**
     * Socket listeners are read through both popSocketEvent and getSocketEvent.
     */
    private Map<Enum , EventListener> socketCallBackQueue = new ConcurrentHashMap<Enum , EventListener>();

    /**联系人接口事件接口**/
    private Map<Enum , EventListener> userCallBackQueue = new ConcurrentHashMap<Enum , EventListener>();
    /**
     * A plain ArrayList, unlike the maps; each pushVerifyEvent appends, so repeated calls store
     * the same value more than once.
     */
    private List<Enum> verifyCallBackQueue = new ArrayList<Enum>();

    /**群组接口事件接口**/
    private Map<Enum , EventListener> groupCallBackQueue = new ConcurrentHashMap<Enum , EventListener>();

    /**会话接口事件接口**/
    private Map<Enum , EventListener> sessionCallBackQueue = new ConcurrentHashMap<Enum , EventListener>();;
    private Map<Enum , EventListener> messageCallBackQueue = new ConcurrentHashMap<Enum , EventListener>();
    private List<Enum> priortyCallBackQueue = new ArrayList<Enum>();
    private List<Enum> unreadCallBackQueue = new ArrayList<Enum>();


    /**
     * Keys use the raw Enum type, so values from different enum types can share one map. A later
     * push with the same key replaces the earlier listener: after push(E, A) and then push(E, B),
     * every pop(E) returns B. A null listener is logged and dropped, since ConcurrentHashMap does
     * not accept null values.
     */
    public void pushLoginEvent(Enum event , EventListener eventListener){
        if(eventListener==null){
            logger.d("EventListener#push error, cause by Illegal params");
            return;
        }
        loginCallBackQueue.put(event , eventListener);
    }

    /**
     * Returns the listener stored for the key, or null when none was pushed. The entry is left in
     * place, so repeated pops return the same listener.
     */
    public EventListener popLoginEvent(Enum login){
        synchronized (this){
            EventListener eventListener = null;
            if(loginCallBackQueue.containsKey(login)){
                eventListener = loginCallBackQueue.get(login);
            }
            return eventListener;
        }
    }

    public void pushSocketEvent(Enum event , EventListener eventListener){
        if(eventListener==null){
            logger.d("EventListener#push error, cause by Illegal params");
            return;
        }
        socketCallBackQueue.put(event , eventListener);
    }

    public EventListener popSocketEvent(Enum socket){
        synchronized (this){
            EventListener eventListener = null;
            if(socketCallBackQueue.containsKey(socket)){
                eventListener = socketCallBackQueue.get(socket);
            }
            return eventListener;
        }
    }

    /**
     * Same lookup as popSocketEvent; neither one removes the entry.
     */
    public EventListener getSocketEvent(Enum socket){
        synchronized (this){
            EventListener eventListener = null;
            if(socketCallBackQueue.containsKey(socket)){
                eventListener = socketCallBackQueue.get(socket);
            }
            return eventListener;
        }
    }

    public void pushUserInfoEvent(Enum event , EventListener eventListener){
        if(eventListener==null){
            logger.d("EventListener#push error, cause by Illegal params");
            return;
        }
        userCallBackQueue.put(event , eventListener);
    }

    public EventListener popUserInfoEvent(Enum userInfo){
        synchronized (this){
           EventListener eventListener = null;
           if(userCallBackQueue.containsKey(userInfo)){
               eventListener = userCallBackQueue.get(userInfo);
           }
           return eventListener;
       }
    }

    public void pushGroupInfoEvent(Enum event , EventListener eventListener){
        if(eventListener==null){
            logger.d("EventListener#push error, cause by Illegal params");
            return;
        }
        groupCallBackQueue.put(event , eventListener);
    }

    public EventListener popGroupInfoEvent(Enum groupInfo){
        synchronized (this){
            EventListener eventListener = null;
            if(groupCallBackQueue.containsKey(groupInfo)){
                eventListener = groupCallBackQueue.get(groupInfo);
            }
            return eventListener;
        }

    }

    public void pushSessionEvent(Enum event , EventListener eventListener){
        if(eventListener==null){
            logger.d("EventListener#push error, cause by Illegal params");
            return;
        }
        sessionCallBackQueue.put(event , eventListener);
    }

    public EventListener popSessionEvent(Enum session){
        synchronized (this){
            EventListener eventListener = null;
            if(sessionCallBackQueue.containsKey(session)){
                eventListener = sessionCallBackQueue.get(session);
            }
            return eventListener;
        }
    }

    public void pushMessageEvent(Enum event , EventListener eventListener){
        if(eventListener==null){
            logger.d("EventListener#push error, cause by Illegal params");
            return;
        }
        messageCallBackQueue.put(event , eventListener);
    }

    public EventListener popMessageEvent(Enum message){
        synchronized (this){
            EventListener eventListener = null;
            if(messageCallBackQueue.containsKey(message)){
                eventListener = messageCallBackQueue.get(message);
            }
            return eventListener;
        }
    }

    /**
     * Appends with no null check and no deduplication.
     */
    public void pushVerifyEvent(Enum event ){
        verifyCallBackQueue.add(event);
    }

    public void popVerifyEvent(Enum event){
        logger.e("用不到");
    }
    /**
     * Appends to the priority list, duplicates included.
     */
    public void pushPriorityEvent(Enum event){
        priortyCallBackQueue.add(event);
    }
    public void popPriorityEvent(Enum event){
        logger.e("用不到");
    }
    /**
     * Appends to the unread list, duplicates included.
     */
    public void pushUnreadEvent(Enum event){
        unreadCallBackQueue.add(event);
    }
    public void popUnreadEvent(Enum event){
        logger.e("用不到");
    }

}
