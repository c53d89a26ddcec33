/*
 * Queues one run of ManagerOutboxWorker that waits for a network connection and backs off
 * exponentially from 30 seconds. APPEND_OR_REPLACE chains a new request after a pending one
 * instead of dropping it. The manager-outbox tag lets ManagerNotifications.clear cancel it.
 */
package tz.co.julio.replica.manager

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

object ManagerOutbox {
    fun schedule(context: Context) {
        val work = OneTimeWorkRequestBuilder<ManagerOutboxWorker>()
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .addTag("manager-outbox")
            .build()
        WorkManager.getInstance(context).enqueueUniqueWork("manager-outbox", ExistingWorkPolicy.APPEND_OR_REPLACE, work)
    }
}
