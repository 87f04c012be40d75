// Stand-in for org.webrtc.Logging of the WebRTC Android library: the stand-in has no native trace.
package org.webrtc;

import java.util.EnumSet;

public class Logging {
    public enum TraceLevel { TRACE_ALL }

    public enum Severity { LS_SENSITIVE }

    public static void enableTracing(String path, EnumSet<TraceLevel> levels, Severity severity) {
    }
}
