/*
 * Wraps a shared emitter for one component. build walks from the component's class up through its
 * superclasses and gathers @Emits types into one set and @ListensFor types into another. on and
 * once are checked against the listened-for set, and both emit methods against the emitted set. An
 * undeclared type throws IllegalArgumentException and never reaches the inner emitter. The sets
 * are filled only in build.
 */
package com.brightcove.player.event;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * An {@link EventEmitter} for one component: passes on the event types that the component's class and
 * its superclasses declare in {@link Emits} and {@link ListensFor}, and refuses the others.
 */
public class RegisteringEventEmitter implements EventEmitter {
    private final EventEmitter emitter;
    private final Set<String> emits = new HashSet<String>();
    private final Set<String> listensFor = new HashSet<String>();

    private RegisteringEventEmitter(EventEmitter emitter) {
        this.emitter = emitter;
    }

    public static RegisteringEventEmitter build(EventEmitter emitter, Class<?> componentClass) {
        RegisteringEventEmitter result = new RegisteringEventEmitter(emitter);
        // Walks the superclass chain because getAnnotation does not return @ListensFor from a
        // superclass, as it is not @Inherited. A subclass of VideoDisplayComponent thus gets the
        // base class's declarations as well. Interfaces are not walked, and duplicates collapse in
        // the sets.
        for (Class<?> c = componentClass; c != null; c = c.getSuperclass()) {
            Emits emitsAnnotation = c.getAnnotation(Emits.class);
            if (emitsAnnotation != null) {
                result.emits.addAll(Arrays.asList(emitsAnnotation.events()));
            }
            ListensFor listensForAnnotation = c.getAnnotation(ListensFor.class);
            if (listensForAnnotation != null) {
                result.listensFor.addAll(Arrays.asList(listensForAnnotation.events()));
            }
        }
        return result;
    }

    @Override
    public void on(String eventType, EventListener listener) {
        emitter.on(check(listensFor, eventType), listener);
    }

    @Override
    public void once(String eventType, EventListener listener) {
        emitter.once(check(listensFor, eventType), listener);
    }

    @Override
    public void emit(String eventType) {
        emitter.emit(check(emits, eventType));
    }

    @Override
    public void emit(String eventType, Map<String, Object> properties) {
        emitter.emit(check(emits, eventType), properties);
    }

    private static String check(Set<String> declared, String eventType) {
        if (!declared.contains(eventType)) {
            throw new IllegalArgumentException("Event type not declared by the component: " + eventType);
        }
        return eventType;
    }
}
