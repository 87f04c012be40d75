// Stand-in for org.webrtc.DataChannel of the WebRTC Android library: the stand-in opens none.
package org.webrtc;

public class DataChannel {
    private final String label;

    DataChannel(String label) {
        this.label = label;
    }

    public String label() {
        return label;
    }
}
