package tz.co.julio.replica.manager

import java.net.URI
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONObject

class ManagerRepository(
    internal val vault: ManagerVault,
    internal val base: String,
) {
    @Volatile
    internal var session: JSONObject? = null
    internal val mutex = Mutex()

    /**
     * Pulls business activity after the stored cursor, at most ten pages of
     * fifty events, persisting the cursor after every page.
     */
    suspend fun synchronize(business: String): JSONObject {
        var cursor = draft("cursor:$business")?.optLong("value") ?: 0L
        var last = JSONObject()
        // If all ten pages come back full, the tenth page is returned and later events wait for
        // the next call.
        repeat(10) {
            last = call("businesses/$business/activity?after=$cursor")
            // A page without a cursor keeps the previous one, so the next request asks from the
            // same position.
            cursor = last.optLong("cursor", cursor)
            draft("cursor:$business", JSONObject().put("value", cursor))
            // A short page means the server has nothing more to send.
            if (last.objects("events").size < 50) return last
        }
        return last
    }

    suspend fun image(url: String): ByteArray = withContext(Dispatchers.IO) {
        // This request carries no authorization header and takes no lock; a missing body yields an
        // empty array.
        exchange(
            Request.Builder().url(url).build(),
            ManagerNetworkStage.forPath(url),
        ) { r -> r.body?.bytes() ?: ByteArray(0) }
    }

    internal fun clientOriginHost(): String? = URI(base).host

    suspend fun multipart(path: String, body: RequestBody): JSONObject = withContext(Dispatchers.IO) {
        // The lock spans load, refresh and upload, so concurrent calls cannot refresh or replace
        // the session partway through another request.
        mutex.withLock {
            load()
            val current = session ?: throw ManagerFailure(401, "Connect Manager.")
            // Refresh the session when it expires within the next 30 seconds.
            if (Instant.parse(current.getString("expires_at")).toEpochMilli() < System.currentTimeMillis() + 30_000) {
                request("bootstrap")
            }
            // Reads session again rather than current, so a session replaced by the refresh is the
            // one used.
            val token = session?.getString("access_token") ?: throw ManagerFailure(401, "Connect Manager.")
            exchange(
                Request.Builder()
                    .url(base + "api/manager/v1/" + path)
                    .header("Accept", "application/json")
                    .header("Authorization", "Bearer $token")
                    .post(body)
                    .build(),
                ManagerNetworkStage.forPath(path),
            ) { r ->
                val json = runCatching { JSONObject(r.body?.string() ?: "") }.getOrDefault(JSONObject())
                // The body is parsed before the status check so a failure can carry the server's
                // error JSON; an empty or unparsable body becomes an empty object.
                if (!r.isSuccessful) {
                    throw managerResponseFailure(
                        r.code,
                        json,
                        "Upload unavailable (HTTP ${r.code}). Retry or check your business permissions.",
                    )
                }
                json
            }
        }
    }

    /** Registers the push token only while [expected] is still the active session. */
    suspend fun registerPush(expected: String, token: String, enabled: Boolean) {
        withContext(Dispatchers.IO) {
            mutex.withLock {
                load()
                // Checked under the lock after load, so a session switched meanwhile silently
                // skips registration.
                if (session?.optString("session_id") == expected) {
                    request(
                        "push/device",
                        "POST",
                        JSONObject()
                            .put("application_id", "tz.co.julio.replica.manager")
                            .put("session_id", expected)
                            .put("device_id", vault.read("device"))
                            .put("token", token)
                            .put("notifications_enabled", enabled),
                    )
                }
            }
        }
    }
}
