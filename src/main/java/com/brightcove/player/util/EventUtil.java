/*
 * Emits an event under the given type with a fresh property map holding the video under
 * Event.VIDEO and the source under Event.SOURCE. Null values are stored as they are.
 */
package com.brightcove.player.util;

import com.brightcove.player.event.Event;
import com.brightcove.player.event.EventEmitter;
import com.brightcove.player.model.Source;
import com.brightcove.player.model.Video;

import java.util.HashMap;
import java.util.Map;

public final class EventUtil {
    private EventUtil() {
    }

    /**
     * Emits an event of the type that carries the video and the source.
     */
    public static void emit(EventEmitter eventEmitter, String eventType, Video video, Source source) {
        Map<String, Object> properties = new HashMap<String, Object>();
        properties.put(Event.VIDEO, video);
        properties.put(Event.SOURCE, source);
        eventEmitter.emit(eventType, properties);
    }
}
