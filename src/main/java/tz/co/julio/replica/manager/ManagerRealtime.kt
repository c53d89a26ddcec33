/*
 * Keeps one live WebSocket subscription to a channel named by the server and calls changed when
 * the subscription comes up or the server sends a change event. start calls connect, which reads
 * host, key and channel from the repository and opens the socket. On the connection event it
 * fetches a channel authorization and subscribes; it also answers pings. Every error, close or
 * failure goes to recover, which drops the socket and schedules a new connect after a backoff. The
 * shared generation counter is bumped by connect, recover and stop, so callbacks from replaced
 * connections ignore themselves.
 */
package tz.co.julio.replica.manager

import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

class ManagerRealtime(
    private val repository: ManagerRepository,
    private val scope: CoroutineScope,
    private val changed: () -> Unit
) {
    private val client = OkHttpClient.Builder()
        .pingInterval(20, TimeUnit.SECONDS)
        .build()
    /**
     * Holds either the running connect coroutine or the pending backoff delay, so one cancel
     * abandons whichever is current.
     */
    private var job: Job? = null
    private var socket: WebSocket? = null
    private var active = false
    var connected = false
        private set
    /**
     * Counts failed attempts in a row and sets the backoff exponent; it resets to zero only when a
     * subscription succeeds.
     */
    private var failures = 0

    // Bumped on every (re)connect or stop so stale callbacks can detect they are outdated.
    private var generation = 0

    fun start() {
        // Calling start again while active does nothing, so only one connection loop runs.
        if (active) return
        active = true
        connect()
    }

    fun stop() {
        active = false
        connected = false
        // Coroutines already queued for the old socket now hold a stale ticket and return.
        generation += 1
        job?.cancel()
        val old = socket
        socket = null
        old?.close(1000, "Background")
    }

    private fun connect() {
        generation += 1
        val ticket = generation
        job = scope.launch {
            try {
                val config = repository.call("realtime/config")
                val host = config.optString("host")
                val key = config.optString("key")
                // A missing host or key ends the attempt without calling recover, so no retry is
                // scheduled.
                if (host.isBlank() || host == "null" || key.isBlank()) return@launch
                // The IllegalArgumentException from require is caught below and leads to a retry,
                // like any other error.
                require(config.optBoolean("tls", true)) { "Secure realtime required" }
                val url = HttpUrl.Builder().scheme("https").host(host).port(config.optInt("port", 443))
                    .addPathSegment("app").addPathSegment(key)
                    .addQueryParameter("protocol", "7")
                    .addQueryParameter("client", "replica-manager-android")
                    .addQueryParameter("version", "1").build()
                // The config call suspends, and stop or a newer connect may run meanwhile, so the
                // socket opens only if this ticket is still current.
                if (!active || ticket != generation) return@launch
                socket = client.newWebSocket(Request.Builder().url(url).build(), object : WebSocketListener() {
                    override fun onMessage(ws: WebSocket, text: String) {
                        scope.launch {
                            // Messages from a socket that recover or stop has already replaced are
                            // dropped.
                            if (!active || ticket != generation || socket != ws) return@launch
                            runCatching {
                                val message = JSONObject(text)
                                when (message.optString("event")) {
                                    "pusher:connection_established" -> {
                                        val socketId = JSONObject(message.getString("data")).getString("socket_id")
                                        val auth = repository.call(
                                            "realtime/auth",
                                            "POST",
                                            JSONObject().put("socket_id", socketId).put("channel_name", config.getString("channel"))
                                        )
                                        // The auth call suspends, so the same staleness check is
                                        // repeated before subscribing.
                                        if (!active || ticket != generation || socket != ws) return@runCatching
                                        ws.send(JSONObject().put("event", "pusher:subscribe").put(
                                            "data",
                                            JSONObject().put("channel", config.getString("channel")).put("auth", auth.getString("auth"))
                                        ).toString())
                                    }
                                    "pusher_internal:subscription_succeeded" -> {
                                        connected = true
                                        failures = 0
                                        changed()
                                    }
                                    "manager.changed" -> changed()
                                    "pusher:ping" -> ws.send(JSONObject().put("event", "pusher:pong").put("data", JSONObject()).toString())
                                }
                            }.onFailure {
                                // Errors and cancellation are rethrown; only ordinary exceptions
                                // lead to a reconnect.
                                if (it !is Exception || it is CancellationException) throw it
                                recover(ticket)
                            }
                        }
                    }

                    override fun onClosed(ws: WebSocket, code: Int, reason: String) {
                        scope.launch {
                            // A close started by stop finds socket already null, so it does not
                            // trigger a retry.
                            if (socket == ws) recover(ticket)
                        }
                    }

                    override fun onFailure(ws: WebSocket, t: Throwable, response: Response?) {
                        scope.launch {
                            if (socket == ws) recover(ticket)
                        }
                    }
                })
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                recover(ticket)
            }
        }
    }

    private fun recover(ticket: Int) {
        // recover bumps generation, so when a close and a failure share one ticket, only the first
        // schedules a retry.
        if (!active || ticket != generation) return
        connected = false
        generation += 1
        socket?.cancel()
        socket = null
        job?.cancel()
        // Exponential backoff capped at 32 s, plus up to 500 ms of jitter.
        val wait = (1_000L shl failures.coerceAtMost(5)) + Random.nextLong(500)
        failures += 1
        job = scope.launch {
            delay(wait)
            // If stop ran during the delay, no new connection is made.
            if (active) connect()
        }
    }
}
