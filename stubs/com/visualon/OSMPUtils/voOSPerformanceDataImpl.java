/* Stand-in for the VisualOn OSMP+ SDK class of this name (closed, not served by any registry): only what the player calls. */
package com.visualon.OSMPUtils;

/** The device's performance: the player opens no variant above its bitrate. */
public class voOSPerformanceDataImpl {
    public final int bitrate;

    public voOSPerformanceDataImpl(int codecType, int bitrate, int videoWidth, int videoHeight, int profileLevel, int frameRate) {
        this.bitrate = bitrate;
    }
}
