// Stand-in for org.webrtc.VideoSource of the WebRTC Android library: a camera source that moves no
// frames.
package org.webrtc;

public class VideoSource {
    public void stop() {
    }

    public void restart() {
    }

    public void dispose() {
    }
}
