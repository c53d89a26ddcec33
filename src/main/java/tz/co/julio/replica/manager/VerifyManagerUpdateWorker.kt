package tz.co.julio.replica.manager

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

class VerifyManagerUpdateWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    /** verify is false while the download is unfinished: the work retries with its linear backoff. */
    override suspend fun doWork(): Result =
        if ((applicationContext as ManagerApp).updates.verify(inputData.getLong("download_id", -1L))) Result.success()
        else Result.retry()
}
