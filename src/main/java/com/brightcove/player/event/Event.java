package com.brightcove.player.event;

import java.util.HashMap;
import java.util.Map;

/**
 * An event of the player: its type and its properties.
 */
public class Event {
    public static final String VIDEO = "video";
    public static final String SOURCE = "source";
    public static final String PLAYHEAD_POSITION = "playheadPosition";
    public static final String DURATION = "duration";
    public static final String SEEK_POSITION = "seekPosition";
    public static final String ERROR_CODE = "errorCode";

    public final Map<String, Object> properties;
    private final String type;

    public Event(String type, Map<String, Object> properties) {
        this.type = type;
        this.properties = properties != null ? properties : new HashMap<String, Object>();
    }

    public String getType() {
        return type;
    }

    /**
     * @return the int value of the property, or -1 when it is absent.
     */
    public int getIntegerProperty(String key) {
        Object value = properties.get(key);
        return value instanceof Number ? ((Number) value).intValue() : -1;
    }
}
