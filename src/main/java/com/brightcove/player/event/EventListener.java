package com.brightcove.player.event;

/**
 * Hears the events of an {@link EventEmitter}.
 */
public interface EventListener {
    void processEvent(Event event);
}
