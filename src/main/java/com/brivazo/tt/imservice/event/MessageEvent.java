/*
 * Pairs an Event constant with the message it concerns; the single constructor sets both fields,
 * and neither changes afterwards. Sending acknowledgements, image upload failure, and the audio
 * start and upload stages each have their own constant.
 */
package com.brivazo.tt.imservice.event;

import com.brivazo.tt.DB.entity.MessageEntity;

/**
 * A sending, upload or recording outcome with the message it concerns.
 */
public class MessageEvent {
    private Event event;
    private MessageEntity messageEntity;

    public enum Event {
        SENDING_MESSAGE,
        ACK_SEND_MESSAGE_OK,
        ACK_SEND_MESSAGE_FAILURE,
        ACK_SEND_MESSAGE_TIME_OUT,
        HANDLER_IMAGE_UPLOAD_FAILD,
        AUDIO_START,
        AUDIO_UPLOAD_SUCCESS,
        AUDIO_UPLOAD_FAILD
    }

    public MessageEvent(Event event, MessageEntity messageEntity) {
        this.event = event;
        this.messageEntity = messageEntity;
    }

    public Event getEvent() {
        return event;
    }

    public MessageEntity getMessageEntity() {
        return messageEntity;
    }
}
