package com.brightcove.player.view;

import android.content.Context;
import android.view.SurfaceView;

/**
 * The surface on which the video is displayed.
 */
public class BrightcoveSurfaceView extends SurfaceView {
    public BrightcoveSurfaceView(Context context) {
        super(context);
    }
}
