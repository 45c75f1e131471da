// Stand-in for Firebase Cloud Messaging, Google's push service, which can't be had here. Written
// from this app's calls only: FirebaseMessaging gives each app a token and hands the pushes sent to
// that token to the app's messaging service.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * Base of the app's messaging service, declared in the manifest for the action
 * com.google.firebase.MESSAGING_EVENT. FirebaseMessaging creates it and calls these on the main
 * thread.
 */
public abstract class FirebaseMessagingService extends Service {
    public void onNewToken(String token) {
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    void attach(Context base) {
        attachBaseContext(base);
    }
}
