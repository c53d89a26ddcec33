package tz.co.julio.replica.manager

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

// Notification resolve and show calls and the logout flow run on the IO dispatcher under the mutex.
class ManagerRepository(
    private val app: ManagerApp,
    val db: ManagerDatabase,
    val vault: ManagerVault,
    val mutex: Mutex = Mutex(),
) {
    @Volatile
    private var session: JSONObject? = null

    suspend fun resolveNotification(expected: String, event: String): JSONObject? =
        withContext(Dispatchers.IO) {
            mutex.withLock {
                load()
                // A different or absent session yields null before any request is made.
                if (session?.optString("session_id") != expected) return@withLock null
                val body = request("notifications/$event") as JSONObject
                body.getJSONObject("event")
            }
        }

    suspend fun showNotification(route: ManagerPushRoute, event: JSONObject) {
        withContext(Dispatchers.IO) {
            mutex.withLock {
                load()
                // The event is shown only when both the session and the recipient match the route;
                // otherwise it is dropped silently.
                if (session?.optString("session_id") == route.session && owner() == route.recipient) {
                    ManagerNotifications.show(app, route, event)
                }
            }
        }
    }

    suspend fun logout() {
        withContext(Dispatchers.IO) {
            // Holding the mutex means a resolve or show call runs wholly before or after the
            // logout, never partway through the clearing.
            mutex.withLock {
                load()
                try {
                    // With no session, no server call is made.
                    session?.let { request("sessions/${it.getString("session_id")}", "DELETE") as JSONObject }
                } catch (e: IOException) {
                    // the local session is cleared even when the server call fails
                }
                ManagerNotifications.clear(app)
                session = null
                vault.clear()
                db.records().clear()
                db.outbox().clear()
            }
        }
    }
}
