/*
 * Binds a display component to a surface view and an event bus for its subclasses. The constructor
 * takes the context from the view, registers the component for the surface holder's lifecycle
 * calls and then has the subclass register its listeners. The current and next video and source
 * are kept for subclasses, and the scheduled progress task is kept so that stopUpdater can cancel
 * it. The @Emits and @ListensFor sets are also collected for subclasses, because
 * RegisteringEventEmitter walks superclasses. getHeaders merges the HTTP headers of a video and a
 * source.
 */
package com.brightcove.player.display;

import android.content.Context;
import android.view.SurfaceHolder;

import com.brightcove.player.event.Emits;
import com.brightcove.player.event.EventEmitter;
import com.brightcove.player.event.EventListener;
import com.brightcove.player.event.EventType;
import com.brightcove.player.event.ListensFor;
import com.brightcove.player.model.Source;
import com.brightcove.player.model.Video;
import com.brightcove.player.view.BrightcoveSurfaceView;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;

/**
 * The base of the components that play video on a {@link BrightcoveSurfaceView}, driven by the player's events.
 */
@Emits(events = {
        EventType.DID_SET_SOURCE,
        EventType.SOURCE_NOT_PLAYABLE,
        EventType.VIDEO_DURATION_CHANGED,
        EventType.WILL_CHANGE_VIDEO,
        EventType.PLAY,
        EventType.DID_PLAY,
        EventType.PROGRESS,
        EventType.DID_PAUSE,
        EventType.DID_SEEK_TO,
        EventType.DID_STOP,
        EventType.COMPLETED,
        EventType.ERROR})
@ListensFor(events = {
        EventType.SET_SOURCE,
        EventType.DID_SET_SOURCE,
        EventType.PREBUFFER_NEXT_VIDEO,
        EventType.WILL_CHANGE_VIDEO,
        EventType.PLAY,
        EventType.PAUSE,
        EventType.SEEK_TO,
        EventType.STOP,
        EventType.COMPLETED,
        EventType.WILL_INTERRUPT_CONTENT,
        EventType.WILL_RESUME_CONTENT,
        EventType.DID_SET_ANALYTICS_BASE_PARAMS})
public abstract class VideoDisplayComponent implements SurfaceHolder.Callback {
    protected BrightcoveSurfaceView brightcoveSurfaceView;
    protected EventEmitter eventEmitter;
    protected Context context;
    protected Video currentVideo;
    protected Source currentSource;
    protected Video nextVideo;
    protected Source nextSource;
    // Null when no progress task is scheduled. stopUpdater cancels it and clears the field.
    protected ScheduledFuture<?> updater;

    public VideoDisplayComponent(BrightcoveSurfaceView brightcoveSurfaceView, EventEmitter eventEmitter) {
        this.brightcoveSurfaceView = brightcoveSurfaceView;
        this.eventEmitter = eventEmitter;
        this.context = brightcoveSurfaceView.getContext();
        brightcoveSurfaceView.getHolder().addCallback(this);
        // Called from the base constructor, so a subclass's override runs before that subclass's
        // own field initializers and constructor body. The fields it sets here are not yet
        // initialized.
        initializeListeners();
    }

    protected abstract void initializeListeners();

    /**
     * Starts emitting progress while the video plays.
     */
    protected abstract void startUpdater();

    protected void stopUpdater() {
        if (updater != null) {
            // Passing false lets an update that is already running finish instead of interrupting
            // it. Clearing the field makes a second stopUpdater call do nothing.
            updater.cancel(false);
            updater = null;
        }
    }

    protected void addListener(String eventType, EventListener listener) {
        // Listeners go straight onto the component's emitter. If that emitter is a
        // RegisteringEventEmitter, a type missing from @ListensFor throws
        // IllegalArgumentException.
        eventEmitter.on(eventType, listener);
    }

    public EventEmitter getEventEmitter() {
        return eventEmitter;
    }

    /**
     * @return the HTTP headers of the video and of the source, the source's winning; null when neither has any.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, String> getHeaders(Video video, Source source) {
        // Example: video headers {A=1, B=2} and source headers {B=3} give {A=1, B=3}, because the
        // source's entries are put last. A "headers" value that is not a Map fails the cast with
        // ClassCastException.
        Map<String, String> headers = new HashMap<String, String>();
        if (video != null && video.getProperties().get("headers") != null) {
            headers.putAll((Map<String, String>) video.getProperties().get("headers"));
        }
        if (source != null && source.getProperties().get("headers") != null) {
            headers.putAll((Map<String, String>) source.getProperties().get("headers"));
        }
        // Callers get null rather than an empty map when neither side has headers, or when both
        // maps are empty.
        return headers.isEmpty() ? null : headers;
    }
}
