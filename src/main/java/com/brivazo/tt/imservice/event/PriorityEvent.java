/*
 * Carries a message event kind together with a list of message entities, usually holding one. The
 * single-entity accessors treat the first list element as the event's message, while the list
 * accessors expose the whole list. The no-argument and one-argument constructors leave the list
 * null until a setter runs.
 */
package com.brivazo.tt.imservice.event;

import com.brivazo.tt.DB.entity.MessageEntity;

import java.util.ArrayList;

public class PriorityEvent {
    private Event event;
    private ArrayList<MessageEntity> messageEntityArrayList;

    public enum Event{
        MSG_INSERT_TIME,
        MSG_RECEIVED_MESSAGE,
        MSG_RECEIVED_MESSAGE_UPDATE
    }

    public PriorityEvent(){
    }

    public PriorityEvent(Event event){
	    this.event = event;
    }

    public PriorityEvent(Event event,MessageEntity entity){
        this.event = event;
        messageEntityArrayList = new ArrayList<MessageEntity>(1);
        messageEntityArrayList.add(entity);
    }

    /**
     * Returns null when the list was never set or is empty, otherwise element zero.
     */
    public MessageEntity getMessageEntify(){
        if(messageEntityArrayList != null && messageEntityArrayList.size() > 0){
            return messageEntityArrayList.get(0);
        }else{
            return null;
        }
    }
    public void setMessageEntity(MessageEntity msgEntity){
        // The list is created lazily, then cleared, so after this call it holds exactly this one
        // entity.
        if (messageEntityArrayList == null) messageEntityArrayList = new ArrayList<MessageEntity>();
        messageEntityArrayList.clear();
        messageEntityArrayList.add(msgEntity);
    }

    public ArrayList<MessageEntity> getmessageEntityArrayList() {
        return messageEntityArrayList;
    }


    public void setmessageEntityArrayList(ArrayList<MessageEntity> messageEntityArrayList) {
        this.messageEntityArrayList = messageEntityArrayList;
    }

    public Event getEvent() {
        return event;
    }

    public void setEvent(Event event) {
        this.event = event;
    }

}
