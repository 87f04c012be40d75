// Stand-in for org.webrtc.StatsObserver of the WebRTC Android library.
package org.webrtc;

public interface StatsObserver {
    void onComplete(StatsReport[] reports);
}
