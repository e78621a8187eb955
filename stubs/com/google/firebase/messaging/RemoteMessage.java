// Stand-in for Firebase Cloud Messaging (not served here): a data message and the time it was sent.
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage {

    private final Map<String, String> data;
    private final long sentTime;

    public RemoteMessage(Map<String, String> data, long sentTime) {
        this.data = data;
        this.sentTime = sentTime;
    }

    /**
     * Null data stays null in this stub, while Firebase's getData never returns null.
     */
    public Map<String, String> getData() {
        return data;
    }

    public long getSentTime() {
        return sentTime;
    }
}
