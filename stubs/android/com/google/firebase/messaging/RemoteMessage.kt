// Stand-in for Firebase Cloud Messaging's RemoteMessage: one incoming push and its data fields.
package com.google.firebase.messaging

class RemoteMessage(val data: Map<String, String>)
