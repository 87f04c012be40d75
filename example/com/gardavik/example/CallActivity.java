package com.gardavik.example;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.gardavik.api.SipTalk;
import com.gardavik.api.TalkApi;
import com.gardavik.api.TalkApi.TalkMode;
import com.gardavik.view.VideoStreamsView;

import java.lang.reflect.Field;
import java.util.Calendar;

/**
 * Example: logs in with SipTalk, then calls sip.peer, or without one takes the first incoming
 * call. It prints each call event, hangs up when the far end does or sip.seconds after the call
 * starts, then logs out and reclaims. Settings are system properties: sip.server, sip.user,
 * sip.password, sip.peer, sip.video (true for a video call) and sip.seconds.
 */
public class CallActivity extends Activity implements TalkApi.SignalingCallback {
    private final SipTalk mTalk = SipTalk.getInstance();
    private final String mPeer = System.getProperty("sip.peer");
    private final int mSeconds = Integer.getInteger("sip.seconds", 10);
    private VideoStreamsView mView;

    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            System.out.println(name(msg.what) + " " + msg.what);
            if (msg.what == TalkApi.TALK_HANGUP || msg.what == TalkApi.TALK_BUSY
                    || msg.what == TalkApi.TALK_REFUSED || msg.what == TalkApi.TALK_FAILED) {
                end(false);
            }
        }
    };

    private final Runnable mHangup = new Runnable() {
        @Override
        public void run() {
            System.out.println("hanging up");
            end(true);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mView = new VideoStreamsView(this);
        mTalk.register(this);
        mTalk.showSipDetailLog(false);
        mTalk.login(System.getProperty("sip.server"), System.getProperty("sip.user"),
                System.getProperty("sip.password"));
        System.out.println("logged in as " + System.getProperty("sip.user"));
        if (mPeer == null) {
            System.out.println("waiting for a call");
            return;
        }
        // gives the registration a second before the call
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                TalkMode mode = Boolean.getBoolean("sip.video") ? TalkMode.MODE_VIDEO : TalkMode.MODE_VOICE;
                System.out.println("calling " + mPeer + " " + mode);
                if (mTalk.startOrig(CallActivity.this, mHandler, mView, 0, mode, mPeer)) {
                    started(mode);
                }
            }
        }, 1000);
    }

    // called on the SIP stack's thread
    @Override
    public void onIncomingOffer(final String peer, final String offer, final TalkMode mode,
            Calendar stamp) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                System.out.println("incoming call from " + peer + " " + mode);
                if (mTalk.startTerm(CallActivity.this, mHandler, mView, 0, offer)) {
                    started(mode);
                }
            }
        });
    }

    private void started(TalkMode mode) {
        // the view is ready once the call has started it
        if (mode == TalkMode.MODE_VIDEO) setContentView(mView);
        mHandler.postDelayed(mHangup, mSeconds * 1000L);
    }

    private void end(boolean hangup) {
        if (isFinishing()) return;
        mHandler.removeCallbacks(mHangup);
        if (hangup) {
            mTalk.hangup();
        } else {
            mTalk.endCall();
        }
        mTalk.logout();
        mTalk.reclaim();
        System.out.println("logged out");
        finish();
    }

    private static String name(int what) {
        try {
            for (Field field : TalkApi.class.getFields()) {
                if (field.getName().startsWith("TALK_") && field.getInt(null) == what) return field.getName();
            }
        } catch (IllegalAccessException e) {
            // all TALK_ fields are public
        }
        return "event";
    }
}
