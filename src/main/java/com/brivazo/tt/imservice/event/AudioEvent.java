/*
 * An enum with a single constant, which signals that audio playback has stopped.
 */
package com.brivazo.tt.imservice.event;

/**
 * 语音播放的状态
 */
public enum AudioEvent {
    AUDIO_STOP_PLAY
}
