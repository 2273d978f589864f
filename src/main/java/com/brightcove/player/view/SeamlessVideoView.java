package com.brightcove.player.view;

import android.content.Context;
import android.widget.FrameLayout;

import com.brightcove.player.display.SeamlessVideoDisplayComponent;
import com.brightcove.player.event.EventEmitter;
import com.brightcove.player.event.EventEmitterImpl;

/**
 * The view an app shows to play video through VisualOn's Seamless engine: it holds the surface view and
 * creates the event bus and the {@link SeamlessVideoDisplayComponent} that plays on it.
 */
public class SeamlessVideoView extends FrameLayout {
    private final EventEmitter eventEmitter = new EventEmitterImpl();
    private final SeamlessVideoDisplayComponent videoDisplay;

    public SeamlessVideoView(Context context) {
        super(context);
        BrightcoveSurfaceView surfaceView = new BrightcoveSurfaceView(context);
        addView(surfaceView);
        videoDisplay = new SeamlessVideoDisplayComponent(surfaceView, eventEmitter);
    }

    public EventEmitter getEventEmitter() {
        return eventEmitter;
    }

    public SeamlessVideoDisplayComponent getVideoDisplay() {
        return videoDisplay;
    }
}
