/* Stand-in for the VisualOn OSMP+ SDK class of this name (closed, not served by any registry): only what the player calls. */
package com.visualon.OSMPUtils;

public class voOSVideoPerformance {
    private final int renderNum;
    private final int renderDropNum;

    public voOSVideoPerformance(int renderNum, int renderDropNum) {
        this.renderNum = renderNum;
        this.renderDropNum = renderDropNum;
    }

    public int RenderNum() {
        return renderNum;
    }

    public int RenderDropNum() {
        return renderDropNum;
    }
}
