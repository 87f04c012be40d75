// Stand-in for org.webrtc.AudioTrack of the WebRTC Android library: a named track, no media.
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    AudioTrack(String id) {
        super(id);
    }
}
