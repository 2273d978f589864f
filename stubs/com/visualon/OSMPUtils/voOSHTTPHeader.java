/* Stand-in for the VisualOn OSMP+ SDK class of this name (closed, not served by any registry): only what the player calls. */
package com.visualon.OSMPUtils;

/** An HTTP header that the player sends with each request. */
public class voOSHTTPHeader {
    public final String name;
    public final String value;

    public voOSHTTPHeader(String name, String value, int flag, Object reserved) {
        this.name = name;
        this.value = value;
    }
}
