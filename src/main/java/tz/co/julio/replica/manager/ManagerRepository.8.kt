package tz.co.julio.replica.manager

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

// Suspending operations that queue a request for the manager and list the pending ones.
// Members used here but declared elsewhere in the class:
//   fun load()
//   private fun owner(): Int
//   private suspend fun request(path: String, method: String, body: JSONObject): JSONObject
class ManagerRepository(private val app: ManagerApp) {
    @Volatile private var session: JSONObject? = null
    private val mutex = Mutex()
    private val db = ManagerDatabase.get(app)
    private val vault = ManagerVault(app)

    // Stores the request in the outbox first; a client error marks it for attention, any other I/O failure leaves it queued.
    suspend fun durable(business: String, path: String, method: String, body: JSONObject): JSONObject = withContext(Dispatchers.IO) {
        mutex.withLock {
            load()
            val active = session ?: throw ManagerFailure(401, "Connect Manager.")
            require(path.startsWith("businesses/$business/"))
            // Uses client_id, else request_id; both blank fails.
            val id = body.optString("client_id").ifBlank { body.optString("request_id") }.also { require(it.isNotBlank()) }
            // The row is saved before the request is sent, so an interrupted call still leaves it
            // in the outbox; it is removed only after a successful response.
            db.outbox().put(ManagerPending(id, owner(), active.getString("session_id"), business, path, method, vault.encrypt(body.toString()), "pending", null, System.currentTimeMillis()))
            ManagerOutbox.schedule(app)
            try { request(path, method, body).also { db.outbox().remove(id) } } catch (error: IOException) {
                // Only a ManagerFailure below 500 is flagged and rethrown; 5xx and other I/O
                // errors fall through to the queued result.
                if (error is ManagerFailure && error.status < 500) { db.outbox().state(id, "needs_attention", error.message); throw error }
                ManagerOutbox.schedule(app)
                JSONObject().put("queued", true).put("id", id)
            }
        }
    }

    /**
     * With no session this filters on an empty session id.
     */
    suspend fun pending(): List<ManagerPending> = withContext(Dispatchers.IO) { mutex.withLock { load(); db.outbox().list(owner(), session?.optString("session_id").orEmpty()) } }
}
