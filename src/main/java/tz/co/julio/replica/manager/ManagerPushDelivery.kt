/*
 * Background worker that turns a push "hint" into a shown notification. It flattens the hint JSON
 * into a string map and passes it, with the current connection's session id and user id, to
 * ManagerPushRouting.parse. It then resolves the event through the repository, checks its
 * business_id, shows the notification and reports health. No input hint fails the job, while no
 * connection, route or event ends it as success with nothing shown.
 */
package tz.co.julio.replica.manager

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import java.io.IOException
import org.json.JSONObject

class ManagerPushDelivery(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val repository = (applicationContext as ManagerApp).repository
        return try {
            val hint = JSONObject(inputData.getString("hint") ?: return Result.failure())
            val account = repository.connection() ?: return Result.success()
            val route = ManagerPushRouting.parse(
                hint.keys().asSequence().associateWith { key -> hint.optString(key) },
                account.getString("session_id"),
                account.getJSONObject("user").getInt("id"),
            ) ?: return Result.success()
            val event = repository.resolveNotification(route.session, route.event) ?: return Result.success()
            // An event belonging to a different business than the route fails the job without a
            // retry.
            if (event.optString("business_id") != route.business) return Result.failure()
            repository.showNotification(route, event)
            repository.reportHealth(route.business, "notification_received", 0L)
            Result.success()
        } catch (error: ManagerFailure) {
            when (error.status) {
                // These statuses end the job as success so WorkManager never retries it.
                401, 403, 404 -> Result.success()
                else -> if (runAttemptCount < 3) Result.retry() else Result.failure()
            }
        } catch (_: IOException) {
            // This retries while runAttemptCount is 0, 1 or 2, so at most four runs happen before
            // failure.
            if (runAttemptCount < 3) Result.retry() else Result.failure()
        } catch (_: Exception) {
            Result.failure()
        }
    }
}
