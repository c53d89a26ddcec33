package tz.co.julio.replica.manager

import android.os.SystemClock
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject
import kotlin.text.Regex

class ManagerRepository(private val app: ManagerApp) {
    private val mutex = Mutex()
    private val db = ManagerDatabase.useCase()
    private val vault = ManagerVault()

    suspend fun cachedLease(): Boolean = withContext(Dispatchers.IO) {
        mutex.withLock {
            load()
            // With no bootstrap record there is no lease to check.
            val row = db.records().read(owner(), "account", "bootstrap") ?: return@withContext false
            ManagerSecurity.leaseValid(row.verified, System.currentTimeMillis())
        }
    }

    suspend fun call(path: String, method: String = "GET", body: JSONObject? = null): JSONObject? {
        var success = false
        // A monotonic clock, so the duration ignores wall-clock changes and includes time waiting
        // for the mutex.
        val started = SystemClock.elapsedRealtime()
        try {
            return withContext(Dispatchers.IO) {
                mutex.withLock {
                    try {
                        val response = request(path, method, body)
                        // Stays false if request throws or is cancelled, so diagnostics report a
                        // failure.
                        success = true
                        response
                    } catch (failure: ManagerFailure) {
                        // Forbidden or missing resources invalidate the locally cached records.
                        if (failure.status == 403 || failure.status == 404) db.records().clear()
                        throw failure
                    }
                }
            }
        } finally {
            // Diagnostics are only recorded for paths that start with "businesses/", a
            // 36-character lowercase hex-and-hyphen id, then a slash. They are recorded from
            // finally, so failures count too.
            val business = Regex("""^businesses/([a-f0-9-]{36})/""").find(path)?.groupValues?.get(1)
            if (business != null) app.diagnostics.api(business, success, SystemClock.elapsedRealtime() - started)
        }
    }

    suspend fun draft(key: String): JSONObject? = withContext(Dispatchers.IO) {
        mutex.withLock {
            load()
            db.records().read(owner(), "draft", key)?.let { JSONObject(vault.decrypt(it.payload)) }
        }
    }

}
