/*
 * Names the event types as string constants. These strings are the keys on which EventEmitterImpl
 * routes events and the values that @Emits and @ListensFor list. Many come in pairs of a name and
 * its DID_ form, such as SEEK_TO and DID_SEEK_TO.
 */
package com.brightcove.player.event;

/**
 * The types of the player's events.
 */
public final class EventType {
    /**
     * Types are matched by string equality, so each value must be distinct. Two constants with the
     * same string would be one event type.
     */
    public static final String SET_SOURCE = "setSource";
    public static final String DID_SET_SOURCE = "didSetSource";
    public static final String SOURCE_NOT_PLAYABLE = "sourceNotPlayable";
    public static final String VIDEO_DURATION_CHANGED = "videoDurationChanged";
    public static final String PREBUFFER_NEXT_VIDEO = "prebufferNextVideo";
    public static final String WILL_CHANGE_VIDEO = "willChangeVideo";
    public static final String PLAY = "play";
    public static final String DID_PLAY = "didPlay";
    public static final String PROGRESS = "progress";
    public static final String PAUSE = "pause";
    public static final String DID_PAUSE = "didPause";
    public static final String SEEK_TO = "seekTo";
    public static final String DID_SEEK_TO = "didSeekTo";
    public static final String STOP = "stop";
    public static final String DID_STOP = "didStop";
    public static final String COMPLETED = "completed";
    public static final String SET_VOLUME = "setVolume";
    public static final String WILL_INTERRUPT_CONTENT = "willInterruptContent";
    public static final String WILL_RESUME_CONTENT = "willResumeContent";
    public static final String ERROR = "error";
    public static final String ADD_ANALYTICS_BASE_PARAMS = "addAnalyticsBaseParams";
    public static final String DID_SET_ANALYTICS_BASE_PARAMS = "didSetAnalyticsBaseParams";

    /**
     * Private, so the class only holds constants and is never instantiated.
     */
    private EventType() {
    }
}
