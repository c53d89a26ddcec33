// Server replacement for the Manager API, orders part: one order or booking with the actions its state
// allows, state changes (409 on a stale version, 422 on a move the state does not allow), the packing
// checklist, expiring handover codes (create, resolve, complete), rescheduling a booking onto another
// slot, the receipt desk (receipts waiting for review, accepted or rejected from the order) and the
// approval queue: a staff acceptance at or above the business's receipt_approval_minor waits for the
// owner, whose decision needs a recent password confirmation (428). Orders, slots and approvals are the
// workspace's records (stubs/seed.json "records").
package tz.co.julio.replica.stub

import java.security.SecureRandom
import java.time.Instant
import java.time.temporal.ChronoUnit
import org.json.JSONArray
import org.json.JSONObject

class StubOrders(private val state: StubState, private val workspace: StubWorkspace) {
    /** A handover code: its business, its order and when it expires. */
    private class Handover(val business: String, val order: String, val expires: Instant)

    private val codes = HashMap<String, Handover>()
    private val answered = HashMap<String, JSONObject>()
    private val random = SecureRandom()

    /** The order (by id or review code) with the actions its state allows the user. */
    fun order(session: Session, business: String, id: String): JSONObject {
        val role = workspace.access(session, business, "orders.read")
        val order = find(business, id)
        val writable = role.getJSONArray("permissions").strings().contains("orders.write")
        val actions = JSONArray()
        if (writable) next(order).forEach { (to, label) -> actions.put(JSONObject().put("state", to).put("label", label)) }
        if (order.optString("payment_state") == "receipt_submitted" && role.getJSONArray("permissions").strings().contains("payments.write")) {
            actions.put(JSONObject().put("payment_state", "paid").put("label", "Accept receipt"))
            actions.put(JSONObject().put("payment_state", "receipt_rejected").put("label", "Reject receipt"))
        }
        return JSONObject().put("order", order).put("actions", actions)
    }

    /** Moves the order to body.state when its state allows it; ready needs every packing line checked. */
    fun move(session: Session, business: String, id: String, body: JSONObject): JSONObject = once(body) {
        if (body.has("payment_state")) return@once review(session, business, id, body)
        val order = writable(session, business, id, body)
        val to = body.optString("state")
        if (next(order).none { it.first == to }) throw StubError(422, "This order cannot move from ${order.optString("state")} to $to.", mapOf("state" to "Choose one of the order's actions."))
        if (to == "ready" && !packed(order)) throw StubError(422, "Check every packing line before the order is ready.")
        changed(session, business, order.put("state", to), "order_${to}", "order #${order.optString("number")} is now ${to.replace('_', ' ')}.")
    }

    /** Sets the checked count of one packing line while the order is being prepared. */
    fun pack(session: Session, business: String, id: String, body: JSONObject): JSONObject = once(body) {
        val order = writable(session, business, id, body)
        if (order.optString("state") !in setOf("preparing", "ready")) throw StubError(422, "Packing is checked while the order is being prepared.")
        val line = order.optJSONArray("packing")?.objects()?.firstOrNull { it.optString("id") == body.optString("item_id") } ?: throw StubError(404, "This packing line was not found.")
        val checked = body.optInt("checked", -1)
        if (checked !in 0..line.optInt("required")) throw StubError(422, "Check between 0 and ${line.optInt("required")}.", mapOf("checked" to "Out of range."))
        line.put("checked", checked)
        if (order.optString("state") == "ready" && !packed(order)) order.put("state", "preparing")
        changed(session, business, order, "order_packed", "packed ${line.optString("title")} for order #${order.optString("number")}.")
    }

    /** A new private handover code for a ready, fully packed order, valid 15 minutes. */
    fun handover(session: Session, business: String, id: String, body: JSONObject): JSONObject = once(body) {
        val order = writable(session, business, id, body)
        if (order.optString("state") != "ready" || !packed(order)) throw StubError(422, "Only a ready order with every line packed can be handed over.")
        val code = ByteArray(24).also(random::nextBytes).joinToString("") { "%02x".format(it) }
        val expires = Instant.now().plus(15, ChronoUnit.MINUTES)
        codes.values.removeIf { it.business == business && it.order == order.getString("id") }
        codes[code] = Handover(business, order.getString("id"), expires)
        JSONObject().put("payload", "replicamanager://handover/$business/$code").put("number", order.optString("number")).put("expires_at", expires.toString())
    }

    /** The order a handover code belongs to (number and packing only); 404 for an unknown or expired code. */
    fun resolve(session: Session, business: String, body: JSONObject): JSONObject {
        val order = handed(session, business, body.optString("code"))
        return JSONObject().put("id", order.getString("id")).put("number", order.optString("number")).put("packing", order.optJSONArray("packing") ?: JSONArray())
    }

    /** Records the delivery: the code is used up and the order completed. */
    fun complete(session: Session, business: String, body: JSONObject): JSONObject = once(body) {
        val code = body.optString("code")
        val order = handed(session, business, code)
        codes.remove(code)
        changed(session, business, order.put("state", "completed").put("handed_over_at", Instant.now().toString()), "order_handed_over", "handed over order #${order.optString("number")}.")
    }

    /** Moves a booking onto another active, future slot of the same service that has room; the customer must agree. */
    fun reschedule(session: Session, business: String, id: String, body: JSONObject): JSONObject = once(body) {
        val order = writable(session, business, id, body)
        if (!order.optBoolean("booking") || order.optString("state") in setOf("completed", "cancelled")) throw StubError(422, "Only an open booking can be rescheduled.")
        if (!body.optBoolean("customer_agreed")) throw StubError(422, "The customer must agree to the new time.", mapOf("customer_agreed" to "Confirm the customer agreed."))
        val slots = workspace.rows(business, "slots")
        val old = slots.firstOrNull { it.optString("id") == order.optString("booking_slot_id") }
        val slot = slots.firstOrNull { it.optString("id") == body.optString("slot_id") && it !== old }
        if (slot == null || slot.optString("product_id") != old?.optString("product_id") || !slot.optBoolean("active") ||
            slot.optInt("reserved") >= slot.optInt("capacity") || !Instant.parse(slot.getString("starts_at")).isAfter(Instant.now())
        ) throw StubError(422, "Choose an open appointment of the same service.", mapOf("slot_id" to "This appointment is not available."))
        old.put("reserved", maxOf(0, old.optInt("reserved") - 1))
        slot.put("reserved", slot.optInt("reserved") + 1)
        order.put("booking_slot_id", slot.getString("id")).put("starts_at", slot.getString("starts_at")).put("reschedule_note", body.optString("note"))
        changed(session, business, order, "booking_rescheduled", "moved booking #${order.optString("number")} to ${slot.getString("starts_at")}.")
    }

    /** Accepts (paid) or rejects a submitted receipt; a staff acceptance at or above the threshold waits for the owner. */
    private fun review(session: Session, business: String, id: String, body: JSONObject): JSONObject {
        val role = workspace.access(session, business, "payments.write")
        val order = writable(session, business, id, body)
        val to = body.optString("payment_state")
        if (order.optString("payment_state") != "receipt_submitted" || to !in setOf("paid", "receipt_rejected")) throw StubError(422, "This receipt is not waiting for review.")
        val threshold = state.businesses[business]?.takeUnless { it.isNull("receipt_approval_minor") }?.optLong("receipt_approval_minor")
        if (to == "paid" && role.optString("role") != "owner" && threshold != null && order.optLong("total_minor") >= threshold) {
            val approval = JSONObject().put("id", "a" + (workspace.rows(business, "approvals").size + 1)).put("kind", "receipt_review").put("order_id", order.getString("id"))
                .put("status", "pending").put("submitted_by", state.account(session.user).name).put("expires_at", Instant.now().plus(7, ChronoUnit.DAYS).toString())
                .put("payload", JSONObject().put("note", "Accept the receipt for order #${order.optString("number")} (TZS ${order.optLong("total_minor") / 100}).")).put("version", 1)
            workspace.rows(business, "approvals").add(approval)
            return changed(session, business, order.put("payment_state", "awaiting_approval"), "approval_requested", "asked the owner to accept the receipt for order #${order.optString("number")}.")
        }
        return changed(session, business, order.put("payment_state", to), "receipt_reviewed", "marked the receipt for order #${order.optString("number")} ${to.replace('_', ' ')}.")
    }

    /** Receipts waiting for review, oldest first. */
    fun receiptDesk(session: Session, business: String): JSONObject {
        workspace.access(session, business, "payments.write")
        val receipts = workspace.rows(business, "orders").filter { it.optString("payment_state") == "receipt_submitted" }.map { order ->
            val receipt = order.optJSONObject("receipt") ?: JSONObject()
            JSONObject().put("id", order.getString("id")).put("review_code", order.optString("review_code")).put("order_number", order.optString("number"))
                .put("customer_name", order.optString("customer_name")).put("amount_minor", receipt.optLong("amount_minor", order.optLong("total_minor")))
                .put("reference", receipt.optString("reference")).put("submitted_at", receipt.optString("submitted_at")).put("state", "waiting")
        }
        return JSONObject().put("receipts", JSONArray(receipts))
    }

    /** Pending approvals; only the owner decides. */
    fun approvals(session: Session, business: String): JSONObject {
        val role = workspace.access(session, business, "orders.read")
        val owner = role.optString("role") == "owner"
        val pending = workspace.rows(business, "approvals").filter { it.optString("status") == "pending" }.map { JSONObject(it.toString()).put("can_decide", owner) }
        return JSONObject().put("approvals", JSONArray(pending))
    }

    /** The owner's decision (approve or reject) on a pending approval, after a password confirmation in the last ten minutes. */
    fun decide(session: Session, business: String, id: String, body: JSONObject): JSONObject = once(body) {
        if (workspace.access(session, business, null).optString("role") != "owner") throw StubError(403, "Only the owner decides approvals.")
        val approval = workspace.rows(business, "approvals").firstOrNull { it.optString("id") == id && it.optString("status") == "pending" } ?: throw StubError(404, "This approval is no longer pending.")
        val decision = body.optString("decision")
        if (decision !in setOf("approve", "reject")) throw StubError(422, "Approve or reject.", mapOf("decision" to "Choose approve or reject."))
        val at = session.confirmedAt
        if (at == null || at.isBefore(Instant.now().minus(10, ChronoUnit.MINUTES))) throw StubError(428, "Confirm it's you to decide this approval.")
        approval.put("status", if (decision == "approve") "approved" else "rejected")
        val order = find(business, approval.getString("order_id"))
        changed(session, business, order.put("payment_state", if (decision == "approve") "paid" else "receipt_rejected"), "approval_decided", "${approval.getString("status")} the receipt for order #${order.optString("number")}.")
    }

    /** The issued code of the order, as the QR code carries it (for a run that cannot read the image). */
    fun code(business: String, order: String): String? = codes.entries.firstOrNull { it.value.business == business && it.value.order == order }?.key

    private fun find(business: String, id: String): JSONObject =
        workspace.rows(business, "orders").firstOrNull { it.getString("id") == id || it.optString("review_code") == id } ?: throw StubError(404, "This order was not found.")

    /** The order for a write: orders.write and the version the user saw (409 when someone changed it since). */
    private fun writable(session: Session, business: String, id: String, body: JSONObject): JSONObject {
        workspace.access(session, business, "orders.write")
        val order = find(business, id)
        if (body.optLong("version", -1) != order.getLong("version")) throw StubError(409, "${order.optString("last_modified_by_name", "Someone")} changed this order. Refresh to see the latest version.")
        return order
    }

    private fun handed(session: Session, business: String, code: String): JSONObject {
        workspace.access(session, business, "orders.write")
        val handover = codes[code]?.takeIf { it.business == business && it.expires.isAfter(Instant.now()) } ?: throw StubError(404, "This handover code is unknown or has expired.")
        return find(business, handover.order).takeIf { it.optString("state") == "ready" } ?: throw StubError(422, "This order is no longer ready for handover.")
    }

    private fun packed(order: JSONObject) = order.optJSONArray("packing")?.objects().orEmpty().all { it.optInt("checked") == it.optInt("required") }

    private fun changed(session: Session, business: String, order: JSONObject, kind: String, message: String): JSONObject {
        val name = state.account(session.user).name
        order.put("version", order.getLong("version") + 1).put("updated_at", Instant.now().toString()).put("last_modified_by_name", name)
        state.addActivity(business, kind, "$name $message")
        return JSONObject().put("order", order)
    }

    /** A write repeated with the same request id gets the first answer. */
    private fun once(body: JSONObject, write: () -> JSONObject): JSONObject {
        val request = body.optString("request_id")
        answered[request]?.let { return it }
        return write().also { if (request.isNotBlank()) answered[request] = it }
    }

    /** The states an order may move to from its state, with the action's label. */
    private fun next(order: JSONObject): List<Pair<String, String>> = when (order.optString("state")) {
        "new" -> listOf("confirmed" to "Confirm order", "cancelled" to "Cancel order")
        "confirmed" -> if (order.optBoolean("booking")) listOf("completed" to "Mark attended", "cancelled" to "Cancel booking") else listOf("preparing" to "Start preparing", "cancelled" to "Cancel order")
        "preparing" -> listOf("ready" to "Mark ready", "cancelled" to "Cancel order")
        "ready" -> listOf("preparing" to "Back to preparing")
        else -> emptyList()
    }
}
