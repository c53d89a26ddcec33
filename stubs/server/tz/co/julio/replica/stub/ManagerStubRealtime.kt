// Server replacement for the Manager realtime service: realtime/config and realtime/auth, and a
// pusher-style web socket that tells a signed-in app when one of its user's businesses changed.
package tz.co.julio.replica.stub

import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import org.json.JSONObject

class StubRealtime(private val port: () -> Int) {
    private val random = SecureRandom()
    private val secret = ByteArray(32).also(random::nextBytes)
    /** Each open socket's id, and the channel it subscribed to once that succeeded. */
    private val socketIds = ConcurrentHashMap<WebSocket, String>()
    private val channels = ConcurrentHashMap<WebSocket, String>()

    private fun channel(user: Int) = "private-manager.$user"

    private fun sign(socketId: String, channel: String): String = "$KEY:" + Mac.getInstance("HmacSHA256")
        .apply { init(SecretKeySpec(secret, "HmacSHA256")) }
        .doFinal("$socketId:$channel".toByteArray()).joinToString("") { "%02x".format(it) }

    fun config(session: Session): JSONObject = JSONObject()
        .put("host", "localhost").put("port", port()).put("tls", true).put("key", KEY).put("channel", channel(session.user))

    fun auth(session: Session, body: JSONObject): JSONObject {
        val socketId = body.optString("socket_id")
        val channel = body.optString("channel_name")
        if (socketId.isBlank() || socketId !in socketIds.values) throw StubError(422, "The realtime connection is unknown.")
        if (channel != channel(session.user)) throw StubError(403, "This channel belongs to another account.")
        return JSONObject().put("auth", sign(socketId, channel))
    }

    /** The answer to GET /app/{key}: the socket upgrade, for the one key this server hands out. */
    fun upgrade(key: String): MockResponse =
        if (key != KEY) MockResponse().setResponseCode(404) else MockResponse().withWebSocketUpgrade(listener)

    /** Sends manager.changed to every subscribed app of these users. */
    fun changed(users: Collection<Int>, business: String) {
        val wanted = users.map(::channel).toSet()
        channels.forEach { (socket, channel) ->
            if (channel in wanted) socket.send(message("manager.changed", JSONObject().put("business_id", business), channel))
        }
    }

    private fun message(event: String, data: JSONObject, channel: String? = null): String =
        JSONObject().put("event", event).put("data", data.toString()).apply { if (channel != null) put("channel", channel) }.toString()

    private val listener = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            val id = "${random.nextInt(1_000_000)}.${random.nextInt(1_000_000)}"
            socketIds[webSocket] = id
            webSocket.send(message("pusher:connection_established", JSONObject().put("socket_id", id).put("activity_timeout", 120)))
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val message = runCatching { JSONObject(text) }.getOrNull() ?: return
            // Every event but pusher:subscribe is dropped here, so a pusher:ping gets no
            // pusher:pong and a pusher:unsubscribe leaves the socket on its channel. Pusher
            // answers the ping and ends the subscription.
            if (message.optString("event") != "pusher:subscribe") return
            val data = message.optJSONObject("data") ?: return
            val channel = data.optString("channel")
            val id = socketIds[webSocket] ?: return
            // Every channel needs a matching auth here. Pusher lets a channel without the private-
            // or presence- prefix be joined with no auth at all.
            if (data.optString("auth") == sign(id, channel)) {
                channels[webSocket] = channel
                webSocket.send(message("pusher_internal:subscription_succeeded", JSONObject(), channel))
            } else {
                webSocket.send(message("pusher:error", JSONObject().put("code", 4009).put("message", "Subscription refused.")))
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            forget(webSocket)
            webSocket.close(1000, null)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = forget(webSocket)
    }

    private fun forget(webSocket: WebSocket) {
        socketIds.remove(webSocket)
        channels.remove(webSocket)
    }

    private companion object {
        const val KEY = "manager-stub"
    }
}
