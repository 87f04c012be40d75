// Stand-in for org.webrtc.AudioSource of the WebRTC Android library: it captures no sound.
package org.webrtc;

public class AudioSource {
    public void dispose() {
    }
}
