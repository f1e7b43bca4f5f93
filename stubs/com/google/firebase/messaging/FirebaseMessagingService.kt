// Stands in for Firebase Cloud Messaging's service base class (com.google.firebase:firebase-messaging, not
// served): the host hands the service each push and each new device token; here a run or a test does that.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

abstract class FirebaseMessagingService : Service() {
    open fun onMessageReceived(message: RemoteMessage) {}

    open fun onNewToken(token: String) {}

    override fun onBind(intent: Intent?): IBinder? = null
}
