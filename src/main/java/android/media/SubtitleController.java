/*
 * Declares subtitle hooks for media playback: a listener, an anchor that takes a rendering widget
 * and gives a Looper, and a renderer base.
 */
package android.media;

import android.content.Context;
import android.os.Looper;

/**
 * @hide
 */
public class SubtitleController {
    public SubtitleController(Context context, MediaTimeProvider timeProvider, Listener listener)
                              { }

    public interface Listener {}

    public interface Anchor {
        public void setSubtitleWidget(SubtitleTrack.RenderingWidget subtitleWidget);

        public Looper getSubtitleLooper();
    }
    public abstract static class Renderer {}
    /**
     * Has an empty body, so a registered renderer is not stored.
     */
    public void registerRenderer(Renderer renderer) { }

}
