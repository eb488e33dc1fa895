/*
 * Passes each new Firebase Cloud Messaging token to the push SDK as its registration ID.
 */
package jp.co.bradalio.airtown;

import com.google.firebase.messaging.FirebaseMessagingService;

import io.repro.android.Repro;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
        Repro.setPushRegistrationID(token);
    }
}
