/* Stand-in for the VisualOn OSMP+ SDK class of this name (closed, not served by any registry): only what the player calls. */
package com.visualon.OSMPUtils;

/** A timed tag of the stream, such as an ID3 tag, and the time in ms at which it stands. */
public class voOSTimedTag {
    private final long timeStamp;
    private final byte[] data;

    public voOSTimedTag(long timeStamp, byte[] data) {
        this.timeStamp = timeStamp;
        this.data = data;
    }

    public long TimeStamp() {
        return timeStamp;
    }

    public byte[] Data() {
        return data;
    }
}
