/*
 * Plays video through a native voOSBasePlayer behind the component's event-driven interface.
 * Listeners for PLAY, SEEK_TO, PAUSE, SET_SOURCE, STOP and related events drive one current
 * player, plus an optional prebuffered player for the next source. openVideo and the prebuffer
 * listener build players on background threads through createPlayer. createPlayer initializes,
 * configures and opens the URL, then runs the player hidden. A generation counter lets
 * destroyPlayer and destroyNextPlayer discard any player whose creation finishes after it was
 * cancelled. Once a player is installed, onPrepared emits the duration and DID_SET_SOURCE, and
 * play() makes it visible, marks it PLAYING and starts a 500 ms progress updater.
 */
package com.brightcove.player.display;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.RelativeLayout;

import com.brightcove.player.event.Default;
import com.brightcove.player.event.Emits;
import com.brightcove.player.event.Event;
import com.brightcove.player.event.EventEmitter;
import com.brightcove.player.event.EventListener;
import com.brightcove.player.event.EventType;
import com.brightcove.player.event.ListensFor;
import com.brightcove.player.event.RegisteringEventEmitter;
import com.brightcove.player.model.Source;
import com.brightcove.player.model.Video;
import com.brightcove.player.util.EventUtil;
import com.brightcove.player.view.BrightcoveSurfaceView;
import com.brightcove.player.view.SeamlessVideoView;
import com.visualon.OSMPBasePlayer.voOSBasePlayer;
import com.visualon.OSMPUtils.voOSDVRInfo;
import com.visualon.OSMPUtils.voOSHTTPHeader;
import com.visualon.OSMPUtils.voOSPerformanceDataImpl;
import com.visualon.OSMPUtils.voOSProgramInfo;
import com.visualon.OSMPUtils.voOSTimedTag;
import com.visualon.OSMPUtils.voOSType;
import com.visualon.OSMPUtils.voOSVideoPerformance;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * A {@link VideoDisplayComponent} for VisualOn's Seamless Android SDK.
 * <p>
 * When using this component, the assets "voVidDec.dat" and "cap.xml" must be present in the
 * "assets" of your app's Android project.
 * </p>
 * <p>
 * The video must carry the publisher id in its "pubId" string property.
 * </p>
 */
@Emits(events = {
        EventType.PAUSE,
        EventType.ADD_ANALYTICS_BASE_PARAMS,
        SeamlessVideoDisplayComponent.SeamlessEvent.SEAMLESS_EVENT,
        SeamlessVideoDisplayComponent.BITRATE_CHANGED,
        SeamlessVideoDisplayComponent.VIDEO_START_BUFF,
        SeamlessVideoDisplayComponent.VIDEO_STOP_BUFF,
        SeamlessVideoDisplayComponent.ID3_TAG})
@ListensFor(events = {EventType.DID_PAUSE, EventType.SET_VOLUME})
@SuppressLint("ViewConstructor")
public class SeamlessVideoDisplayComponent extends VideoDisplayComponent {

    /**
     * Buffering starts
     */
    public static final String VIDEO_START_BUFF = "videoStartBuff";

    /**
     * Buffering stops
     */
    public static final String VIDEO_STOP_BUFF = "videoStopBuff";

    /**
     * Key for dispatched events containing minimum position.
     */
    public static final String MIN_POSITION = "minPosition";

    /**
     * Key for dispatched events containing maximum position.
     */
    public static final String MAX_POSITION = "maxPosition";

    /**
     * Key for dispatched events containing frames per second.
     */
    public static final String FRAMES_PER_SECOND = "framesPerSecond";

    /**
     * Key for dispatched events containing frames dropped.
     */
    public static final String FRAMES_DROPPED = "framesDropped";

    /**
     * Key for dispatched events containing current bitrate
     */
    public static final String BITRATE = "bitrate";

    /**
     * Bitrate changed
     */
    public static final String BITRATE_CHANGED = "bitrateChanged";

    // Event name emitted from the player's onRequest callback; its properties are ID3_TIMESTAMP
    // and ID3_DATA.
    public static final String ID3_TAG = "id3Tag";

    public static final String ID3_TIMESTAMP = "id3Timestamp";

    // The tag payload is turned into a String with the platform default charset before it is
    // emitted under this key.
    public static final String ID3_DATA = "id3Data";

    // Mobile network subtype values declared locally so capRenditionStartBitrate can use them as
    // case labels alongside the TelephonyManager constants.
    public static final int NETWORK_TYPE_EHRPD = 14;

    public static final int NETWORK_TYPE_EVDO_B = 12;

    public static final int NETWORK_TYPE_HSPAP = 15;

    public static final int NETWORK_TYPE_LTE = 13;

    private static final String TAG = SeamlessVideoDisplayComponent.class.getSimpleName();

    // Static, so every instance of this component shares this single thread for its progress
    // tasks.
    private static final ScheduledExecutorService EXECUTOR = Executors.newScheduledThreadPool(1);
    // Period in milliseconds between PROGRESS emissions, so at most two per second while playing.
    private static final long PROGRESS_INTERVAL = 500;
    // Current player; null when none is open or when creation failed. The background thread in
    // openVideo assigns it under the instance lock, and switchToNextPlayer can also assign it.
    private voOSBasePlayer visualOnPlayer;
    // Player prebuffered for nextSource. It is assigned only from the prebuffer thread and handed
    // over in switchToNextPlayer.
    private voOSBasePlayer nextVisualOnPlayer;
    // Counted up by destroyPlayer() and destroyNextPlayer(): a player whose creation began before
    // is no longer wanted, and is released instead of taking the place of a later one.
    private int playerGeneration;
    // Same scheme as playerGeneration, but for the prebuffer thread and destroyNextPlayer.
    private int nextPlayerGeneration;
    // Only play() with hidden false sets PLAYING. Pause, surfaceDestroyed and destroyPlayer set
    // STOPPED. The updater emits progress only while this is PLAYING.
    PlaybackRate playbackRate = PlaybackRate.STOPPED;
    // -1 means unset; createPlayer passes the offset to the player only when it is greater than
    // -1, so 0 is passed.
    private int dvrPlaybackOffset = -1;
    private boolean closedCaptionsEnabled = false;
    // True by default, so createPlayer caps the starting bitrate by network type unless this is
    // turned off.
    private boolean startCapEnabled = true;
    // -1 means unset; any other value is passed to the player by createPlayer.
    private int bufferMaxSize = -1;

    enum PlaybackRate {STOPPED, PLAYING}

    private static final String PUBLISHER_ID_REQUIRED_ERROR = "publisherIdRequiredError";

    private static ResourceBundle resourceBundle;

    static {
        try {
            // Loaded once per class; a failure is printed and left uncaught only in the sense that
            // class loading still completes, with the field left unassigned.
            resourceBundle = ResourceBundle.getBundle("SeamlessMessages");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Event name and property keys for SEAMLESS_EVENT, which this class declares in its @Emits
    // list.
    public interface SeamlessEvent {
        String SEAMLESS_EVENT = "seamlessEvent";
        String ID = "id", PARAM1 = "param1", PARAM2 = "param2", OBJ = "obj";
    }

    // Public and mutable. createPlayer reads the decoder asset by this name on each call, and the
    // constructor copies the asset named by capXmlFileName, so any change must come before those
    // points.
    public static String voVidDecDatFileName = "voVidDec.dat";
    public static String capXmlFileName = "cap.xml";

    // The key and value form the analytics base parameter that marks playback through this
    // component.
    private static final String FEATURE = "feature";
    private static final String VISUAL_ON = "visualon";

    /**
     * Constructor.
     *
     * @param brightcoveSurfaceView {@link BrightcoveSurfaceView} on which to display video
     * @param eventEmitter          The event emitter which emits events for this component.
     */


    public SeamlessVideoDisplayComponent(BrightcoveSurfaceView brightcoveSurfaceView, EventEmitter eventEmitter) {
        super(brightcoveSurfaceView, eventEmitter);
        // Replaces the emitter with a registering wrapper built for this class before any event is
        // emitted below.
        this.eventEmitter = RegisteringEventEmitter.build(getEventEmitter(), getClass());
        // Copies the cap asset into the app's data directory at construction, where createPlayer
        // later points the player at it.
        SeamlessVideoDisplayComponent.copyFile(context, capXmlFileName, "cap.xml");

        setHolderType();

        // Re-add the visualon feature whenever analytics base params are set without it.
        eventEmitter.on(EventType.DID_SET_ANALYTICS_BASE_PARAMS, new EventListener() {
            @Override
            public void processEvent(Event event) {
                // Assumes every DID_SET_ANALYTICS_BASE_PARAMS carries a "baseParams" string map.
                Map<String, String> params = (Map<String, String>) event.properties.get("baseParams");
                String feature = params.get(FEATURE);
                // Re-emits only when the feature is missing or different, so params that already
                // carry it cause no further emission.
                if (null == feature || !feature.equals(VISUAL_ON)) {
                    emitAddAnalyticsBaseParams();
                }
            }
        });
        // Emit with visualon feature id for analytics.
        emitAddAnalyticsBaseParams();
    }

    @SuppressWarnings("deprecation")
    private void setHolderType() {
        // Holder types only matter up to API 10; later releases deprecate setType and ignore it.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
            brightcoveSurfaceView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_NORMAL);
        }

    }

    // Emits ADD_ANALYTICS_BASE_PARAMS whose "baseParams" map holds just feature=visualon.
    private void emitAddAnalyticsBaseParams() {
        HashMap<String, String> newParams = new HashMap<String, String>();
        newParams.put(FEATURE, VISUAL_ON);
        Map<String, Object> properties = new HashMap<String, Object>();
        properties.put("baseParams", newParams);
        eventEmitter.emit(EventType.ADD_ANALYTICS_BASE_PARAMS, properties);
    }

    @Override
    protected void initializeListeners() {
        // Routes each playback control event to a handler that drives the player fields below.
        addListener(EventType.PLAY, new SeamlessOnPlayListener());
        addListener(EventType.SEEK_TO, new SeamlessOnSeekListener());
        addListener(EventType.PAUSE, new SeamlessOnPauseListener());
        addListener(EventType.SET_SOURCE, new SeamlessOnSetSourceListener());
        addListener(EventType.STOP, new SeamlessOnStopListener());
        addListener(EventType.PREBUFFER_NEXT_VIDEO, new SeamlessOnPrebufferNextVideoListener());
        addListener(EventType.COMPLETED, new SeamlessOnCompletedListener());
        addListener(EventType.WILL_INTERRUPT_CONTENT, new OnWillInterruptContentListener());
        addListener(EventType.WILL_RESUME_CONTENT, new OnWillResumeContentListener());
        addListener(EventType.SET_VOLUME, new OnSetVolumeListener());

    }

    @Override
    protected void startUpdater() {
        // Cancels any earlier task first, so each component has at most one repeating progress
        // task.
        stopUpdater();
        updater = EXECUTOR.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                // A live stream passes without a positive duration, while VOD needs one. The
                // position must be non-negative, and nothing is sent while STOPPED.
                if (visualOnPlayer != null &&
                        (isLive() || visualOnPlayer.GetDuration() > 0) && visualOnPlayer.GetPos() >= 0
                        && playbackRate == PlaybackRate.PLAYING) {
                    Map<String, Object> properties = new HashMap<String, Object>();
                    properties.put(Event.VIDEO, currentVideo);
                    properties.put(Event.PLAYHEAD_POSITION, visualOnPlayer.GetPos());
                    properties.put(Event.DURATION, visualOnPlayer.GetDuration());
                    // DVR info refines the range. For live, MAX_POSITION is the live time and the
                    // playhead becomes the playing time cast to int. For VOD, MAX_POSITION is the
                    // end time when positive, else the duration. For example, endTime 0 with
                    // duration 60000 gives MAX_POSITION 60000.
                    voOSDVRInfo info = (voOSDVRInfo) visualOnPlayer.GetParam(50331669);
                    if (info != null) {
                        properties.put(MIN_POSITION, info.getStartTime());
                        if (isLive()) {
                            properties.put(MAX_POSITION, info.getLiveTime());
                            properties.put(Event.PLAYHEAD_POSITION, (int) info.getPlayingTime());
                        } else {
                            if (info.getEndTime() > 0) {
                                properties.put(MAX_POSITION, info.getEndTime());
                            } else {
                                properties.put(MAX_POSITION, visualOnPlayer.GetDuration());
                            }
                        }
                    }
                    // Adds rendered and dropped frame counts when the player reports them.
                    voOSVideoPerformance perf = (voOSVideoPerformance) visualOnPlayer.GetParam(53);
                    if (perf != null) {
                        properties.put(FRAMES_PER_SECOND, perf.RenderNum());
                        properties.put(FRAMES_DROPPED, perf.RenderDropNum());
                    }

                    eventEmitter.emit(EventType.PROGRESS, properties);
                }
            }

        }, 0, PROGRESS_INTERVAL, TimeUnit.MILLISECONDS);
    }

    /**
     * @return true If the player is playing live video.
     */

    public boolean isLive() {
        boolean isLive = false;
        // False without a player or without program info for index 0; otherwise true only when
        // that program's type is live.
        if (visualOnPlayer != null) {
            voOSProgramInfo info = visualOnPlayer.GetProgramInfo(0);
            if (info != null) {
                isLive = info.getProgramType() == voOSType.VOOSMP_SRC_PROGRAM_TYPE.VOOSMP_SRC_PROGRAM_TYPE_LIVE;
            }
        }
        return isLive;
    }

    /**
     * Forces a repaint by seeking to the current position.
     *
     * @return true if the seek succeeded.
     */

    public boolean redraw() {
        Log.v(TAG, "redraw");
        boolean result = false;
        if (visualOnPlayer != null) {
            // Seeks to the current position; a return of -1 is treated as failure.
            result = visualOnPlayer.SetPos(visualOnPlayer.GetPos()) != -1;
        }
        return result;
    }

    /**
     * <p>
     * Not supported for this plugin. This method always throws.
     * </p>
     * Prefer to use the methods defined on this plugin and on the underlying
     * {@link BrightcoveSurfaceView} to control the video.
     */

    public MediaPlayer getMediaPlayer() {
        throw new UnsupportedOperationException();
    }

    public voOSBasePlayer getSeamlessPlayer() {
        // Null when no player is open; the returned instance is replaced on the next source change
        // or video switch.
        return visualOnPlayer;
    }


    public boolean getClosedCaptionsEnabled() {
        return closedCaptionsEnabled;
    }

    public void setClosedCaptionsEnabled(boolean closedCaptionsEnabled) {
        // Enabling wraps the surface in a new centered RelativeLayout inside the
        // SeamlessVideoView. A second call finds the RelativeLayout as parent and does not wrap
        // again. Disabling only clears the flag. createPlayer reads the flag, so it affects
        // players created after the call.
        this.closedCaptionsEnabled = closedCaptionsEnabled;
        if (closedCaptionsEnabled) {
            ViewParent parent = brightcoveSurfaceView.getParent();
            if (parent instanceof SeamlessVideoView) {
                SeamlessVideoView videoView = (SeamlessVideoView) parent;
                videoView.removeView(brightcoveSurfaceView);
                RelativeLayout innerLayout = new RelativeLayout(brightcoveSurfaceView.getContext());
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                brightcoveSurfaceView.setLayoutParams(lp);
                innerLayout.addView(brightcoveSurfaceView, lp);
                videoView.addView(innerLayout);
            }

        }
    }

    public boolean getStartCapEnabled() {
        return startCapEnabled;
    }

    public void setStartCapEnabled(boolean startCapEnabled) {
        // Read in createPlayer, so it applies to players created after the call.
        this.startCapEnabled = startCapEnabled;
    }

    /**
     * Set the maximum buffer size. By default it is not set.
     *
     * @param bufferMaxSize the maximum buffer size, or -1 to leave it unset
     */

    public void setBufferMaxSize(int bufferMaxSize) {
        this.bufferMaxSize = bufferMaxSize;
    }

    public void setContext(Context context) {
        // createPlayer uses this context for assets, the data directory and the connectivity
        // service.
        this.context = context;
    }

    // Use for live playback
    public void setDVRPlaybackOffset(int offset) {
        // Read in createPlayer, so it applies only to players created after the call.
        dvrPlaybackOffset = offset;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.d(TAG, "surfaceCreated");
        // Re-attaches the new surface to the current player and, if present, the prebuffered one,
        // so a switch can render straight away.
        if (visualOnPlayer != null) {
            visualOnPlayer.SetParam(31, 1);
            visualOnPlayer.SetView(brightcoveSurfaceView);
            if (nextVisualOnPlayer != null) {
                nextVisualOnPlayer.SetView(brightcoveSurfaceView);
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.d(TAG, "surfaceChanged");
        if (visualOnPlayer != null) {
            // attach the rendering surface
            visualOnPlayer.SetView(brightcoveSurfaceView);
            // The next player is re-attached and configured the same way, so its view matches when
            // it is swapped in.
            visualOnPlayer.SetParam(4135, 1);

            if (nextVisualOnPlayer != null) {
                nextVisualOnPlayer.SetView(brightcoveSurfaceView);
                nextVisualOnPlayer.SetParam(4135, 1);
            }
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.d(TAG, "surfaceDestroyed");
        if (visualOnPlayer != null) {
            // Pauses and emits DID_PAUSE as the pause listener does. Parameter 31 is then set to 0
            // whether or not playback was running.
            if (playbackRate == PlaybackRate.PLAYING) {
                visualOnPlayer.Pause();
                playbackRate = PlaybackRate.STOPPED;
                Map<String, Object> props = new HashMap<String, Object>();
                props.put(Event.PLAYHEAD_POSITION, visualOnPlayer.GetPos());
                eventEmitter.emit(EventType.DID_PAUSE, props);
            }
            visualOnPlayer.SetParam(31, 0);
        }
    }


    private class SeamlessOnSetSourceListener implements EventListener {

        @Default
        public void processEvent(Event event) {
            Log.v(TAG, "OnSetSourceListener");
            // Releases the current player before the new video is read; the prebuffered player is
            // kept so openVideo can reuse it when URLs match.
            destroyPlayer();

            currentVideo = (Video) event.properties.get(Event.VIDEO);
            currentSource = (Source) event.properties.get(Event.SOURCE);
            // A source without a URL opens nothing here, and the current player stays null.
            if ((currentSource != null) && (currentSource.getUrl() != null)) {
                openVideo(currentVideo, currentSource);
            }
        }
    }

    private class SeamlessOnPlayListener implements EventListener {

        @Default
        public void processEvent(Event event) {
            Log.v(TAG, "SeamlessOnPlayListener");

            if (currentSource != null) {
                // Position read from the PLAY event and passed to play(), which seeks only when it
                // is not -1 and differs enough from the current one.
                final int position = event.getIntegerProperty(Event.PLAYHEAD_POSITION);

                if (visualOnPlayer != null) {
                    // A PLAY while already PLAYING is only logged, so DID_PLAY is not emitted
                    // twice.
                    if (playbackRate != PlaybackRate.PLAYING) {
                        play(visualOnPlayer, position, false);
                    } else {
                        Log.w(TAG, "Already playing.");
                    }

                } else {
                    // Registered before openVideo because openVideo can emit DID_SET_SOURCE
                    // synchronously when it reuses the prebuffered player. The null check covers a
                    // creation that failed.
                    eventEmitter.once(EventType.DID_SET_SOURCE, new EventListener() {
                        @Default
                        public void processEvent(Event event) {
                            if (visualOnPlayer != null) {
                                play(visualOnPlayer, position, false);
                            }
                        }
                    });

                    SeamlessVideoDisplayComponent.this.openVideo(currentVideo, currentSource);
                }
            } else {
                Log.e(TAG, "Source has not been set yet.");
            }
        }

    }

    private class SeamlessOnPrebufferNextVideoListener implements EventListener {

        @Default
        public void processEvent(Event event) {
            Log.v(TAG, "SeamlessOnPrebufferNextVideoListener");
            // A repeat request for the same source is ignored once its player exists. If creation
            // is still running, the player is null, so the request restarts prebuffering and the
            // older thread's result is released.
            if (nextVisualOnPlayer != null) {
                if (nextSource != null && nextSource.equals(event.properties.get(Event.SOURCE))) {
                    return;
                }
            }
            destroyNextPlayer();

            nextVideo = (Video) event.properties.get(Event.VIDEO);
            nextSource = (Source) event.properties.get(Event.SOURCE);
            if (nextSource != null) {
                // Generation captured before the thread starts. Any destroyNextPlayer call in
                // between changes the counter, and the thread then releases what it built.
                final int generation = nextPlayerGeneration;
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        voOSBasePlayer player = createPlayer(nextVideo, nextSource);
                        // Locks on the component, as the synchronized destroy methods do, so the
                        // check and the assignment cannot interleave with a destroy.
                        synchronized (SeamlessVideoDisplayComponent.this) {
                            if (generation != nextPlayerGeneration) {
                                releasePlayer(player);
                                return;
                            }
                            nextVisualOnPlayer = player;
                        }
                    }
                }).start();
            }
        }
    }

    private class SeamlessOnStopListener implements EventListener {

        @Default
        public void processEvent(Event event) {
            Log.v(TAG, "SeamlessOnStopListener");
            // DID_STOP carries the last position, so it is emitted before the player is released.
            if (visualOnPlayer != null) {
                Map<String, Object> props = new HashMap<String, Object>();
                props.put(Event.PLAYHEAD_POSITION, visualOnPlayer.GetPos());
                eventEmitter.emit(EventType.DID_STOP, props);
            }

            destroyPlayer();
            destroyNextPlayer();
        }
    }

    private class SeamlessOnSeekListener implements EventListener {

        @Default
        public void processEvent(Event event) {
            // Seek requests without the property are only logged; -1 means no seek.
            if (event.properties.containsKey(Event.SEEK_POSITION)) {
                if (visualOnPlayer != null) {
                    int seekPos = event.getIntegerProperty(Event.SEEK_POSITION);
                    if (seekPos != -1) {
                        // Parameter 31 is set to 1, as play() does for a visible start.
                        visualOnPlayer.SetParam(31, 1);
                        // DID_SEEK_TO reports the position SetPos returned, not the requested one,
                        // and is skipped when SetPos returns -1.
                        int actualSeekPos = visualOnPlayer.SetPos(seekPos);
                        if (actualSeekPos != -1) {
                            Map<String, Object> properties = new HashMap<String, Object>();
                            properties.put(Event.VIDEO, currentVideo);
                            properties.put(Event.SEEK_POSITION, actualSeekPos);
                            eventEmitter.emit(EventType.DID_SEEK_TO, properties);
                        }
                    }
                }
            } else {
                Log.e(TAG, "Seek event must pass the seekPosition property");
            }
        }
    }

    private class SeamlessOnPauseListener implements EventListener {

        @Default
        public void processEvent(Event event) {
            Log.v(TAG, "SeamlessOnPauseListener");
            // Acts only while PLAYING, so repeated PAUSE events emit DID_PAUSE once.
            if (visualOnPlayer != null && playbackRate == PlaybackRate.PLAYING) {
                visualOnPlayer.Pause();
                playbackRate = PlaybackRate.STOPPED;
                Map<String, Object> props = new HashMap<String, Object>();
                props.put(Event.PLAYHEAD_POSITION, visualOnPlayer.GetPos());
                eventEmitter.emit(EventType.DID_PAUSE, props);
            }
        }
    }

    private class SeamlessOnCompletedListener implements EventListener {

        @Default
        public void processEvent(Event event) {
            if (visualOnPlayer != null) {
                // Rewinds to the start and pauses the finished player.
                visualOnPlayer.SetPos(0);
                visualOnPlayer.Pause();
            }
            // The handover happens only when a prebuffered player has finished building.
            if ((nextSource != null) && (nextVisualOnPlayer != null)) {
                // The random key ties the once listener to this emission, so it acts only on a
                // WILL_CHANGE_VIDEO carrying the same uuid.
                final UUID uniqueKey = UUID.randomUUID();
                eventEmitter.once(EventType.WILL_CHANGE_VIDEO, new EventListener() {

                    @Default
                    public void processEvent(Event event) {
                        if (event.properties.get("uuid").equals(uniqueKey)) {
                            destroyPlayer();
                            // Registered before switchToNextPlayer, because onPrepared inside it
                            // emits DID_SET_SOURCE synchronously, and that triggers the PLAY.
                            eventEmitter.once(EventType.DID_SET_SOURCE, new EventListener() {

                                @Default
                                public void processEvent(Event event) {
                                    eventEmitter.emit(EventType.PLAY);
                                }
                            });
                            switchToNextPlayer();
                        }
                    }
                });
                // The listener is in place before this emission, so it can react to it.
                Map<String, Object> properties = new HashMap<String, Object>();
                properties.put("currentVideo", currentVideo);
                properties.put("nextVideo", nextVideo);
                properties.put("uuid", uniqueKey);
                eventEmitter.emit(EventType.WILL_CHANGE_VIDEO, properties);
            }
        }
    }

    private class OnWillResumeContentListener implements EventListener {

        @Default
        public void processEvent(Event event) {
            // Reverses the interrupt: shows the surface, sets parameter 31 back to 1 and re-emits
            // the event stored under "original", if any.
            if (brightcoveSurfaceView != null) {
                brightcoveSurfaceView.setVisibility(SurfaceView.VISIBLE);
            }
            if (visualOnPlayer != null) {
                visualOnPlayer.SetParam(31, 1);
            }
            Event originalEvent = (Event) event.properties.get("original");
            Log.v(TAG, "OnWillResumeContentListener: originalEvent = " + originalEvent);
            if (originalEvent != null) {
                eventEmitter.emit(originalEvent.getType(), originalEvent.properties);
            }
        }
    }

    private class OnWillInterruptContentListener implements EventListener {

        @Default
        public void processEvent(Event event) {
            Log.v(TAG, "OnWillInterruptContentListener");
            if (visualOnPlayer != null) {
                // Parameter 31 is set to 0, the value play() uses for a hidden start.
                visualOnPlayer.SetParam(31, 0);
            }
            // The uuid makes the once listener hide the surface only for this component's own
            // PAUSE. That PAUSE also reaches SeamlessOnPauseListener, which pauses playback.
            final UUID uniqueKey = UUID.randomUUID();
            eventEmitter.once(EventType.PAUSE, new EventListener() {
                public void processEvent(Event event) {
                    if (uniqueKey.equals(event.properties.get("uuid"))) {
                        if (brightcoveSurfaceView != null) {
                            brightcoveSurfaceView.setVisibility(SurfaceView.INVISIBLE);
                        }
                    }
                }
            });
            Map<String, Object> properties = new HashMap<String, Object>();
            properties.put("uuid", uniqueKey);
            eventEmitter.emit(EventType.PAUSE, properties);
        }

    }

    private class OnSetVolumeListener implements EventListener {

        @Default
        public void processEvent(Event event) {
            Log.v(TAG, "OnSetVolumeListener");
            // Both keys are required, and each value must be a Float in 0.0 to 1.0 inclusive. For
            // example, a left volume of 1.2 is logged and rejected; a non-Float value throws
            // ClassCastException at the cast.
            if (event.properties.containsKey("leftVolume") && event.properties.containsKey("rightVolume")) {
                final float leftVolume = (Float) event.properties.get("leftVolume");
                final float rightVolume = (Float) event.properties.get("rightVolume");
                Log.v(TAG, "OnSetVolumeListener: leftVolume = " + leftVolume + " rightVolume = " + rightVolume);
                if ((leftVolume < 0.0f) || (leftVolume > 1.0f) || (rightVolume < 0.0f) || (rightVolume > 1.0f)) {
                    Log.e(TAG, "OnSetVolumeListener error: volume values are incorrect (must be 0.0f-1.0f).");
                    return;
                }
                if (visualOnPlayer != null) {
                    visualOnPlayer.SetVolume(leftVolume, rightVolume);
                }
            } else {
                Log.e(TAG, "OnSetVolumeListener: must contain LEFT_VOLUME and RIGHT_VOLUME events.");
            }
        }
    }

    // Overwrites the current player without releasing it, so both callers call destroyPlayer
    // first. It moves all three next fields to current, clears them and then announces the new
    // source.
    private void switchToNextPlayer() {
        visualOnPlayer = nextVisualOnPlayer;
        nextVisualOnPlayer = null;
        currentVideo = nextVideo;
        nextVideo = null;
        currentSource = nextSource;
        nextSource = null;
        onPrepared();
    }

    // Needs a non-null visualOnPlayer for GetDuration. It emits VIDEO_DURATION_CHANGED before
    // DID_SET_SOURCE.
    private void onPrepared() {
        Map<String, Object> properties = new HashMap<String, Object>();
        properties.put(Event.VIDEO, currentVideo);
        properties.put(Event.SOURCE, currentSource);

        properties.put(Event.DURATION, visualOnPlayer.GetDuration());
        eventEmitter.emit(EventType.VIDEO_DURATION_CHANGED, properties);
        EventUtil.emit(eventEmitter, EventType.DID_SET_SOURCE, currentVideo, currentSource);
    }

    protected void openVideo(final Video video, final Source source) {
        Log.v(TAG, "openVideo: " + source.getUrl());
        // Releases the current player first. The prebuffered player is reused when its URL string
        // equals the requested one, and the Source objects themselves are not compared.
        destroyPlayer();
        if ((nextSource != null) && nextSource.getUrl().equals(source.getUrl()) && (nextVisualOnPlayer != null)) {
            switchToNextPlayer();
        } else {
            // Generation captured before the thread starts; a destroyPlayer in between changes the
            // counter, and the thread releases its result instead of installing it.
            final int generation = playerGeneration;
            new Thread(new Runnable() {

                @Override
                public void run() {
                    voOSBasePlayer player = createPlayer(video, source);
                    synchronized (SeamlessVideoDisplayComponent.this) {
                        if (generation != playerGeneration) {
                            releasePlayer(player);
                            return;
                        }
                        // A failed creation leaves the field null, and onPrepared is skipped, so
                        // no DID_SET_SOURCE follows.
                        visualOnPlayer = player;
                        // if successful let listeners know that it is
                        // ready to seek or play
                        if (visualOnPlayer != null) {
                            onPrepared();
                        }
                    }
                }
            }).start();
        }
    }

    // Lowers each char by one code unit, e.g. "B" becomes "A" and "b" becomes "a"; an empty string
    // yields an empty string.
    private String shiftBackOneChar(final String encoded) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < encoded.length(); i++) {
            sb.append((char) (encoded.charAt(i) - 1));
        }
        return sb.toString();
    }

    private voOSBasePlayer createPlayer(Video video, Source source) {
        final String url = source.getUrl();
        Log.v(TAG, "createPlayer: " + url);
        // A missing video, or a pubId that is null or blank after trim (e.g. "  "), emits an error
        // event and returns null without building a player.
        if (video == null) {
            emitErrorEvent(resourceBundle.getString(PUBLISHER_ID_REQUIRED_ERROR));
            return null;
        }
        String publisherId = video.getStringProperty("pubId");
        if (publisherId == null || publisherId.trim().isEmpty()
                ) {
            emitErrorEvent(resourceBundle.getString(PUBLISHER_ID_REQUIRED_ERROR));
            return null;
        }

        // Overrides onRequest. Only ID 33554464 with nParam1 equal to 1 is handled, and it is
        // turned into an ID3_TAG event. Every request returns 0.
        voOSBasePlayer player = new voOSBasePlayer() {
            public int onRequest(int nID, int nParam1, int nParam2, Object param) {
                switch (nID) {
                    case 33554464:
                        switch (nParam1) {
                            case 1: {
                                voOSTimedTag info = (voOSTimedTag) param;
                                Log.v(SeamlessVideoDisplayComponent.TAG, "ID3 Tag, timestamp: " + info.TimeStamp() + ", data: " + info.Data() + ", length: " + info.Data().length);
                                Map<String, Object> props = new HashMap<String, Object>();
                                props.put(ID3_TIMESTAMP, info.TimeStamp());
                                props.put(ID3_DATA, new String(info.Data()));
                                SeamlessVideoDisplayComponent.this.eventEmitter.emit(ID3_TAG, props);
                                break;
                            }
                        }
                        break;
                }
                return 0;
            }
        };

        /**
         *  You must Initialize the player. In this case we are passing the
         *  APK data directory path.
         */
        String appPath = getUserPath(context) + "/lib/";
        // The native library directory is the app data dir plus "/lib/".
        int result = player.Init(context, appPath, null, 0, 0, 0);
        // set surface width / height
        player.SetDisplaySize(brightcoveSurfaceView.getWidth(), brightcoveSurfaceView.getHeight());
        // attach the rendering surface
        player.SetView(brightcoveSurfaceView);

        // One SeamlessEventListener per player, given both this component and the player.
        player.setEventListener(new SeamlessEventListener(this, player));

        // read voVidDec.dat file and set it to the player
        InputStream is = null;
        // Fixed 32 KiB buffer filled from the asset and passed whole to parameter 43.
        byte[] data = new byte[32 * 1024];
        try {
            is = context.getAssets().open(voVidDecDatFileName);
            is.read(data);
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        player.SetParam(43, data);

        // Turn on DRM.
        player.SetParam(50331649, "voDRM");
        player.SetParam(50331650, "voGetDRMAPI");

        player.SetParam(8, 0); //define cap reader type.
        /**
         *  Provide cap file  configuration file
         */
        String userPath = getUserPath(context) + "/";
        // Points the player at the cap file that the constructor copied into the data directory.
        player.SetParam(50331660, userPath + "/cap.xml");
        // The value is stored with each char raised by one and is lowered back by shiftBackOneChar
        // before the call.
        player.SetParam(9, shiftBackOneChar("WJTVBMPO.CSJHIUDPWF.7D4C8CC9F:4153CG:C5G7EG:DDC933C3"));

        if (dvrPlaybackOffset > -1) {
            player.SetParam(50331680, dvrPlaybackOffset);
        }

        if (closedCaptionsEnabled) {
            player.SetParam(42, 1);
        }

        player.SetParam(10498, 0);
        // set headers
        setHeaders(player, video, source);

        // cap the starting bitrate by network type
        if (startCapEnabled) {
            capRenditionStartBitrate(player);
        }

        if (bufferMaxSize != -1) {
            player.SetParam(50331673, bufferMaxSize);
        }

        // A non-zero Open result emits SOURCE_NOT_PLAYABLE with the component's current video and
        // source and returns null. On success, the player runs hidden with no seek, so it neither
        // marks PLAYING nor emits DID_PLAY until a visible play().
        result = player.Open(url, 1, 0, 0, 0);
        if (0 != result) {
            Map<String, Object> properties = new HashMap<String, Object>();
            properties.put(Event.VIDEO, currentVideo);
            properties.put(Event.SOURCE, currentSource);
            properties.put(Event.ERROR_CODE, result);
            eventEmitter.emit(EventType.SOURCE_NOT_PLAYABLE, properties);
            player = null;
        } else {
            play(player, -1, true);
        }
        return player;
    }

    // Null headers set nothing; each entry is passed as a separate header parameter.
    private static void setHeaders(voOSBasePlayer player, final Video video, final Source source) {
        final Map<String, String> headers = getHeaders(video, source);

        if (headers == null) {
            return;
        }
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            player.SetParam(50331674, new voOSHTTPHeader(entry.getKey(), entry.getValue(), 0, null));
        }
    }

    private void emitErrorEvent(String message) {

        // Logged and emitted as ERROR under the "errorMessage" key.
        Log.e(TAG, message);
        Map<String, Object> properties = new HashMap<String, Object>();
        properties.put("errorMessage", message);
        eventEmitter.emit(EventType.ERROR, properties);
    }

    @SuppressLint("SdCardPath")
    private static String getUserPath(Context context) {
        PackageManager pm = context.getPackageManager();
        String packageName = context.getPackageName();
        String userPath = "/data/data/" + packageName;
        try {
            PackageInfo pi = pm.getPackageInfo(packageName, 0);
            if ((null != pi) && (null != pi.applicationInfo)) {
                userPath = pi.applicationInfo.dataDir;
            }
        } catch (PackageManager.NameNotFoundException e) {    // ignore and leave default userPath
        }
        return userPath;
    }

    // Synchronized with the creation threads' check. The generation is bumped first, so a player
    // still being created is released rather than installed. The updater stops and any open player
    // is released in Stop, Close, Uninit order. The rate resets even when no player exists.
    protected synchronized void destroyPlayer() {
        Log.v(TAG, "destroyPlayer: visualOnPlayer = " + visualOnPlayer);
        playerGeneration++;
        stopUpdater();
        if (visualOnPlayer != null) {
            visualOnPlayer.Stop();
            visualOnPlayer.Close();
            visualOnPlayer.Uninit();
            visualOnPlayer = null;
        }
        playbackRate = PlaybackRate.STOPPED;
    }

    private void play(voOSBasePlayer player, final int seekPosition, boolean hidden) {
        if (seekPosition != -1) {
            // Seeks only when the gap exceeds 1000 position units. For example, a request of 5000
            // with GetPos 4500 differs by 500 and does not seek; -1 never seeks.
            if (Math.abs(seekPosition - player.GetPos()) > 1000) {
                player.SetPos(seekPosition);
            }
        }

        // The rendering surface can easily be hidden.
        if (hidden) {
            player.SetParam(31, 0);
        } else {
            player.SetParam(31, 1);
        }

        player.Run();
        // A hidden run changes no state and emits nothing; a visible run marks PLAYING, restarts
        // the updater and emits DID_PLAY with the position.
        if (!hidden) {
            playbackRate = PlaybackRate.PLAYING;
            startUpdater();
            Map<String, Object> props = new HashMap<String, Object>();
            props.put(Event.PLAYHEAD_POSITION, player.GetPos());
            eventEmitter.emit(EventType.DID_PLAY, props);
        }
    }


    private static void copyFile(Context context, String sourceFile, final String destFile) {
        try {
            // Copies only when the data directory exists, replacing any earlier copy in 4 KiB
            // chunks. An IOException is printed and ignored.
            File outDir = new File(getUserPath(context) + "/");
            if (outDir.exists()) {
                File outFile = new File(outDir, destFile);
                outFile.createNewFile();

                InputStream in = context.getAssets().open(sourceFile);
                OutputStream out = new FileOutputStream(outFile);

                // Transfer bytes from in to out
                byte[] buf = new byte[4096];
                int len;
                while ((len = in.read(buf)) != -1) {
                    out.write(buf, 0, len);
                }
                out.flush();
                out.close();
                in.close();
            } else {
                Log.e(TAG, "Directory does not exist: " + outDir);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // Package-private accessors for the current video and source.
    Video getCurrentVideo() {
        return currentVideo;
    }

    Source getCurrentSource() {
        return currentSource;
    }

    /*
     * Release all resources. This will dispose the player.
     */
    public void shutdown() {
        // Releases the current and prebuffered players and cancels any creation still running for
        // either.
        destroyPlayer();
        destroyNextPlayer();
    }

    // Synchronized like destroyPlayer. It bumps nextPlayerGeneration first so an in-flight
    // prebuffer is released, then releases any ready next player.
    private synchronized void destroyNextPlayer() {
        nextPlayerGeneration++;
        if (nextVisualOnPlayer != null) {
            nextVisualOnPlayer.Stop();
            nextVisualOnPlayer.Close();
            nextVisualOnPlayer.Uninit();
            nextVisualOnPlayer = null;
        }
    }

    // Releases a player that was never installed in a field; null, from a failed creation, is
    // ignored.
    private static void releasePlayer(voOSBasePlayer player) {
        if (player != null) {
            player.Stop();
            player.Close();
            player.Uninit();
        }
    }

    private void capRenditionStartBitrate(voOSBasePlayer player) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // Integer.MAX_VALUE stays when there is no connected network, on Wi-Fi, on other network
        // types, and on mobile subtypes not listed.
        int bitrate = Integer.MAX_VALUE;
        if (netInfo != null && netInfo.isConnected()) {
            int type = netInfo.getType();
            int subType = netInfo.getSubtype();

            if (type == ConnectivityManager.TYPE_WIFI) {
                Log.v(TAG, "wifi");
            } else if (type == ConnectivityManager.TYPE_MOBILE) {
                Log.v(TAG, "subtype: " + subType);
                // Each listed mobile subtype maps to a fixed value, e.g. NETWORK_TYPE_LTE (13)
                // gives 10000000 and EDGE gives 50000.
                switch (subType) {
                    case TelephonyManager.NETWORK_TYPE_GPRS: {
                        bitrate = 100000;
                        break;
                    }
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_1xRTT: {
                        bitrate = 50000;
                        break;
                    }
                    case TelephonyManager.NETWORK_TYPE_UMTS: {
                        bitrate = 400000;
                        break;
                    }
                    case TelephonyManager.NETWORK_TYPE_CDMA: {
                        bitrate = 14000;
                        break;
                    }
                    case TelephonyManager.NETWORK_TYPE_EVDO_0: {
                        bitrate = 400000;
                        break;
                    }
                    case TelephonyManager.NETWORK_TYPE_EVDO_A: {
                        bitrate = 600000;
                        break;
                    }
                    case TelephonyManager.NETWORK_TYPE_HSDPA: {
                        bitrate = 2000000;
                        break;
                    }
                    case TelephonyManager.NETWORK_TYPE_HSUPA: {
                        bitrate = 1000000;
                        break;
                    }
                    case TelephonyManager.NETWORK_TYPE_HSPA: {
                        bitrate = 700000;
                        break;
                    }
                    case TelephonyManager.NETWORK_TYPE_IDEN: {
                        bitrate = 250000;
                        break;
                    }
                    case NETWORK_TYPE_EVDO_B: {
                        bitrate = 5000000;
                        break;
                    }
                    case NETWORK_TYPE_LTE: {
                        bitrate = 10000000;
                        break;
                    }
                    case NETWORK_TYPE_EHRPD: {
                        bitrate = 1000000;
                        break;
                    }
                    case NETWORK_TYPE_HSPAP:
                        bitrate = 10000000;
                        break;
                }
            }
        }
        // The chosen value is the second argument here, after 5; the other four are 0.
        player.SetParam(50331661, new voOSPerformanceDataImpl(
                5, bitrate, 0, 0, 0, 0));
    }
}
