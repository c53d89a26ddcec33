package tz.co.julio.replica.manager

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.util.Log
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject

class ManagerRepository(private val app: ManagerApp, private val db: ManagerDatabase, private val vault: ManagerVault) {
    private val client: OkHttpClient = ManagerNetwork.client()
    private val base = ManagerNetwork.base("https://manager-app.example/").toString()
    val callback: String = "${base}manager/callback"

    private fun <T> exchange(request: Request, stage: ManagerNetworkStage, parse: (Response) -> T): T =
        ManagerNetwork.exchange(client, request, stage, { operation, host, problem ->
            // Describe the current network state alongside the failure, without failing if it can't be read.
            val network = runCatching {
                // If the service is missing, this throws and the log reads state=unavailable.
                val manager = app.getSystemService(ConnectivityManager::class.java)!!
                val active = manager.activeNetwork
                val capabilities = manager.getNetworkCapabilities(active)
                "active=${active != null}" +
                    " validated=${capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)}" +
                    " wifi=${capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)}" +
                    " cellular=${capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)}" +
                    " vpn=${capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)}"
            }.getOrDefault("state=unavailable")
            Log.w("ManagerNetwork", "request_failed stage=$operation host=$host problem=$problem $network")
        }, parse)

    suspend fun checkConnection(): String = withContext(Dispatchers.IO) {
        exchange(Request.Builder().url("${base}api/manager/v1/bootstrap").header("Accept", "application/json").build(), ManagerNetworkStage.API) { "Native HTTPS reached Replica (HTTP ${it.code}). No account credentials were sent." }
    }

    private val mutex = Mutex()
    @Volatile private var session: JSONObject? = null
    private var loaded = false

    private fun load() {
        if (!loaded) {
            session = vault.read("session")?.let { JSONObject(it) }
            loaded = true
        }
    }

    private fun owner(): Int {
        // Yields 0 when there is no session or the user has no id.
        return session?.optJSONObject("user")?.optInt("id") ?: 0
    }

    suspend fun connection(): JSONObject? = withContext(Dispatchers.IO) {
        mutex.withLock {
            load()
            // A copy is returned, so callers cannot alter the cached session.
            session?.let { JSONObject(it.toString()) }
        }
    }

    private fun device(): JSONObject {
        // The id is created once and kept; later calls reuse it.
        val id = vault.read("device") ?: UUID.randomUUID().toString().also { vault.write("device", it) }
        return JSONObject().put("device_id", id).put("device_name", "${Build.MANUFACTURER} ${Build.MODEL}".take(80)).put("approve", true)
    }

    private suspend fun nativeAuth(path: String, body: JSONObject): JSONObject = withContext(Dispatchers.IO) {
        mutex.withLock {
            val response = raw(path, "POST", body, null)
            // An MFA challenge is handed back without storing anything; the session stays as it
            // was until a full token set arrives.
            if (response.optBoolean("mfa_required")) return@withLock response

            val token = response.optString("access_token")
            val refresh = response.optString("refresh_token")
            val sessionId = response.optString("session_id")
            // Validation runs before any local state is cleared, so a malformed response throws
            // and leaves the previous session, records and outbox untouched.
            require(token.isNotBlank() && refresh.isNotBlank() && sessionId.isNotBlank() && response.optJSONObject("user") != null) { "Manager sign-in returned an invalid session." }

            // A new sign-in wipes notifications, records and the outbox before the new session is
            // stored, so no data from a previous account survives under the new one.
            ManagerNotifications.clear(app)
            db.records().clear()
            db.outbox().clear()
            vault.write("session", response.toString())
            session = response
            loaded = true
            vault.write("authorization", null)
            ManagerNotifications.register(app)
            response
        }
    }

    suspend fun signIn(identifier: String, password: String): JSONObject =
        nativeAuth("auth/login", withContext(Dispatchers.IO) { mutex.withLock { device() } }.put("identifier", identifier.trim()).put("password", password))

    suspend fun googleChallenge(): JSONObject = withContext(Dispatchers.IO) { mutex.withLock { raw("auth/google/challenge", "POST", device(), null) } }

}
