// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService: the service that hands pushes and new tokens to the app.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

open class FirebaseMessagingService : Service() {
    open fun onMessageReceived(message: RemoteMessage) {}
    open fun onNewToken(token: String) {}
    open fun onDeletedMessages() {}
    override fun onBind(intent: Intent?): IBinder? = null
}
