/*
 * Bridges Java to the native "sipsua" SIP library. The constructor stores the callback and
 * initializes the stack, and the public methods pass their calls to static native methods. Native
 * code reports events through the static onEvent, which maps event codes to SipSuaCallback calls
 * carrying TalkApi call-end codes. Because mCallback is static, a later SipSua instance replaces
 * the callback of an earlier one. Only login and login2 check that initialization succeeded.
 */
package com.gardavik.talk;

import com.gardavik.api.TalkApi;

public class SipSua {
    private static final String TAG = "SipSua";
    /**
     * Static because the native side calls the static onEvent, which has no instance; it holds the
     * callback of the most recently constructed SipSua.
     */
    private static SipSuaCallback mCallback = null;
    /**
     * Set only when the native initialize returns 0.
     */
    private boolean mInitialized = false;

    public interface SipSuaCallback {
        void onRegState(int code);
        void handleBye(int callid, int code);
        void handleAnswer(int callid, String answer);
        void handleOffer(int callid, String peer, String offer);
        void onIncomingMessage(String peer, String msg);
        void onOutgoingMessageStatus(String peer, String msg, boolean ok);
    }

    // Used to load the 'sipsua' library on application startup.
    static {
        // Runs once, when the class is initialized. If the library cannot be loaded,
        // System.loadLibrary throws UnsatisfiedLinkError and the class cannot be used.
        System.loadLibrary("sipsua");
    }

    public SipSua(SipSuaCallback callback, boolean debug) {
        mCallback = callback;
        // A nonzero result leaves login and login2 returning -1, while the other methods still
        // call the native side.
        if (initialize(debug) == 0) {
            mInitialized = true;
        } else {
            Log.e(TAG, "cannot initialize the SIP stack");
        }
    }

    public void showSipDetailLog(boolean show) {
      showDetailLog(show);
    }

    // return account id
    public int login(String user, String pass, String domain) {
        // Returns -1 without calling native code when initialization failed; logout skips this
        // same value.
        if (mInitialized) {
            return reg(user, pass, domain);
        } else {
            Log.e(TAG, "not initialized");
            return -1;
        }
    };

    public int login2(String proxy, String user, String pass, String domain) {
        if (mInitialized) {
            return reg2(proxy, user, pass, domain);
        } else {
            Log.e(TAG, "not initialized");
            return -1;
        }
    }
    
    public int options(int account,String peer)
    {
      return sendOptions(account,peer);
    }

    public void logout(int account) {
        // -1 is the failure value of login and login2, so logging out after a failed login does
        // nothing.
        if (account != -1)
            unreg(account);
    }

    public void reclaim() {
        cleanup();
    }

    public int invite(String peer, String offer) {
        return sendInvite(peer, offer);
    }

    public int sendSMS(String peer, String body) {
      Log.d(TAG,"sms:"+peer+","+body);
      return sendMessage(peer, body);
    }
    
    public int answerIncomingInvite(int account, String answer) {
        // The first argument reaches the native sendAnswer as its callid.
        return sendAnswer(account, answer);
    }

    // maps call end reasons to the native bye codes
    public int hangup(int id, int reason) {
        // For example, TalkApi.TALK_BUSY becomes SUAMAIN_BUSY, and any reason outside the four
        // listed is sent as SUAMAIN_ERROR. The native result is returned unchanged.
        int res = 0 ;
        switch (reason) {
            case TalkApi.TALK_BUSY:
                res = sendBye(id, SUAMAIN_BUSY);
            break;
            case TalkApi.TALK_FAILED:
                res = sendBye(id, SUAMAIN_ERROR);
            break;
            case TalkApi.TALK_REFUSED:
                res = sendBye(id, SUAMAIN_DENY);
            break;
            case TalkApi.TALK_HANGUP:
                res = sendBye(id, SUAMAIN_HANGUP);
            break;
            default:
                res = sendBye(id, SUAMAIN_ERROR);
            break;
        }
       return res;
    }

    // native methods
    private static native int showDetailLog(boolean show);
    private static native int initialize(boolean debug);
    private static native int reg(String user, String pass, String domain);
    private static native int reg2(String proxy, String user, String pass, String domain);
    private static native int unreg(int account_id);
    private static native int sendInvite(String target, String offer);
    private static native int sendAnswer(int callid, String answer);
    private static native int sendBye(int callid, int code);
    private static native int sendMessage(String target, String body);
    private static native int sendOptions(int account,String peer);

    private static native int cleanup();

    // Event codes passed from native code to onEvent
    private static final int SUAMAIN_INCOMING = 0;
    private static final int SUAMAIN_ANSWER = 1;
    /**
     * SUAMAIN_BUSY through SUAMAIN_HANGUP are also the codes that hangup passes to the native
     * sendBye, and onEvent maps them back to the matching TalkApi codes.
     */
    private static final int SUAMAIN_BUSY = 2;
    private static final int SUAMAIN_ERROR = 3;
    private static final int SUAMAIN_DENY = 4;
    private static final int SUAMAIN_HANGUP = 5;
    private static final int SUAMAIN_MESSAGE = 6;
    private static final int SUAMAIN_MESSAGE_OK = 7;
    private static final int SUAMAIN_MESSAGE_FAILED = 8;
    private static final int SUAMAIN_REG_STATE = 9;

    /**
     * acc_id carries the call id for answer, offer and bye events and the state code for
     * SUAMAIN_REG_STATE. For message events, msg is the peer and param the body. Unknown codes are
     * ignored, and the method returns 0 in every case.
     */
    private static int onEvent(int event, int acc_id, String msg, String param) {
      if (mCallback != null) {
        switch (event) {
          case SUAMAIN_ANSWER:
            mCallback.handleAnswer(acc_id, param);
            break;
          case SUAMAIN_REG_STATE:
            Log.d(TAG,"registration: " + acc_id);
            mCallback.onRegState(acc_id);
            break;
          case SUAMAIN_INCOMING:
            // msg carries the peer and param the offer SDP, in the order of handleOffer's
            // parameters.
            mCallback.handleOffer(acc_id, msg, param);
            break;
          case SUAMAIN_BUSY:
            mCallback.handleBye(acc_id, TalkApi.TALK_BUSY);
            break;
          case SUAMAIN_ERROR:
            mCallback.handleBye(acc_id, TalkApi.TALK_FAILED);
            break;
          case SUAMAIN_DENY:
            mCallback.handleBye(acc_id, TalkApi.TALK_REFUSED);
            break;
          case SUAMAIN_HANGUP:
            mCallback.handleBye(acc_id, TalkApi.TALK_HANGUP);
            break;
            
          case SUAMAIN_MESSAGE:
            mCallback.onIncomingMessage(msg, param);
            break;
          case SUAMAIN_MESSAGE_OK:
            mCallback.onOutgoingMessageStatus(msg, param, true);
            break;
          case SUAMAIN_MESSAGE_FAILED:
            mCallback.onOutgoingMessageStatus(msg, param, false);
            break;
        }
      } else {
        Log.e(TAG, "no callback for SIP events");
      }
      return 0;
    }
}
