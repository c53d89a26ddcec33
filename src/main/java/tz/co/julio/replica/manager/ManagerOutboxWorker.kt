/*
 * Runs one flush of the app repository's outbox: success when flush returns true, and a retry when
 * it returns false. Cancellation is rethrown so WorkManager can stop the coroutine. Any other
 * exception is retried until runAttemptCount reaches 8, and after that the run fails.
 */
package tz.co.julio.replica.manager

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import java.util.concurrent.CancellationException

class ManagerOutboxWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result = try {
        val repository = (applicationContext as ManagerApp).repository
        if (repository.flush()) Result.success() else Result.retry()
    } catch (error: CancellationException) {
        throw error
    } catch (_: Exception) {
        if (runAttemptCount < 8) Result.retry() else Result.failure()
    }
}
