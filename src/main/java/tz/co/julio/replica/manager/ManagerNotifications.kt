/*
 * Turns push data into local notifications through WorkManager jobs. register queues a one-off
 * ManagerPushRegistration job and a 12-hourly refresh of it. receive checks an incoming data map
 * and queues a ManagerPushDelivery job that carries the map as a JSON hint. show posts the
 * notification on a channel chosen from the event's resource_kind. Every job queued here shares
 * one tag, so clear can cancel them together with the manager-outbox jobs and remove all posted
 * notifications.
 */
package tz.co.julio.replica.manager

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.OutOfQuotaPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import org.json.JSONObject
import java.util.concurrent.TimeUnit

object ManagerNotifications {
    private const val TAG = "manager-notifications"

    fun channels(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java)!!
        // Creating a channel id that already exists does not fail, so show can call this before
        // every post.
        manager.createNotificationChannels(
            listOf(
                NotificationChannel("manager-inbox", "Business messages", NotificationManager.IMPORTANCE_HIGH),
                NotificationChannel("manager-orders", "Orders and payments", NotificationManager.IMPORTANCE_DEFAULT),
                NotificationChannel("manager-activity", "Workspace activity", NotificationManager.IMPORTANCE_DEFAULT),
            ).onEach { it.lockscreenVisibility = NotificationCompat.VISIBILITY_PRIVATE },
        )
    }

    /**
     * Both checks must pass: notifications are not switched off for the app, and on Android 13
     * (TIRAMISU) and later the POST_NOTIFICATIONS runtime permission is granted; below 13 the
     * permission check is skipped.
     */
    fun enabled(context: Context): Boolean = NotificationManagerCompat.from(context).areNotificationsEnabled() &&
        (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)

    fun register(context: Context) {
        // The one-off registration waits for a network and retries after 30 s, then 60 s, 120 s
        // and so on under exponential backoff.
        val work = OneTimeWorkRequestBuilder<ManagerPushRegistration>()
            .setConstraints(connected())
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .addTag(TAG)
            .build()
        // APPEND_OR_REPLACE chains a new request after one still pending, and starts a fresh chain
        // if the earlier one failed or was cancelled.
        WorkManager.getInstance(context).enqueueUniqueWork("manager-push-register", ExistingWorkPolicy.APPEND_OR_REPLACE, work)
        val periodic = PeriodicWorkRequestBuilder<ManagerPushRegistration>(12, TimeUnit.HOURS)
            .setConstraints(connected())
            .addTag(TAG)
            .build()
        // KEEP leaves an existing refresh in place, so calling register repeatedly does not
        // restart the 12-hour schedule.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork("manager-push-refresh", ExistingPeriodicWorkPolicy.KEEP, periodic)
    }

    fun receive(context: Context, data: Map<String, String>) {
        // Only a complete set of short, known hint fields is handed to the delivery worker
        val keys = setOf("type", "application_id", "recipient", "session_id", "event_id", "business_id")
        val safe = data.filterKeys(keys::contains)
        // Extra keys are dropped by the filter, but the map is ignored unless all six keys are
        // present and no value exceeds 100 characters; a map without event_id, for example, queues
        // nothing.
        if (safe.size != keys.size || safe.values.any { it.length > 100 }) return
        val work = OneTimeWorkRequestBuilder<ManagerPushDelivery>()
            .setInputData(workDataOf("hint" to JSONObject(safe).toString()))
            .setConstraints(connected())
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .addTag(TAG)
            .apply {
                // On Android 12 and later the delivery asks to run expedited, and falls back to
                // ordinary work when the expedited quota is used up.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
            }
            .build()
        // The unique name pairs session and event, and KEEP ignores a second push for the same
        // pair while the first job is still queued or running.
        WorkManager.getInstance(context).enqueueUniqueWork("manager-hint-${safe["session_id"]}-${safe["event_id"]}", ExistingWorkPolicy.KEEP, work)
    }

    fun clear(context: Context) {
        // Cancelling by tag covers the registration, refresh and delivery jobs from this object
        // and the outbox jobs that ManagerOutbox tags manager-outbox.
        WorkManager.getInstance(context).cancelAllWorkByTag(TAG)
        WorkManager.getInstance(context).cancelAllWorkByTag("manager-outbox")
        NotificationManagerCompat.from(context).cancelAll()
    }

    fun show(context: Context, route: ManagerPushRoute, event: JSONObject) {
        // Nothing is built when enabled is false; otherwise the channels are ensured because the
        // builder below names a channel id.
        if (!enabled(context)) return
        channels(context)
        val kind = event.optString("resource_kind")
        // A missing or unknown resource_kind goes to the activity channel; receipt shares the
        // orders channel but gets the generic text below.
        val channel = when (kind) {
            "thread" -> "manager-inbox"
            "order", "receipt" -> "manager-orders"
            else -> "manager-activity"
        }
        // The view intent carries the route's link, and CLEAR_TOP with SINGLE_TOP hands it to an
        // existing ManagerActivity instead of stacking a new one.
        val intent = Intent(context, ManagerActivity::class.java)
            .setAction(Intent.ACTION_VIEW)
            .setData(Uri.parse(ManagerPushRouting.link(route.session, route.event)))
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        // Android 12 and later require a PendingIntent to state its mutability, hence
        // FLAG_IMMUTABLE.
        val pending = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        // With private visibility, a locked screen shows the public version, which has only the
        // generic "New business activity" text.
        val notification = NotificationCompat.Builder(context, channel)
            .setSmallIcon(R.drawable.ic_manager_notification)
            .setContentTitle("Replica Manager")
            .setContentText(when (kind) {
                "thread" -> "New business message"
                "order" -> "An order was updated"
                else -> "Your workspace has an update"
            })
            .setContentIntent(pending)
            .setAutoCancel(true)
            .setOnlyAlertOnce(true)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setPublicVersion(NotificationCompat.Builder(context, channel).setSmallIcon(R.drawable.ic_manager_notification).setContentTitle("Replica Manager").setContentText("New business activity").build())
            .build()
        try {
            // The tag and id 1 identify the notification, so a later event for the same session
            // and business replaces this one, and setOnlyAlertOnce stops the replacement from
            // alerting again; a SecurityException from the post is ignored.
            NotificationManagerCompat.from(context).notify("manager:${route.session}:${route.business}", 1, notification)
        } catch (_: SecurityException) { }
    }

    /**
     * Every job queued here waits for any connected network.
     */
    private fun connected() = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
}
