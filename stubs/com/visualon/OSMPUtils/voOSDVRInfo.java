/* Stand-in for the VisualOn OSMP+ SDK class of this name (closed, not served by any registry): only what the player calls. */
package com.visualon.OSMPUtils;

/** The seekable window of a stream, in ms. */
public class voOSDVRInfo {
    private final long startTime;
    private final long endTime;
    private final long liveTime;
    private final long playingTime;

    public voOSDVRInfo(long startTime, long endTime, long liveTime, long playingTime) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.liveTime = liveTime;
        this.playingTime = playingTime;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public long getLiveTime() {
        return liveTime;
    }

    public long getPlayingTime() {
        return playingTime;
    }
}
