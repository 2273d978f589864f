/*
 * Keeps an ordered listener list for each event type. Non-default listeners are inserted before
 * the first default one, so they run first in registration order, and default listeners run after
 * them in registration order. Listeners added with once are also tracked in a shared list and
 * leave the type's list at the first emit of that type. emit copies the list under the lock and
 * calls the listeners outside it, so a listener may register listeners or emit again, and such
 * changes affect only later emits.
 */
package com.brightcove.player.event;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The event bus: delivers each event synchronously, on the emitting thread, to the listeners of its
 * type; those whose processEvent is {@link Default} hear it after the others.
 */
public class EventEmitterImpl implements EventEmitter {
    private final Map<String, List<EventListener>> listeners = new HashMap<String, List<EventListener>>();
    private final List<EventListener> onceListeners = new ArrayList<EventListener>();

    @Override
    public synchronized void on(String eventType, EventListener listener) {
        List<EventListener> list = listeners.get(eventType);
        if (list == null) {
            list = new ArrayList<EventListener>();
            listeners.put(eventType, list);
        }
        if (isDefault(listener)) {
            list.add(listener);
        } else {
            // Example: with [A, B, D1, D2], where D1 and D2 are default, adding C stops the scan
            // at index 2 and gives [A, B, C, D1, D2].
            int index = 0;
            while (index < list.size() && !isDefault(list.get(index))) {
                index++;
            }
            list.add(index, listener);
        }
    }

    @Override
    public synchronized void once(String eventType, EventListener listener) {
        onceListeners.add(listener);
        on(eventType, listener);
    }

    @Override
    public void emit(String eventType) {
        emit(eventType, null);
    }

    @Override
    public void emit(String eventType, Map<String, Object> properties) {
        List<EventListener> heard;
        synchronized (this) {
            List<EventListener> list = listeners.get(eventType);
            if (list == null) {
                return;
            }
            // The copy is what gets delivered, so a once listener removed just below still hears
            // this event.
            heard = new ArrayList<EventListener>(list);
            for (EventListener listener : heard) {
                if (onceListeners.remove(listener)) {
                    list.remove(listener);
                }
            }
        }
        // One Event is shared by every listener, and its properties map is the caller's own, so a
        // change one listener makes is seen by the later ones.
        Event event = new Event(eventType, properties);
        for (EventListener listener : heard) {
            listener.processEvent(event);
        }
    }

    private static boolean isDefault(EventListener listener) {
        try {
            // The default flag is read from the public processEvent of the listener's runtime
            // class. A lambda's generated method carries no annotations, so a lambda never counts
            // as default.
            return listener.getClass().getMethod("processEvent", Event.class).isAnnotationPresent(Default.class);
        } catch (NoSuchMethodException e) {
            return false;
        }
    }
}
