/*
 * SipTalk puts SIP signaling on top of the shared call state in TalkApi. The inner SipTalkSig owns
 * a SipSua stack and logs in one account. It turns local offers and answers from the media side
 * into an INVITE or an answer on the stack, and it turns the stack's incoming offers, answers and
 * byes into Handler messages or callbacks. An outgoing call runs startCall to reserve the single
 * call slot, then startOrig with the SipTalkSig as media callback, after which onOfferCreated
 * sends the INVITE. Hangup and refuse send a bye with a cause code before endCall releases the
 * shared state.
 */
package com.gardavik.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.gardavik.talk.Log;
import com.gardavik.talk.SipSua;
import com.gardavik.view.VideoStreamsView;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SipTalk extends TalkApi {

    /**
     * Serves both as the media callback and as the stack's callback. In mAccountId and
     * mCurrentCallId, -1 means there is no registered account or no active call.
     */
    public class SipTalkSig implements TalkCallback, SipSua.SipSuaCallback {
        private static final String TAG = "SipTalk";

        public void reclaim() {
            mSipSua.reclaim();
        }

        /**
         * Any account already held is logged out first, so at most one account is registered at a
         * time. The domain is the server with port 6050 appended, so "host" gives "host:6050", and
         * it is reused later to build peer URIs. Returns false only when the stack returns -1.
         */
        public boolean login(String server, String username, String password) {
            if (mAccountId != -1) {
                mSipSua.logout(mAccountId);
                mAccountId = -1;
            }

            mSipDomain = server + ":6050";
            mAccountId = mSipSua.login(username, password, mSipDomain);
            Log.d(TAG, "login as acc id " + mAccountId);
            return mAccountId != -1;
        }

        public void logout() {
            if (mAccountId != -1) {
                mSipSua.logout(mAccountId);
                mAccountId = -1;
            }
        }

        /**
         * The peer id argument is not used: the current call id decides what is hung up. The id is
         * cleared before hangup, so a later handleBye for this call no longer matches and posts no
         * message. Does nothing when no call is active.
         */
        public void sendBye(String id, int cause) {
            if (mCurrentCallId != -1) {
                int callId = mCurrentCallId;
                mCurrentCallId = -1;
                mSipSua.hangup(callId, cause);
            }
        }

        /**
         * Marks the call as outgoing so that handleAnswer will accept an answer, then sends the
         * offer to the current peer. For example, peer "alice" with domain "h:6050" gives
         * "sip:alice@h:6050". A -1 id from invite is reported as TALK_FAILED.
         */
        @Override
        public void onOfferCreated(String offer, TalkMode mode) {
            mOriginating = true;
            mCurrentCallId = mSipSua.invite("sip:" + getPeerId() + "@" + mSipDomain,
                    offer);
            if (mCurrentCallId == -1)
                if (mHandler != null)
                    mHandler.sendEmptyMessage(TALK_FAILED);
        }

        @Override
        public void onAnswerCreated(String answer, TalkMode mode) {
            // Clearing the flag makes handleAnswer ignore answers for this call. The answer goes
            // to the call id that handleOffer stored.
            mOriginating = false;
            mSipSua.answerIncomingInvite(mCurrentCallId, answer);
        }

        @Override
        public void onIceCandidate(int sdpMLineIndex, String sdpMid,
                String sdp) {
            // do nothing
        }

        @Override
        public void onConnectionCreated() {
            if (mHandler != null)
                mHandler.sendEmptyMessage(TALK_PREPARED);
        }

        @Override
        public void onError() {
            if (mHandler != null)
                mHandler.sendEmptyMessage(TALK_FAILED);
        }

        private TalkMode modeFromSdp(String sdp) {
            // Any video media line in the SDP makes the call a video call; anything else counts as
            // voice only.
            if (sdp.contains("m=video"))
                return TalkMode.MODE_VIDEO;
            return TalkMode.MODE_VOICE;
        }

        @Override
        public void handleOffer(int callId, String peerUri, String offer) {
            // With no registered SignalingCallback, the offer is hung up with TALK_FAILED as the
            // cause. startCall returns false while another call holds the slot, so a second
            // incoming offer is refused as busy. The callback runs before mCurrentCallId is set to
            // the new call.
            if (mCallback == null) {
                mSipSua.hangup(callId, TALK_FAILED);
                return;
            }

            TalkMode mode = modeFromSdp(offer);
            String from = sipuri2uid(peerUri);
            if (startCall(TalkModel.MODEL_TERM, mode, from)) {
                mCallback.onIncomingOffer(from, offer, mode, null);
                mCurrentCallId = callId;
            } else {
                mSipSua.hangup(callId, TALK_BUSY);
            }
        }

        // The stack reports on a thread of its own, which can be before onOfferCreated, on the
        // handler's thread, has noted the new call's id: answers and byes are taken there too.
        @Override
        public void handleAnswer(int callId, String answer) {
            // When a handler exists and this is not its looper, the same call is re-posted with
            // the same arguments and this one returns. With no handler, the checks run on the
            // calling thread.
            if (mHandler != null && mHandler.getLooper() != Looper.myLooper()) {
                mHandler.post(() -> handleAnswer(callId, answer));
                return;
            }
            // Only the current call, when it was placed from this side, accepts an answer. The
            // answer is applied to the media session, TALK_ANSWERED is sent, and the view is
            // refreshed with the local preview visible.
            if (mCurrentCallId == callId && mOriginating) {
                handle_Answer(answer);
                if (mHandler != null)
                    mHandler.sendEmptyMessage(TALK_ANSWERED);
                updateView(true);
            }
        }

        @Override
        public void handleBye(int callId, int code) {
            // Uses the same thread hop as handleAnswer, so mCurrentCallId is read and cleared on
            // the handler's thread.
            if (mHandler != null && mHandler.getLooper() != Looper.myLooper()) {
                mHandler.post(() -> handleBye(callId, code));
                return;
            }
            if (mCurrentCallId == callId) {
                // The stack's code becomes the message's what value. Byes for any other call id
                // are dropped.
                if (mHandler != null)
                    mHandler.sendEmptyMessage(code);
                mCurrentCallId = -1;
            }
        }

        private String sipuri2uid(String uri) {
            // Takes the text between "sip:" and the first "@", so "<sip:bob@h:6050>" gives "bob".
            // With no "@", substring throws.
            return uri.substring(uri.indexOf("sip:") + 4, uri.indexOf("@"));
        }

        private String jid2userid(String jid) {
            // Keeps what comes before the first "@" unless that "@" is at position 0. In that
            // case, or with no "@", the input is returned unchanged.
            int p = jid.indexOf("@");
            if (p > 0)
                return jid.substring(0, p);
            return jid;
        }

        private String jid2sipuri(String jid) {
            return "sip:" + jid2userid(jid) + "@" + mSipDomain;
        }

        @Override
        public void onIncomingMessage(String from, String message) {
            // do nothing
        }

        @Override
        public void onOutgoingMessageStatus(String sipUri, String message,
                boolean success) {
            // do nothing
        }

        public int sendSMS(String to, String message) {
            // Returns the stack's result for the send unchanged.
            return mSipSua.sendSMS(jid2sipuri(to), message);
        }

        @Override
        public void onRegState(int reason) {
            // do nothing
        }

        public void showSipDetailLog(boolean enable) {
            mSipSua.showSipDetailLog(enable);
        }


        private int mAccountId = -1;
        private String mSipDomain;

        /**
         * True only while the current call was placed from this side; handleAnswer reads it.
         */
        private boolean mOriginating = false;
        /**
         * Stack id of the one active SIP call, or -1.
         */
        private int mCurrentCallId = -1;
        private SipSua mSipSua;

        public SipTalkSig() {
            mSipSua = new SipSua(this, true);
        }
    }

    // API
    public static SipTalk getInstance() {
        // Created on the first call and reused afterwards. The check is not synchronized.
        if (null == mInstance)
            mInstance = new SipTalk();

        return mInstance;
    }

    public void showSipDetailLog(boolean enable){
        if (mSip != null)
        	mSip.showSipDetailLog(enable);
    }
    
    public void login(String server, String username, String password) {
        // Rebuilds the signaling object if reclaim dropped it. The password is sent as the
        // uppercase hex of its MD5 digest, taken over the bytes in the platform default charset.
        if (mSip == null)
            mSip = new SipTalkSig();
        mSip.login(server, username, MD5Encode(password.getBytes( )));
    }


    public void logout() {
        if (mSip != null)
            mSip.logout();
    }

    public void reclaim() {
        // After this, sendBye and showSipDetailLog do nothing and sendMessage returns -1 until
        // login creates a new SipTalkSig.
        if (mSip != null) {
            mSip.reclaim();
            mSip = null;
        }
    }

    public void hangup() {
        // The bye goes out before endCall tears down the media session and resets audio.
        sendBye(getPeerId(), TALK_HANGUP);
        endCall();
    }

    public void refuse() {
        sendBye(getPeerId(), TALK_REFUSED);
        endCall();
    }

    public void sendBye(String peer_id, int cause) {
        if (mSip != null)
            mSip.sendBye(peer_id, cause);
    }

    // send message
    public int sendMessage(String to, String message) {
        return mSip != null ? mSip.sendSMS(to, message) : -1;
    }

    public boolean startOrig(Context context, Handler handler,
            VideoStreamsView videoStreamsView, int kbps, TalkMode mode,
            String peerId) {
        // Reserves the call slot first. If a call is already active, nothing starts and false is
        // returned. ICE before offer/answer is always requested here.
        if (startCall(TalkModel.MODEL_ORIG, mode, peerId)) {
            return startOrig(context, handler, videoStreamsView, mSip,
                    kbps, true);
        }
        return false;
    }

    public boolean startTerm(Context context, Handler handler,
            VideoStreamsView view, int kbps, String offer) {
        // Does not call startCall; handleOffer has already reserved the slot. The base method
        // returns false when no call holds it.
        return startTerm(context, handler, view, mSip, kbps, offer,
                true);
    }


    SipTalk() {
        mSip = new SipTalkSig();
    }

    private static SipTalk mInstance = null;
    private SipTalkSig mSip;

    /**
     * Returns an empty string if MD5 is not available.
     */
    private String MD5Encode(byte[] bytes) {
        MessageDigest md5 = null;
        byte[] md5Byte = null;
        String hexValue = "";
        try {
            md5 = MessageDigest.getInstance("MD5");
            md5.reset();
            md5.update(bytes);
            md5Byte = md5.digest();
            hexValue = HexEncode(md5Byte);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return hexValue;
    }

    /**
     * Each byte becomes two hex digits, high nibble first; for example 0x0A gives "0" and "a",
     * then "0A" after upper-casing. The masks give nibble values from 0 to 15 even for negative
     * bytes.
     */
    private String HexEncode(byte[] bytes) {
        StringBuilder hexValue = new StringBuilder(2 * bytes.length);
        for (int i = 0; i < bytes.length; i++) {
               hexValue.append(Integer.toHexString((bytes[i]& 0xF0)>>>4));
               hexValue.append(Integer.toHexString((bytes[i]& 0x0F)));
        }

        return hexValue.toString().toUpperCase();
    }
}
