package tz.co.julio.replica.manager

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

internal object ManagerUpdateNotifications {
    /** Id 908018 is the one cancelDownload clears. */
    const val ID = 908018

    /** Tapping it opens the update dialog (ManagerActivity reads manager_update_open). */
    fun ready(context: Context, release: AppRelease) {
        if (!ManagerNotifications.enabled(context)) return
        context.getSystemService(NotificationManager::class.java)!!
            .createNotificationChannel(NotificationChannel("manager-updates", "App updates", NotificationManager.IMPORTANCE_DEFAULT))
        val intent = Intent(context, ManagerActivity::class.java)
            .putExtra("manager_update_open", true)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        val pending = PendingIntent.getActivity(context, ID, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val notification = NotificationCompat.Builder(context, "manager-updates")
            .setSmallIcon(R.drawable.ic_manager_notification)
            .setContentTitle("Replica Manager ${release.version} is ready")
            .setContentText("Tap to install the update")
            .setContentIntent(pending)
            .setAutoCancel(true)
            .build()
        try {
            NotificationManagerCompat.from(context).notify(ID, notification)
        } catch (_: SecurityException) { }
    }
}
