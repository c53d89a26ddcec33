package tz.co.julio.replica.manager

import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun ManagerRepository.accountForImage(): JSONObject = withContext(
    Dispatchers.IO
) {
    mutex.withLock {
        load()
        val current = session ?: throw ManagerFailure(401, "Connect Manager.")
        // Refreshes when the token expires within 30 seconds, so callers never get a nearly
        // expired token.
        if (Instant.parse(current.getString("expires_at")).toEpochMilli() < System.currentTimeMillis() + 30_000) {
            request("bootstrap")
        }
        // Returns a copy, so later session changes don't alter it.
        JSONObject(session!!.toString())
    }
}
