// Server replacement for the Manager API: an in-memory HTTPS server on localhost that answers the
// app's /api/manager/v1/ requests from the state seeded by stubs/seed.json.
package tz.co.julio.replica.stub

import java.io.File
import java.security.KeyStore
import java.util.logging.Level
import java.util.logging.Logger
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer
import org.json.JSONObject

class ManagerStubServer(private val seed: File = File("stubs/seed.json")) {
    private val realtime = StubRealtime { server.port }

    /** The update service's newest release (see StubUpdates). */
    val updates = StubUpdates()
    private var state = newState()
    private var auth = StubAuth(state)
    private var workspace = StubWorkspace(state, JSONObject(seed.readText()))
    private var orders = StubOrders(state, workspace)
    private var catalog = StubCatalog(state, workspace)
    private var owner = StubOwner(state)
    private var bookings = StubBookings(state, workspace)
    private var push: StubPush = StubPush(state, workspace)
    private var assistant = StubAssistant(state, workspace)
    private var settings = StubSettings(state, workspace, JSONObject(seed.readText()))

    private fun newState() = StubState(JSONObject(seed.readText())).apply { onChange = { business, users -> realtime.changed(users, business); push.changed(business, users) } }
    private val server = MockWebServer()

    /** The self-signed certificate the server presents, valid for localhost and 127.0.0.1. */
    val certificate: HeldCertificate = HeldCertificate.Builder()
        .commonName("localhost")
        .addSubjectAlternativeName("localhost")
        .addSubjectAlternativeName("127.0.0.1")
        .build()

    /** Lifetime of newly issued access tokens (default 15 minutes). */
    var accessTtlSeconds: Long
        get() = synchronized(this) { auth.accessTtlSeconds }
        set(value) = synchronized(this) { auth.accessTtlSeconds = value }

    /** "https://localhost:<port>/"; the server must have been started. */
    val baseUrl: String get() = "https://localhost:${server.port}/"

    init {
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = respond(request)

            // Asked as each connection opens: while offline it is closed at once.
            override fun peek(): MockResponse =
                if (offline) MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START) else super.peek()
        }
    }

    fun start(port: Int = 0) = server.start(port)

    fun shutdown() = server.shutdown()

    /** While true, every connection is dropped before an answer, as with a phone that lost its network. */
    @Volatile var offline = false

    /** Forgets everything since the start and reloads the seed. */
    fun reset() = synchronized(this) {
        offline = false
        updates.latestCode = StubUpdates.RELEASE
        state = newState()
        auth = StubAuth(state)
        workspace = StubWorkspace(state, JSONObject(seed.readText()))
        orders = StubOrders(state, workspace)
        catalog = StubCatalog(state, workspace)
        owner = StubOwner(state)
        bookings = StubBookings(state, workspace)
        push = StubPush(state, workspace)
        assistant = StubAssistant(state, workspace)
        settings = StubSettings(state, workspace, JSONObject(seed.readText()))
    }

    /** The pushes queued for a device's token since they were last taken. */
    fun pushes(token: String): List<Map<String, String>> = synchronized(this) { push.take(token) }

    /** Whether a push token is registered (with notifications on), or null. */
    fun pushRegistered(token: String): Boolean? = synchronized(this) { push.registered(token) }

    /** A customer's message in a business conversation; returns its event id. */
    fun customerMessage(business: String, thread: String, text: String): Long = synchronized(this) { push.customerMessage(business, thread, text) }

    /** The metrics of the health samples the business's apps reported. */
    fun healthReports(business: String): List<String> = synchronized(this) { push.samples(business).map { it.optString("metric") } }

    /** Ends every session of the user, as a server-side sign-out everywhere would. */
    fun revokeSessions(userId: Int): Int = synchronized(this) { state.revokeSessions(userId) }

    /** Appends an event to the business's activity log and returns its id. */
    fun addActivity(business: String, kind: String, message: String): Long = synchronized(this) { state.addActivity(business, kind, message).id }

    /** The handover code last issued for the order (what its QR code carries). */
    fun handoverCode(business: String, order: String): String? = synchronized(this) { orders.code(business, order) }

    /** The current authenticator code of an MFA account. */
    fun authenticatorCode(userId: Int): String = synchronized(this) { auth.currentCode(userId) }

    /**
     * Writes the certificate into a PKCS12 trust store. When the JVM already trusts [file] (another
     * class loader's server wrote it), the certificate is added to it so both stay trusted.
     */
    fun writeTrustStore(file: File) {
        synchronized(System.getProperties()) {
            val store = KeyStore.getInstance("PKCS12")
            if (file.exists() && System.getProperty("javax.net.ssl.trustStore") == file.path) {
                file.inputStream().use { store.load(it, TRUST_STORE_PASSWORD.toCharArray()) }
            } else {
                store.load(null, null)
            }
            store.setCertificateEntry("manager-stub-${server.port}", certificate.certificate)
            file.parentFile?.mkdirs()
            file.outputStream().use { store.store(it, TRUST_STORE_PASSWORD.toCharArray()) }
        }
    }

    private fun respond(request: RecordedRequest): MockResponse {
        if (offline) return MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST)
        val segments = request.requestUrl?.pathSegments.orEmpty()
        // The socket path is matched on its key alone. The protocol and client query parameters
        // are ignored here, while Pusher refuses a protocol version it does not support.
        if (segments.size == 2 && segments[0] == "app") return realtime.upgrade(segments[1])
        if (segments.firstOrNull() == "download") return updates.answer(segments)
        if (segments.size == 6 && segments[3] == "media" && segments[5] == "file" && request.method == "GET") {
            return try { synchronized(this) { catalog.file(auth.authenticate(request.getHeader("Authorization")), segments[4]) } } catch (error: StubError) { MockResponse().setResponseCode(error.status).setBody(error.json().toString()) }
        }
        val (status, body) = try {
            200 to synchronized(this) { route(Call(request)) }
        } catch (error: StubError) {
            error.status to error.json()
        } catch (error: Exception) {
            error.printStackTrace()
            500 to JSONObject().put("message", "Manager stub failed: $error")
        }
        return MockResponse().setResponseCode(status).setHeader("Content-Type", "application/json").setBody(body.toString())
    }

    private fun route(call: Call): JSONObject = when {
        call.on("POST", "auth/login") -> auth.login(call.body())
        call.on("POST", "auth/mfa") -> auth.mfa(call.body())
        call.on("POST", "auth/google/challenge") -> auth.googleChallenge(call.body())
        call.on("POST", "auth/google") -> auth.google(call.body())
        call.on("POST", "auth/exchange") -> auth.exchange(call.body())
        call.on("POST", "auth/refresh") -> auth.refresh(call.body())
        call.on("POST", "auth/confirm") -> auth.confirm(auth.authenticate(call.authorization), call.body())
        call.on("GET", "realtime/config") -> realtime.config(auth.authenticate(call.authorization))
        call.on("POST", "realtime/auth") -> realtime.auth(auth.authenticate(call.authorization), call.body())
        call.on("GET", "bootstrap") -> state.bootstrap(auth.authenticate(call.authorization))
        call.on("GET", "sessions") -> state.sessions(auth.authenticate(call.authorization))
        call.on("DELETE", "sessions/*") -> state.revokeSession(auth.authenticate(call.authorization), call.path[1])
        call.on("POST", "businesses/*/accept") -> state.accept(auth.authenticate(call.authorization), call.path[1])
        call.on("GET", "businesses/*/activity") -> state.activity(auth.authenticate(call.authorization), call.path[1], call.query("after"))
        call.on("POST", "businesses") -> workspace.createBusiness(auth.authenticate(call.authorization), call.body())
        call.on("PATCH", "businesses/*") -> workspace.editBusiness(auth.authenticate(call.authorization), call.path[1], call.body())
        call.on("GET", "businesses/*/dashboard") -> workspace.dashboard(auth.authenticate(call.authorization), call.path[1])
        call.on("GET", "businesses/*/insights") -> workspace.insights(auth.authenticate(call.authorization), call.path[1])
        call.on("GET", "businesses/*/team") -> workspace.team(auth.authenticate(call.authorization), call.path[1])
        call.on("GET", "businesses/*/search") -> workspace.search(auth.authenticate(call.authorization), call.path[1], call.query("q"))
        call.on("GET", "businesses/*/orders/*") -> orders.order(auth.authenticate(call.authorization), call.path[1], call.path[3])
        call.on("POST", "businesses/*/orders/*/state") -> orders.move(auth.authenticate(call.authorization), call.path[1], call.path[3], call.body())
        call.on("POST", "businesses/*/orders/*/packing") -> orders.pack(auth.authenticate(call.authorization), call.path[1], call.path[3], call.body())
        call.on("POST", "businesses/*/orders/*/handover") -> orders.handover(auth.authenticate(call.authorization), call.path[1], call.path[3], call.body())
        call.on("POST", "businesses/*/orders/*/reschedule") -> orders.reschedule(auth.authenticate(call.authorization), call.path[1], call.path[3], call.body())
        call.on("GET", "businesses/*/receipt-desk") -> orders.receiptDesk(auth.authenticate(call.authorization), call.path[1])
        call.on("GET", "businesses/*/approvals") -> orders.approvals(auth.authenticate(call.authorization), call.path[1])
        call.on("POST", "businesses/*/approvals/*") -> orders.decide(auth.authenticate(call.authorization), call.path[1], call.path[3], call.body())
        call.on("POST", "businesses/*/handover/resolve") -> orders.resolve(auth.authenticate(call.authorization), call.path[1], call.body())
        call.on("POST", "businesses/*/handover/complete") -> orders.complete(auth.authenticate(call.authorization), call.path[1], call.body())
        call.on("POST", "businesses/*/products") -> catalog.saveProduct(auth.authenticate(call.authorization), call.path[1], null, call.body())
        call.on("PATCH", "businesses/*/products/*") -> catalog.saveProduct(auth.authenticate(call.authorization), call.path[1], call.path[3], call.body())
        call.on("DELETE", "businesses/*/products/*") -> catalog.deleteProduct(auth.authenticate(call.authorization), call.path[1], call.path[3], call.body())
        call.on("POST", "businesses/*/products/*/stock") -> catalog.adjustStock(auth.authenticate(call.authorization), call.path[1], call.path[3], call.body())
        call.on("GET", "businesses/*/inventory") -> catalog.inventory(auth.authenticate(call.authorization), call.path[1])
        call.on("GET", "businesses/*/media") -> catalog.library(auth.authenticate(call.authorization), call.path[1], call.query("purpose"))
        call.on("POST", "businesses/*/media/delete") -> catalog.delete(auth.authenticate(call.authorization), call.path[1], call.body().optString("media_id"))
        call.on("DELETE", "businesses/*/media/*") -> catalog.delete(auth.authenticate(call.authorization), call.path[1], call.path[3])
        call.on("POST", "media-transfers") -> catalog.start(auth.authenticate(call.authorization), call.body())
        call.on("POST", "media-transfers/*/chunks") -> catalog.chunk(auth.authenticate(call.authorization), call.path[1], call.bytes)
        call.on("POST", "media-transfers/*/complete") -> catalog.complete(auth.authenticate(call.authorization), call.path[1], call.origin)
        call.on("GET", "media/*") -> catalog.status(auth.authenticate(call.authorization), call.path[1])
        call.on("POST", "media/*/retry") -> catalog.retry(auth.authenticate(call.authorization), call.path[1])
        call.on("GET", "businesses/*/insights/detail") -> call.path[1].let { id -> owner.insightsDetail(auth.authenticate(call.authorization), id, workspace.rows(id, "orders"), call.query("days")) }
        call.on("GET", "businesses/*/security") -> owner.security(auth.authenticate(call.authorization), call.path[1])
        call.on("POST", "businesses/*/security") -> owner.saveSecurity(auth.authenticate(call.authorization), call.path[1], call.body())
        call.on("GET", "businesses/*/health") -> owner.health(auth.authenticate(call.authorization), call.path[1])
        call.on("POST", "businesses/*/team") -> owner.invite(auth.authenticate(call.authorization), call.path[1], call.body())
        call.on("DELETE", "businesses/*/team/*") -> owner.remove(auth.authenticate(call.authorization), call.path[1], call.path[3])
        call.on("GET", "businesses/*/verification") -> owner.verification(auth.authenticate(call.authorization), call.path[1])
        call.on("POST", "businesses/*/verification") -> owner.requestVerification(auth.authenticate(call.authorization), call.path[1], call.body())
        call.on("GET", "businesses/*/quotations") -> bookings.quotations(auth.authenticate(call.authorization), call.path[1])
        call.on("GET", "businesses/*/quotations/*") -> bookings.quotation(auth.authenticate(call.authorization), call.path[1], call.path[3])
        call.on("POST", "businesses/*/quotations") -> bookings.sendQuotation(auth.authenticate(call.authorization), call.path[1], call.body())
        call.on("POST", "businesses/*/quotations/*/withdraw") -> bookings.withdraw(auth.authenticate(call.authorization), call.path[1], call.path[3], call.body())
        call.on("GET", "businesses/*/payment-methods") -> bookings.paymentMethods(auth.authenticate(call.authorization), call.path[1])
        call.on("POST", "businesses/*/payment-methods") -> bookings.savePaymentMethod(auth.authenticate(call.authorization), call.path[1], call.body())
        call.on("GET", "businesses/*/calendar") -> bookings.calendar(auth.authenticate(call.authorization), call.path[1], call.query("from"))
        call.on("POST", "businesses/*/calendar/policy") -> bookings.savePolicy(auth.authenticate(call.authorization), call.path[1], call.body())
        call.on("POST", "businesses/*/calendar/closures") -> bookings.addClosure(auth.authenticate(call.authorization), call.path[1], call.body())
        call.on("DELETE", "businesses/*/calendar/closures/*") -> bookings.removeClosure(auth.authenticate(call.authorization), call.path[1], call.path[4])
        call.on("POST", "push/device") -> push.register(auth.authenticate(call.authorization), call.body())
        call.on("GET", "notifications/*") -> push.notification(auth.authenticate(call.authorization), call.path[1])
        call.on("GET", "businesses/*/threads/*") -> push.thread(auth.authenticate(call.authorization), call.path[1], call.path[3])
        call.on("POST", "businesses/*/threads/*/messages") -> push.reply(auth.authenticate(call.authorization), call.path[1], call.path[3], call.body())
        call.on("POST", "businesses/*/health/report") -> push.health(auth.authenticate(call.authorization), call.path[1], call.body())
        call.on("GET", "businesses/*/settings") -> settings.settings(auth.authenticate(call.authorization), call.path[1])
        call.on("POST", "businesses/*/settings") -> auth.authenticate(call.authorization).let { session -> settings.saveSettings(session, call.path[1], call.body()) { id -> catalog.status(session, id).getJSONObject("media") } }
        call.on("GET", "businesses/*/automations") -> settings.automations(auth.authenticate(call.authorization), call.path[1])
        call.on("POST", "businesses/*/automations") -> settings.saveAutomation(auth.authenticate(call.authorization), call.path[1], call.body())
        call.on("POST", "businesses/*/workflow-inquiries") -> assistant.inquiry(auth.authenticate(call.authorization), call.path[1], call.body())
        call.on("GET", "businesses/*/*") && workspace.lists(call.path[2]) ->
            workspace.list(auth.authenticate(call.authorization), call.path[1], call.path[2], call.query("before"), call.query("booking") == "1")
        call.on("POST", "businesses/*/*") && workspace.lists(call.path[2]) -> workspace.save(auth.authenticate(call.authorization), call.path[1], call.path[2], null, call.body())
        (call.on("POST", "businesses/*/*/*") || call.on("PATCH", "businesses/*/*/*")) && workspace.lists(call.path[2]) ->
            workspace.save(auth.authenticate(call.authorization), call.path[1], call.path[2], call.path[3], call.body())
        // Placeholder until the realtime part lands: no socket host, so the app stays on polling (drop on merge).
        else -> throw StubError(404, "Not found")
    }

    /** One request: its method, its path below /api/manager/v1/, its query, bearer header and JSON body. */
    private class Call(request: RecordedRequest) {
        private val method = request.method
        private val url = request.requestUrl
        private val segments = url?.pathSegments.orEmpty()
        val path: List<String> = if (segments.take(3) == listOf("api", "manager", "v1")) segments.drop(3) else emptyList()
        val authorization: String? = request.getHeader("Authorization")
        val bytes: Buffer = request.body.clone()
        private val text = request.body.readUtf8()
        val origin: String = url?.resolve("/")?.toString().orEmpty()

        /** True for [method] on [pattern], whose "*" segments match any one segment. */
        fun on(method: String, pattern: String): Boolean {
            val parts = pattern.split("/")
            return this.method == method && parts.size == path.size && parts.indices.all { parts[it] == "*" || parts[it] == path[it] }
        }

        fun query(name: String): String? = url?.queryParameter(name)

        fun body(): JSONObject =
            if (text.isBlank()) JSONObject()
            else runCatching { JSONObject(text) }.getOrElse { throw StubError(400, "The request body must be a JSON object.") }
    }

    companion object {
        const val TRUST_STORE_PASSWORD = "changeit"

        // MockWebServer logs every request at INFO; only its warnings are kept. The logger is held
        // here because java.util.logging forgets the level of a logger nobody references.
        private val requestLog: Logger = Logger.getLogger(MockWebServer::class.java.name).apply { level = Level.WARNING }
        val TRUST_STORE = File("target/manager-stub-truststore.p12").absoluteFile

        // A companion is per class loader, so each loader that asks gets its own started server.
        private val instance: ManagerStubServer by lazy {
            ManagerStubServer().apply {
                start()
                writeTrustStore(TRUST_STORE)
                System.setProperty("javax.net.ssl.trustStore", TRUST_STORE.path)
                System.setProperty("javax.net.ssl.trustStorePassword", TRUST_STORE_PASSWORD)
                System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
                System.setProperty("manager.base.url", baseUrl)
                // One handshake now, so the JDK's TLS classes initialise before a test host
                // (Robolectric) puts its own security provider first.
                val trust = HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate).build()
                OkHttpClient.Builder().sslSocketFactory(trust.sslSocketFactory(), trust.trustManager).build()
                    .newCall(Request.Builder().url(baseUrl).build()).execute().close()
            }
        }

        /**
         * The started server for this class loader, with the JVM set to trust it and the app's
         * manager.base.url pointing at it. Call it before the app builds its HTTP client.
         */
        fun shared(): ManagerStubServer = instance
    }
}

/** Runs the server on the port in args[0] (default 8443) until the process is stopped. */
fun main(args: Array<String>) {
    val server = ManagerStubServer()
    server.start(args.firstOrNull()?.toInt() ?: 8443)
    server.writeTrustStore(ManagerStubServer.TRUST_STORE)
    println("Manager stub server: ${server.baseUrl}")
    println("Trust store: ${ManagerStubServer.TRUST_STORE.path} (PKCS12, password ${ManagerStubServer.TRUST_STORE_PASSWORD})")
    Runtime.getRuntime().addShutdownHook(Thread { server.shutdown() })
    Thread.currentThread().join()
}
