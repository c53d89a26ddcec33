package tz.co.julio.replica.manager

import android.content.Context
import android.util.Base64
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

class ManagerRepository private constructor(context: Context) {
    private val app = context.applicationContext
    private val db = ManagerDatabase(app)
    private val store = app.getSharedPreferences("replica-manager", Context.MODE_PRIVATE)
    private val vault = ManagerVault(store)
    private val mutex = Mutex()
    /**
     * Volatile because draftSession() reads this without holding the mutex.
     */
    @Volatile
    private var session: JSONObject? = null

    suspend fun stagedBytes(key: String): ByteArray = withContext(Dispatchers.IO) {
        // Loading and the session check run under the same lock as every write.
        mutex.withLock {
            load()
            val meta = db.records().read(owner(), "upload", key)?.let { JSONObject(vault.decrypt(it.payload)) }
            // The staged upload must belong to the current draft session.
            require(meta?.optString("session") == session?.optString("session_id"))
            val row = db.records().read(owner(), "upload-bytes", key)
                ?: error("Prepared file is unavailable. Select it again.")
            // The decrypted payload is Base64 text of the file bytes.
            Base64.decode(vault.decrypt(row.payload), Base64.NO_WRAP) ?: error("Prepared file is unavailable. Select it again.")
        }
    }

    suspend fun forgetStaged(key: String, bytesOnly: Boolean = false): Unit = withContext(Dispatchers.IO) {
        mutex.withLock {
            load()
            db.records().remove(owner(), "upload-bytes", key)
            // With bytesOnly, the upload metadata stays and only the stored bytes go.
            if (!bytesOnly) db.records().remove(owner(), "upload", key)
        }
    }

    suspend fun reportHealth(business: String, metric: String, duration: Long): Unit = withContext(Dispatchers.IO) {
        mutex.withLock {
            try {
                load()
                val owner = owner()
                // Owners of zero or below record no sample.
                if (owner <= 0) return@withContext
                val id = UUID.randomUUID().toString()
                // Keep at most ten health samples: drop the last listed one before adding.
                val old = db.records().list(owner, "health")
                if (old.size >= 10) db.records().remove(owner, "health", old.last().key)
                // The duration is clamped to 0–600000 ms, so -5 is stored as 0 and 900000 as
                // 600000.
                val payload = JSONObject()
                    .put("sample_id", id)
                    .put("business_id", business)
                    .put("metric", metric)
                    .put("app_version", 9)
                    .put("duration_ms", duration.coerceIn(0L, 600_000L))
                db.records().put(
                    ManagerRecord(
                        owner,
                        "health",
                        id,
                        vault.encrypt(payload.toString()),
                        System.currentTimeMillis()
                    )
                )
            } catch (failure: CancellationException) {
                // Cancellation is rethrown so the caller's coroutine still stops; every other
                // failure is swallowed, so health reporting never fails the caller.
                throw failure
            } catch (_: Exception) {
            }
        }
    }

    internal fun draftSession(): String? = session?.optString("session_id")
}
