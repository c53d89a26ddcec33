package tz.co.julio.replica.manager

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

class ManagerRepository(
    private val db: ManagerDatabase,
    private val vault: ManagerVault,
) {
    private val mutex = Mutex()

    @Volatile private var session: JSONObject? = null

    // Fetches the path and caches it; on failure falls back to the cached copy while the lease is valid.
    suspend fun cached(path: String): Pair<JSONObject, Boolean> = withContext(Dispatchers.IO) {
        mutex.withLock {
            load()
            val owner = owner()
            try {
                request(path).also {
                    db.records().put(
                        ManagerRecord(owner, "api", path, vault.encrypt(it.toString()), System.currentTimeMillis())
                    )
                }.let { it to false }
            } catch (error: IOException) {
                // Statuses below 500 are rethrown without the cached fallback, and 403 or 404 also
                // drops this owner's cached api and media records; only 5xx or other IOExceptions
                // reach the cache.
                if (error is ManagerFailure && error.status < 500) {
                    if (error.status == 403 || error.status == 404) {
                        db.records().forget(owner, "api")
                        db.records().forget(owner, "media")
                    }
                    throw error
                }
                val proof = db.records().read(owner, "account", "bootstrap")
                val record = db.records().read(owner, "api", path) ?: throw error
                // A stale copy is served only with a bootstrap record whose lease is still valid;
                // true marks it stale.
                if (proof != null && ManagerSecurity.leaseValid(proof.verified, System.currentTimeMillis())) {
                    JSONObject(vault.decrypt(record.payload)) to true
                } else {
                    throw error
                }
            }
        }
    }

    suspend fun draft(key: String, value: JSONObject, expectedSession: String? = draftSession()) = withContext(Dispatchers.IO) {
        mutex.withLock {
            load()
            // The draft is dropped silently unless an owner is set and expectedSession, read at
            // call time before the lock, still matches the loaded session_id.
            if (owner() > 0 && expectedSession != null && expectedSession == session?.optString("session_id")) {
                db.records().put(
                    ManagerRecord(owner(), "draft", key, vault.encrypt(value.toString()), System.currentTimeMillis())
                )
            }
        }
    }
}
