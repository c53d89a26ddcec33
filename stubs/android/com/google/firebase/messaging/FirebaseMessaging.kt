// Stand-in for Firebase Cloud Messaging's FirebaseMessaging: the push token is a random id made on this device.
package com.google.firebase.messaging

import android.app.Application
import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseMessaging private constructor(private val context: Context) {
    /** Made once and kept in the app's preferences, as a real token stays until it is rotated. */
    val token: Task<String>
        get() {
            val prefs = context.getSharedPreferences("firebase-messaging", Context.MODE_PRIVATE)
            val token = prefs.getString("token", null)
                ?: UUID.randomUUID().toString().also { prefs.edit().putString("token", it).apply() }
            return Tasks.forResult(token)
        }

    companion object {
        @JvmStatic
        fun getInstance(): FirebaseMessaging {
            // The real library finds the application through its own start-up provider.
            val application = Class.forName("android.app.ActivityThread")
                .getMethod("currentApplication").invoke(null) as Application
            return FirebaseMessaging(application)
        }
    }
}
