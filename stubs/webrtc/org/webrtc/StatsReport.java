// Stand-in for org.webrtc.StatsReport of the WebRTC Android library.
package org.webrtc;

public class StatsReport {
    public static class Value {
        public final String name;
        public final String value;

        public Value(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }

    public final Value[] values;

    /**
     * Lacks the library's id, type and timestamp.
     */
    public StatsReport(Value[] values) {
        this.values = values;
    }
}
