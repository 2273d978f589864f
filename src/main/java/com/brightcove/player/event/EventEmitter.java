package com.brightcove.player.event;

import java.util.Map;

/**
 * The event bus through which the player's components talk.
 */
public interface EventEmitter {
    void on(String eventType, EventListener listener);

    /**
     * Adds a listener that hears the next event of the type only.
     */
    void once(String eventType, EventListener listener);

    void emit(String eventType);

    void emit(String eventType, Map<String, Object> properties);
}
