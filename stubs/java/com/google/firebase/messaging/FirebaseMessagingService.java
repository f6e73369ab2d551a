/*
 * Stand-in for Firebase messaging's service: on a device Google Play services delivers each pushed
 * message to onMessageReceived. Here the host hands messages in itself.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
