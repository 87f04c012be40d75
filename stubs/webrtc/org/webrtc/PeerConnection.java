// Stand-in for org.webrtc.PeerConnection of the WebRTC Android library. It moves no media: it
// writes an offer from the local streams and the constraints, answers a remote offer's sections,
// gathers one host candidate on 127.0.0.1 per section, and connects once both descriptions are set.
package org.webrtc;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the library, every callback here runs on the calling thread before the method returns,
 * and no packet is ever sent between peers.
 */
public class PeerConnection {
    /**
     * Only STABLE exists and onSignalingChange is never called; the library also has the
     * have-offer, have-pranswer and closed states.
     */
    public enum SignalingState { STABLE }

    /**
     * The library also has NEW, CHECKING, COMPLETED and CLOSED.
     */
    public enum IceConnectionState { CONNECTED, DISCONNECTED, FAILED }

    public enum IceGatheringState { GATHERING, COMPLETE }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();
    }

    public static class IceServer {
        public final String uri;
        public final String username;
        public final String password;

        public IceServer(String uri, String username, String password) {
            this.uri = uri;
            this.username = username;
            this.password = password;
        }
    }

    // payload type and rtpmap of each codec offered and accepted
    private static final String[][] AUDIO_CODECS = {{"111", "opus/48000/2"}, {"103", "ISAC/16000"},
            {"9", "G722/16000"}, {"102", "ILBC/8000"}, {"0", "PCMU/8000"}};
    private static final String[][] VIDEO_CODECS = {{"100", "VP8/90000"}};

    private final Observer observer;
    private final List<MediaStream> localStreams = new ArrayList<MediaStream>();
    private final List<IceCandidate> remoteCandidates = new ArrayList<IceCandidate>();
    private final List<DatagramSocket> sockets = new ArrayList<DatagramSocket>();
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private MediaStream remoteStream;

    PeerConnection(Observer observer) {
        this.observer = observer;
    }

    public boolean addStream(MediaStream stream) {
        return localStreams.add(stream);
    }

    /**
     * Constraints are read only for OfferToReceiveVideo; the audio section is written even when
     * OfferToReceiveAudio is false.
     */
    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        String proto = "UDP/TLS/RTP/SAVPF";
        StringBuilder sdp = sessionLines().append(mediaSection("audio", proto, "audio", AUDIO_CODECS));
        if (localTrackId("video") != null || constraints.isTrue("OfferToReceiveVideo")) {
            sdp.append(mediaSection("video", proto, "video", VIDEO_CODECS));
        }
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp.toString()));
    }

    /** Answers each section of the remote offer, with its mid, in the codecs both sides have. */
    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        if (remoteDescription == null) {
            sdpObserver.onCreateFailure("no remote offer to answer");
            return;
        }
        StringBuilder sdp = sessionLines();
        for (List<String> section : sections(remoteDescription.description)) {
            String[] mLine = section.get(0).split(" ");
            String media = mLine[0].substring(2);
            List<String[]> accepted = new ArrayList<String[]>();
            for (int i = 3; i < mLine.length; i++) {
                String rtpmap = attribute(section, "a=rtpmap:" + mLine[i] + " ");
                for (String[] codec : media.equals("video") ? VIDEO_CODECS : AUDIO_CODECS) {
                    if (rtpmap == null ? mLine[i].equals(codec[0]) && Integer.parseInt(codec[0]) < 96
                            : rtpmap.equalsIgnoreCase(codec[1])) {
                        accepted.add(new String[] {mLine[i], codec[1]});
                    }
                }
            }
            if (accepted.isEmpty()) {
                sdpObserver.onCreateFailure("no common " + media + " codec");
                return;
            }
            sdp.append(mediaSection(media, mLine[2], attribute(section, "a=mid:"),
                    accepted.toArray(new String[0][])));
        }
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp.toString()));
    }

    /** Sets the description, then gathers a host candidate per section into it. */
    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        localDescription = sdp;
        sdpObserver.onSetSuccess();
        observer.onIceGatheringChange(IceGatheringState.GATHERING);
        String[] lines = sdp.description.split("\r?\n");
        StringBuilder gathered = new StringBuilder();
        String mid = null;
        for (int i = 0, index = -1; i <= lines.length; i++) {
            if (index >= 0 && (i == lines.length || lines[i].startsWith("m="))) {
                String candidate = gather(index, mid);
                if (candidate != null) gathered.append("a=").append(candidate).append("\r\n");
            }
            if (i == lines.length) break;
            if (lines[i].startsWith("m=")) {
                index++;
                mid = lines[i].substring(2, lines[i].indexOf(' '));
            } else if (lines[i].startsWith("a=mid:")) {
                mid = lines[i].substring(6);
            }
            gathered.append(lines[i]).append("\r\n");
        }
        localDescription = new SessionDescription(sdp.type, gathered.toString());
        observer.onIceGatheringChange(IceGatheringState.COMPLETE);
        connectIfReady();
    }

    /**
     * Never fails and checks nothing; the library parses the description and reports a bad one
     * through onSetFailure.
     */
    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        remoteDescription = sdp;
        sdpObserver.onSetSuccess();
        connectIfReady();
    }

    public SessionDescription getLocalDescription() {
        return localDescription;
    }

    public SessionDescription getRemoteDescription() {
        return remoteDescription;
    }

    /**
     * Kept but never used: the connection comes up from the two descriptions alone, with no
     * connectivity check as the library makes.
     */
    public boolean addIceCandidate(IceCandidate candidate) {
        return remoteCandidates.add(candidate);
    }

    /** A report per video track, with no packet moved or lost, and the bandwidth each side allows. */
    public boolean getStats(StatsObserver statsObserver, MediaStreamTrack track) {
        // The track argument is ignored, so every local and remote video track is reported, where
        // the library limits stats to the given track.
        List<StatsReport> reports = new ArrayList<StatsReport>();
        List<MediaStream> streams = new ArrayList<MediaStream>(localStreams);
        if (remoteStream != null) streams.add(remoteStream);
        for (MediaStream stream : streams) {
            String packets = stream == remoteStream ? "packetsReceived" : "packetsSent";
            for (VideoTrack video : stream.videoTracks) {
                reports.add(new StatsReport(new StatsReport.Value[] {
                        new StatsReport.Value("googTrackId", video.id),
                        new StatsReport.Value(packets, "0"), new StatsReport.Value("packetsLost", "0")}));
            }
        }
        reports.add(new StatsReport(new StatsReport.Value[] {
                new StatsReport.Value("googAvailableSendBandwidth", "" + allowedBandwidth(remoteDescription)),
                new StatsReport.Value("googAvailableReceiveBandwidth", "" + allowedBandwidth(localDescription))}));
        statsObserver.onComplete(reports.toArray(new StatsReport[0]));
        return true;
    }

    public void dispose() {
        for (DatagramSocket socket : sockets) socket.close();
        sockets.clear();
        localStreams.clear();
    }

    /**
     * The descriptions written carry no ice-ufrag, ice-pwd or fingerprint lines, which the
     * library's descriptions include.
     */
    private StringBuilder sessionLines() {
        return new StringBuilder("v=0\r\no=- " + System.currentTimeMillis() + " 2 IN IP4 127.0.0.1\r\n"
                + "s=-\r\nt=0 0\r\n");
    }

    private String mediaSection(String media, String proto, String mid, String[][] codecs) {
        StringBuilder section = new StringBuilder("m=" + media + " 9 " + proto);
        for (String[] codec : codecs) section.append(' ').append(codec[0]);
        section.append("\r\nc=IN IP4 0.0.0.0\r\n");
        if (mid != null) section.append("a=mid:").append(mid).append("\r\n");
        for (String[] codec : codecs) {
            section.append("a=rtpmap:").append(codec[0]).append(' ').append(codec[1]).append("\r\n");
            if (codec[1].startsWith("opus/")) {
                section.append("a=fmtp:").append(codec[0]).append(" minptime=10;useinbandfec=1\r\n");
            }
        }
        String trackId = localTrackId(media);
        if (trackId != null) section.append("a=msid:").append(localStreams.get(0).label).append(' ')
                .append(trackId).append("\r\n");
        return section.toString();
    }

    private String localTrackId(String media) {
        for (MediaStream stream : localStreams) {
            List<? extends MediaStreamTrack> tracks = media.equals("video") ? stream.videoTracks
                    : stream.audioTracks;
            if (!tracks.isEmpty()) return tracks.get(0).id;
        }
        return null;
    }

    private String gather(int index, String mid) {
        try {
            DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
            sockets.add(socket);
            String candidate = "candidate:" + (index + 1) + " 1 udp 2122260223 127.0.0.1 "
                    + socket.getLocalPort() + " typ host generation 0";
            observer.onIceCandidate(new IceCandidate(mid, index, candidate));
            return candidate;
        } catch (SocketException e) {
            return null;
        }
    }

    private void connectIfReady() {
        if (localDescription == null || remoteDescription == null || remoteStream != null) return;
        remoteStream = new MediaStream("remote");
        for (List<String> section : sections(remoteDescription.description)) {
            String media = section.get(0).substring(2, section.get(0).indexOf(' '));
            String msid = attribute(section, "a=msid:");
            String id = msid == null ? media : msid.substring(msid.indexOf(' ') + 1);
            if (media.equals("audio")) remoteStream.addTrack(new AudioTrack(id));
            if (media.equals("video")) remoteStream.addTrack(new VideoTrack(id));
        }
        observer.onIceConnectionChange(IceConnectionState.CONNECTED);
        observer.onAddStream(remoteStream);
    }

    /** Bits per second that a description's video section allows by its b=AS, 0 where it sets none. */
    private static int allowedBandwidth(SessionDescription sdp) {
        for (List<String> section : sdp == null ? new ArrayList<List<String>>() : sections(sdp.description)) {
            String kbps = attribute(section, "b=AS:");
            if (section.get(0).startsWith("m=video") && kbps != null) return Integer.parseInt(kbps) * 1000;
        }
        return 0;
    }

    /** The lines of each m= section, its m= line first. */
    private static List<List<String>> sections(String sdp) {
        List<List<String>> sections = new ArrayList<List<String>>();
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith("m=")) sections.add(new ArrayList<String>());
            if (!sections.isEmpty()) sections.get(sections.size() - 1).add(line);
        }
        return sections;
    }

    private static String attribute(List<String> section, String prefix) {
        for (String line : section) {
            if (line.startsWith(prefix)) return line.substring(prefix.length());
        }
        return null;
    }
}
