package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/**
 * Stand-in for the Firebase Cloud Messaging service: a push is an intent that starts this service
 * (action com.google.firebase.MESSAGING_EVENT), its extras the message; each one is handed to
 * onMessageReceived on the main thread. There is no push server.
 */
public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Bundle extras = intent == null ? null : intent.getExtras();
        if (extras != null) {
            // Runs on the main thread here, while the Firebase SDK calls onMessageReceived on a
            // background thread.
            onMessageReceived(new RemoteMessage(extras));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
