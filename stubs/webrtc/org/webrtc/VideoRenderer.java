// Stand-in for org.webrtc.VideoRenderer of the WebRTC Android library: it wraps a frame sink.
package org.webrtc;

public class VideoRenderer {
    public interface Callbacks {
    }

    final Callbacks callbacks;

    public VideoRenderer(Callbacks callbacks) {
        this.callbacks = callbacks;
    }
}
