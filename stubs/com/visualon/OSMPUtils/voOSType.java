/* Stand-in for the VisualOn OSMP+ SDK class of this name (closed, not served by any registry): only what the player calls. */
package com.visualon.OSMPUtils;

public interface voOSType {
    enum VOOSMP_SRC_PROGRAM_TYPE {
        VOOSMP_SRC_PROGRAM_TYPE_LIVE,
        VOOSMP_SRC_PROGRAM_TYPE_VOD
    }
}
