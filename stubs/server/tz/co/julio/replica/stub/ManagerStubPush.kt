// Server replacement for the Manager API, background part: push devices (one token per session, with
// the notifications switch), a push queued for every registered device of the business's members when
// something happens there (taken by the test or the start run and handed to the app's messaging
// service), notifications/{event} with the event's resource (thread, order or plain activity), business
// conversations (a thread with its messages; a reply under its client id, applied once) and the health
// reports the app flushes in the background.
package tz.co.julio.replica.stub

import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

class StubPush(private val state: StubState, private val workspace: StubWorkspace) {
    private class Device(val session: String, val user: Int, val token: String, val enabled: Boolean)

    /** Registered devices by session id. */
    private val devices = LinkedHashMap<String, Device>()
    /** Pushes waiting for delivery, by token. */
    private val queued = HashMap<String, MutableList<Map<String, String>>>()
    /** The resource (kind to id) each event is about. */
    private val resources = HashMap<Long, Pair<String, String>>()
    /** Set just before this part records an event, so that event names its thread. */
    private var next: Pair<String, String>? = null
    private val messages = HashMap<String, MutableList<JSONObject>>()
    private val answered = HashMap<String, JSONObject>()
    private val samples = HashMap<String, MutableList<JSONObject>>()
    private var sequence = 0L

    /** Registers (or moves) the session's push token; a device registers for its own session only. */
    fun register(session: Session, body: JSONObject): JSONObject {
        if (body.optString("application_id") != APP) throw StubError(422, "Unknown application.", mapOf("application_id" to "Use the Manager app's id."))
        if (body.optString("session_id") != session.id) throw StubError(403, "A device registers for its own session only.")
        val token = body.optString("token").trim()
        if (token.isEmpty() || token.length > 4096) throw StubError(422, "The push token is missing.", mapOf("token" to "Send the device's push token."))
        if (body.opt("notifications_enabled") !is Boolean) throw StubError(422, "Say whether notifications are on.", mapOf("notifications_enabled" to "true or false."))
        devices.values.removeIf { it.token == token }
        devices[session.id] = Device(session.id, session.user, token, body.getBoolean("notifications_enabled"))
        return JSONObject().put("registered", true).put("notifications_enabled", body.getBoolean("notifications_enabled"))
    }

    /** Told of every new event: each enabled device of a member with a live session gets a push. */
    fun changed(business: String, users: List<Int>) {
        val event = state.lastEvent ?: return
        (next ?: resourceOf(business, event))?.let { resources[event.id] = it }
        next = null
        devices.values.filter { it.enabled && it.user in users && it.session in state.sessions }.forEach {
            queued.getOrPut(it.token) { mutableListOf() }.add(
                mapOf("type" to "manager-event", "application_id" to APP, "recipient" to it.user.toString(), "session_id" to it.session, "event_id" to event.id.toString(), "business_id" to business),
            )
        }
    }

    /** Takes the pushes waiting for [token]. */
    fun take(token: String): List<Map<String, String>> = queued.remove(token).orEmpty()

    /** Whether the token is registered, and with notifications on. */
    fun registered(token: String): Boolean? = devices.values.firstOrNull { it.token == token }?.enabled

    /** The event of a push, for a member of its business. */
    fun notification(session: Session, id: String): JSONObject {
        val event = id.toLongOrNull()?.let(state::event) ?: throw StubError(404, "This notification was not found.")
        workspace.access(session, event.business, null)
        val resource = resources[event.id]
        return JSONObject().put(
            "event",
            JSONObject().put("id", event.id.toString()).put("business_id", event.business).put("kind", event.kind).put("message", event.message)
                .put("created_at", event.createdAt.toString()).put("resource_kind", resource?.first ?: "activity").put("resource_id", resource?.second ?: ""),
        )
    }

    /** A conversation with its messages; can_send with inbox.write. */
    fun thread(session: Session, business: String, id: String): JSONObject {
        val role = workspace.access(session, business, "inbox.read")
        val thread = find(business, id)
        val canSend = role.getJSONArray("permissions").strings().contains("inbox.write")
        return JSONObject().put("thread", JSONObject(thread.toString()).put("can_send", canSend)).put("messages", JSONArray(messages(business, id)))
    }

    /** The business's reply; repeated with the same client id it gets the first answer. */
    fun reply(session: Session, business: String, id: String, body: JSONObject): JSONObject {
        workspace.access(session, business, "inbox.write")
        val thread = find(business, id)
        val clientId = body.optString("client_id").trim()
        if (clientId.isEmpty()) throw StubError(422, "The reply needs its client id.", mapOf("client_id" to "Send a client id."))
        answered["$business/$clientId"]?.let { return it }
        val text = body.optString("body").trim()
        if (text.isEmpty() || text.length > 2000) throw StubError(422, "Write a reply of up to 2000 characters.", mapOf("body" to "Write a reply."))
        val name = state.account(session.user).name
        val message = add(business, id, "staff", name, text).put("client_id", clientId)
        next = "thread" to id
        state.addActivity(business, "thread_replied", "$name replied to ${thread.optString("name")}.")
        return JSONObject().put("message", message).also { answered["$business/$clientId"] = it }
    }

    /** A customer's message in a thread (what a customer would send); returns the event's id. */
    fun customerMessage(business: String, id: String, text: String): Long {
        val thread = find(business, id)
        add(business, id, "buyer", thread.optString("name"), text)
        next = "thread" to id
        return state.addActivity(business, "thread_message", "${thread.optString("name")} sent a message.").id
    }

    /** One health sample of a member's app; a repeated sample id is kept once. */
    fun health(session: Session, business: String, body: JSONObject): JSONObject {
        workspace.access(session, business, null)
        val id = body.optString("sample_id")
        if (id.isBlank()) throw StubError(422, "The sample needs its id.", mapOf("sample_id" to "Send the sample id."))
        if (body.optString("metric") !in METRICS) throw StubError(422, "Unknown health metric.", mapOf("metric" to "Use one of ${METRICS.joinToString()}."))
        if (body.optLong("duration_ms", -1) !in 0..600_000) throw StubError(422, "The duration is out of range.", mapOf("duration_ms" to "0 to 600000."))
        val list = samples.getOrPut(business) { mutableListOf() }
        if (list.none { it.optString("sample_id") == id }) list.add(JSONObject(body.toString()).put("user", session.user).put("received_at", Instant.now().toString()))
        return JSONObject().put("accepted", true)
    }

    fun samples(business: String): List<JSONObject> = samples[business].orEmpty()

    private fun find(business: String, id: String): JSONObject =
        workspace.rows(business, "threads").firstOrNull { it.optString("id") == id } ?: throw StubError(404, "This conversation was not found.")

    private fun messages(business: String, id: String) = messages.getOrPut("$business/$id") { mutableListOf() }

    private fun add(business: String, id: String, side: String, sender: String, text: String): JSONObject =
        JSONObject().put("id", ++sequence).put("side", side).put("sender_name", sender).put("body", text).put("created_at", Instant.now().toString())
            .also { messages(business, id).add(it) }

    /** An order's events name it as "order #number" (or "booking #number"). */
    private fun resourceOf(business: String, event: Event): Pair<String, String>? {
        if (!event.kind.matches(Regex("(order|booking|receipt|approval)_.*"))) return null
        val number = Regex("#(\\w+)").find(event.message)?.groupValues?.get(1) ?: return null
        return workspace.rows(business, "orders").firstOrNull { it.optString("number") == number }?.let { "order" to it.getString("id") }
    }

    private companion object {
        const val APP = "tz.co.julio.replica.manager"
        val METRICS = setOf("api_success", "api_failed", "startup", "process_crash", "process_anr", "update_ready", "update_failed", "notification_received")
    }
}
