/*
 * Carries call signaling for TalkApi over XMPP: offers, answers, ICE candidates, byes and video
 * toggles become ';'-separated text sent through an ISendXmpp connection tagged with type
 * "webrtc", and incoming messages of that type come back through the static handleControlMessage.
 * XmppTalk is a lazily created singleton whose inner XmppTalkSig is the TalkCallback given to the
 * call engine, so engine events become outgoing messages. An accepted incoming offer opens a queue
 * under mQueueLock, and signaling from that peer waits there until onConnectionCreated replays it.
 * Until setConnection is called, each send only logs an error.
 */
package com.gardavik.api;

import android.content.Context;
import android.os.Handler;

import com.gardavik.talk.Log;
import com.gardavik.view.VideoStreamsView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * getInstance creates the single instance on its first call, and handleControlMessage reports
 * every message as unhandled until that instance exists.
 */
public class XmppTalk extends TalkApi {
	private static XmppTalk mInstance = null;
	/**
	 * Signaling object passed as the TalkCallback to the inherited startOrig and startTerm; it
	 * owns the connection and the queue of held messages.
	 */
	private XmppTalkSig mXmpp = new XmppTalkSig();
	public static XmppTalk getInstance() {
		if (null == mInstance) {
			mInstance = new XmppTalk();
		}
		return mInstance;
	}

	public void drainMessages() {
		mXmpp.drainMessages();
	}

	public void setConnection(ISendXmpp conn) {
		mXmpp.setConnection(conn);
	}

	/**
	 * The bye goes to the current peer first, and then endCall ends the call locally.
	 */
	public void hangup() {
		mXmpp.sendBye(getPeerId(), TALK_HANGUP);
		endCall();
	}

	/**
	 * Tells the caller that the offer was denied with "offer.deny", then ends the call locally.
	 */
	public void refuse() {
		mXmpp.sendBye(getPeerId(), TALK_REFUSED);
		endCall();
	}

	public  void sendBye(String target, int code) {
		mXmpp.sendBye(target, code);
	}

	public void sendVideoControl(String peer, boolean on) {
		mXmpp.sendVideoControl(peer, on);
	}

	/**
	 * Package-private, so code outside this package has to go through getInstance.
	 */
	XmppTalk() {
	}

	// only messages whose attributes carry type "webrtc" are handled here
	public static boolean handleControlMessage(String peer, String message, long ts, String attrs) {
		if (null != mInstance) {
			try {
				// getString throws JSONException when attrs is not a JSON object or has no "type",
				// so such messages reach the catch and are reported as not handled.
				String type = new JSONObject(attrs).getString("type");
				if (null == type || !type.equals("webrtc")) {
					return false;
				}
				mInstance.mXmpp.handleControlMessage(peer, message, ts);
				return true;
			} catch (JSONException e) {
				return false;
			}
		}
		return false;
	}

	public interface ISendXmpp {
		void send(String peer, String message, Map<String, String> attrs);
	}

	public boolean startOrig(final Context ctx, Handler handler, final VideoStreamsView videoview,
			int kbps, TalkMode mode, String target) {
		// startCall reserves the call as originating, and only when it succeeds is the peer woken
		// and the engine started with mXmpp as its callback. The wakeup is tagged with type
		// "Wakeup", so handleControlMessage on a receiving side does not treat it as signaling.
		if (startCall(TalkModel.MODEL_ORIG, mode, target)) {
			mXmpp.sendWakeupMessage(target);
			return startOrig(ctx, handler, videoview, mXmpp, kbps, false);
		}
		return false;
	}
	
	public boolean startOrig(final Context ctx, Handler handler, final VideoStreamsView videoview,
			TalkMode mode, String target) {
		return startOrig(ctx, handler, videoview, 0, mode, target);
	}

	public boolean startTerm(final Context ctx, Handler handler, final VideoStreamsView videoview,
			int kbps, String offer) {
		// No startCall here, because notifyOffer already made the terminating call before it
		// reported the offer.
		return startTerm(ctx, handler, videoview,mXmpp, kbps, offer, false);
	}

	public boolean startTerm(final Context ctx, Handler handler, final VideoStreamsView videoview,
			VideoQuality quality, String offer) {
		// The quality is not used: a kbps of 0 leaves the video bandwidth to the network type.
		return startTerm(ctx, handler, videoview, 0, offer);
	}

	/**
	 * Builds and parses the text protocol, in which each message starts with its kind and
	 * ';'-separated fields follow.
	 */
	public class XmppTalkSig implements TalkCallback {
		private final static String TAG = "XMPPTALK";
		private ISendXmpp mConnection = null;
		/**
		 * The lock for mQueuedMessages, an object of its own so that no other code locks it.
		 */
		private final Object mQueueLock = new Object();
		/**
		 * null while no incoming call is waiting for its connection. notifyOffer sets it to an
		 * empty list, and drainMessages or a queued bye set it back to null. Every access holds
		 * mQueueLock.
		 */
		private List<String> mQueuedMessages = null;

		public void setConnection(ISendXmpp conn) {
			mConnection = conn;
		}

		// wake remote side
		void sendWakeupMessage(final String target) {
			if (mConnection != null) {
				Map<String, String> attrs = new HashMap<String, String>();
				attrs.put("type", "Wakeup");
				mConnection.send(target, "Wakeup", attrs);
			} else {
				Log.e(TAG, "no xmpp connection");
			}
		};

		// send xmpp message
		void sendCandidate(final String target, int label, String id, String candidate) {
			// For example, label 1 and id "video" give "candidate;1;video;" followed by the
			// candidate line, and processSignaling reads fields 1 to 3 back in that order.
			sendMessage(target, "candidate" + ";" + label + ";" + id + ";" + candidate);
			return;
		}

		// offer;voice;sdp     offer;video;sdp
		void sendOffer(final String target, String offer, TalkMode mode) {
			String attach = "offer;";
			if (mode == TalkMode.MODE_VOICE) {
				attach += "voice;";
			} else {
				attach += "video;";
			}
			sendMessage(target, attach + offer);
			return;
		}

		// answer;voice;sdp     answer;video;sdp
		void sendAnswer(final String target, String answer, TalkMode mode) {
			String attach = "answer;";
			if (mode == TalkMode.MODE_VOICE) {
				attach += "voice;";
			} else {
				attach += "video;";
			}
			sendMessage(target, attach + answer);
			return;
		}

		// 1000/1005: bye, 1002: busy, 1004: deny
		public  void sendBye(String target, int code) {
			// A null target sends nothing, and codes other than the four below send nothing
			// either.
			if (null == target) return; 
			switch (code)
			{
			case TALK_HANGUP:
			case TALK_FAILED:
				sendMessage(target, "bye");
				break;
			case TALK_REFUSED:
				sendMessage(target, "offer.deny");
				break;
			case TALK_BUSY:
				sendMessage(target, "busy");
				break;
			}
		}

		void sendOfferAck(final String target) {
			sendMessage(target, "offer.ack");
		}

		// on off
		public void sendVideoControl(String peer, boolean on) {
			// Produces "update;video;on" or "update;video;off", which processSignaling matches by
			// prefix.
			String attach = "update;";
			attach += "video;";
			if (on) {
				attach += "on";
			} else {
				attach += "off";
			}
			sendMessage(peer, attach);
		}

		/// handle message
		private void processOffer(String peer, String message, boolean offline, Calendar ts) {
			peer = jid2userid(peer);
			// For example, "offer;video;v=0;a=x" splits into "offer", "video" and "v=0;a=x".
			String[] ma = message.split(";", 3);
			// Field 2 is the SDP, with any ';' of its own. Fewer than three fields, or a mode other
			// than voice or video, drops the offer. A delayed offer is reported as missed with its
			// time and does not start a call.
			if (ma.length >= 3) {
				if (message.startsWith("offer;voice")) {
					if (offline) {
						notifyMissedOffer(peer, ma[2], TalkMode.MODE_VOICE, ts);
					} else {
						notifyOffer(peer, ma[2], TalkMode.MODE_VOICE);
					}
				} else if (message.startsWith("offer;video")) {
					if (offline) {
						notifyMissedOffer(peer, ma[2], TalkMode.MODE_VIDEO, ts);
					} else {
						notifyOffer(peer, ma[2], TalkMode.MODE_VIDEO);
					}
				}
			}
		}

		public String jid2userid(String peer) {
			// Drops the part after the last '/', then the part after the last '@', so
			// "alice@host/phone" becomes "alice". A separator at index 0 is kept, because sp must
			// be above 0.
			int sp = peer.lastIndexOf("/");
			String userid = peer;
			if (sp > 0) {
				userid = peer.substring(0, sp);
			}
			sp = userid.lastIndexOf("@");
			if (sp > 0) {
				userid = userid.substring(0, sp);
			}
			return userid;
		}

		private void processSignaling(String message) {
			// This split has no limit, so the answer case splits again with a limit of 3 to keep
			// the ';' characters inside the SDP.
			String[] ma = message.split(";");
			// Messages are told apart only by prefix, and one that matches no prefix is only
			// logged.
			if (message.startsWith("candidate;")) {
				Log.d(TAG, "remote ICE candidate: " + message);
				if (ma.length >= 4) {
					getInstance().handle_IceCandidate(Integer.parseInt(ma[1]), ma[2], ma[3]);
				}
			} else if (message.startsWith("answer;")) {
				Log.d(TAG, "remote answered with sdp: " + message);
				if (ma.length >= 3) {
					getInstance().handle_Answer(message.split(";", 3)[2]);
					mHandler.sendEmptyMessage(TALK_ANSWERED);
					getInstance().updateView(true);
				}
			} else if (message.startsWith("bye")) {
				mHandler.sendEmptyMessage(TALK_HANGUP);
			} else if (message.startsWith("busy")) {
				mHandler.sendEmptyMessage(TALK_BUSY);
			} else if (message.startsWith("offer.ack")) {
				mHandler.sendEmptyMessage(TALK_ACK);
			} else if (message.startsWith("offer.deny")) {
				mHandler.sendEmptyMessage(TALK_REFUSED);
			} else if (message.startsWith("update;video;off")) {
				mHandler.sendEmptyMessage(TALK_VIDEO_OFF);
			} else if (message.startsWith("update;video;on")) {
				mHandler.sendEmptyMessage(TALK_VIDEO_ON);
			} else {
				Log.e(TAG, "unexpected message: " + message);
			}
		}

		private void processMessage(String peer, String message, boolean offline, Calendar ts) {
			// Offers are handled even when they are delayed or come from a user who is not in the
			// current call. Any other delayed message is dropped, and any other live message
			// counts only when it comes from the peer that interestedUser accepts.
			if (message.startsWith("offer;")) {
				processOffer(peer, message, offline, ts);
			} else if (offline) {
				Log.d(TAG, "ignore delayed messages");
			} else if (getInstance().interestedUser(peer)) {
				synchronized (mQueueLock) {
					// queue signaling until the connection is created
					if (mQueuedMessages != null) {
						// drainMessages replays queued messages in arrival order. A bye posts 1000
						// at once instead, so the call can end before the connection exists, and
						// the queue goes with it: nothing of this call is replayed into the next.
						mQueuedMessages.add(message);
						if (message.startsWith("bye") && null != mHandler) {
							mHandler.sendEmptyMessage(TALK_HANGUP);
							mQueuedMessages = null;
						}
						return;
					}
				}
				// Reached when no queue is open, so the signaling takes effect at once.
				processSignaling(message);
			}
		}

		public void handleControlMessage(String peer, String message, long ts) {
			// A ts of 0 marks a live message stamped with the current time. Any other value is the
			// time of a delayed message, which is then treated as offline.
			Calendar c = Calendar.getInstance();
			boolean offline = false;
			if (ts != 0) {
				offline = true;
				c.setTimeInMillis(ts);
			}
			// The resource after the last '/' is cut here and again in jid2userid, which also
			// drops the domain, so peer ends up as the bare user id.
			int sp = peer.lastIndexOf("/");
			if (sp > 0) {
				peer = peer.substring(0, sp);
			}
			peer = jid2userid(peer);
			processMessage(peer, message, offline, c);
		}

		@Override
		public void onOfferCreated(String offer, TalkMode mode) {
			// Nothing is sent while no peer is set, and the same holds for answers and candidates
			// below.
			String target = getInstance().getPeerId();
			if (target != null) {
				sendOffer(target, offer, mode);
				Log.d(TAG, "send offer to " + target + " mode " + mode);
				Log.d(TAG, "offer=" + offer);
			}
		}

		@Override
		public void onAnswerCreated(String answer, TalkMode mode) {
			String target = getInstance().getPeerId();
			if (target != null) {
				sendAnswer(target, answer, mode);
				Log.d(TAG, "send answer to " + target + " mode " + mode);
				Log.d(TAG, "answer=" + answer);
			}
		}

		@Override
		public void onIceCandidate(int label, String id, String candidate) {
			String target = getInstance().getPeerId();
			if (target != null) {
				sendCandidate(target, label, id, candidate);
				Log.d(TAG, "send candidate to " + target);
			}
		}

		private void sendMessage(String target, String msg) {
			// Every signaling message carries type "webrtc", the only type that
			// handleControlMessage accepts when a message is received.
			if (mConnection != null) {
				Map<String, String> attrs = new HashMap<String, String>();
				attrs.put("type", "webrtc");
				mConnection.send(target, msg, attrs);
			} else {
				Log.e(TAG, "no xmpp connection");
			}
		}

		@Override
		public void onConnectionCreated() {
			mHandler.sendEmptyMessage(TALK_PREPARED);
			// Replays the signaling that arrived while the connection was being built; there is
			// something to replay only if notifyOffer opened a queue.
			drainMessages();
		}

		@Override
		public void onError() {
			mHandler.sendEmptyMessage(TALK_FAILED);
		}

		public void drainMessages() {
			// Holding mQueueLock during the replay makes processMessage wait. Once the list is
			// dropped, later signaling goes straight to processSignaling.
			synchronized (mQueueLock) {
				if (mQueuedMessages != null) {
					for (String msg : mQueuedMessages) {
						processSignaling(msg);
					}
					mQueuedMessages.clear();
					mQueuedMessages = null;
				}
			}
		}

		void notifyMissedOffer(String peer, String sdp, TalkMode mode, Calendar ts) {
			// A missed offer is only reported, together with its time; no call starts and nothing
			// is sent back.
			if (mCallback != null) {
				mCallback.onIncomingOffer(peer, sdp, mode, ts);
			}
		}

		void notifyOffer(String peer, String sdp, TalkMode mode) {
			// With no callback to present the call, the caller gets a bye at once.
			if (mCallback == null) {
				sendBye(peer, TALK_FAILED);
				return;
			}
			// The lock makes the queue exist before processMessage can check signaling from this
			// peer. If startCall fails, the caller gets "busy" and no queue is opened.
			synchronized (mQueueLock) {
				if (getInstance().startCall(TalkModel.MODEL_TERM, mode, peer)) {
					mCallback.onIncomingOffer(peer, sdp, mode, null);
					// Opened after the callback and before the ack, so signaling that the peer
					// sends in reply to the ack is queued.
					mQueuedMessages = new ArrayList<String>();
					sendOfferAck(peer);
				} else {
					sendBye(peer, TALK_BUSY);
				}
			}
		}
	}
}
