// Server replacement for the Manager API: the in-memory state (accounts, sessions, businesses,
// memberships, invitations, activity log) loaded from seed.json, and the account endpoints on it.
package tz.co.julio.replica.stub

import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

/** A refused request: the HTTP status, the message and optional per-field errors. */
class StubError(val status: Int, message: String, val errors: Map<String, String> = emptyMap()) : Exception(message) {
    fun json(): JSONObject {
        val body = JSONObject().put("message", message)
        if (errors.isNotEmpty()) {
            val fields = JSONObject()
            errors.forEach { (field, text) -> fields.put(field, JSONArray().put(text)) }
            body.put("errors", fields)
        }
        return body
    }
}

class Account(
    val id: Int,
    val replicaId: String,
    val name: String,
    val email: String,
    val phone: String,
    val password: String,
    val totpSecret: String?,
    val recoveryCodes: MutableSet<String>,
)

class Device(val id: String, val name: String)

class Session(val id: String, val user: Int, val device: Device, val createdAt: Instant) {
    var lastSeen: Instant = createdAt
    var accessToken = ""
    var accessExpires: Instant = createdAt
    var refreshToken = ""
    var confirmedAt: Instant? = null
}

class Membership(val business: String, val user: Int, val role: String)

class Invitation(val business: String, val user: Int, val role: String, val invitedBy: Int, val createdAt: Instant)

class Event(val id: Long, val business: String, val kind: String, val message: String, val createdAt: Instant)

class StubState(seed: JSONObject) {
    val googleClientId: String = seed.getString("google_client_id")
    val accounts: List<Account> = seed.getJSONArray("accounts").objects().map {
        Account(
            it.getInt("id"), it.getString("replica_id"), it.getString("name"), it.getString("email"),
            it.getString("phone"), it.getString("password"), it.optString("totp_secret").ifBlank { null },
            (it.optJSONArray("recovery_codes") ?: JSONArray()).strings().toMutableSet(),
        )
    }
    /** The seed's business objects (id, name, category, published, timezone …) by id. */
    internal val businesses = LinkedHashMap<String, JSONObject>().apply {
        seed.getJSONArray("businesses").objects().forEach { put(it.getString("id"), it) }
    }
    internal val roles = HashMap<String, List<String>>().apply {
        val table = seed.getJSONObject("roles")
        table.keys().forEach { role -> put(role, table.getJSONArray(role).strings()) }
    }
    internal val memberships = seed.getJSONArray("memberships").objects()
        .map { Membership(it.getString("business"), it.getInt("user"), it.getString("role")) }.toMutableList()
    internal val invitations = seed.getJSONArray("invitations").objects().map {
        Invitation(it.getString("business"), it.getInt("user"), it.getString("role"), it.getInt("invited_by"), Instant.parse(it.getString("created_at")))
    }.toMutableList()
    private val events = mutableListOf<Event>()
    val sessions = LinkedHashMap<String, Session>()
    /** Told the business and its members whenever something happens in a business. */
    var onChange: (String, List<Int>) -> Unit = { _, _ -> }

    init {
        seed.getJSONArray("activity").objects().forEach {
            record(it.getString("business"), it.getString("kind"), it.getString("message"), Instant.parse(it.getString("created_at")))
        }
    }

    fun account(id: Int): Account = accounts.firstOrNull { it.id == id } ?: throw IllegalArgumentException("No account $id")

    /** The account whose Replica ID or email (either case) or phone is [identifier]. */
    fun find(identifier: String): Account? = accounts.firstOrNull {
        it.replicaId.equals(identifier, true) || it.email.equals(identifier, true) || it.phone == identifier
    }

    fun findByEmail(email: String): Account? = accounts.firstOrNull { it.email.equals(email, true) }

    fun userJson(account: Account): JSONObject = JSONObject()
        .put("id", account.id)
        .put("name", account.name)
        .put("replica_id", account.replicaId)
        .put("email", account.email)
        .put("phone", account.phone)
        .put("mfa_enabled", account.totpSecret != null)

    fun bootstrap(session: Session): JSONObject {
        val businessList = JSONArray()
        memberships.filter { it.user == session.user }.forEach { businessList.put(businessJson(it)) }
        val invitationList = JSONArray()
        invitations.filter { it.user == session.user }.forEach { invitationList.put(invitationJson(it)) }
        return JSONObject()
            .put("user", userJson(account(session.user)))
            .put("businesses", businessList)
            .put("invitations", invitationList)
    }

    fun sessions(session: Session): JSONObject {
        val list = JSONArray()
        sessions.values.filter { it.user == session.user }.forEach {
            list.put(
                JSONObject()
                    .put("id", it.id)
                    .put("device_name", it.device.name)
                    .put("created_at", it.createdAt.toString())
                    .put("last_seen_at", it.lastSeen.toString())
                    .put("current", it.id == session.id),
            )
        }
        return JSONObject().put("sessions", list).put("current", session.id)
    }

    /** Ends one of the user's own sessions; ending the current one is a logout. */
    fun revokeSession(session: Session, id: String): JSONObject {
        if (sessions[id]?.user != session.user) throw StubError(404, "This session was not found.")
        sessions.remove(id)
        return JSONObject()
    }

    fun revokeSessions(userId: Int): Int {
        val ended = sessions.values.filter { it.user == userId }
        ended.forEach { sessions.remove(it.id) }
        return ended.size
    }

    /** Turns the user's pending invitation to [business] into a membership. */
    fun accept(session: Session, business: String): JSONObject {
        val invitation = invitations.firstOrNull { it.business == business && it.user == session.user }
            ?: throw StubError(404, "There is no pending invitation for this business.")
        invitations.remove(invitation)
        val membership = Membership(business, session.user, invitation.role)
        memberships.add(membership)
        record(business, "member_joined", "${account(session.user).name} joined the team as ${invitation.role}.", Instant.now())
        return JSONObject().put("business", businessJson(membership))
    }

    /** Up to 50 of the business's events with ids after [after], oldest first. */
    fun activity(session: Session, business: String, after: String?): JSONObject {
        if (business !in businesses) throw StubError(404, "Not found")
        if (memberships.none { it.business == business && it.user == session.user }) throw StubError(403, "You do not have access to this business.")
        val cursor = if (after.isNullOrBlank()) 0L else after.toLongOrNull()?.takeIf { it >= 0 }
            ?: throw StubError(422, "The activity cursor is invalid.", mapOf("after" to "The activity cursor must be a whole number."))
        val page = events.filter { it.business == business && it.id > cursor }.take(50)
        val list = JSONArray()
        page.forEach { list.put(eventJson(it)) }
        return JSONObject().put("events", list).put("cursor", page.lastOrNull()?.id ?: cursor)
    }

    /** The newest event, and an event by its id (ids count from 1). */
    internal val lastEvent: Event? get() = events.lastOrNull()
    internal fun event(id: Long): Event? = events.getOrNull((id - 1).toInt())

    fun addActivity(business: String, kind: String, message: String): Event {
        require(business in businesses) { "No business $business" }
        return record(business, kind, message, Instant.now())
    }

    private fun record(business: String, kind: String, message: String, createdAt: Instant): Event =
        Event(events.size + 1L, business, kind, message, createdAt).also {
            events.add(it)
            onChange(business, memberships.filter { member -> member.business == business }.map(Membership::user))
        }

    private fun businessJson(membership: Membership): JSONObject {
        val permissions = JSONArray()
        roles[membership.role].orEmpty().forEach { permissions.put(it) }
        return JSONObject(businesses.getValue(membership.business).toString())
            .put("role", membership.role)
            .put("permissions", permissions)
    }

    private fun invitationJson(invitation: Invitation): JSONObject = JSONObject()
        .put("id", invitation.business)
        .put("business_id", invitation.business)
        .put("business_name", businesses.getValue(invitation.business).getString("name"))
        .put("role", invitation.role)
        .put("invited_by", account(invitation.invitedBy).name)
        .put("created_at", invitation.createdAt.toString())

    private fun eventJson(event: Event): JSONObject = JSONObject()
        .put("id", event.id)
        .put("business_id", event.business)
        .put("kind", event.kind)
        .put("message", event.message)
        .put("created_at", event.createdAt.toString())
}

internal fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }

internal fun JSONArray.strings(): List<String> = (0 until length()).map { getString(it) }
