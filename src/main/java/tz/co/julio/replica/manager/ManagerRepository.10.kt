package tz.co.julio.replica.manager

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

class ManagerRepository(
    private val app: ManagerApp,
    private val db: ManagerDatabase,
    private val vault: ManagerVault
) {
    private val mutex = Mutex()
    @Volatile
    private var session: JSONObject? = null

    // Sends the queued pending requests and, while the app is not in the foreground, the stored
    // health records to the server, and removes what was sent.
    suspend fun flush(): Boolean = withContext(Dispatchers.IO) {
        // The lock stops overlapping flushes from sending one item twice.
        mutex.withLock {
            load()
            // Without a session nothing is sent, and the flush still counts as successful.
            val active = session ?: return@withContext true
            for (item in db.outbox().list(owner(), active.getString("session_id")).filter { it.state == "pending" }) {
                try {
                    request(item.path, item.method, JSONObject(vault.decrypt(item.payload)))
                    db.outbox().remove(item.id)
                } catch (error: IOException) {
                    // A client error parks the item as needs_attention and moves on; a 401 ends
                    // the flush but still returns true. Network errors and 5xx return false,
                    // leaving this and later items queued.
                    if (error is ManagerFailure && error.status < 500) {
                        db.outbox().state(item.id, "needs_attention", error.message)
                        if (error.status == 401) return@withContext true
                    } else return@withContext false
                }
            }
            if (app.isForeground) return@withContext true
            for (payload in db.records().list(owner(), "health")) {
                try {
                    val body = JSONObject(vault.decrypt(payload.payload))
                    // business_id moves from the body into the path.
                    request("businesses/${body.getString("business_id")}/health/report", "POST", body.apply { remove("business_id") })
                    db.records().remove(owner(), "health", payload.key)
                } catch (error: IOException) {
                    // These statuses drop the record instead of retrying; any other failure keeps
                    // it and returns false.
                    if (error is ManagerFailure && error.status in setOf(401, 403, 404, 422)) {
                        db.records().remove(owner(), "health", payload.key)
                    } else return@withContext false
                }
            }
            true
        }
    }
}
