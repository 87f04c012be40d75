// Stand-in for org.webrtc.PeerConnectionFactory of the WebRTC Android library: it makes the
// stand-in's peer connections, streams, sources and tracks, which move no media.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class PeerConnectionFactory {
    public static class Options {
        public int networkIgnoreMask;
        public boolean disableNetworkMonitor;
    }

    /**
     * Always true, setting nothing up; the library loads its native globals here.
     */
    public static boolean initializeAndroidGlobals(Object context, boolean initializeAudio,
            boolean initializeVideo, boolean videoHwAcceleration) {
        return true;
    }

    private final List<PeerConnection> connections = new ArrayList<PeerConnection>();

    /**
     * Options are ignored.
     */
    public PeerConnectionFactory(Options options) {
    }

    public void setVideoHwAccelerationOptions(EglBase.Context localEglContext,
            EglBase.Context remoteEglContext) {
    }

    /**
     * Ice servers and constraints are ignored.
     */
    public PeerConnection createPeerConnection(List<PeerConnection.IceServer> iceServers,
            MediaConstraints constraints, PeerConnection.Observer observer) {
        PeerConnection connection = new PeerConnection(observer);
        connections.add(connection);
        return connection;
    }

    public MediaStream createLocalMediaStream(String label) {
        return new MediaStream(label);
    }

    public VideoSource createVideoSource(VideoCapturerAndroid capturer, MediaConstraints constraints) {
        return new VideoSource();
    }

    public VideoTrack createVideoTrack(String id, VideoSource source) {
        return new VideoTrack(id);
    }

    public AudioSource createAudioSource(MediaConstraints constraints) {
        return new AudioSource();
    }

    public AudioTrack createAudioTrack(String id, AudioSource source) {
        return new AudioTrack(id);
    }

    public void dispose() {
        for (PeerConnection connection : connections) connection.dispose();
        connections.clear();
    }
}
