/*
 * Renderer subclass whose constructor ignores its Context and keeps no state.
 */
package android.media;

import android.content.Context;

/**
 * @hide
 */
public class WebVttRenderer extends SubtitleController.Renderer {
    public WebVttRenderer(Context context) { }
}
