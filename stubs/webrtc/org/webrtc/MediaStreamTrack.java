// Stand-in for org.webrtc.MediaStreamTrack of the WebRTC Android library: a named track, no media.
package org.webrtc;

public class MediaStreamTrack {
    final String id;

    MediaStreamTrack(String id) {
        this.id = id;
    }

    public void dispose() {
    }
}
