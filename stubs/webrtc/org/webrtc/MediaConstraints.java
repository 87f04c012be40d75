// Stand-in for org.webrtc.MediaConstraints of the WebRTC Android library.
package org.webrtc;

import java.util.LinkedList;
import java.util.List;

public class MediaConstraints {
    /**
     * Unlike the library's pair, this one has no getKey or getValue.
     */
    public static class KeyValuePair {
        final String key;
        final String value;

        public KeyValuePair(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }

    public final List<KeyValuePair> mandatory = new LinkedList<KeyValuePair>();
    public final List<KeyValuePair> optional = new LinkedList<KeyValuePair>();

    boolean isTrue(String key) {
        for (KeyValuePair pair : mandatory) {
            if (pair.key.equals(key)) return "true".equals(pair.value);
        }
        return false;
    }
}
