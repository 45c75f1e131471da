// Stand-in for Firebase Cloud Messaging, Google's push service, which can't be had here. Written
// from this app's calls only: FirebaseMessaging gives each app a token and hands the pushes sent to
// that token to the app's messaging service.
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** One push: the key/value data it was sent with. */
public final class RemoteMessage {
    private final Map<String, String> data;

    public RemoteMessage(Map<String, String> data) {
        this.data = Collections.unmodifiableMap(new HashMap<>(data));
    }

    public Map<String, String> getData() {
        return data;
    }
}
