/*
 * Feeds hand-built WebRTC stats rounds into TalkUtil's StatsReporter for an outgoing video call
 * and checks the TALK_BANDWIDTH_WARN messages it sends. The handler captures messages without
 * running them, so each onComplete round is judged by itself.
 */
package com.gardavik.talk;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;

import android.os.Handler;
import android.os.Message;

import com.gardavik.api.TalkApi;
import com.gardavik.view.VideoStreamsView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.webrtc.StatsReport;

@RunWith(RobolectricTestRunner.class)
public class TalkUtilTest {
    /**
     * Pairs the arguments as name and value; an odd last argument is dropped.
     */
    static StatsReport report(String... namesAndValues) {
        StatsReport.Value[] values = new StatsReport.Value[namesAndValues.length / 2];
        for (int i = 0; i < values.length; i++) {
            values[i] = new StatsReport.Value(namesAndValues[2 * i], namesAndValues[2 * i + 1]);
        }
        return new StatsReport(values);
    }

    static StatsReport video(String packets, int count, int lost) {
        return report("googTrackId", "ARDAMSv0", packets, "" + count, "packetsLost", "" + lost);
    }

    static StatsReport bandwidth(int out, int in) {
        return report("googAvailableSendBandwidth", "" + out, "googAvailableReceiveBandwidth", "" + in);
    }

    @Test
    public void warnsOnTenPercentLossOrLowBandwidthBothWays() {
        List<Integer> warnings = new ArrayList<>();
        // records what the reporter sends, and runs nothing that the call posts
        Handler handler = new Handler(getMainLooper()) {
            @Override
            public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
                if (msg.what == TalkApi.TALK_BANDWIDTH_WARN) warnings.add(msg.arg1);
                return true;
            }
        };
        TalkUtil util = new TalkUtil(TalkApi.TalkModel.MODEL_ORIG, TalkApi.TalkMode.MODE_VIDEO);
        util.startOrig(handler, new VideoStreamsView(RuntimeEnvironment.getApplication()),
                RuntimeEnvironment.getApplication(), null, TalkApi.VideoQuality.NORMAL, 0, false);
        // Each round sends one warning, 1 or 0: 20 of 200 sent packets lost is exactly 10% and
        // gives 1; 19 and 99 stay under and give 0; 100 of 1000 received gives 1; bandwidths of
        // 50000 out and 30000 in give 1, while 50001 out or 0 in give 0; the round with
        // googFingerprint gives 0 despite full loss.
        StatsReport[][] rounds = {
                {video("packetsSent", 200, 20), bandwidth(0, 0)},
                {video("packetsSent", 200, 19), video("packetsReceived", 1000, 99)},
                {video("packetsReceived", 1000, 100)},
                {bandwidth(50000, 30000)},
                {bandwidth(50001, 30000)},
                {bandwidth(50000, 0)},
                {report("googFingerprint", "x", "googTrackId", "ARDAMSv0", "packetsSent", "10", "packetsLost", "10"), bandwidth(0, 0)},
        };
        for (StatsReport[] round : rounds) util.new StatsReporter().onComplete(round);
        assertEquals(List.of(1, 0, 1, 1, 0, 0, 0), warnings);
    }
}
