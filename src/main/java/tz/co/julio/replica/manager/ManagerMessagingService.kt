/*
 * Receives Firebase Cloud Messaging callbacks and hands them to ManagerNotifications: a new token
 * or deleted messages trigger register, and incoming messages pass their data map to receive.
 */
package tz.co.julio.replica.manager

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class ManagerMessagingService : FirebaseMessagingService() {
    override fun onNewToken(token: String) = ManagerNotifications.register(this)
    override fun onMessageReceived(message: RemoteMessage) = ManagerNotifications.receive(this, message.data)
    override fun onDeletedMessages() = ManagerNotifications.register(this)
}
