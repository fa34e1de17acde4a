package com.brivazo.tt.imservice.entity;

import com.brivazo.tt.DB.entity.MessageEntity;

/**
 * An audio message with the path of its recording (the file server's id once uploaded).
 */
public class AudioMessage extends MessageEntity {
    private String audioPath;

    public String getAudioPath() {
        return audioPath;
    }

    public void setAudioPath(String audioPath) {
        this.audioPath = audioPath;
    }
}
