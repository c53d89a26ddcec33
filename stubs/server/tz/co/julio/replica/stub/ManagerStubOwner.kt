// Server replacement for the Manager API, owner part: the owner center's security policy (receipt
// approval threshold with versions), the roles' permission table and the activity and access logs,
// the health report (media counts and client reports), team invitations and removals behind a
// recent password confirmation (428), the business verification review and the detailed insights.
// Everything lives in memory beside the StubState it is given.
package tz.co.julio.replica.stub

import java.time.Instant
import java.time.temporal.ChronoUnit
import org.json.JSONArray
import org.json.JSONObject

class StubOwner(private val state: StubState) {
    /** Security policy per business: receipt_approval_minor (JSON null: disabled) and version. */
    private val policies = HashMap<String, JSONObject>()
    /** The owner-visible audit (action, context) and access log (event, outcome, reason), newest first. */
    private val audit = HashMap<String, MutableList<JSONObject>>()
    private val accessAudit = HashMap<String, MutableList<JSONObject>>()
    /** Verification review per business (state, notes, requested_at). */
    private val reviews = HashMap<String, JSONObject>()
    /** Client reports (health reports the app sends) per business. */
    private val clientReports = HashMap<String, MutableList<JSONObject>>()

    fun security(session: Session, business: String): JSONObject {
        owner(session, business)
        val permissions = JSONObject()
        state.roles.keys.sorted().forEach { role -> permissions.put(role, JSONArray(state.roles.getValue(role))) }
        return JSONObject().put("policy", policy(business)).put("permissions", permissions)
            .put("audit", JSONArray(audit[business].orEmpty())).put("access_audit", JSONArray(accessAudit[business].orEmpty()))
    }

    fun saveSecurity(session: Session, business: String, body: JSONObject): JSONObject {
        owner(session, business)
        val policy = policy(business)
        if (body.optLong("version", -1) != policy.getLong("version")) throw StubError(409, "The policy changed since you opened it. Refresh to see the latest version.")
        val value = body.opt("receipt_approval_minor")
        if (value != null && value != JSONObject.NULL && (value !is Int && value !is Long || (value as Number).toLong() !in 0..1_000_000_000_00L)) {
            throw StubError(422, "Enter an amount of zero or more.", mapOf("receipt_approval_minor" to "Enter an amount of zero or more."))
        }
        policy.put("receipt_approval_minor", value ?: JSONObject.NULL).put("version", policy.getLong("version") + 1)
        log(business, "security.policy_updated", JSONObject().put("receipt_approval_minor", value ?: JSONObject.NULL))
        state.addActivity(business, "security_updated", "${state.account(session.user).name} updated the receipt approval threshold.")
        return JSONObject().put("policy", policy)
    }

    fun health(session: Session, business: String): JSONObject {
        owner(session, business)
        return JSONObject().put("media", JSONArray()).put("client_reports", JSONArray(clientReports[business].orEmpty()))
            .put("notice", "Reports hold no customer messages, passwords or payment details.")
    }

    /** Invites an account by Replica ID; the owner only, after a recent confirmation. */
    fun invite(session: Session, business: String, body: JSONObject): JSONObject {
        owner(session, business)
        confirmed(session, business, "team.invite")
        val replicaId = body.optString("replica_id").trim()
        val role = body.optString("role")
        if (role == "owner" || role !in state.roles) throw StubError(422, "Choose one of the offered roles.", mapOf("role" to "Choose one of the offered roles."))
        val account = state.accounts.firstOrNull { it.replicaId.equals(replicaId, true) }
            ?: throw StubError(422, "No Replica account has this ID.", mapOf("replica_id" to "No Replica account has this ID."))
        if (state.memberships.any { it.business == business && it.user == account.id }) throw StubError(422, "${account.name} is already in the team.", mapOf("replica_id" to "Already in the team."))
        if (state.invitations.any { it.business == business && it.user == account.id }) throw StubError(422, "${account.name} already has an invitation.", mapOf("replica_id" to "Already invited."))
        state.invitations.add(Invitation(business, account.id, role, session.user, Instant.now()))
        log(business, "team.invited", JSONObject().put("replica_id", account.replicaId).put("role", role))
        state.addActivity(business, "member_invited", "${state.account(session.user).name} invited ${account.name} as $role.")
        return JSONObject().put("invited", true)
    }

    /** Removes a teammate (never an owner); the owner only, after a recent confirmation. */
    fun remove(session: Session, business: String, user: String): JSONObject {
        owner(session, business)
        val member = state.memberships.firstOrNull { it.business == business && it.user.toString() == user } ?: throw StubError(404, "This teammate was not found.")
        if (member.role == "owner") throw StubError(403, "An owner cannot be removed.")
        confirmed(session, business, "team.remove")
        state.memberships.remove(member)
        log(business, "team.removed", JSONObject().put("user_id", member.user).put("role", member.role))
        state.addActivity(business, "member_removed", "${state.account(member.user).name} was removed from the team.")
        return JSONObject()
    }

    fun verification(session: Session, business: String): JSONObject {
        member(session, business)
        val review = reviews[business]
        return JSONObject().put("verified", review?.optString("state") == "approved").put("review", review ?: JSONObject.NULL)
            .put("notice", "A review is free. Replica administrators may contact you for supporting evidence.")
    }

    /** Requests a review: the owner only, once while one is pending or approved. */
    fun requestVerification(session: Session, business: String, body: JSONObject): JSONObject {
        owner(session, business)
        if (reviews[business]?.optString("state") in setOf("pending", "approved")) throw StubError(409, "A review is already pending or approved.")
        val notes = body.optString("notes").trim()
        if (notes.length < 10 || notes.length > 2000) throw StubError(422, "Describe your business in 10 to 2000 characters.", mapOf("notes" to "Describe your business in 10 to 2000 characters."))
        val review = JSONObject().put("state", "pending").put("notes", notes).put("requested_at", Instant.now().toString())
        reviews[business] = review
        log(business, "verification.requested", null)
        state.addActivity(business, "verification_requested", "${state.account(session.user).name} requested a verification review.")
        return JSONObject().put("review", review)
    }

    /** The orders of the last [days] days (7, 30 or 90) counted by what a role with orders.read may see. */
    fun insightsDetail(session: Session, business: String, records: List<JSONObject>, days: String?): JSONObject {
        if ("orders.read" !in state.roles[member(session, business)].orEmpty()) throw StubError(403, "Your role does not allow this.")
        val period = days?.toIntOrNull()?.takeIf { it in setOf(7, 30, 90) } ?: throw StubError(422, "Choose 7, 30 or 90 days.", mapOf("days" to "Choose 7, 30 or 90 days."))
        val since = Instant.now().minus(period.toLong(), ChronoUnit.DAYS)
        val orders = records.filter { row -> runCatching { Instant.parse(row.optString("created_at")).isAfter(since) }.getOrDefault(true) }
        val metrics = JSONArray()
            .put(JSONObject().put("key", "orders").put("label", "Orders in $period days").put("value", orders.count { !it.optBoolean("booking") }))
            .put(JSONObject().put("key", "bookings").put("label", "Bookings in $period days").put("value", orders.count { it.optBoolean("booking") }))
            .put(JSONObject().put("key", "completed_sales_minor").put("label", "Completed sales").put("value", orders.filter { it.optString("state") == "completed" }.sumOf { it.optLong("total_minor") }))
        return JSONObject().put("days", period).put("metrics", metrics)
            .put("profit_notice", "Sales are recorded by your business. Costs are not tracked, so this is not profit.")
    }

    private fun policy(business: String) = policies.getOrPut(business) { JSONObject().put("receipt_approval_minor", JSONObject.NULL).put("version", 1) }

    private fun log(business: String, action: String, context: JSONObject?) {
        audit.getOrPut(business) { mutableListOf() }.add(0, JSONObject().put("action", action).put("context", context ?: JSONObject.NULL).put("created_at", Instant.now().toString()))
    }

    /** The caller's role in [business]; 403 without membership. */
    private fun member(session: Session, business: String): String =
        state.memberships.firstOrNull { it.business == business && it.user == session.user }?.role ?: throw StubError(403, "You do not have access to this business.")

    private fun owner(session: Session, business: String) {
        if (member(session, business) != "owner") throw StubError(403, "Only the owner can do this.")
    }

    /** A team change needs a password confirmation within the last ten minutes (auth/confirm); a refusal is logged. */
    private fun confirmed(session: Session, business: String, event: String) {
        val at = session.confirmedAt
        if (at != null && at.isAfter(Instant.now().minus(10, ChronoUnit.MINUTES))) return
        accessAudit.getOrPut(business) { mutableListOf() }.add(0, JSONObject().put("event", event).put("outcome", "refused").put("reason", "recent authentication required").put("created_at", Instant.now().toString()))
        throw StubError(428, "Confirm it's you to change the team.")
    }
}
