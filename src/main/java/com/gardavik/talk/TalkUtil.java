/*
 * Runs one WebRTC voice or video call, either as the caller, which creates the offer and later
 * takes the answer through handleAnswer, or as the answerer, which applies an offer stored by
 * setOffer and creates the answer. startOrig or startTerm stores the settings and posts startCall
 * to the given Handler, which builds the factory, the constraints, the local media and the peer
 * connection; the two observer classes then drive the offer/answer exchange and ICE, and report
 * SDP, candidates and errors through TalkApi.TalkCallback. Most state changes run as runnables on
 * that Handler, and only the remote candidate queue is also guarded by mLock. Every local and
 * remote SDP passes through modifySDP before it is set. When iceBeforeOfferAnswer is on, the local
 * SDP is sent once, after ICE gathering completes or a timeout passes, and no candidates are sent
 * separately. A periodic stats poll feeds a bandwidth warning message back to the Handler in video
 * mode.
 */
package com.gardavik.talk;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.gardavik.api.TalkApi;
import com.gardavik.view.VideoStreamsView;

import java.util.EnumSet;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.CameraEnumerationAndroid;
import org.webrtc.DataChannel;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.Logging;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RendererCommon;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.StatsObserver;
import org.webrtc.StatsReport;
import org.webrtc.VideoCapturerAndroid;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;
import org.webrtc.voiceengine.WebRtcAudioManager;

public class TalkUtil  {

    private final static String TAG = "TalkUtil";
    /**
     * Static, so PeerConnectionFactory.initializeAndroidGlobals runs once per process for all
     * instances; it is set only after a successful call, so a failed call is tried again by the
     * next startCall.
     */
    private static boolean mFactoryStaticInitialized = false;
    private PeerConnectionFactory mFactory;
    private PeerConnection mConn;
    private VideoSource mVideoSource;
    /**
     * True between pause and resume; it keeps stop and restart from being repeated and also holds
     * back the stats-based bandwidth warning while the camera is stopped.
     */
    private boolean mVideoSourceStopped = false;
    private AudioSource mAudioSource;
    private MediaConstraints mSdpConstraints;
    private MediaConstraints mConnConstraints;
    private MediaConstraints mVideoConstraints;
    private MediaConstraints mAudioConstraints;
    private VideoCapturerAndroid mVideoCapturer;
    private String mCameraFacing = "front";
    /**
     * Set by startOrig or startTerm; handleAnswer, disconnect, switchCamera, updateVideoView and
     * the observers all post to it, so a start method must be called before any of them.
     */
    private Handler mHandler = null;
    /**
     * Guards mQueuedRemoteCandidates, because handleCandidate runs on whatever thread calls it
     * while drainRemoteCandidates swaps the list for null on the Handler thread.
     */
    private final Object mLock = new Object();
    private boolean mReadyForMessages = false;
    /**
     * Remote candidates wait here until a remote description is set and drainRemoteCandidates
     * hands them to the connection; from then on the field is null and handleCandidate adds
     * candidates straight to mConn.
     */
    private LinkedList<IceCandidate> mQueuedRemoteCandidates =
            new LinkedList<IceCandidate>();
    /**
     * Local ICE candidates held for the caller until the answer arrives. It is created only in
     * startOrig, so on the answering side it stays null and candidates are sent at once. It is
     * used only when mIceBeforeOfferAnswer is false.
     */
    private LinkedList<IceCandidate> mQueuedLocalCandidates = null;

    /**
     * The same observer instances serve the whole life of this object, so SDPObserver's single
     * mLocalSdp holds the one offer or answer this side produces.
     */
    private final PCObserver mConnObserver = new PCObserver();
    private final SDPObserver mSdpObserver = new SDPObserver();
    private VideoStreamsView mRenderers;

    /**
     * Read only by the runnable that startTerm posts, so setOffer must be called before that
     * runnable runs.
     */
    private String mOffer;

    private TalkApi.VideoQuality mQuality = TalkApi.VideoQuality.NORMAL;
    /**
     * When above zero this overrides the per-quality video bandwidth chosen in setVideoBandwidth.
     */
    private int mVideoKbps = 0;
    private TalkApi.TalkModel mModel = TalkApi.TalkModel.MODEL_ORIG;
    private TalkApi.TalkMode mMode = TalkApi.TalkMode.MODE_VOICE;
    private TalkApi.TalkCallback mCallback;

    /**
     * Set while the local offer or answer has not yet been sent in mIceBeforeOfferAnswer mode.
     * Whichever comes first, gathering COMPLETE or the mSendSdp timeout, sends the SDP and clears
     * this, so the other path sends nothing.
     */
    private boolean mIceWait = false;
    /**
     * Read by sendLocalDescription, mSendSdp and the two PCObserver ICE callbacks to choose
     * between sending SDP once after gathering and sending SDP at once with candidates following
     * one by one.
     */
    private boolean mIceBeforeOfferAnswer = true;
    /**
     * Milliseconds, as used with Handler.postDelayed: how long mSendSdp waits before sending the
     * local SDP if ICE gathering has not completed first.
     */
    private static final int ICE_WAIT_TIME = 5000;
    /**
     * True only while the ICE connection state is CONNECTED; the stats reporter only logs it.
     */
    private boolean mIceState = false;

    RendererCommon.RendererEvents mRendererEvents = new RendererCommon.RendererEvents() {
        @Override
        public void onFirstFrameRendered() {
            Log.d(TAG, "first frame rendered");
        }

        @Override
        public void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation) {
            Log.d(TAG, "frame res changed:" + videoWidth + "," + videoHeight + "," + rotation);

        }
    };
    VideoTrack videoTrack = null;
    /**
     * Kept so onRemoveStream can detach the same renderer that onAddStream attached.
     */
    VideoRenderer remoteVideoRenderer = null;
    boolean connected = false;

    /**
     * Passed to VideoCapturerAndroid.create in getVideoCapturer; each callback only logs, so
     * camera errors do not end the call here.
     */
    VideoCapturerAndroid.CameraEventsHandler mCameraEventsHandler =
            new VideoCapturerAndroid.CameraEventsHandler() {
        @Override
        public void onCameraError(String errorDescription) {
            Log.e(TAG, "camera error:" + errorDescription);
        }

        @Override
        public void onCameraOpening(int cameraId) {
            Log.d(TAG, "camera opening:" + cameraId);
        }

        @Override
        public void onCameraFreezed(String errorDescription) {
            Log.e(TAG, "camera freezed:" + errorDescription);
        }

        @Override
        public void onCameraClosed() {
            Log.d(TAG, "camera closed");
        }

        @Override
        public void onFirstFrameAvailable() {
            Log.d(TAG, "camera first frame available");
        }
    };

    /**
     * Role and mode stay fixed for the life of the object; isVoiceOnly, the offer/answer branches
     * and the SDP rewriting all read them.
     */
    public TalkUtil(TalkApi.TalkModel model, TalkApi.TalkMode mode) {
        mModel = model;
        mMode = mode;
    }

    public void setOffer(String offer) {
        mOffer = offer;
    }

    public boolean isVoiceOnly() {
        return mMode == TalkApi.TalkMode.MODE_VOICE;
    }

    /**
     * Caller entry point. mIceWait starts true so that the first of gathering COMPLETE or mSendSdp
     * sends the offer, and startCall runs 100 ms later on the Handler, after initView has already
     * set up the renderers it reads.
     */
    public void startOrig(Handler handler,
                          VideoStreamsView renders,
                          final Context context,
                          TalkApi.TalkCallback callback,
                          TalkApi.VideoQuality quality,
                          int kbps,
                          boolean iceBeforeOfferAnswer) {
        mHandler = handler;
        mCallback = callback;
        mQuality = quality;
        mVideoKbps = kbps;
        mIceBeforeOfferAnswer = iceBeforeOfferAnswer;
        mIceWait = true;
        mQueuedLocalCandidates = new LinkedList<IceCandidate>();
        initView(context, renders);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startCall(context);
            }
        }, 100);
    }


    /**
     * Voice calls have no renderers, so this and the other view methods return before touching
     * mRenderers, which initView leaves null in that mode.
     */
    public void setLocalPreviewPos() {
        if (isVoiceOnly()) return;
        mRenderers.refresh();
    }

    void initView(Context context, VideoStreamsView renders) {
        if (isVoiceOnly()) return;
        mRenderers = renders;
        mRenderers.init(context);
    }

    /**
     * Mirroring follows mCameraFacing, on for the front camera, and the preview refresh is posted
     * so it runs on the Handler thread even when this is called from a camera switch callback.
     */
    public void updateVideoView(boolean referentVideoSize) {
        if (isVoiceOnly()) return;
        if (mCameraFacing.equals("front")) {
            mRenderers.setMirror(true);
        } else {
            mRenderers.setMirror(false);
        }

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                setLocalPreviewPos();
            }
        });
    }

    /**
     * Answerer entry point. Unlike startOrig, no local candidate queue is created, so in the
     * non-iceBeforeOfferAnswer mode local candidates go to the callback as soon as they are
     * gathered; startCall and applying the offer share one runnable posted without delay.
     */
    public void startTerm(Handler handler,
                          VideoStreamsView renders,
                          final Context context,
                          TalkApi.TalkCallback callback,
                          TalkApi.VideoQuality quality,
                          int kbps,
                          boolean iceBeforeOfferAnswer) {
        mHandler = handler;
        mCallback = callback;
        mQuality = quality;
        mVideoKbps = kbps;
        mIceWait = true;
        mIceBeforeOfferAnswer = iceBeforeOfferAnswer;
        initView(context, renders);

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // startCall must create mConn before the stored offer can be set as the remote
                // description; without it, startCall has already reported onError.
                startCall(context);
                if (mConn == null) return;
                // The offer passes through modifySDP like every other SDP; once it is set,
                // SDPObserver.onSetSuccess creates the answer.
                SessionDescription sdp = new SessionDescription(
                        SessionDescription.Type.fromCanonicalForm("offer"),
                        modifySDP(mOffer));
                mConn.setRemoteDescription(mSdpObserver, sdp);
            }
        });
    }

    /**
     * Not posted to the Handler; holding mLock makes the queue-or-add choice atomic against
     * drainRemoteCandidates, and once the queue is null mConn already exists, since draining
     * happens only after a description was set on it.
     */
    public void handleCandidate(int sdpMLineIndex, String id, String candidate) {
        Log.d(TAG, "got remote ICE candidate: " + sdpMLineIndex + ","
                + id + "," + candidate);
        // The constructor takes the mid before the line index, the reverse of this method's
        // parameter order.
        IceCandidate iceCandidate = new IceCandidate(id, sdpMLineIndex, candidate);
        synchronized (mLock) {
            if (mQueuedRemoteCandidates != null) {
                mQueuedRemoteCandidates.add(iceCandidate);
            } else {
                mConn.addIceCandidate(iceCandidate);
            }
        }
    }

    /**
     * Caller side only; an answerer logs and returns. Remote candidates keep waiting in the queue
     * until onSetSuccess sees the answer set as remote description and drains them.
     */
    public void handleAnswer(String resp) {
        if (mModel != TalkApi.TalkModel.MODEL_ORIG) {
            Log.e(TAG, "invalid answer for term call");
            return;
        }
        // Held local candidates are flushed on the Handler thread, the same thread on which
        // PCObserver.onIceCandidate's runnables append to the list, and the list is then set to
        // null so later candidates go out at once.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mQueuedLocalCandidates != null) {
                    for (IceCandidate c : mQueuedLocalCandidates) {
                        mCallback.onIceCandidate(c.sdpMLineIndex, c.sdpMid, c.sdp);
                    }
                    mQueuedLocalCandidates.clear();
                    mQueuedLocalCandidates = null;
                }
            }
        });
        Log.d(TAG, "remote party answered with sdp: " + resp);
        SessionDescription sdp = new SessionDescription(
                SessionDescription.Type.fromCanonicalForm("answer"),
                modifySDP(resp));
        // Called on the calling thread rather than posted, so mConn must already exist from a
        // startCall that succeeded.
        mConn.setRemoteDescription(mSdpObserver, sdp);
    }

    /**
     * Stops only the video source, so audio keeps flowing; the flag makes repeated calls do
     * nothing.
     */
    public void pause() {
        if (mVideoSource != null && !mVideoSourceStopped) {
            mVideoSource.stop();
            mVideoSourceStopped = true;
        }
    }

    /**
     * Restarts capture only if pause stopped it.
     */
    public void resume() {
        if (mVideoSource != null && mVideoSourceStopped) {
            mVideoSource.restart();
            mVideoSourceStopped = false;
        }
    }

    /**
     * Teardown is posted, so it runs after any work already queued on the Handler; nothing happens
     * if no start method has set mHandler.
     */
    public void disconnect() {
        Log.d(TAG, "disconnect()");
        if (mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mIceWait = false; //stop waiting
                    // The connection is disposed first, then its sources, and the factory that
                    // created them all last.
                    removeConn();
                    if (mFactory != null) {
                        mFactory.dispose();
                        mFactory = null;
                    }
                    if (!isVoiceOnly()) {
                        mRenderers.clear();
                    }
                }
            });
        }
    }

    /**
     * Only flips the stored facing name and opens no camera; createConn uses it for its fallback
     * and switchCamera calls it after a successful switch.
     */
    private void useAnotherCamera() {
        if (mCameraFacing.equals("front")) {
            mCameraFacing = "back";
        } else {
            mCameraFacing = "front";
        }
    }

    public  String currentCamera()  {
        return mCameraFacing;
    }

    /**
     * Posted to the Handler; it does nothing in voice mode or before createConn has made a video
     * source.
     */
    public void switchCamera() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // mVideoSource is set only after a capturer opened, so this check also covers
                // mVideoCapturer.
                if (mVideoSource != null) {
                    mVideoCapturer
                            .switchCamera(new VideoCapturerAndroid.CameraSwitchHandler() {
                                // The facing is flipped only when the capturer reports a
                                // successful switch, and the mirror then follows the new facing.
                                @Override
                                public void onCameraSwitchDone(boolean isFrontCamera) {
                                    Log.d(TAG, "camera switched to:" + isFrontCamera);
                                    useAnotherCamera();
                                    updateVideoView(true);
                                }

                                @Override
                                public void onCameraSwitchError(String errorDescription) {
                                    Log.e(TAG, "camera switch error:" + errorDescription);
                                }
                            });
                }
            }
        });

    }

    /**
     * Builds the peer connection and one local stream for startCall, which must first set mFactory
     * and every constraint field. Returns false, after calling onError, only when no camera can be
     * opened in video mode.
     */
    private boolean createConn() {
        Log.v(TAG, "createConn()");
        // Hardware video codecs get the renderers' EGL context before the connection is created;
        // voice calls have no renderers and skip this.
        if (!isVoiceOnly() && TalkApi.mCodecHwAccel) {
            EglBase.Context ctx = mRenderers.getEglContext();
            mFactory.setVideoHwAccelerationOptions(ctx, ctx);
        }
        mConn = mFactory.createPeerConnection(getIceServers(), mConnConstraints, mConnObserver);
        Log.d(TAG, "PeerConnection created");
        if (TalkApi.mEnableLogging) {
            Logging.enableTracing(
                    "logcat:",
                    EnumSet.of(Logging.TraceLevel.TRACE_ALL),
                    Logging.Severity.LS_SENSITIVE);
        }

        MediaStream localMediaStream = mFactory.createLocalMediaStream("ARDAMS");
        Log.d(TAG, "MediaStream created");
        // Video calls try the stored facing first and then the other one; mCameraFacing ends up
        // naming the camera that opened, which updateVideoView uses for mirroring.
        if (mMode == TalkApi.TalkMode.MODE_VIDEO && mVideoConstraints != null) {
            Log.d(TAG, "try to use camera: " + mCameraFacing);
            mVideoCapturer = getVideoCapturer(mCameraFacing);
            if (mVideoCapturer == null) {
                Log.e(TAG, "cannot open camera: " + mCameraFacing);
                useAnotherCamera();
                Log.d(TAG, "try to use camera: " + mCameraFacing);
                mVideoCapturer = getVideoCapturer(mCameraFacing);
            }
            if (mVideoCapturer == null) {
                Log.e(TAG, "cannot open camera, exit");
                mCallback.onError();
                return false;
            }
            mVideoSource = mFactory.createVideoSource(mVideoCapturer, mVideoConstraints);
            // StatsReporter.isVideo looks for this track id, so the two strings must stay equal.
            videoTrack = mFactory.createVideoTrack("ARDAMSv0", mVideoSource);
            // The local preview is attached only when TalkApi enables it; the track joins the
            // stream either way.
            if (TalkApi.mEnableLocalCameraPreview) videoTrack.addRenderer(mRenderers.getLocalRenderer());
            localMediaStream.addTrack(videoTrack);
        }
        // startCall always sets mAudioConstraints before calling here, so every call, voice or
        // video, sends an audio track.
        if (mAudioConstraints != null) {
            mAudioSource = mFactory.createAudioSource(mAudioConstraints);
            AudioTrack audioTrack = mFactory.createAudioTrack("ARDAMSa0", mAudioSource);
            localMediaStream.addTrack(audioTrack);
        }
        mConn.addStream(localMediaStream);
        Log.d(TAG, "MediaStream added");
        return true;
    }

    /**
     * Each reference is nulled after dispose, so a later call skips what is already released.
     */
    private void removeConn() {
        Log.d(TAG, "remove peerconnection");
        if (mConn != null) {
            // Close PeerConnection.
            mConn.dispose();
            mConn = null;
        }
        if (mVideoSource != null) {
            mVideoSource.dispose();
            mVideoSource = null;
        }
        if (mAudioSource != null) {
            // Close AudioSource.
            mAudioSource.dispose();
            mAudioSource = null;
        }
    }

    /**
     * Runs on the Handler. Order matters: the globals must be initialized before the factory is
     * made, the constraints must exist before createConn reads them, and createConn must succeed
     * before an offer is created. When the globals fail, mConn stays null, which startTerm's
     * runnable checks.
     */
    private void startCall(Context context) {
        Log.d(TAG, "start call");
        // When TalkApi turns OpenSL ES off, the device is blacklisted for it before the factory is
        // created.
        if (!TalkApi.mUseOpenSLES) {
            Log.d(TAG, "blocked OpenSLES");
            WebRtcAudioManager.setBlacklistDeviceForOpenSLESUsage(true);
        }
        if (!mFactoryStaticInitialized) {
            if (!PeerConnectionFactory.initializeAndroidGlobals(
                    context, true, true, TalkApi.mCodecHwAccel)) {
                Log.e(TAG, "Failed to initializeAndroidGlobals");
                mCallback.onError();
                return;
            }
            mFactoryStaticInitialized = true;
        }

        // These SDP constraints serve createOffer here and createAnswer in SDPObserver; audio
        // reception is always requested, video only in video mode, and voice activity detection
        // only when TalkApi enables it.
        mSdpConstraints = new MediaConstraints();
        mSdpConstraints.mandatory.add(
                new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        if (mMode == TalkApi.TalkMode.MODE_VIDEO) {
            mSdpConstraints.mandatory.add(
                    new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
        }

        if (TalkApi.mEnableVAD) {
            mSdpConstraints.mandatory.add(
                new MediaConstraints.KeyValuePair("VoiceActivityDetection", "true"));
        }

        mConnConstraints = new MediaConstraints();
        mConnConstraints.mandatory.add(
                new MediaConstraints.KeyValuePair("DtlsSrtpKeyAgreement", "true"));
        if (mMode == TalkApi.TalkMode.MODE_VIDEO) {
            mVideoConstraints = getVideoConstraints(mQuality);
        }
        mAudioConstraints = getAudioConstraints(TalkApi.mEnableEC,
                TalkApi.mEnableNS, TalkApi.mEnableAGC, TalkApi.mEnableHP);

        // A zero networkIgnoreMask ignores no network type, and the network monitor is turned off.
        PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();
        options.networkIgnoreMask = 0;
        options.disableNetworkMonitor = true;

        mFactory = new PeerConnectionFactory(options);
        Log.d(TAG, "PeerConnectionFactory created");
        if (!createConn()) return;
        // Only the caller creates an offer here; the answerer waits for startTerm's runnable to
        // apply the stored offer.
        if (mModel == TalkApi.TalkModel.MODEL_ORIG) {
            mConn.createOffer(mSdpObserver, mSdpConstraints);
            Log.d(TAG, "startCall(): offer created");
        }

        // Starts the iceBeforeOfferAnswer timeout for both roles; the answerer posts mSendSdp
        // again once it requests its answer, and mIceWait makes whichever run comes second send
        // nothing.
        mHandler.postDelayed(mSendSdp, ICE_WAIT_TIME);
        // Reported as soon as the connection and local stream exist, before any SDP has been sent.
        mCallback.onConnectionCreated();
        // Polling starts 10 seconds in and repeats every 5 seconds while mConn exists, so
        // disconnect, which nulls mConn, ends it. Each round uses a new StatsReporter, so its
        // counters start from zero.
        if (TalkApi.mEnableReports || mMode == TalkApi.TalkMode.MODE_VIDEO) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mConn != null) {
                        StatsReporter statsReporter = new StatsReporter();
                        mConn.getStats(statsReporter,null);
                        mHandler.postDelayed(this, 5000);
                    }
                }
            }, 10000);
        }
    }

    /**
     * Timeout path of the iceBeforeOfferAnswer send. It sends the current local description, as
     * offer or answer by role, only if one exists; mIceWait is cleared on every run, so this and
     * the gathering-complete path in PCObserver send at most once between them.
     */
    Runnable mSendSdp = new Runnable() {
        @Override
        public void run() {
            if (mIceBeforeOfferAnswer && mIceWait) {
                Log.d(TAG, "send offer or answer when timeout");
                if (mConn.getLocalDescription() != null) {
                    if (mModel == TalkApi.TalkModel.MODEL_ORIG) {
                        mCallback.onOfferCreated(mConn.getLocalDescription().description, mMode);
                    } else {
                        mCallback.onAnswerCreated(mConn.getLocalDescription().description, mMode);
                    }
                }
            }
            mIceWait = false;
        }
    };

    /**
     * Returns null when VideoCapturerAndroid.create gives no capturer, which createConn takes as
     * the cue to try the other facing.
     */
    private VideoCapturerAndroid getVideoCapturer(String cameraDirection) {
        String devName;
        if (cameraDirection.equals("front")) {
            devName = CameraEnumerationAndroid.getNameOfFrontFacingDevice();
        } else {
            devName = CameraEnumerationAndroid.getNameOfBackFacingDevice();
        }
        VideoCapturerAndroid videoCapturer = VideoCapturerAndroid.create(devName, mCameraEventsHandler, null);
        if (null == videoCapturer) {
            Log.e(TAG, "Failed to open capturer");
            return null;
        }
        Log.d(TAG, "camera (" + cameraDirection + ") opened");
        return videoCapturer;
    }

    /**
     * Any quality other than LOW and NORMAL, HIGH included, gets the widest range and 30 frames
     * per second. These pairs go into the optional list, unlike the mandatory audio and connection
     * constraints.
     */
    private MediaConstraints getVideoConstraints(TalkApi.VideoQuality quality) {
        MediaConstraints vc = new MediaConstraints();

        if (quality == TalkApi.VideoQuality.LOW) {
            vc.optional.add(new MediaConstraints.KeyValuePair("minWidth", "100"));
            vc.optional.add(new MediaConstraints.KeyValuePair("maxWidth", "200"));
            vc.optional.add(new MediaConstraints.KeyValuePair("maxFrameRate", "10"));
        } else if (quality == TalkApi.VideoQuality.NORMAL) {
            vc.optional.add(new MediaConstraints.KeyValuePair("minWidth", "300"));
            vc.optional.add(new MediaConstraints.KeyValuePair("maxWidth", "400"));
            vc.optional.add(new MediaConstraints.KeyValuePair("maxFrameRate", "20"));
        } else {
            vc.optional.add(new MediaConstraints.KeyValuePair("minWidth", "600"));
            vc.optional.add(new MediaConstraints.KeyValuePair("maxWidth", "750"));
            vc.optional.add(new MediaConstraints.KeyValuePair("maxFrameRate", "30"));
        }
        return vc;
    }

    /**
     * Returns the connection's current local SDP text, or null before one is set; mConn must
     * exist.
     */
    public String getLocalDescription()  {
        SessionDescription localDesc = mConn.getLocalDescription();
        if (localDesc != null) {
            return localDesc.description;
        } else {
            return null;
        }
    }

    /**
     * Each enabled flag adds one mandatory constraint set to true; a disabled flag adds nothing
     * rather than a false value.
     */
    private MediaConstraints getAudioConstraints(boolean ec, boolean ns, boolean agc, boolean hp) {
        MediaConstraints ac = new MediaConstraints();
        if (ec) ac.mandatory.add(new MediaConstraints.KeyValuePair("googEchoCancellation", "true"));
        if (ns) ac.mandatory.add(new MediaConstraints.KeyValuePair("googNoiseSuppression", "true"));
        if (agc) ac.mandatory.add(new MediaConstraints.KeyValuePair("googAutoGainControl", "true"));
        if (hp) ac.mandatory.add(new MediaConstraints.KeyValuePair("googHighpassFilter", "true"));
        return ac;
    }

    /**
     * Implementation detail: observe ICE & stream changes and react accordingly.
     */
    private class PCObserver implements PeerConnection.Observer {
        /**
         * Posted so candidate handling shares the Handler thread with handleAnswer's flush of
         * mQueuedLocalCandidates.
         */
        @Override
        public void onIceCandidate(final IceCandidate candidate) {
            Log.d(TAG, "ice candidate");
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // In mIceBeforeOfferAnswer mode, candidates are not sent individually. The
                    // local description read at send time is relied on to carry them.
                    if (!mIceBeforeOfferAnswer) {
                        if (mQueuedLocalCandidates != null) {
                            mQueuedLocalCandidates.add(candidate);
                        } else {
                            mCallback
                                .onIceCandidate(candidate.sdpMLineIndex, candidate.sdpMid,
                                    candidate.sdp);
                        }
                    }
                }
            });
        }

        @Override
        public void onSignalingChange(PeerConnection.SignalingState newState) {
            Log.d(TAG,"signaling state: " + newState);
        }

        @Override
        public void onIceConnectionChange(
                final PeerConnection.IceConnectionState newState) {
            Log.d(TAG, "ice connection chage: " + newState);
            // DISCONNECTED and FAILED are only logged; the call is not ended here.
            if (newState == PeerConnection.IceConnectionState.DISCONNECTED
            || newState == PeerConnection.IceConnectionState.FAILED) {
                Log.e(TAG, "PCObserver.onIceConnectionChange: " + newState);
            }
            if (newState == PeerConnection.IceConnectionState.CONNECTED) {
                mIceState = true;
            } else {
                mIceState = false;
            }
        }

        @Override
        public void onIceGatheringChange(
                PeerConnection.IceGatheringState newState) {
            Log.d(TAG, "ice gathing: " + newState);
            // Only COMPLETE acts, and only in iceBeforeOfferAnswer mode; the send is posted so it
            // is ordered with mSendSdp on the Handler thread and shares its mIceWait check.
            if (mIceBeforeOfferAnswer) {
                if (newState == PeerConnection.IceGatheringState.COMPLETE) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mIceWait) {
                                if (mConn.getLocalDescription() != null) {
                                    if (mModel == TalkApi.TalkModel.MODEL_ORIG) {
                                        mCallback.onOfferCreated(
                                            mConn.getLocalDescription().description, mMode);
                                    } else {
                                        mCallback.onAnswerCreated(
                                            mConn.getLocalDescription().description, mMode);
                                    }
                                }
                            }
                            mIceWait = false;
                        }
                    });
                }
            }
        }

        @Override
        public void onAddStream(final MediaStream stream) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // A stream with more than one audio or video track is logged and ignored; one
                    // with a single video track gets the remote renderer, and a stream without
                    // video is left alone.
                    if (stream.audioTracks.size() > 1 || stream.videoTracks.size() > 1) {
                        Log.e(TAG, "Weird-looking stream: " + stream);
                        return;
                    }
                    if (stream.videoTracks.size() == 1) {
                        remoteVideoRenderer = mRenderers.getRemoteRenderer();
                        stream.videoTracks.get(0).addRenderer(remoteVideoRenderer);
                    }
                }
            });
        }

        @Override
        public void onRemoveStream(final MediaStream stream) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The tracks are the connection's to dispose; only the remote renderer, if
                    // any, is taken off them.
                    for (VideoTrack track : stream.videoTracks) {
                        track.removeRenderer(remoteVideoRenderer);
                    }
                }
            });
        }

        /**
         * Any data channel opened by the remote side is reported as an error, since this class
         * never creates or uses one.
         */
        @Override
        public void onDataChannel(DataChannel dc) {
            Log.e(TAG, "PCObserver.onDataChannel():" + dc.label());
            mCallback.onError();
        }

        @Override
        public void onRenegotiationNeeded() {
            Log.e(TAG, "renegotitaion needed");
        }

        @Override
        public void onIceConnectionReceivingChange(boolean receiving) {
            Log.e(TAG, "iceconnectionreceivingchange:" + receiving);
        }
    }

    // Implementation detail: handle offer creation/signaling and answer setting,
    // as well as adding remote ICE candidates once the answer SDP is set.
    private class SDPObserver implements SdpObserver {
        /**
         * The first offer or answer created, after modifySDP; once set, a second onCreateSuccess
         * is logged and dropped, and sendLocalDescription reads the SDP type from it.
         */
        private SessionDescription mLocalSdp = null;

        @Override
        public void onCreateSuccess(SessionDescription origSdp) {
            if (mLocalSdp != null) {
                Log.e(TAG, "multiple SDP created");
                return;
            }
            Log.d(TAG,"sdp created, set as local: "+origSdp.type);
            // The created SDP is rewritten before being set as local description, so the peer
            // receives the rewritten text.
            final SessionDescription sdp = new SessionDescription(
                    origSdp.type, modifySDP(origSdp.description));
            mLocalSdp = sdp;
            // setLocalDescription is posted and checks mConn, because disconnect may have disposed
            // the connection in the meantime.
            mHandler.post(new Runnable() {
                @Override
                public void run()
                {
                    if (mConn != null) {
                        mConn.setLocalDescription(mSdpObserver, sdp);
                    } else {
                        Log.e(TAG, "mConn is null");
                    }
                }
            });
        }

        /**
         * Used only outside iceBeforeOfferAnswer mode: the modified SDP is sent at once and
         * candidates follow one by one through onIceCandidate; in that mode the gathering or
         * timeout path sends instead.
         */
        private void sendLocalDescription()  {
            if (mIceBeforeOfferAnswer) return;
            Log.d(TAG, "send local sdp to remote peer: " +
                    mLocalSdp.type.canonicalForm());
            if (mLocalSdp.type == SessionDescription.Type.OFFER) {
                mCallback.onOfferCreated(mLocalSdp.description, mMode);
            } else if (mLocalSdp.type == SessionDescription.Type.ANSWER) {
                mCallback.onAnswerCreated(mLocalSdp.description, mMode);
            } else {
                Log.e(TAG, "unknown sdp type");
            }
        }

        /**
         * Called after local and remote descriptions alike, so the case follows from which
         * descriptions mConn holds. Caller: the offer set as local with no remote yet sends the
         * offer, and a set answer drains candidates. Answerer: a set remote offer with no local
         * yet creates the answer, and a set local answer sends it and drains.
         */
        @Override
        public void onSetSuccess() {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mConn == null) {
                        Log.e(TAG, "mConn is null");
                        return;
                    }
                    if (mModel == TalkApi.TalkModel.MODEL_ORIG) {
                        if (mConn.getRemoteDescription() != null) {
                            drainRemoteCandidates();
                        } else {
                            sendLocalDescription(); // Offer created
                        }
                    } else {
                        // For answerer.
                        if (mConn.getLocalDescription() == null) {
                            // We just set the remote offer, time to create Answer.
                            mConn.createAnswer(SDPObserver.this, mSdpConstraints);
                            // Restarts the iceBeforeOfferAnswer timeout from the moment the answer
                            // is requested; mSendSdp acts only if mIceWait is still set.
                            mHandler.postDelayed(mSendSdp, ICE_WAIT_TIME);
                        } else {
                            // Answer set as local description, send it.
                            sendLocalDescription();
                            drainRemoteCandidates();
                        }
                    }
                }
            });
        }

        /**
         * A failure to create or set an SDP ends the flow with onError; nothing is retried.
         */
        @Override
        public void onCreateFailure(String error) {
            Log.e(TAG, "SDPObserver.onCreateFailure():"+error);
            mCallback.onError();
        }

        @Override
        public void onSetFailure(String error) {
            Log.e(TAG, "SDPObserver.onSetFailure(): " + error);
            mCallback.onError();
        }

        /**
         * Runs with mLock held so handleCandidate cannot queue a candidate between the loop and
         * the swap to null; later remote candidates go straight to mConn.
         */
        private void drainRemoteCandidates() {
            synchronized (mLock) {
                for (IceCandidate candidate : mQueuedRemoteCandidates) {
                    mConn.addIceCandidate(candidate);
                }
                mQueuedRemoteCandidates = null;

                mReadyForMessages = true;
            }
        }
    }

    /**
     * Always two entries, STUN first and then TURN, both with the same TalkApi username and
     * password.
     */
    private LinkedList<PeerConnection.IceServer> getIceServers() {
        LinkedList<PeerConnection.IceServer> iceServers = new LinkedList<>();
        PeerConnection.IceServer stun = new PeerConnection.IceServer(TalkApi.mStunServer,
                TalkApi.mIceUser,TalkApi.mIcePass);
        PeerConnection.IceServer turn = new PeerConnection.IceServer(TalkApi.mTurnServer,
                TalkApi.mIceUser,TalkApi.mIcePass);
        iceServers.add(stun);
        iceServers.add(turn);

        return iceServers;
    }

    /**
     * Order matters: normalizeSDP first rejoins the lines with CRLF, which preferAudioCodec and
     * limitVideoBandwidth split on. Video bandwidth lines are added only for video calls.
     */
    private String modifySDP(String sdp) {
        String normalizedSdp = normalizeSDP(sdp);
        normalizedSdp = preferAudioCodec(normalizedSdp);
        if (!isVoiceOnly()) normalizedSdp = setVideoBandwidth(normalizedSdp);
        return normalizedSdp;
    }

    private String preferAudioCodec(String sdp) {
        return preferAudioCodec(sdp, TalkApi.mAudioCodec);
    }

    /**
     * Splits on CRLF, or on LF when that gives at most one piece, drops every line starting with
     * a=fmtp:111, and puts CRLF after each kept line, so the result always ends with CRLF; an
     * empty input becomes a single CRLF.
     */
    private String normalizeSDP(String sdp) {
        String oriSdp[] =  sdp.split("\r\n");
        if (oriSdp.length <= 1) oriSdp = sdp.split("\n");
        StringBuilder newSDP = new StringBuilder();
        for (String line : oriSdp) {
            if (line.startsWith("a=fmtp:111")) {
                Log.d(TAG, "ignore am=fmtp:111 line");
            } else {
                newSDP.append(line);
                newSDP.append("\r\n");
            }
        }
        return newSDP.toString();
    }

    /**
     * Moves the payload type whose rtpmap names codec to the front of the m=audio format list.
     * Example: with "m=audio 9 RTP/SAVPF 96 97 98" and "a=rtpmap:97 " followed by codec, the line
     * becomes "m=audio 9 RTP/SAVPF 97 96 98". If either line is missing, the SDP comes back
     * unchanged.
     */
    private String preferAudioCodec(String sdp, String codec) {
        // The SDP is split into lines; each starts with a letter and '=', the line's type.
        String[] lines = sdp.split("\r\n");
        int mLineIndex = -1;
        String codecRtpMap = null;
        // a=rtpmap:<payload type> <encoding name>/<clock rate>
        // [/<encoding parameters>]
        String regex = "^a=rtpmap:(\\d+) " + codec + "[\r]?$";
        Pattern codecPattern = Pattern.compile(regex);
        // The scan stops once both an m=audio line and a matching rtpmap have been seen; a
        // matching rtpmap before the m=audio line also counts.
        for (int i = 0; (i < lines.length)
                && (mLineIndex == -1 || codecRtpMap == null); i++) {
            if (lines[i].startsWith("m=audio ")) {
                mLineIndex = i;
                continue;
            }
            Matcher codecMatcher = codecPattern.matcher(lines[i]);
            if (codecMatcher.matches()) {
                codecRtpMap = codecMatcher.group(1);
            }
        }
        if (mLineIndex == -1) {
            Log.d(TAG, "No m=audio line, so can't prefer " + codec);
            return sdp;
        }
        if (codecRtpMap == null) {
            Log.d(TAG, "No " + codec + " line, so can't prefer it");
            return sdp;
        }

        // The first three fields, media, port and protocol, are copied, then the chosen payload,
        // then the remaining fields minus that payload, so no payload number is listed twice.
        String[] origLineParts = lines[mLineIndex].split(" ");
        // use the same format as <mline> in SDP.

        StringBuilder newMLine = new StringBuilder();
        int index = 0;
        newMLine.append(origLineParts[index++]).append(" ");
        newMLine.append(origLineParts[index++]).append(" ");
        newMLine.append(origLineParts[index++]).append(" ");
        newMLine.append(codecRtpMap);
        for (; index < origLineParts.length; index++) {
            if (!origLineParts[index].equals(codecRtpMap)) {
                newMLine.append(" ").append(origLineParts[index]);
            }
        }
        lines[mLineIndex] = newMLine.toString();
        StringBuilder newSdpDescription = new StringBuilder();
        for (String line : lines) {
            newSdpDescription.append(line).append("\r\n"); // \r\n in SDP requirement
        }
        return newSdpDescription.toString();
    }

    /**
     * A positive mVideoKbps wins; otherwise HIGH gives 512, NORMAL 256 and any other quality 200
     * kbps.
     */
    private String setVideoBandwidth(String sdp) {
        if (mVideoKbps > 0) return limitVideoBandwidth(sdp, mVideoKbps);

        if (mQuality == TalkApi.VideoQuality.HIGH) {
            return limitVideoBandwidth(sdp, 512);
        } else if (mQuality == TalkApi.VideoQuality.NORMAL) {
            return limitVideoBandwidth(sdp, 256);
        } else {
            return limitVideoBandwidth(sdp, 200);
        }
    }

    /**
     * Adds a b=AS line, in kilobits per second, right after each line starting with a=mid:video.
     * Example: kbps 256 puts b=AS:256 under the video section's a=mid line and leaves all other
     * lines in place.
     */
    private String limitVideoBandwidth(String sdp, int kbps) {
        String[] lines = sdp.split("\r\n");
        StringBuilder newSdpDescription = new StringBuilder();

        for (int i = 0; i < lines.length; i++) {
            newSdpDescription.append(lines[i]).append("\r\n");

            if (lines[i].startsWith("a=mid:video")) {
                newSdpDescription.append("b=AS:" + kbps).append("\r\n");
            }
        }

        return newSdpDescription.toString();
    }

    /**
     * Each poll creates a fresh instance, so these counters describe one stats round only.
     */
    class StatsReporter implements StatsObserver {
        private int mOutPackets = 0;
        private int mOutLost = 0;
        private int mOutLostRate = 0;
        private boolean mBandwidthLimited = false;
        private int mInPackets = 0;
        private int mInLost = 0;
        private int mInLostRate = 0;
        private int mOutBandwidth = 0;
        private int mInBandwidth = 0;


        /**
         * Reports with at most one value, or with a fingerprint or local certificate id, are
         * skipped. Loss rates are per mille: 30 lost of 200 sent gives 30 * 1000 / 200 = 150. In
         * video mode, unless the camera is paused, each round sends TALK_BANDWIDTH_WARN to the
         * Handler with arg1 1 when checkThreshold trips and 0 otherwise.
         */
        @Override
        public void onComplete(final StatsReport[] reports) {
            for (int i = 0; i < reports.length; ++i) {
                if (reports[i].values.length > 1) {
                    String fingerprint = getValue(reports[i], "googFingerprint");
                    if (fingerprint != null) continue;
                    String certId = getValue(reports[i], "googLocalCertificateId");
                    if (certId != null) continue;
                    if (TalkApi.mEnableReports) dumpStats(reports, i);
                    if (mMode == TalkApi.TalkMode.MODE_VIDEO) {
                        getVideoMeasurements(reports[i]);
                    }
                }
            }
            if (mMode == TalkApi.TalkMode.MODE_VIDEO && !mVideoSourceStopped) {
                if (mOutPackets > 0) mOutLostRate = mOutLost * 1000/mOutPackets;
                if (mInPackets > 0) mInLostRate = mInLost * 1000/mInPackets;
                Log.d(TAG, "Out[" + mOutPackets + "," + mOutLost +
                        "," + mOutLostRate + "," + mOutBandwidth + "," + mBandwidthLimited + "]");
                Log.d(TAG, "In[" + mInPackets + "," + mInLost +
                        "," + mInLostRate + "," + mInBandwidth + "]");
                Log.d(TAG, "ICE[" + mIceState + "]");

                Message msg = new Message();
                msg.what = TalkApi.TALK_BANDWIDTH_WARN;
                msg.arg1 = checkThreshold() ? 1 : 0;
                mHandler.sendMessage(msg);
            }
        }

        /**
         * A loss rate of 100 per mille or more in either direction warns. Otherwise it warns only
         * when both available bandwidths are nonzero, with send at most 50000 and receive at most
         * 30000; a zero value, as before any bandwidth report, never warns. Example: send 40000
         * and receive 25000 warns, send 40000 and receive 0 does not.
         */
        boolean checkThreshold() {
            if (mInLostRate >= 100 || mOutLostRate >= 100) {
                Log.d(TAG, "lost rate >= 10%");
                return true;
            }

            if (mOutBandwidth > 0 && mOutBandwidth <= 50000 &&
                    mInBandwidth > 0 && mInBandwidth <= 30000) {
                Log.d(TAG, "bandwidth not enough for video call");
                return true;
            }

            return false;
        }

        /**
         * Logs one report as "reports[i]" followed by each name=value pair, with semicolons
         * between them.
         */
        private void dumpStats(final StatsReport[] reports, int i) {
            String x = "reports[" + i + "]";
            for (int j = 0; j < reports[i].values.length; ++j) {
                x += ";" + reports[i].values[j].name + "=" +
                        reports[i].values[j].value;
            }
            Log.d(TAG, x);
        }

        /**
         * Video track reports give packet counts, split by direction through isOut; any other
         * report is searched for available bandwidth values. Each value found replaces the
         * previous one, so within a round the last report read wins.
         */
        private void getVideoMeasurements(StatsReport report) {
            if (isVideo(report)) {
                if (isOut(report)) {
                    mOutPackets = getIntValue(report, "packetsSent");
                    mOutLost = getIntValue(report, "packetsLost");
                    mBandwidthLimited = getBooleanValue(report, "googBandwidthLimitedResolution");
                } else {
                    mInPackets = getIntValue(report, "packetsReceived");
                    mInLost = getIntValue(report, "packetsLost");
                }
            } else {
                String bwOut = getValue(report, "googAvailableSendBandwidth");
                if (null != bwOut) {
                    mOutBandwidth = Integer.parseInt(bwOut);
                }
                String bwIn = getValue(report, "googAvailableReceiveBandwidth");
                if (null != bwIn) mInBandwidth = Integer.parseInt(bwIn);
            }
        }

        /**
         * A missing name reads as false; only the exact text "true" reads as true.
         */
        boolean getBooleanValue(StatsReport report, String name) {
            String x = getValue(report, name);
            if (null != x) return x.equals("true");
            return false;
        }

        /**
         * A missing name gives 0; a value that is not a decimal int makes Integer.parseInt throw
         * NumberFormatException.
         */
        int getIntValue(StatsReport report, String name) {
            String x = getValue(report, name);
            if (null != x) return Integer.parseInt(x);
            return 0;
        }

        /**
         * Linear search returning the first value with that name, or null if none matches.
         */
        String getValue(StatsReport report, String name) {
            for (int i = 0; i < report.values.length; ++i) {
                if (report.values[i].name.equals(name)) {
                    return report.values[i].value;
                }
            }
            return null;
        }

        /**
         * Only reports whose googTrackId equals the id createConn gave the local video track count
         * as video.
         */
        private boolean isVideo(StatsReport report) {
            String track = getValue(report, "googTrackId");
            if (null != track) {
                return track.equals("ARDAMSv0");
            }
            return false;
        }

        /**
         * A report counts as outgoing when it has a packetsSent value; every other video report is
         * treated as incoming.
         */
        private boolean isOut(StatsReport report) {
            String packets = getValue(report, "packetsSent");
            return packets != null;
        }
    }

}
