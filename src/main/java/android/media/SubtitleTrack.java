/*
 * Defines the RenderingWidget contract: a widget that draws to a Canvas, takes a size and
 * visibility, and hears window attach and detach.
 */
package android.media;

import android.graphics.Canvas;

/**
 * @hide
 */
public abstract class SubtitleTrack {

    public interface RenderingWidget {
        public interface OnChangedListener {
            /**
             * Receives the widget that changed, so one listener can serve several widgets.
             */
            public void onChanged(RenderingWidget renderer);
        }
        public void draw(Canvas c);
        public void setSize(int width, int height);
        public void setOnChangedListener(OnChangedListener listener);
        public void setVisible(boolean visible);
        public void onAttachedToWindow();
        public void onDetachedFromWindow();
    }

}
