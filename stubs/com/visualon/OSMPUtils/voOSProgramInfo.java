/* Stand-in for the VisualOn OSMP+ SDK class of this name (closed, not served by any registry): only what the player calls. */
package com.visualon.OSMPUtils;

public class voOSProgramInfo {
    private final voOSType.VOOSMP_SRC_PROGRAM_TYPE programType;

    public voOSProgramInfo(voOSType.VOOSMP_SRC_PROGRAM_TYPE programType) {
        this.programType = programType;
    }

    public voOSType.VOOSMP_SRC_PROGRAM_TYPE getProgramType() {
        return programType;
    }
}
