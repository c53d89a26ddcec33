/*
 * Keeps the signed-in Replica Manager session and talks to the Manager HTTP API on its behalf,
 * caching results encrypted in a local database so business data can still be shown offline while
 * a lease is valid. The sign-in paths (password, Google, MFA and the browser callback exchange)
 * store a session in the vault and first clear the previous session's local data. Most
 * authenticated calls go through request, which refreshes the token near expiry or after one 401
 * and wipes the session when the server keeps refusing it. Writes are sent directly, queued in an
 * outbox for flush, or staged as uploads, drafts and health samples keyed by owner and scope. Most
 * public methods run on the IO dispatcher under one non-reentrant Mutex; private helpers such as
 * request, raw and refresh expect the caller to hold it already.
 */
package tz.co.julio.replica.manager

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.util.Base64
import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.URI
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.json.JSONArray
import org.json.JSONObject

/** The connection callback link on the configured Manager origin. */
internal val MANAGER_MOBILE_CALLBACK_URL = "${ManagerNetwork.base(BuildConfig.BASE_URL)}manager/callback"

class ManagerRepository(private val app: ManagerApp, private val db: ManagerDatabase, private val vault: ManagerVault) {
    private val client: OkHttpClient = ManagerNetwork.client()
    private val base = ManagerNetwork.base(BuildConfig.BASE_URL).toString()
    val callback = if (base.startsWith("http://", true)) "$MANAGER_MOBILE_CALLBACK_URL?debug_host=${Uri.encode(Uri.parse(base).authority.orEmpty())}" else MANAGER_MOBILE_CALLBACK_URL

    /**
     * Delegates to ManagerNetwork.exchange with this client. It supplies a callback that, when
     * called with an operation, host and problem, logs a warning with a snapshot of the active
     * network. The parse lambda turns the response into the result.
     */
    private fun <T> exchange(request: Request, stage: ManagerNetworkStage, parse: (Response) -> T): T =
        ManagerNetwork.exchange(client, request, stage, { operation, host, problem ->
            // Describe the current network state alongside the failure, without failing if it can't be read.
            val network = runCatching {
                // The non-null assertion sits inside runCatching, so a missing ConnectivityManager
                // or any read failure becomes "state=unavailable" instead of escaping from the
                // logging callback.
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

    /**
     * Sends no token. The parse lambda ignores the status, so any HTTP code that comes back,
     * including errors, is reported in the returned text.
     */
    suspend fun checkConnection(): String = withContext(Dispatchers.IO) {
        exchange(Request.Builder().url("${base}api/manager/v1/bootstrap").header("Accept", "application/json").build(), ManagerNetworkStage.API) { "Native HTTPS reached Replica (HTTP ${it.code}). No account credentials were sent." }
    }

    /**
     * Guards session, loaded and the multi-step vault and database sequences. kotlinx Mutex is not
     * reentrant, so code holding it must not call a public method here that locks it again.
     */
    private val mutex = Mutex()
    /**
     * Holds the whole auth response (tokens, session_id, user, expires_at). It is volatile so
     * draftSession can read it without the lock.
     */
    @Volatile
    private var session: JSONObject? = null
    /**
     * Distinguishes "vault not read yet" from "no session stored". After logout it stays true, so
     * a null session is not reloaded.
     */
    private var loaded = false

    /**
     * Lazy one-time read of the stored session. Callers hold the mutex, so the check-then-set
     * cannot interleave.
     */
    private fun load() {
        if (!loaded) {
            session = vault.read("session")?.let { JSONObject(it) }
            loaded = true
        }
    }

    /**
     * Returns 0 when there is no session, no user object or no id. Callers treat any value of 0 or
     * less as "not connected".
     */
    private fun owner(): Int {
        return session?.optJSONObject("user")?.optInt("id") ?: 0
    }

    /**
     * Returns a deep copy via a string round trip, so a caller that changes the result cannot
     * alter the cached session.
     */
    suspend fun connection(): JSONObject? = withContext(Dispatchers.IO) {
        mutex.withLock {
            load()
            session?.let { JSONObject(it.toString()) }
        }
    }

    /**
     * The first call creates a random UUID and persists it; later calls reuse it. The device name
     * is cut to 80 characters. Callers lock around this so two callers cannot each generate a
     * different id.
     */
    private fun device(): JSONObject {
        val id = vault.read("device") ?: UUID.randomUUID().toString().also { vault.write("device", it) }
        return JSONObject().put("device_id", id).put("device_name", "${Build.MANUFACTURER} ${Build.MODEL}".take(80)).put("approve", true)
    }

    private suspend fun nativeAuth(path: String, body: JSONObject): JSONObject = withContext(Dispatchers.IO) {
        mutex.withLock {
            val response = raw(path, "POST", body, null)
            // An MFA challenge is returned as is and nothing is stored. The caller continues with
            // verifyMfa.
            if (response.optBoolean("mfa_required")) return@withLock response

            val token = response.optString("access_token")
            val refresh = response.optString("refresh_token")
            val sessionId = response.optString("session_id")
            // The check fails with IllegalArgumentException before anything local is cleared, so
            // an invalid response leaves the previous session intact.
            require(token.isNotBlank() && refresh.isNotBlank() && sessionId.isNotBlank() && response.optJSONObject("user") != null) { "Manager sign-in returned an invalid session." }

            // Notifications, records and outbox rows are cleared before the new session is
            // written, so nothing from the previous account stays visible under the new one.
            ManagerNotifications.clear(app)
            db.records().clear()
            db.outbox().clear()
            vault.write("session", response.toString())
            session = response
            loaded = true
            // Drops any pending browser authorization, so an old callback cannot later complete
            // over this session.
            vault.write("authorization", null)
            ManagerNotifications.register(app)
            response
        }
    }

    /**
     * device() runs in its own locked block and releases the lock before nativeAuth locks again,
     * because the mutex is not reentrant. The identifier is trimmed; the password is sent
     * unchanged.
     */
    suspend fun signIn(identifier: String, password: String): JSONObject =
        nativeAuth("auth/login", withContext(Dispatchers.IO) { mutex.withLock { device() } }.put("identifier", identifier.trim()).put("password", password))

    /**
     * Returns the server's challenge unchanged and stores no session.
     */
    suspend fun googleChallenge(): JSONObject = withContext(Dispatchers.IO) { mutex.withLock { raw("auth/google/challenge", "POST", device(), null) } }

    /**
     * Sends only the challenge and ID token. The response is handled exactly like a password
     * sign-in, including the MFA branch.
     */
    suspend fun googleComplete(challenge: String, token: String) = nativeAuth("auth/google", JSONObject().put("challenge", challenge).put("id_token", token))
    /**
     * The recovery flag picks the field name, recovery_code or code. The entered value is trimmed.
     */
    suspend fun verifyMfa(challenge: String, code: String, recovery: Boolean): JSONObject = nativeAuth("auth/mfa", JSONObject().put("challenge", challenge).put(if (recovery) "recovery_code" else "code", code.trim()))

    /**
     * value is the full callback URI opened by the browser. The pending authorization read below
     * holds the expected state, its creation time and the verifier.
     */
    suspend fun complete(value: String): Unit = withContext(Dispatchers.IO) {
        mutex.withLock {
            load(); val pending = JSONObject(vault.read("authorization") ?: throw ManagerFailure(400, "Start a new connection in Manager."))
            val uri = Uri.parse(value); val state = uri.getQueryParameter("state")
            // The callback must match the pending authorization exactly: same state, only code and state, each once.
            require(ManagerSecurity.validCallback(value, callback, state, pending.optLong("created"), System.currentTimeMillis()) &&
                state == pending.optString("state") && uri.queryParameterNames == setOf("code", "state") &&
                uri.getQueryParameters("state").size == 1 && uri.getQueryParameters("code").size == 1) { "This connection response does not match Manager." }
            // The code must be exactly 64 ASCII letters or digits. Anything else fails with
            // IllegalArgumentException before any network call.
            val code = uri.getQueryParameter("code").orEmpty(); require(Regex("[A-Za-z0-9]{64}").matches(code))
            // Same create-once rule as device(), repeated inline because device() would also add
            // approve.
            val deviceId = vault.read("device") ?: UUID.randomUUID().toString().also { vault.write("device", it) }
            // Sends the stored code_verifier and the same redirect_uri as in an OAuth PKCE code
            // exchange.
            val response = raw("auth/exchange", "POST", JSONObject().put("client_id", "replica-manager-android").put("redirect_uri", callback).put("code", code).put("code_verifier", pending.getString("verifier")).put("device_id", deviceId).put("device_name", "${Build.MANUFACTURER} ${Build.MODEL}".take(80)), null)
            ManagerNotifications.clear(app); db.records().clear(); db.outbox().clear()
            // The pending authorization is removed, so a repeated callback fails at the read above
            // with "Start a new connection in Manager." (400: the session, if any, stays).
            vault.write("session", response.toString()); session = response; vault.write("authorization", null)
        }
    }

    private fun raw(path: String, method: String, body: JSONObject?, token: String?): JSONObject {
        // Body rules: GET never has a body; DELETE has one only when given; other methods send the
        // body, or "{}" when it is null.
        val request = Request.Builder().url("${base}api/manager/v1/$path").header("Accept", "application/json").apply {
            if (token != null) header("Authorization", "Bearer $token")
        }.method(method, if (method == "GET" || (method == "DELETE" && body == null)) null else (body ?: JSONObject()).toString().toRequestBody("application/json".toMediaType())).build()
        // The network stage is derived from the API path, so failures are logged under the
        // matching stage.
        return exchange(request, ManagerNetworkStage.forPath(path)) { response ->
            val text = response.body?.byteStream()?.use { input ->
                val output = ByteArrayOutputStream()
                // The body is read in chunks so the size cap is checked before each write, not
                // after the whole body has been buffered.
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                while (true) {
                    val count = input.read(buffer)
                    if (count < 0) break
                    // Responses are capped at 512 KiB.
                    if (output.size() + count > 524_288) throw IOException("Manager response is too large.")
                    output.write(buffer, 0, count)
                }
                // Decoded as UTF-8 only once the whole body has fit under the cap. A missing body
                // becomes an empty string.
                output.toString(Charsets.UTF_8.name())
            }.orEmpty()
            // A body that is not JSON, or is empty, becomes an empty object. Errors still get a
            // fallback message, and successes return {}.
            val json = runCatching { JSONObject(text) }.getOrDefault(JSONObject())
            // Choosing the message: a 404 on an auth/ path gets the deployment notice; otherwise a
            // non-blank server "message" is used. For example, 422 with message "X" gives "X", 502
            // with none gives the unavailable text, and 400 with none gives the generic text.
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

    /**
     * Not locked itself; every caller holds the mutex. With no session it fails with 401 before
     * touching the network.
     */
    private suspend fun request(path: String, method: String = "GET", body: JSONObject? = null): JSONObject {
        load(); val current = session ?: throw ManagerFailure(401, "Connect Replica Manager.")
        return try {
            // expires_at must be an ISO-8601 instant. If it falls within 30 seconds of now, the
            // token is refreshed first. For example, expiry at 10:00:00 and now 09:59:40 triggers
            // a refresh.
            val expires = Instant.parse(current.getString("expires_at")).toEpochMilli()
            if (expires < System.currentTimeMillis() + 30_000) refresh()
            try {
                // The session is read again rather than using current, because refresh may have
                // replaced it.
                raw(path, method, body, session!!.getString("access_token"))
            } catch (failure: ManagerFailure) {
                // Only a 401 earns the single refresh-and-retry; any other failure passes straight
                // through.
                if (failure.status != 401) throw failure
                refresh(); raw(path, method, body, session!!.getString("access_token"))
            }
        } catch (failure: ManagerFailure) {
            // Reached by a 401 from the retry or from refresh itself. Other failures are rethrown
            // untouched.
            if (failure.status != 401) throw failure
            // The session is no longer accepted: drop it and all locally cached data.
            ManagerNotifications.clear(app); session = null; vault.write("session", null); db.records().clear(); db.outbox().clear()
            // The 401 is rethrown after the wipe, so callers still see it and can ask the user to
            // connect again.
            throw failure
        }
    }

    /**
     * Needs a session. The whole response replaces the stored session, so user, session_id and
     * expires_at are read from it afterwards.
     */
    private fun refresh() {
        val response = raw("auth/refresh", "POST", JSONObject().put("refresh_token", session!!.getString("refresh_token")).put("device_id", vault.read("device")), null)
        vault.write("session", response.toString()); session = response
    }

    // Loads local state, fetches the remote account, clears stale local tables when the businesses
    // change, caches the fresh account, and falls back to the cached lease when the network fails.
    suspend fun bootstrap(): Pair<JSONObject, Boolean> = withContext(Dispatchers.IO) {
        mutex.withLock {
            load()
            // The employee id scopes every cached record read or written below.
            val employeeId = owner()
            // No session: the same answer as any request without one.
            if (employeeId <= 0) throw ManagerFailure(401, "Connect Replica Manager.")
            try {
                // May refresh the token, or wipe the session and throw 401, before any cached data
                // is touched.
                val account = request("bootstrap")
                val dao = db.records()
                val currentRecord = dao.read(employeeId, "account", "bootstrap")
                val currentAccount = currentRecord?.let { JSONObject(vault.decrypt(it.payload)) }
                // With no earlier cached account nothing is cleared. Adding or removing a
                // business, or changing a role or permissions, changes the sorted key list and
                // clears the business-scoped caches.
                if (currentAccount != null && businessKeys(currentAccount) != businessKeys(account)) {
                    dao.forget(employeeId, "api")
                    dao.forget(employeeId, "media")
                    dao.forget(employeeId, "draft")
                    dao.forget(employeeId, "upload")
                    dao.forget(employeeId, "upload-bytes")
                }
                // The record's timestamp is the time access was last verified. leaseValid later
                // checks it to decide how long offline fallback is allowed.
                dao.put(ManagerRecord(employeeId, "account", "bootstrap", vault.encrypt(account.toString()), System.currentTimeMillis()))
                account to false
            } catch (error: IOException) {
                // Client errors propagate, including a 401 that has already wiped the session.
                // Only network failures and 5xx fall back to the cache.
                if (error is ManagerFailure && error.status < 500) throw error
                val cached = db.records().read(employeeId, "account", "bootstrap")
                if (cached == null || !ManagerSecurity.leaseValid(cached.verified, System.currentTimeMillis()))
                    throw IOException("Connect to the internet to verify your business access.", error)
                // The true flag tells the caller the account came from the cache, not the server.
                JSONObject(vault.decrypt(cached.payload)) to true
            }
        }
    }

    // Sorted "id:role:permissions" keys of the account's businesses, used to detect access changes.
    private fun businessKeys(account: JSONObject?): List<String>? =
        account?.objects("businesses")?.map { business ->
            "${business.optString("id")}:${business.optString("role")}:${business.optJSONArray("permissions")?.toString()}"
        }?.sorted()

    /**
     * Returns false when no bootstrap row exists. Without a session, owner() is 0 and rows are
     * looked up under 0.
     */
    suspend fun cachedLease(): Boolean = withContext(Dispatchers.IO) {
        mutex.withLock {
            load()
            val row = db.records().read(owner(), "account", "bootstrap") ?: return@withContext false
            ManagerSecurity.leaseValid(row.verified, System.currentTimeMillis())
        }
    }

    suspend fun call(path: String, method: String = "GET", body: JSONObject? = null): JSONObject {
        var success = false
        // elapsedRealtime is monotonic, so wall-clock changes do not distort the measured
        // duration.
        val started = SystemClock.elapsedRealtime()
        try {
            return withContext(Dispatchers.IO) {
                mutex.withLock {
                    try {
                        val response = request(path, method, body)
                        // Set only after request returns, so the finally block reports failure for
                        // any thrown error, including cancellation.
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
            // The finally block runs on success and failure alike. Only paths starting with
            // "businesses/" followed by a 36-character lowercase hex-and-dash id and a slash are
            // recorded; a path such as "bootstrap" is not.
            val business = Regex("""^businesses/([a-f0-9-]{36})/""").find(path)?.groupValues?.get(1)
            if (business != null) app.diagnostics.api(business, success, SystemClock.elapsedRealtime() - started)
        }
    }

    /**
     * Returns the decrypted draft for the current owner, or null when none is stored.
     */
    suspend fun draft(key: String): JSONObject? = withContext(Dispatchers.IO) {
        mutex.withLock {
            load()
            db.records().read(owner(), "draft", key)?.let { JSONObject(vault.decrypt(it.payload)) }
        }
    }

    // Suspending operations that stage, store and read pending uploads for the current session.

    suspend fun stagedUploads(business: String): List<JSONObject> = withContext(Dispatchers.IO) {
        mutex.withLock {
            load()
            // All upload rows for the owner are decrypted, then filtered. Uploads from earlier
            // sessions or other businesses are hidden but not deleted.
            db.records().list(owner(), "upload")
                .map { JSONObject(vault.decrypt(it.payload)) }
                .filter {
                    it.optString("business") == business &&
                        it.optString("session") == session?.optString("session_id")
                }
        }
    }

    suspend fun stageUpload(value: JSONObject, bytes: ByteArray? = null): Unit = withContext(Dispatchers.IO) {
        mutex.withLock {
            load()
            // Metadata must carry the current session_id and an account must be signed in.
            // Otherwise IllegalArgumentException is thrown and nothing is stored.
            require(owner() > 0 && value.optString("session") == session?.optString("session_id")) {
                "Upload belongs to a different session."
            }
            val key = value.getString("key")
            // The key must be 64 lowercase hex characters and names both the metadata row and the
            // bytes row.
            require(Regex("[a-f0-9]{64}").matches(key))
            // Raw bytes are stored separately, within a per-upload and per-scope size budget.
            bytes?.let { supplied ->
                require(supplied.size <= 15728640)
                // The new size is counted twice against a 64 MiB scope total. For example, 40 MiB
                // already stored plus 2 × 15 MiB gives 70 MiB, which is rejected; 20 MiB stored
                // plus 2 × 15 MiB gives 50 MiB, which is accepted.
                require(db.records().scopeBytes(owner(),"upload-bytes")+supplied.size.toLong()*2<=67108864){"Finish or remove another saved upload in Media & storage first."}
                // Bytes are stored Base64 (NO_WRAP) and encrypted, under the same key as the
                // metadata.
                db.records().put(ManagerRecord(owner(),"upload-bytes",key,vault.encrypt(Base64.encodeToString(supplied,Base64.NO_WRAP)),System.currentTimeMillis()))
            }
            // Metadata is written after the bytes, so a failed size check leaves neither row
            // stored.
            db.records().put(
                ManagerRecord(owner(), "upload", key, vault.encrypt(value.toString()), System.currentTimeMillis())
                )
        }
    }

    /**
     * Returns null when the upload is missing or belongs to another session.
     */
    suspend fun stagedUpload(key: String): JSONObject? = withContext(Dispatchers.IO) {
        mutex.withLock {
            load(); db.records().read(owner(), "upload", key)?.let { JSONObject(vault.decrypt(it.payload)).takeIf { value -> value.optString("session") == session?.optString("session_id") } }
        }
    }

    suspend fun stagedBytes(key: String): ByteArray = withContext(Dispatchers.IO) {
        mutex.withLock {
            load()
            val meta = db.records().read(owner(), "upload", key)?.let { JSONObject(vault.decrypt(it.payload)) }
            // The staged upload must belong to the current draft session.
            require(meta?.optString("session") == session?.optString("session_id"))
            // Missing bytes raise IllegalStateException with a message the user can act on.
            val row = db.records().read(owner(), "upload-bytes", key)
                ?: error("Prepared file is unavailable. Select it again.")
            // Reverses the Base64 and encryption applied in stageUpload.
            Base64.decode(vault.decrypt(row.payload), Base64.NO_WRAP) ?: error("Prepared file is unavailable. Select it again.")
        }
    }

    /**
     * With bytesOnly the metadata row stays, so the upload is still listed by stagedUploads; only
     * its bytes are freed.
     */
    suspend fun forgetStaged(key: String, bytesOnly: Boolean = false): Unit = withContext(Dispatchers.IO) {
        mutex.withLock {
            load()
            db.records().remove(owner(), "upload-bytes", key)
            if (!bytesOnly) db.records().remove(owner(), "upload", key)
        }
    }

    suspend fun reportHealth(business: String, metric: String, duration: Long): Unit = withContext(Dispatchers.IO) {
        mutex.withLock {
            try {
                load()
                val owner = owner()
                // Without an account no sample is stored; returning from withContext also releases
                // the lock.
                if (owner <= 0) return@withContext
                // The random sample id is also the record key, so each sample is its own row.
                val id = UUID.randomUUID().toString()
                // Keep at most ten health samples: drop the last listed one before adding.
                val old = db.records().list(owner, "health")
                if (old.size >= 10) db.records().remove(owner, "health", old.last().key)
                // The duration is clamped to 0–600000 ms. For example, -5 becomes 0 and 900000
                // becomes 600000.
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
                // Cancellation is rethrown so the coroutine still cancels; any other failure is
                // ignored, as a sample is best-effort.
                throw failure
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Read without the lock, relying on the volatile field. Returns null when no session is
     * loaded.
     */
    internal fun draftSession(): String? = session?.optString("session_id")

    // Fetches the path and caches it; on failure falls back to the cached copy while the lease is valid.
    suspend fun cached(path: String): Pair<JSONObject, Boolean> = withContext(Dispatchers.IO) {
        mutex.withLock {
            load()
            val owner = owner()
            try {
                // A successful response is cached encrypted under the path, in the "api" scope of
                // the current owner.
                request(path).also {
                    db.records().put(
                        ManagerRecord(owner, "api", path, vault.encrypt(it.toString()), System.currentTimeMillis())
                    )
                }.let { it to false }
            } catch (error: IOException) {
                // Client errors are not hidden by the cache. 403 and 404 also forget this owner's
                // api and media caches before rethrowing.
                if (error is ManagerFailure && error.status < 500) {
                    if (error.status == 403 || error.status == 404) {
                        db.records().forget(owner, "api")
                        db.records().forget(owner, "media")
                    }
                    throw error
                }
                // Offline fallback needs both a cached copy of this path and a bootstrap record
                // whose lease is still valid. Otherwise the original error is rethrown.
                val proof = db.records().read(owner, "account", "bootstrap")
                val record = db.records().read(owner, "api", path) ?: throw error
                if (proof != null && ManagerSecurity.leaseValid(proof.verified, System.currentTimeMillis())) {
                    JSONObject(vault.decrypt(record.payload)) to true
                } else {
                    throw error
                }
            }
        }
    }

    /**
     * The default session id is taken when the call is made. If the session changes before the
     * lock is taken, or there is no account, the write is silently skipped.
     */
    suspend fun draft(key: String, value: JSONObject, expectedSession: String? = draftSession()) = withContext(Dispatchers.IO) {
        mutex.withLock {
            load()
            if (owner() > 0 && expectedSession != null && expectedSession == session?.optString("session_id")) {
                db.records().put(
                    ManagerRecord(owner(), "draft", key, vault.encrypt(value.toString()), System.currentTimeMillis())
                )
            }
        }
    }

    // Suspending operations that queue a request for the manager and list the pending ones.

    // Stores the request in the outbox first; a client error marks it for attention, any other I/O failure leaves it queued.
    suspend fun durable(business: String, path: String, method: String, body: JSONObject): JSONObject = withContext(Dispatchers.IO) {
        mutex.withLock {
            load()
            // No session fails with 401 before anything is queued.
            val active = session ?: throw ManagerFailure(401, "Connect Manager.")
            // The path must lie under the given business. For example, business "b1" allows
            // "businesses/b1/threads/t/messages" but not "businesses/b2/...".
            require(path.startsWith("businesses/$business/"))
            // The outbox id is client_id, or request_id when that is blank. A body with neither
            // fails before being stored.
            val id = body.optString("client_id").ifBlank { body.optString("request_id") }.also { require(it.isNotBlank()) }
            // The request is stored encrypted before it is sent, so it survives a crash or failure
            // mid-request.
            db.outbox().put(ManagerPending(id, owner(), active.getString("session_id"), business, path, method, vault.encrypt(body.toString()), "pending", null, System.currentTimeMillis()))
            ManagerOutbox.schedule(app)
            // On success the queued copy is removed and the server response is returned.
            try { request(path, method, body).also { db.outbox().remove(id) } } catch (error: IOException) {
                // A client error will not succeed on retry, so the entry is marked needs_attention
                // with the message and the error is rethrown.
                if (error is ManagerFailure && error.status < 500) { db.outbox().state(id, "needs_attention", error.message); throw error }
                ManagerOutbox.schedule(app)
                // Network or 5xx failure: the entry stays pending for flush, and the caller gets a
                // queued marker instead of a response.
                JSONObject().put("queued", true).put("id", id)
            }
        }
    }

    /**
     * Lists only entries for the current owner and session, and fills payloadJson by decrypting
     * each payload.
     */
    suspend fun pending(): List<ManagerPending> = withContext(Dispatchers.IO) { mutex.withLock { load(); db.outbox().list(owner(), session?.optString("session_id").orEmpty()).onEach { it.payloadJson = Json.parseToJsonElement(vault.decrypt(it.payload)).jsonObject } } }

    // Pending-entry operations run on the IO dispatcher under the repository mutex:
    // retrying and removing an outbox entry by its id.
    suspend fun retryPending(id: String): Unit = withContext(Dispatchers.IO) {
        // Resets the entry to pending and clears its error, so the next flush sends it again.
        mutex.withLock { db.outbox().state(id, "pending", null) }
    }

    suspend fun removePending(id: String): Unit = withContext(Dispatchers.IO) {
        mutex.withLock { db.outbox().remove(id) }
    }

    // Sends the queued pending requests and, while the app is not in the foreground, the stored
    // health records to the server, and removes what was sent.
    suspend fun flush(): Boolean = withContext(Dispatchers.IO) {
        mutex.withLock {
            load()
            // With no session there is nothing to send, and true is returned.
            val active = session ?: return@withContext true
            // Only pending entries are sent; entries in needs_attention wait for retryPending.
            for (item in db.outbox().list(owner(), active.getString("session_id")).filter { it.state == "pending" }) {
                try {
                    request(item.path, item.method, JSONObject(vault.decrypt(item.payload)))
                    db.outbox().remove(item.id)
                } catch (error: IOException) {
                    if (error is ManagerFailure && error.status < 500) {
                        // A client error marks the entry and moves on to the next one, but a 401
                        // stops, since request has already wiped the session.
                        db.outbox().state(item.id, "needs_attention", error.message)
                        if (error.status == 401) return@withContext true
                    } else return@withContext false
                }
            }
            // Health samples are sent only while the app is not in the foreground.
            if (app.isForeground) return@withContext true
            for (record in db.records().list(owner(), "health")) {
                try {
                    val body = JSONObject(vault.decrypt(record.payload))
                    // business_id is removed from the body because it is already in the path.
                    request("businesses/${body.getString("business_id")}/health/report", "POST", body.apply { remove("business_id") })
                    db.records().remove(owner(), "health", record.key)
                } catch (error: IOException) {
                    // These statuses will not change on retry, so the sample is dropped. Any other
                    // failure stops and returns false.
                    if (error is ManagerFailure && error.status in setOf(401, 403, 404, 422)) {
                        db.records().remove(owner(), "health", record.key)
                    } else return@withContext false
                }
            }
            // true means everything sendable was handled; false means a retry is needed.
            true
        }
    }

    /**
     * Pulls business activity after the stored cursor, at most ten pages of
     * fifty events, persisting the cursor after every page.
     */
    suspend fun synchronize(business: String): JSONObject {
        // The cursor and feed are kept as a draft, so they are saved only while the session stays
        // the same.
        val stored = draft("cursor:$business")
        var cursor = stored?.optLong("value") ?: 0L
        // The feed synchronised so far (its latest 100 events) is kept with the cursor, so a sync
        // that brings nothing new still answers with the whole feed.
        var feed = stored?.objects("events").orEmpty()
        // Ends up as the last page received; its events are replaced by the accumulated feed
        // before it is returned.
        var last = JSONObject()
        repeat(10) {
            last = call("businesses/$business/activity?after=$cursor")
            // A page without a cursor keeps the previous cursor.
            cursor = last.optLong("cursor", cursor)
            // Only the newest 100 events are kept. For example, 90 stored plus 50 new gives 140,
            // trimmed to the last 100.
            feed = (feed + last.objects("events")).takeLast(100)
            // Saved after every page, so a failure on a later page does not lose progress already
            // made.
            draft("cursor:$business", JSONObject().put("value", cursor).put("events", JSONArray(feed)))
            // A short page means the server has nothing more to send.
            if (last.objects("events").size < 50) return last.put("events", JSONArray(feed))
        }
        // After ten full pages the loop stops; the next call continues from the saved cursor.
        return last.put("events", JSONArray(feed))
    }

    /**
     * Returns null when the base has no host.
     */
    internal fun clientOriginHost(): String? = URI(base).host

    suspend fun multipart(path: String, body: RequestBody): JSONObject = withContext(Dispatchers.IO) {
        mutex.withLock {
            load()
            val current = session ?: throw ManagerFailure(401, "Connect Manager.")
            // Refresh the session when it expires within the next 30 seconds.
            if (Instant.parse(current.getString("expires_at")).toEpochMilli() < System.currentTimeMillis() + 30_000) {
                // The bootstrap call is made only for request's expiry check, which refreshes the
                // token; its result is discarded.
                request("bootstrap")
            }
            // Read again after a possible refresh, so the newest access token is used.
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
                if (!r.isSuccessful) {
                    // Passes a fixed text naming the status as the third argument, rather than the
                    // server message chosen in raw.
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

    /** A reply in a business conversation: a durable write under its client id (queued while offline). */
    suspend fun send(business: String, thread: String, body: String, clientId: String): JSONObject =
        durable(business, "businesses/$business/threads/$thread/messages", "POST", JSONObject().put("body", body).put("client_id", clientId))

    /** A write prepared by the local assistant, posted under a client id; a refusal comes back as a failed response. */
    suspend fun submitLocal(path: String, body: JSONObject): ManagerLocalResponse = try {
        // The body is copied via a string round trip so the caller's object is unchanged. A blank
        // client_id is replaced by a random UUID. A ManagerFailure becomes a failed response;
        // other exceptions propagate.
        ManagerLocalResponse(call(path, "POST", JSONObject(body.toString()).put("client_id", body.optString("client_id").ifBlank { UUID.randomUUID().toString() })), null)
    } catch (failure: ManagerFailure) { ManagerLocalResponse(JSONObject(), failure) }

    /** What a failed [submitLocal] response says. */
    fun describe(response: ManagerLocalResponse): String = response.failure?.message ?: "This action could not be completed."

    /** Registers the push token only while [expected] is still the active session. */
    suspend fun registerPush(expected: String, token: String, enabled: Boolean) {
        withContext(Dispatchers.IO) {
            mutex.withLock {
                load()
                if (session?.optString("session_id") == expected) {
                    // Runs only if the session matches; a mismatch skips the call silently.
                    // Request failures propagate to the caller.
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

    // Notification resolve and show calls and the logout flow run on the IO dispatcher under the mutex.

    suspend fun resolveNotification(expected: String, event: String): JSONObject? =
        withContext(Dispatchers.IO) {
            mutex.withLock {
                load()
                // Returns null rather than fetching when the push was meant for another session.
                if (session?.optString("session_id") != expected) return@withLock null
                // getJSONObject throws if the response has no "event" object.
                request("notifications/$event").getJSONObject("event")
            }
        }

    suspend fun showNotification(route: ManagerPushRoute, event: JSONObject) {
        withContext(Dispatchers.IO) {
            mutex.withLock {
                load()
                // Both the session and the recipient user must match before anything is shown.
                if (session?.optString("session_id") == route.session && owner() == route.recipient) {
                    ManagerNotifications.show(app, route, event)
                }
            }
        }
    }

    suspend fun logout() {
        withContext(Dispatchers.IO) {
            mutex.withLock {
                load()
                try {
                    // A server failure is ignored. A 401 here has already wiped the session inside
                    // request.
                    session?.let { request("sessions/${it.getString("session_id")}", "DELETE") }
                } catch (e: IOException) {
                    // the local session is cleared even when the server call fails
                }
                ManagerNotifications.clear(app)
                session = null
                // The vault is cleared entirely, after the server call, which needed the stored
                // session.
                vault.clear()
                db.records().clear()
                db.outbox().clear()
            }
        }
    }

    private suspend fun accountForImage(): JSONObject = withContext(
        Dispatchers.IO
    ) {
        mutex.withLock {
            load()
            val current = session ?: throw ManagerFailure(401, "Connect Manager.")
            // Uses request's expiry check to refresh the token; the bootstrap result is discarded.
            if (Instant.parse(current.getString("expires_at")).toEpochMilli() < System.currentTimeMillis() + 30_000) {
                request("bootstrap")
            }
            // Returns a copy, so image can use it after the lock is released.
            JSONObject(session!!.toString())
        }
    }

    /** Returns protected image bytes. Records are cached encrypted per user under a challenge key derived
     * from the URL; the cache is only written while the session that fetched the image is still current.
     */
    suspend fun image(url: String): ByteArray {
        // The account and token are obtained and the lock released before any image work begins.
        val account = accountForImage()
        val parsed = url.toHttpUrl()
        // Only same-origin https URLs without embedded credentials are fetched.
        require(
            parsed.scheme == "https" && parsed.host == clientOriginHost() &&
                parsed.port == base.toHttpUrl().port &&
                parsed.username.isEmpty() && parsed.password.isEmpty()
        )
        // The cache key is derived from the URL by ManagerSecurity.challenge, so the raw URL is
        // not used as the key.
        val key = ManagerSecurity.challenge(url)
        val id = account.getJSONObject("user").getInt("id")
        // The lock is held only for the cache read and is released before cachedLease runs,
        // because cachedLease takes the same non-reentrant mutex.
        mutex.withLock {
            db.records().read(id, "media", key)
        }?.let { cached ->
            if (!cachedLease()) throw IllegalArgumentException("Connect to verify business access.")
            return Base64.decode(vault.decrypt(cached.payload), Base64.NO_WRAP)
        }
        // The download runs outside the lock, so other repository calls are not blocked while it
        // streams.
        val bytes = exchange(
            Request.Builder().url(parsed).header(
                "Authorization",
                "Bearer ${account.getString("access_token")}"
            )
                .build(),
            ManagerNetworkStage.IMAGE
        ) { response ->
            if (!response.isSuccessful) throw ManagerFailure(response.code, "Image unavailable")
            val source = response.body ?: throw IOException("Image unavailable")
            // An unknown length is reported as -1 and passes this check; the streaming check below
            // still enforces 15 MiB.
            require(source.contentLength() <= 15 * 1_048_576L)
            source.byteStream().use { input ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                while (true) {
                    val count = input.read(buffer)
                    if (count < 0) break
                    require(output.size() + count <= 15 * 1_048_576)
                    output.write(buffer, 0, count)
                }
                output.toByteArray()
            }
        }
        mutex.withLock {
            load()
            // The image is cached only if the session that fetched it is still current after the
            // download.
            if (session?.optString("session_id") == account.getString("session_id")) {
                db.records().apply {
                    val budget = 32L * 1_048_576
                    // Once this user's media cache exceeds 32 MiB, the whole media scope is
                    // forgotten before the new image is stored. For example, 33 MiB cached means
                    // it is cleared, then this image is written.
                    if (mediaBytes(id) > budget) forget(id, "media")
                    put(
                        ManagerRecord(
                            id,
                            "media",
                            key,
                            vault.encrypt(Base64.encodeToString(bytes, Base64.NO_WRAP)),
                            System.currentTimeMillis()
                        )
                    )
                }
            }
        }
        return bytes
    }
}
