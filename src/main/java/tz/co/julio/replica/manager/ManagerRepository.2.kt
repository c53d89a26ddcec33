package tz.co.julio.replica.manager

import android.net.Uri
import android.os.Build
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class ManagerRepository(
    private val app: ManagerApp,
    private val vault: ManagerVault,
    private val db: ManagerDatabase,
) {
    private val base = BuildConfig.BASE_URL
    val callback = if (base.startsWith("http://", true)) "$MANAGER_MOBILE_CALLBACK_URL?debug_host=${Uri.encode(Uri.parse(base).authority.orEmpty())}" else MANAGER_MOBILE_CALLBACK_URL
    private val mutex = Mutex()
    @Volatile private var session: JSONObject? = null

    suspend fun googleComplete(challenge: String, token: String) = nativeAuth("auth/google", JSONObject().put("challenge", challenge).put("id_token", token))
    suspend fun verifyMfa(challenge: String, code: String, recovery: Boolean): JSONObject = nativeAuth("auth/mfa", JSONObject().put("challenge", challenge).put(if (recovery) "recovery_code" else "code", code.trim()))

    suspend fun complete(value: String): Unit = withContext(Dispatchers.IO) {
        // The mutex serializes callbacks so only one consumes the pending authorization.
        mutex.withLock {
            load(); val pending = JSONObject(vault.read("authorization") ?: throw ManagerFailure(401, "Start a new connection in Manager."))
            val uri = Uri.parse(value); val state = uri.getQueryParameter("state")
            // The callback must match the pending authorization exactly: same state, only code and state, each once.
            require(ManagerSecurity.validCallback(value, callback, state, pending.optLong("created"), System.currentTimeMillis()) &&
                state == pending.optString("state") && uri.queryParameterNames == setOf("code", "state") &&
                uri.getQueryParameters("state").size == 1 && uri.getQueryParameters("code").size == 1) { "This connection response does not match Manager." }
            val code = uri.getQueryParameter("code").orEmpty(); require(Regex("[A-Za-z0-9]{64}").matches(code))
            // The device id is created once and reused by every later refresh.
            val deviceId = vault.read("device") ?: UUID.randomUUID().toString().also { vault.write("device", it) }
            val response = raw("auth/exchange", "POST", JSONObject().put("client_id", "replica-manager-android").put("redirect_uri", callback).put("code", code).put("code_verifier", pending.getString("verifier")).put("device_id", deviceId).put("device_name", "${Build.MANUFACTURER} ${Build.MODEL}".take(80)), null)
            // Local data is wiped before the new session is stored, so nothing cached under an
            // earlier connection survives.
            ManagerNotifications.clear(app); db.records().clear(); db.outbox().clear()
            // The pending authorization is removed, so a repeated callback fails at the read above
            // with 401.
            vault.write("session", response.toString()); session = response; vault.write("authorization", null)
        }
    }

    private fun raw(path: String, method: String, body: JSONObject?, token: String?): JSONObject {
        val request = Request.Builder().url("${base}api/manager/v1/$path").header("Accept", "application/json").apply {
            if (token != null) header("Authorization", "Bearer $token")
        }.method(method, if (method == "GET" || (method == "DELETE" && body == null)) null else (body ?: JSONObject()).toString().toRequestBody("application/json".toMediaType())).build()
        return exchange(request, ManagerNetworkStage.forPath(path)) { response ->
            val text = response.body?.byteStream()?.use { input ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(8192)
                while (true) {
                    val count = input.read(buffer)
                    if (count < 0) break
                    // Responses are capped at 512 KiB.
                    if (output.size() + count > 524_288) throw IOException("Manager response is too large.")
                    output.write(buffer, 0, count)
                }
                output.toString(Charsets.UTF_8.name())
            }.orEmpty()
            // An empty or non-JSON body becomes an empty object, so errors fall back to the
            // default messages below.
            val json = runCatching { JSONObject(text) }.getOrDefault(JSONObject())
            if (!response.isSuccessful) throw managerResponseFailure(
                response.code,
                json,
                (if (response.code == 404 && path.startsWith("auth/")) {
                    "The Manager sign-in update must be deployed on the server. Please retry after the update."
                } else {
                    json.optString("message")
                }).takeIf(String::isNotBlank)
                    ?: if (response.code >= 500) {
                        "Manager service is unavailable. Try again shortly."
                    } else {
                        "This action could not be completed."
                    },
            )
            json
        }
    }

    private suspend fun request(path: String, method: String = "GET", body: JSONObject? = null): JSONObject {
        load(); val current = session ?: throw ManagerFailure(401, "Connect Replica Manager.")
        return try {
            val expires = Instant.parse(current.getString("expires_at")).toEpochMilli()
            // This refreshes early when under 30 s remain; expiry at 12:00:20 checked at 12:00:00
            // refreshes.
            if (expires < System.currentTimeMillis() + 30_000) refresh()
            try {
                raw(path, method, body, session!!.getString("access_token"))
            } catch (failure: ManagerFailure) {
                if (failure.status != 401) throw failure
                refresh(); raw(path, method, body, session!!.getString("access_token"))
            }
        } catch (failure: ManagerFailure) {
            // This catches a 401 from refresh or from the single retry, so a token refused twice
            // ends the session.
            if (failure.status != 401) throw failure
            // The session is no longer accepted: drop it and all locally cached data.
            ManagerNotifications.clear(app); session = null; vault.write("session", null); db.records().clear(); db.outbox().clear()
            throw failure
        }
    }

    private fun refresh() {
        val response = raw("auth/refresh", "POST", JSONObject().put("refresh_token", session!!.getString("refresh_token")).put("device_id", vault.read("device")), null)
        vault.write("session", response.toString()); session = response
    }

}
