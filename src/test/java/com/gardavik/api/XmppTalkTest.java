/*
 * Unit tests of XmppTalk with no server. setConnection records each outgoing message as
 * "peer|type|message" in sent, and static handleControlMessage feeds in the peer's signalling.
 * Handler messages land in events and offers from the registered callback land in offers.
 * Robolectric shadows provide the cameras, audio, network and main looper, and idle advances the
 * looper's clock so that posted work and timers run. Each test plays one side of the signalling:
 * start or take a call, deliver the peer's messages, then check what was sent, which events
 * arrived and the audio state.
 */
package com.gardavik.api;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Camera;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;

import com.gardavik.api.TalkApi.TalkMode;
import com.gardavik.view.VideoStreamsView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class XmppTalkTest {
    /**
     * The only attrs accepted as call signalling; the checks at the end of
     * routesThePeersSignalling show other types being rejected.
     */
    static final String WEBRTC = "{\"type\":\"webrtc\"}";
    /**
     * A minimal answer with one audio line (payload 102) and one video line.
     * routesThePeersSignalling cuts it before m=video to answer a voice call.
     */
    static final String ANSWER = "v=0\r\no=- 1 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n"
            + "m=audio 9 UDP/TLS/RTP/SAVPF 102\r\na=mid:audio\r\na=rtpmap:102 ILBC/8000\r\n"
            + "m=video 9 UDP/TLS/RTP/SAVPF 100\r\na=mid:video\r\na=rtpmap:100 VP8/90000\r\n";
    final List<String> sent = new ArrayList<>();
    final List<Integer> events = new ArrayList<>();
    final List<Object[]> offers = new ArrayList<>();
    Context ctx;
    AudioManager audio;
    Handler handler;
    VideoStreamsView view;
    /**
     * A singleton, so tearDown ends any call and restores the static codec choice that
     * setsTheVideoBandwidthFromTheNetwork changes.
     */
    XmppTalk talk;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        audio = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        talk = XmppTalk.getInstance();
        talk.setConnection((peer, message, attrs) -> sent.add(peer + "|" + attrs.get("type") + "|" + message));
        talk.register((peer, sdp, mode, stamp) -> offers.add(new Object[] {peer, sdp, mode, stamp}));
        handler = new Handler(getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Folds arg1 into event 1009, so what 1009 with arg1 1 is recorded as 10091 and
                // with arg1 0 as 10090.
                events.add(msg.what == 1009 ? msg.what * 10 + msg.arg1 : msg.what);
            }
        };
        view = new VideoStreamsView(ctx);
        // Camera 0 faces front and camera 1 faces back; endsAVideoCallWithoutCameras removes both.
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_FRONT);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_BACK);
    }

    @After
    public void tearDown() {
        talk.endCall();
        // Lets work posted by endCall run before the next test.
        idle(100);
        TalkApi.mAudioCodec = TalkApi.mAudioCodecILBC;
    }

    static void addCamera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        ShadowCamera.addCameraInfo(id, info);
    }

    static void idle(long ms) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static boolean receive(String peer, String message) {
        // A stamp of 0 makes an offer arrive as a live call with a null Calendar;
        // reportsADelayedOfferAsMissed passes a nonzero stamp.
        return XmppTalk.handleControlMessage(peer, message, 0, WEBRTC);
    }

    String last() {
        return sent.get(sent.size() - 1);
    }

    /**
     * The call goes to bob@host/phone. The last message sent has the form
     * "bob|webrtc|offer;<mode>;<sdp>", and its third ";" field is the SDP.
     */
    String offerSdp(int kbps, TalkMode mode) {
        assertTrue(talk.startOrig(ctx, handler, view, kbps, mode, "bob@host/phone"));
        idle(200);
        return sent.get(sent.size() - 1).split(";")[2];
    }

    void answered(String sdp) {
        receive("bob@host/phone", "answer;video;" + sdp);
        idle(100);
    }

    /**
     * Clears events after the hangup's own events have run, so the next call starts from an empty
     * list.
     */
    void hangup() {
        talk.hangup();
        idle(100);
        events.clear();
    }

    @Test
    public void placesAVideoCallAndSendsCandidatesOnceAnswered() {
        String sdp = offerSdp(0, TalkMode.MODE_VIDEO);
        // A Wakeup goes to the full address first; the offer then goes to the bare user "bob".
        assertEquals("bob@host/phone|Wakeup|Wakeup", sent.get(0));
        assertTrue(sent.get(1).startsWith("bob|webrtc|offer;video;v=0"));
        // With the default codec restored in tearDown, audio payload 102 comes first and 111 goes
        // out without an fmtp line.
        assertTrue(sdp.contains("m=audio 9 UDP/TLS/RTP/SAVPF 102 111 "));
        assertFalse(sdp.contains("a=fmtp:111"));
        // With kbps 0 the video bandwidth comes from the network, 256 under Robolectric's default
        // here.
        assertTrue(sdp.contains("a=mid:video\r\nb=AS:256\r\n"));
        assertEquals(2, sent.size());
        // A second call while one is active is refused at once and sends nothing.
        assertFalse(talk.startOrig(ctx, handler, view, TalkMode.MODE_VOICE, "carol@host"));
        assertEquals(2, sent.size());

        answered(ANSWER);
        assertEquals(1001, (int) events.get(events.indexOf(1006) + 1));
        // Candidates are sent only after the answer, each as "candidate;<index>;<mid>;<line>":
        // first audio, then video.
        assertTrue(sent.get(2).matches("bob\\|webrtc\\|candidate;0;audio;candidate:1 1 udp \\d+ 127.0.0.1 \\d+ typ host.*"));
        assertTrue(sent.get(3).startsWith("bob|webrtc|candidate;1;video;candidate:2 "));
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
    }

    @Test
    public void takesACall() {
        String sdp = offerSdp(0, TalkMode.MODE_VIDEO);
        hangup();
        // The incoming offer reaches the callback with the bare user and the SDP unchanged, and is
        // acknowledged with offer.ack.
        receive("alice@host/pc", "offer;video;" + sdp);
        assertEquals("alice", offers.get(0)[0]);
        assertEquals(sdp, offers.get(0)[1]);
        assertEquals(TalkMode.MODE_VIDEO, offers.get(0)[2]);
        assertNull(offers.get(0)[3]);
        assertEquals("alice|webrtc|offer.ack", last());
        receive("alice@host/pc", "update;video;off");
        // An update from a peer that isn't in a call raises no event.
        assertTrue(events.isEmpty());

        assertTrue(talk.startTerm(ctx, handler, view, 0, sdp));
        idle(100);
        assertEquals(List.of(1006, 1007), events);
        // The answer is the third-to-last message sent, because the two candidates follow it.
        assertTrue(sent.get(sent.size() - 3).startsWith("alice|webrtc|answer;video;v=0"));
        String answer = sent.get(sent.size() - 3).split(";")[2];
        assertTrue(answer.contains("m=audio 9 UDP/TLS/RTP/SAVPF 102 111 103 9 0\r\n"));
        assertTrue(answer.contains("a=mid:video\r\nb=AS:256\r\n"));
        assertTrue(last().startsWith("alice|webrtc|candidate;1;video;candidate:2 1 udp"));
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());

        // Any offer during a call gets busy. Once the callback is gone and the call has ended, an
        // offer gets bye and is never recorded.
        receive("carol@host", "offer;voice;" + sdp);
        assertEquals("carol|webrtc|busy", last());
        talk.register(null);
        talk.hangup();
        receive("dave@host", "offer;voice;" + sdp);
        assertEquals("dave|webrtc|bye", last());
        assertEquals(1, offers.size());
    }

    @Test
    public void routesThePeersSignalling() {
        offerSdp(0, TalkMode.MODE_VOICE);
        answered(ANSWER.substring(0, ANSWER.indexOf("m=video")));
        String[] messages = {"offer.ack", "offer.deny", "busy", "update;video;off", "update;video;on", "bye"};
        for (String message : messages) assertTrue(receive("bob@host", message));
        assertTrue(receive("bob@host", "candidate;0;audio;candidate:1 1 udp 1 127.0.0.1 5000 typ host"));
        // A bye from a peer that isn't in the call is still accepted.
        assertTrue(receive("eve@host", "bye"));
        idle(10);
        assertEquals(List.of(1006, 1001, 1003, 1004, 1002, 1007, 1008, 1000), events);

        // Only attrs of type webrtc count: another type, a missing type or text that isn't JSON
        // returns false.
        assertFalse(XmppTalk.handleControlMessage("bob@host", "bye", 0, "{\"type\":\"chat\"}"));
        assertFalse(XmppTalk.handleControlMessage("bob@host", "bye", 0, "{}"));
        assertFalse(XmppTalk.handleControlMessage("bob@host", "bye", 0, "not json"));
        // A bye with a nonzero stamp is accepted but adds no event, so the count stays 8.
        assertTrue(XmppTalk.handleControlMessage("bob@host", "bye", 1000L, WEBRTC));
        idle(10);
        assertEquals(8, events.size());
    }

    @Test
    public void keepsTheSemicolonsOfTheSdp() {
        // Adds an opus fmtp line whose value contains ";". The incoming offer at the end keeps it
        // whole, so only the first two ";" split a message.
        String sdp = ANSWER.replace("102\r\na=mid:audio\r\n", "111 102\r\na=mid:audio\r\n"
                + "a=rtpmap:111 opus/48000/2\r\na=fmtp:111 minptime=10;useinbandfec=1\r\n");
        offerSdp(30, TalkMode.MODE_VIDEO);
        answered(sdp);
        // With kbps 30 in a video call, the quality report is in place 10 s later.
        idle(10000);
        assertEquals(10091, (int) events.get(events.size() - 1));
        hangup();
        receive("alice@host", "offer;video;" + sdp);
        assertEquals(sdp, offers.get(0)[1]);
    }

    @Test
    public void dropsTheSignallingOfACallCancelledBeforeItsConnection() {
        // Sets a handler with no call, so the early offer and its bye can raise events.
        talk.setHandler(handler);
        receive("alice@host", "offer;voice;" + ANSWER);
        receive("alice@host", "bye");
        idle(10);
        // The cancelled offer raises only 1000. The next outgoing call raises only its own 1006,
        // with nothing from the dropped offer.
        assertEquals(List.of(1000), events);
        talk.endCall();
        events.clear();
        offerSdp(0, TalkMode.MODE_VOICE);
        assertEquals(List.of(1006), events);
    }

    @Test
    public void startsACallWhileAnotherThreadAsksForItsPeer() throws Exception {
        CountDownLatch starting = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        // Blocks startCall inside jid2userid until release, so that interestedUser is asked while
        // the call is half set up.
        TalkApi api = new TalkApi() {
            @Override
            String jid2userid(String jid) {
                starting.countDown();
                try {
                    release.await();
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
                return super.jid2userid(jid);
            }
        };
        new Thread(() -> api.startCall(TalkApi.TalkModel.MODEL_TERM, TalkMode.MODE_VOICE, "bob@host")).start();
        starting.await();
        FutureTask<Boolean> asked = new FutureTask<>(() -> api.interestedUser("bob"));
        new Thread(asked).start();
        // Gives the asking thread time to reach interestedUser before startCall is released; it
        // must still see bob as the peer.
        Thread.sleep(200);
        release.countDown();
        assertTrue(asked.get());
    }

    @Test
    public void reportsADelayedOfferAsMissed() {
        // A nonzero stamp reports the offer with that time as a Calendar, but no peer is taken and
        // nothing is sent. Offers with no SDP or with an unknown mode are not reported.
        assertTrue(XmppTalk.handleControlMessage("bob@host/phone", "offer;voice;v=0", 1234567L, WEBRTC));
        assertEquals("bob", offers.get(0)[0]);
        assertEquals(TalkMode.MODE_VOICE, offers.get(0)[2]);
        assertEquals(1234567L, ((Calendar) offers.get(0)[3]).getTimeInMillis());
        assertNull(talk.getPeerId());
        assertTrue(sent.isEmpty());
        receive("bob@host", "offer;voice");
        receive("bob@host", "offer;audio;v=0");
        assertEquals(1, offers.size());
    }

    @Test
    public void endsACallAndRestoresTheAudio() {
        audio.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 3, 0);
        offerSdp(0, TalkMode.MODE_VIDEO);
        answered(ANSWER);
        // During the call the voice volume goes from 3 to 4 and the speaker turns on. Hangup sends
        // bye and restores the mode and the volume of 3.
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
        assertTrue(audio.isSpeakerphoneOn());
        talk.hangup();
        assertEquals("bob|webrtc|bye", last());
        assertNull(talk.getPeerId());
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
        events.clear();
        // 30 s with no events shows hangup stopped the call's timers.
        idle(30000);
        assertTrue(events.isEmpty());

        receive("carol@host", "offer;voice;v=0");
        // Refusing an offer with no call sends offer.deny and leaves no peer.
        talk.refuse();
        assertEquals("carol|webrtc|offer.deny", last());
        assertNull(talk.getPeerId());
    }

    @Test
    public void sendsVideoControl() {
        // Update messages go out even with no call.
        talk.sendVideoControl("bob", false);
        talk.sendVideoControl("bob", true);
        assertEquals(List.of("bob|webrtc|update;video;off", "bob|webrtc|update;video;on"), sent);
    }

    @Test
    public void controlsTheCall() {
        offerSdp(0, TalkMode.MODE_VIDEO);
        answered(ANSWER);
        talk.muteMic(ctx, true);
        assertTrue(audio.isMicrophoneMute());
        talk.setSpeakerOn(ctx, false);
        assertFalse(audio.isSpeakerphoneOn());
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
        assertTrue(talk.canSwitchCamera());
        assertEquals("front", talk.getCurrentCamera());
        assertTrue(talk.switchCamera());
        idle(10);
        assertEquals("back", talk.getCurrentCamera());
        // After switching to the back camera the local preview is no longer mirrored (scale 1,
        // where the first layout gives -1).
        assertEquals(1f, view.getChildAt(1).getScaleX(), 0);
        assertTrue(talk.updateView(true));

        events.clear();
        // While paused, 10 s passes with no quality report; after resume, one report with arg1 0
        // arrives within 5 s.
        assertTrue(talk.pause());
        idle(10000);
        assertTrue(events.isEmpty());
        assertTrue(talk.resume());
        idle(5000);
        assertEquals(List.of(10090), events);
    }

    @Test
    public void setsTheVideoBandwidthFromTheNetwork() {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // With Wi-Fi the video gets 512, and the ISAC codec setting moves payload 103 to the front
        // of the audio line.
        TalkApi.mAudioCodec = TalkApi.mAudioCodecISAC;
        String sdp = offerSdp(0, TalkMode.MODE_VIDEO);
        assertTrue(sdp.contains("a=mid:video\r\nb=AS:512\r\n"));
        assertTrue(sdp.contains("m=audio 9 UDP/TLS/RTP/SAVPF 103 111 9 102 0\r\n"));
        hangup();

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        // Each case gives the mobile network type, kbps and the expected b=AS value. A nonzero
        // kbps, 300 on EDGE, replaces the value the network would give.
        int[][] cases = {{TelephonyManager.NETWORK_TYPE_EDGE, 0, 200}, {TelephonyManager.NETWORK_TYPE_LTE, 0, 512},
                {TelephonyManager.NETWORK_TYPE_UMTS, 0, 256}, {TelephonyManager.NETWORK_TYPE_EDGE, 300, 300}};
        for (int[] c : cases) {
            shadowOf(tm).setNetworkType(c[0]);
            assertTrue(offerSdp(c[1], TalkMode.MODE_VIDEO).contains("b=AS:" + c[2] + "\r\n"));
            hangup();
        }
        // Voice calls carry no bandwidth line.
        assertFalse(offerSdp(0, TalkMode.MODE_VOICE).contains("b=AS"));
    }

    @Test
    public void reportsCallQualityInVideoCalls() {
        offerSdp(30, TalkMode.MODE_VIDEO);
        answered(ANSWER);
        idle(9700);
        assertFalse(events.contains(10091));
        idle(300);
        assertEquals(10091, (int) events.get(events.size() - 1));
        idle(5000);
        assertEquals(2, events.stream().filter(e -> e == 10091).count());
    }

    @Test
    public void endsAVideoCallWithoutCameras() {
        ShadowCamera.clearCameraInfo();
        assertTrue(talk.startOrig(ctx, handler, view, TalkMode.MODE_VIDEO, "bob@host"));
        idle(6000);
        // A video call with no camera returns true, but after 6 s it has raised only 1005 and sent
        // only the Wakeup, never the offer.
        assertEquals(List.of(1005), events);
        assertEquals(1, sent.size());
    }
}
