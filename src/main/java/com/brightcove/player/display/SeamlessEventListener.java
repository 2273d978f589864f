/*
 * Translates the numeric callbacks of a VisualOn base player into named events on the display
 * component's emitter. Buffering start and stop, and bitrate changes, become the component's own
 * event types. Play-complete marks the component stopped and emits COMPLETED with the video and
 * the playhead position. Every callback, whether recognized or not, is then also emitted raw as a
 * SEAMLESS_EVENT carrying the id, both params and obj.
 */
package com.brightcove.player.display;

import com.brightcove.player.event.Event;
import com.brightcove.player.event.EventEmitter;
import com.brightcove.player.event.EventType;
import com.visualon.OSMPBasePlayer.voOSBasePlayer;

import java.util.HashMap;
import java.util.Map;

/**
 * Turns the events of a VisualOn player into the player's events.
 */
public class SeamlessEventListener implements voOSBasePlayer.onEventListener {
    /**
     * The ids compared against the id that onEvent receives. An id not listed here reaches
     * listeners only through the raw SEAMLESS_EVENT.
     */
    private static final int PLAY_COMPLETE = 1;
    private static final int VIDEO_START_BUFF = 3;
    private static final int VIDEO_STOP_BUFF = 4;
    private static final int BITRATE_CHANGE = 0x0200000B;

    private final SeamlessVideoDisplayComponent component;
    private final voOSBasePlayer player;

    public SeamlessEventListener(SeamlessVideoDisplayComponent component, voOSBasePlayer player) {
        this.component = component;
        this.player = player;
    }

    @Override
    public int onEvent(int id, int param1, int param2, Object obj) {
        EventEmitter eventEmitter = component.getEventEmitter();
        // A new map is made on each call because Event keeps the map it is given, so a listener
        // holding an earlier event's properties never sees them change.
        Map<String, Object> properties = new HashMap<String, Object>();
        switch (id) {
            case VIDEO_START_BUFF:
                eventEmitter.emit(SeamlessVideoDisplayComponent.VIDEO_START_BUFF);
                break;
            case VIDEO_STOP_BUFF:
                eventEmitter.emit(SeamlessVideoDisplayComponent.VIDEO_STOP_BUFF);
                break;
            case BITRATE_CHANGE:
                properties.put(SeamlessVideoDisplayComponent.BITRATE, param1);
                eventEmitter.emit(SeamlessVideoDisplayComponent.BITRATE_CHANGED, properties);
                break;
            case PLAY_COMPLETE:
                // With a synchronous emitter such as EventEmitterImpl, setting the rate before the
                // emit means COMPLETED listeners already find the component STOPPED.
                component.playbackRate = SeamlessVideoDisplayComponent.PlaybackRate.STOPPED;
                properties.put(Event.VIDEO, component.getCurrentVideo());
                properties.put(Event.PLAYHEAD_POSITION, player.GetPos());
                eventEmitter.emit(EventType.COMPLETED, properties);
                break;
        }
        // Runs after the switch, so for the four known ids subscribers get two events: the
        // translated one first, then the raw one.
        Map<String, Object> seamlessProperties = new HashMap<String, Object>();
        seamlessProperties.put(SeamlessVideoDisplayComponent.SeamlessEvent.ID, id);
        seamlessProperties.put(SeamlessVideoDisplayComponent.SeamlessEvent.PARAM1, param1);
        seamlessProperties.put(SeamlessVideoDisplayComponent.SeamlessEvent.PARAM2, param2);
        seamlessProperties.put(SeamlessVideoDisplayComponent.SeamlessEvent.OBJ, obj);
        eventEmitter.emit(SeamlessVideoDisplayComponent.SeamlessEvent.SEAMLESS_EVENT, seamlessProperties);
        return 0;
    }
}
