// Stand-in for Firebase Cloud Messaging's service (com.google.firebase:firebase-messaging is not served):
// an android.app.Service that FCM hands new registration tokens to.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
