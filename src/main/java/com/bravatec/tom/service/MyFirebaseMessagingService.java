/*
 * Receives Firebase Cloud Messaging callbacks and only logs them under the tag FBTEST: the sender,
 * any data payload and any notification body, plus each refreshed token. Nothing else is stored or
 * forwarded.
 */
package com.bravatec.tom.service;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // The parent handling runs first, before any logging.
        super.onMessageReceived(remoteMessage);

        Log.d("FBTEST","收到推送 From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (!remoteMessage.getData().isEmpty()) {

            Log.d("FBTEST","收到推送 Message data payload: " + remoteMessage.getData());

        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {

            Log.d("FBTEST","收到通知 Message Notification Body: " + remoteMessage.getNotification()
                    .getBody());

        }

    }

    @Override
    public void onNewToken(String token) {

        // The token is only logged here; it is not stored or sent anywhere.
        Log.d("FBTEST","刷新Token Refreshed token: " + token);

    }

}
