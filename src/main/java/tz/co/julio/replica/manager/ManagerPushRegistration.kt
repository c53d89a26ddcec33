/*
 * Background worker that registers this device's Firebase messaging token for the current
 * connection's session, along with whether notifications are enabled. With no connection there is
 * nothing to register, so it reports success.
 */
package tz.co.julio.replica.manager

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.google.firebase.messaging.FirebaseMessaging
import java.util.concurrent.CancellationException
import kotlinx.coroutines.tasks.await

class ManagerPushRegistration(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val repository = (applicationContext as ManagerApp).repository
        return try {
            val account = repository.connection() ?: return Result.success()
            val session = account.getString("session_id")
            val token = FirebaseMessaging.getInstance().token.await()
            repository.registerPush(
                session,
                token,
                ManagerNotifications.enabled(applicationContext),
            )
            Result.success()
        } catch (error: CancellationException) {
            throw error
        } catch (error: ManagerFailure) {
            when (error.status) {
                // These statuses fail permanently. Other statuses and any other exception retry
                // while runAttemptCount is below 5, allowing up to six runs.
                401, 403, 422 -> Result.failure()
                else -> if (runAttemptCount < 5) Result.retry() else Result.failure()
            }
        } catch (_: Exception) {
            if (runAttemptCount < 5) Result.retry() else Result.failure()
        }
    }
}
