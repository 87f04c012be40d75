/*
 * TalkApi holds the call state and device settings shared by signaling subclasses. There is one
 * call at a time, made up of mTalking, a TalkUtil media session and the peer's user id, all
 * guarded by mLock. startCall reserves the slot; startOrig or startTerm then start media with the
 * caller's Handler, Context and TalkCallback; answers, candidates, pause, camera and view calls go
 * to the session and return false when no call is active; endCall releases it all. Audio routing
 * is switched through AudioManager as media starts and ends, and video quality is chosen from the
 * network type.
 */
package com.gardavik.api;

import android.content.Context;
import android.hardware.Camera;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.telephony.TelephonyManager;

import com.gardavik.talk.Log;
import com.gardavik.talk.TalkUtil;
import com.gardavik.view.VideoStreamsView;

import java.util.Calendar;

public class TalkApi {

    /**
     * A subclass implements this and passes it through startOrig or startTerm on to the media
     * session.
     */
    public interface TalkCallback {
        void onOfferCreated(String offer, TalkMode mode);

        void onAnswerCreated(String answer, TalkMode mode);

        void onIceCandidate(int sdpMLineIndex, String sdpMid, String sdp);

        void onConnectionCreated();

        void onError();
    }

    /**
     * Set through register. SipTalk calls it for each offer it accepts and passes null as the
     * stamp.
     */
    public interface SignalingCallback {
        void onIncomingOffer(String peer_id, String offer, TalkMode mode,
                Calendar stamp);
    }

    public static boolean LOG = true;

    //define talk models
    public enum TalkModel {
        MODEL_ORIG, // originating side
        MODEL_TERM  // terminating side
    };

    public enum TalkMode {
        MODE_VOICE, // audio only
        MODE_VIDEO  // normal/video
    };

    public enum VideoQuality {
        LOW,
        NORMAL,
        HIGH
    }

    /* talk return value definition */
    public static final int TALK_HANGUP = 1000;
    public static final int TALK_ANSWERED = 1001;
    public static final int TALK_BUSY = 1002;
    public static final int TALK_ACK = 1003;
    public static final int TALK_REFUSED = 1004;
    public static final int TALK_FAILED = 1005;
    public static final int TALK_PREPARED = 1006;
    public static final int TALK_VIDEO_OFF = 1007;
    public static final int TALK_VIDEO_ON = 1008;
    public static final int TALK_BANDWIDTH_WARN = 1009;

    // VAD, EC, AGC
    public static boolean mEnableVAD = false;
    public static boolean mEnableEC = true;
    public static boolean mEnableNS = false;
    public static boolean mEnableAGC = true;
    public static boolean mEnableHP = true;

    // audio codec
    public static final String mAudioCodecISAC = "ISAC/16000";
    public static final String mAudioCodecILBC = "ILBC/8000";
    public static final String mAudioCodecG722 = "G722/16000";
    /**
     * A public field that starts as the iLBC entry and can be replaced at runtime.
     */
    public static String mAudioCodec = mAudioCodecILBC;

    // stun/turn server
    public static final String mStunServerDefault = "stun:203.0.113.10:3478";
    public static final String mTurnServerDefault = "turn:203.0.113.10:3478?transport=tcp";
    /**
     * These start from the defaults above and can be replaced at runtime through these public
     * fields.
     */
    public static String mStunServer = mStunServerDefault;
    public static String mTurnServer = mTurnServerDefault;
    public static String mIceUser = "ICE_USER_PLACEHOLDER";
    public static String mIcePass = "ICE_PASSWORD_PLACEHOLDER";

    // codec hardware acceleration
    public static boolean mCodecHwAccel = false;

    // opensles flag for audio playout
    public static boolean mUseOpenSLES = false;

    // local preview placement
    public static int LOCAL_X = 74;
    public static int LOCAL_Y = 1;
    public static int LOCAL_WIDTH = 25;
    public static int LOCAL_HEIGHT = 22;

    // enable logging
    public static boolean mEnableLogging = false;

    // enable reports
    public static boolean mEnableReports = false;

    // show local camera or not
    public static boolean mEnableLocalCameraPreview = true;

    // below is common for orig and term, which are implemented by derived class
    protected SignalingCallback mCallback = null;
    /**
     * Set by setHandler or by startOrig and startTerm. SipTalk sends TALK_* codes to it only after
     * checking for null.
     */
    protected Handler mHandler = null;
    /**
     * Set only by startOrig and startTerm; until then, setCallAudioMode does nothing.
     */
    protected Context mContext = null;

    /**
     * Voice-call stream volume read when a call's audio starts, and written back when it ends.
     */
    private int mVolumeSaved = 0;

    /**
     * Guards mTalking, mUtil and mUserId. mUtil is non-null exactly while mTalking is true.
     */
    private final Object mLock = new Object();
    private boolean mTalking = false;
    private TalkUtil mUtil = null;
    private String mUserId = null;

    // static below
    private static final String TAG = "TalkApi";

    public static TalkModel getModel(String sm) {
		// valueOf throws IllegalArgumentException for any name other than the two constants, and
		// NullPointerException for null.
		return TalkModel.valueOf(sm);
    }

    public static TalkMode getMode(String sm) {
		// Same rule as getModel: only the exact constant names are accepted.
		return TalkMode.valueOf(sm);
	}
    
    public void register(SignalingCallback cb) {
        mCallback = cb;
    }

    public void setHandler(Handler h) {
        mHandler = h;
    }

    /**
     * The media session and peer are cleared only when a call is active. The audio mode is reset
     * in either case, which writes back the saved volume once a context is set.
     */
    public void endCall() {
        synchronized (mLock) {
            if (mTalking) {
                mUtil.disconnect();
                mUtil = null;
                mTalking = false;
                mUserId = null;
            }
            setCallAudioMode(false, TalkMode.MODE_VOICE);
        }
    }

    /**
     * First cuts a trailing resource after the last "/", then the domain after the last "@". For
     * example, "bob@host/phone" becomes "bob@host" and then "bob". A separator at position 0 is
     * kept.
     */
    String jid2userid(String jid) {
        String out = jid;
        int p = out.lastIndexOf("/");
        if (p > 0)
            out = out.substring(0, p);
        p = out.lastIndexOf("@");
        if (p > 0)
            out = out.substring(0, p);
        return out;
    }

    /**
     * Claims the single call slot under the lock. If a call is already active, it returns false
     * and leaves that call untouched. Otherwise it creates a fresh session for the side and mode
     * and stores the peer's bare user id.
     */
    public boolean startCall(TalkModel model, TalkMode mode, String peerId) {
        synchronized (mLock) {
            if (mTalking) {
                return false;
            } else {
                mTalking = true;
            }

            mUtil = new TalkUtil(model, mode);
            mUserId = jid2userid(peerId);

            return true;
        }
    }

    public String getPeerId() {
        synchronized (mLock) {
            // Null whenever no call is active.
            if (mTalking) {
                return mUserId;
            } else {
                return null;
            }
        }
    }

    public boolean interestedUser(String peerId) {
        synchronized (mLock) {
            if (mTalking) {
                // Compares against the stored bare id, so a peer id that still has "@domain" or
                // "/resource" does not match.
                return mUserId.equals(peerId);
            } else {
                return false;
            }
        }
    }

    /**
     * Needs startCall first, or it returns false. Unlike startTerm, this does not switch the audio
     * mode; for the calling side that happens in handle_Answer when the answer arrives.
     */
    public boolean startOrig(Context context, Handler handler,
            VideoStreamsView videoStreamsView, TalkCallback cb,
            int kbps, boolean iceBeforeOfferAnswer) {
        synchronized (mLock) {
            if (!mTalking)
                return false;

            mHandler = handler;
            mContext = context;

            mUtil.startOrig(handler, videoStreamsView, context, cb,
                    getQuality(context), kbps, iceBeforeOfferAnswer);
            return true;
        }
    }

    public boolean startTerm(Context context, Handler handler,
            VideoStreamsView videoStreamsView, TalkCallback cb,
            int kbps, String offer, boolean iceBeforeOfferAnswer) {
        synchronized (mLock) {
            if (!mTalking)
                return false;

            mHandler = handler;
            mContext = context;

            // The remote offer is set before terminating media starts. The local preview is shown,
            // and in-call audio is switched on at once, with earpiece or speaker chosen by the
            // session's voice-only flag.
            mUtil.setOffer(offer);
            mUtil.startTerm(handler, videoStreamsView, context, cb,
                    getQuality(context), kbps, iceBeforeOfferAnswer);
            mUtil.updateVideoView(true);
            setCallAudioMode(true, mUtil.isVoiceOnly() ? TalkMode.MODE_VOICE
                    : TalkMode.MODE_VIDEO);
            return true;
        }
    }

    /**
     * Drops the candidate and returns false when no call is active.
     */
    public boolean handle_IceCandidate(int sdpMLineIndex, String sdpMid,
            String sdp) {
        synchronized (mLock) {
            if (!mTalking)
                return false;
            mUtil.handleCandidate(sdpMLineIndex, sdpMid, sdp);
            return true;
        }
    }

    /**
     * Applies the remote answer, then enters in-call audio with the speaker for video and the
     * earpiece for voice only.
     */
    public boolean handle_Answer(String answer) {
        synchronized (mLock) {
            if (!mTalking)
                return false;
            mUtil.handleAnswer(answer);
            setCallAudioMode(true, mUtil.isVoiceOnly() ? TalkMode.MODE_VOICE
                    : TalkMode.MODE_VIDEO);
            return true;
        }
    }

    /**
     * pause and resume only forward to the session while a call is active.
     */
    public boolean pause() {
        synchronized (mLock) {
            if (!mTalking)
                return false;
            mUtil.pause();
            return true;
        }
    }

    public boolean resume() {
        synchronized (mLock) {
            if (!mTalking)
                return false;
            mUtil.resume();
            return true;
        }
    }

    public String getCurrentCamera() {
        synchronized (mLock) {
            return mTalking ? mUtil.currentCamera() : null;
        }
    }

    /**
     * Depends only on the device's camera count, not on whether a call is active.
     */
    @SuppressWarnings("deprecation")
    public boolean canSwitchCamera() {
        return Camera.getNumberOfCameras() >= 2;
    }

    public boolean switchCamera() {
        synchronized (mLock) {
            if (!mTalking)
                return false;
            mUtil.switchCamera();
            return true;
        }
    }

    /**
     * SipTalk passes true here once the answer arrives.
     */
    public boolean updateView(boolean vlocalVisible) {
        synchronized (mLock) {
            if (!mTalking)
                return false;
            mUtil.updateVideoView(vlocalVisible);
            return true;

        }
    }

    /**
     * Changes the system-wide microphone mute, whatever the call state.
     */
    public void muteMic(Context context, boolean mute) {
        AudioManager audioManager = (AudioManager) context
                .getSystemService(Context.AUDIO_SERVICE);
        audioManager.setMicrophoneMute(mute);
    }

    // only valid in talking
    public void setSpeakerOn(Context context, boolean on) {
        // Speaker on sets the voice-call stream to 60% of its maximum; earpiece sets it to the
        // full maximum. With a maximum of 7, that gives 4 or 7.
        if (on) {
            impl_setSpeakerOn(context, true);
            impl_setCallVolume(context, 0.6f);
        } else {
            impl_setSpeakerOn(context, false);
            impl_setCallVolume(context, 1f);
        }
    }

    // manage audio mode
    public void setCallAudioMode(boolean inCall, TalkMode mode) {
        // Does nothing until startOrig or startTerm has stored a context. Entering a call saves
        // the current volume before setSpeakerOn overwrites it, so leaving the call can restore
        // it.
        if (null == mContext)
            return;

        if (inCall) {
            impl_setIncall(mContext, true);
            mVolumeSaved = impl_getCallVolume(mContext);
            if (mode == TalkMode.MODE_VOICE)
                setSpeakerOn(mContext, false);
            else
                setSpeakerOn(mContext, true);
        } else {
            impl_setIncall(mContext, false);
            ((AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE))
                    .setStreamVolume(AudioManager.STREAM_VOICE_CALL, mVolumeSaved, 0);
        }
    }

    void impl_setSpeakerOn(Context context, boolean on) {
        AudioManager audioManager = (AudioManager) context
                .getSystemService(Context.AUDIO_SERVICE);
        if (on) {
            audioManager.setSpeakerphoneOn(true);
        } else {
            audioManager.setSpeakerphoneOn(false);
        }
    }

    void impl_setIncall(Context context, boolean on) {
        AudioManager audioManager = (AudioManager) context
                .getSystemService(Context.AUDIO_SERVICE);

        if (on) {
            // MODE_IN_COMMUNICATION is set only above API level 10; on older levels the mode is
            // left as it is. Leaving a call always sets MODE_NORMAL.
            if (Build.VERSION.SDK_INT > 10)
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        } else {
            audioManager.setMode(AudioManager.MODE_NORMAL);
        }
    }

    void impl_setCallVolume(Context context, float scale) {
        AudioManager audioManager = (AudioManager) context
                .getSystemService(Context.AUDIO_SERVICE);

        // The scale is applied to the stream's maximum and truncated toward zero. Flags of 0 mean
        // no volume UI is shown.
        audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL,
                (int) (audioManager
                        .getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL) * scale),
                0);
    }

    int impl_getCallVolume(Context context) {
        AudioManager audioManager = (AudioManager) context
                .getSystemService(Context.AUDIO_SERVICE);

        return audioManager
                .getStreamVolume(AudioManager.STREAM_VOICE_CALL);
    }

    private VideoQuality getQuality(Context context) {
        String current = getCurrentNetworkType(context);
        Log.d(TAG, "Current network is:" + current);

        VideoQuality quality = VideoQuality.NORMAL;
        // Wi-Fi and 4G map to HIGH, 3G to NORMAL and 2G to LOW. Anything else, including no active
        // network, maps to NORMAL.
        if (current.equals("WIFI") || current.equals("4G")) {
            quality = VideoQuality.HIGH;
            Log.d(TAG, "Current in WIFI, use high quality video");
        } else if (current.equals("3G")) {
            quality = VideoQuality.NORMAL;
            Log.d(TAG, "Current in 3G, use normal video quality");
        } else if (current.equals("2G")) {
            quality = VideoQuality.LOW;
            Log.d(TAG, "Current in 2G, use low video quality");
        } else {
            quality = VideoQuality.NORMAL;
            Log.d(TAG, "Unknown network, use normal video quality");
        }

        return quality;
    }

    private String getCurrentNetworkType(Context context) {
        String type = "unknown";

        // wifi
        if (type.equals("unknown")) {
            ConnectivityManager type_manager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = type_manager.getActiveNetworkInfo();

            // Returns "unknown" right away when there is no active network. Wi-Fi is checked
            // first, and the cellular type is read only when the active network is not Wi-Fi.
            if (null == info)
                return type;

            if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                type = "WIFI";
            }
        }

        // 2g, 3g, 4g
        if (type.equals("unknown")) {
            TelephonyManager phone_manager = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            // HSPA+ counts as 3G, and LTE is the only type mapped to 4G. Every type not listed
            // stays "unknown".
            switch (phone_manager.getNetworkType()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
                type = "2G";
                break;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                type = "3G";
                break;
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                type = "3G";
                break;
            case TelephonyManager.NETWORK_TYPE_LTE:
                type = "4G";
                break;
            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
            default:
                type = "unknown";
                break;
            }
        }

        return type;
    }
}
