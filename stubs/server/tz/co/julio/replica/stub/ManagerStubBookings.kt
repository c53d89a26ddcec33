// Server replacement for the Manager API, quotations, payment instructions and booking calendar part:
// quotations sent in a customer thread (lines of catalogue products, validity up to 90 days, notes) and
// withdrawn while still open; the business's payment instructions (created and edited with versions);
// the calendar of a day (slots with their service, bookings, closures, preparation buffer and staff),
// closures added and removed and the buffer policy saved. Writes need orders.write (payments.write for
// payment instructions), repeat answers by request id and log activity so the realtime refresh runs.
package tz.co.julio.replica.stub

import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class StubBookings(private val state: StubState, private val workspace: StubWorkspace) {
    private val answered = HashMap<String, JSONObject>()
    private val policies = HashMap<String, JSONObject>()

    fun quotations(session: Session, business: String): JSONObject {
        workspace.access(session, business, "orders.read")
        return JSONObject().put("quotations", JSONArray(workspace.rows(business, "quotations").asReversed()))
    }

    fun quotation(session: Session, business: String, id: String): JSONObject {
        workspace.access(session, business, "orders.read")
        return JSONObject().put("quotation", quote(business, id))
    }

    /** A new quotation in a thread: every line a catalogue product (and its variant) with a quantity and a price. */
    fun sendQuotation(session: Session, business: String, body: JSONObject): JSONObject = once(session, business, "orders.write", body) {
        val errors = LinkedHashMap<String, String>()
        val thread = workspace.rows(business, "threads").firstOrNull { it.optString("id") == body.optString("thread_id") }
        if (thread == null) errors["thread_id"] = "Choose the customer conversation."
        val products = workspace.rows(business, "products")
        val items = body.optJSONArray("items")?.objects().orEmpty()
        if (items.isEmpty() || items.size > 50) errors["items"] = "Add between 1 and 50 lines."
        val lines = items.map { line ->
            val product = products.firstOrNull { it.optString("id") == line.optString("product_id") }
            val variants = product?.optJSONArray("variants")?.objects().orEmpty()
            val variant = line.optString("variant_id").takeUnless { it.isBlank() || it == "null" }
            val quantity = line.optLong("quantity"); val price = line.optLong("unit_price_minor", -1)
            if (product == null || variant != null && variants.none { it.optString("id") == variant }) errors["items"] = "A line names a listing that is not in the catalogue."
            else if (quantity !in 1..10_000 || price !in 0..100_000_000_000) errors["items"] = "Each line needs a quantity from 1 and a price from 0."
            JSONObject().put("product_id", line.optString("product_id")).put("variant_id", variant ?: JSONObject.NULL).put("title", product?.optString("title").orEmpty())
                .put("quantity", quantity).put("unit_price_minor", price).put("subtotal_minor", quantity * price)
        }
        val expires = runCatching { Instant.parse(body.getString("expires_at")) }.getOrNull()
        if (expires == null || !expires.isAfter(Instant.now()) || expires.isAfter(Instant.now().plus(91, ChronoUnit.DAYS))) errors["expires_at"] = "A quotation is valid for 1 to 90 days."
        val notes = body.optString("notes").takeUnless { body.isNull("notes") }.orEmpty().trim()
        if (notes.length > 1000) errors["notes"] = "Use at most 1000 characters."
        if (errors.isNotEmpty()) throw StubError(422, errors.values.first(), errors)
        val rows = workspace.rows(business, "quotations")
        val quote = JSONObject().put("id", UUID.randomUUID().toString()).put("number", "Q-${1000 + rows.size}").put("thread_id", thread!!.getString("id"))
            .put("customer_name", thread.optString("name")).put("items", JSONArray(lines)).put("total_minor", lines.sumOf { it.getLong("subtotal_minor") })
            .put("expires_at", expires.toString()).put("notes", notes).put("state", "sent").put("version", 1).put("created_at", Instant.now().toString())
        rows.add(quote)
        changed(session, business, "quotation_sent", "sent quotation ${quote.getString("number")} to ${thread.optString("name")}.")
        JSONObject().put("quotation", quote)
    }

    /** Withdraws a quotation the customer has not answered yet. */
    fun withdraw(session: Session, business: String, id: String, body: JSONObject): JSONObject = once(session, business, "orders.write", body) {
        val quote = quote(business, id)
        if (quote.optString("state") != "sent") throw StubError(422, "Only an open quotation can be withdrawn.")
        quote.put("state", "withdrawn").put("version", quote.getLong("version") + 1)
        changed(session, business, "quotation_withdrawn", "withdrew quotation ${quote.optString("number")}.")
        JSONObject().put("quotation", quote)
    }

    fun paymentMethods(session: Session, business: String): JSONObject {
        workspace.access(session, business, "payments.write")
        return JSONObject().put("methods", JSONArray(workspace.rows(business, "payment-methods")))
    }

    /** Creates a payment instruction (no id) or edits one at the version the user saw. */
    fun savePaymentMethod(session: Session, business: String, body: JSONObject): JSONObject = once(session, business, "payments.write", body) {
        val rows = workspace.rows(business, "payment-methods")
        val id = body.optString("id").takeUnless { it.isBlank() || it == "null" }
        val current = id?.let { wanted -> rows.firstOrNull { it.optString("id") == wanted } ?: throw StubError(404, "This payment instruction was not found.") }
        if (current != null && body.optLong("version", -1) != current.getLong("version")) throw StubError(409, "This payment instruction changed. Refresh to see the latest version.")
        val errors = LinkedHashMap<String, String>()
        val kind = body.optString("kind")
        if (kind !in setOf("mobile_money", "bank", "cash")) errors["kind"] = "Choose one."
        fun text(key: String, max: Int, required: Boolean): String {
            val value = body.optString(key).takeUnless { body.isNull(key) }.orEmpty().trim()
            if (value.isEmpty() && required) errors[key] = "This field is required." else if (value.length > max) errors[key] = "Use at most $max characters."
            return value
        }
        val values = JSONObject().put("kind", kind).put("label", text("label", 60, true)).put("account_name", text("account_name", 80, false))
            .put("account_number", text("account_number", 40, kind != "cash")).put("instructions", text("instructions", 500, false)).put("active", body.optBoolean("active"))
        if (errors.isNotEmpty()) throw StubError(422, errors.values.first(), errors)
        val method = current ?: JSONObject().put("id", UUID.randomUUID().toString()).put("version", 0).also { rows.add(it) }
        values.keys().forEach { method.put(it, values.get(it)) }
        method.put("version", method.getLong("version") + 1)
        changed(session, business, "payment_method_saved", "saved the payment instruction ${method.getString("label")}.")
        JSONObject().put("record", method)
    }

    /** The week from [from]: slots with their service's title, the bookings in them, closures, the buffer policy and staff. */
    fun calendar(session: Session, business: String, from: String?): JSONObject {
        workspace.access(session, business, "orders.read")
        val start = runCatching { Instant.parse(from) }.getOrElse { throw StubError(422, "Give the start of the day.", mapOf("from" to "Use an ISO instant.")) }
        val end = start.plus(7, ChronoUnit.DAYS)
        val products = workspace.rows(business, "products")
        val slots = workspace.rows(business, "slots").filter { Instant.parse(it.getString("starts_at")).let { at -> !at.isBefore(start) && at.isBefore(end) } }
            .sortedBy { it.getString("starts_at") }
            .map { slot -> JSONObject(slot.toString()).put("title", products.firstOrNull { it.optString("id") == slot.optString("product_id") }?.optString("title") ?: "Appointment") }
        val ids = slots.map { it.getString("id") }.toSet()
        val appointments = workspace.rows(business, "orders").filter { it.optBoolean("booking") && it.optString("booking_slot_id") in ids }
        val closures = workspace.rows(business, "closures").filter { Instant.parse(it.getString("ends_at")).isAfter(start) && Instant.parse(it.getString("starts_at")).isBefore(end) }
        val staff = state.memberships.filter { it.business == business }.map { JSONObject().put("id", it.user).put("name", state.account(it.user).name) }
        return JSONObject().put("slots", JSONArray(slots)).put("appointments", JSONArray(appointments)).put("closures", JSONArray(closures))
            .put("policy", policy(business)).put("staff", JSONArray(staff))
    }

    /** Saves the preparation buffer between appointments (0 to 240 minutes) at the version the user saw. */
    fun savePolicy(session: Session, business: String, body: JSONObject): JSONObject = once(session, business, "orders.write", body) {
        val policy = policy(business)
        if (body.optLong("version", -1) != policy.getLong("version")) throw StubError(409, "The calendar settings changed. Refresh to see the latest version.")
        val minutes = body.opt("buffer_minutes")
        if (minutes !is Int && minutes !is Long || (minutes as Number).toLong() !in 0..240) throw StubError(422, "Enter a whole number from 0 to 240.", mapOf("buffer_minutes" to "Enter a whole number from 0 to 240."))
        policy.put("buffer_minutes", minutes).put("version", policy.getLong("version") + 1)
        changed(session, business, "calendar_policy_saved", "set a $minutes-minute preparation buffer.")
        JSONObject().put("policy", policy)
    }

    /** Blocks a period for bookings; it must end after it starts. */
    fun addClosure(session: Session, business: String, body: JSONObject): JSONObject = once(session, business, "orders.write", body) {
        val starts = runCatching { Instant.parse(body.getString("starts_at")) }.getOrNull()
        val ends = runCatching { Instant.parse(body.getString("ends_at")) }.getOrNull()
        val reason = body.optString("reason").trim()
        val errors = LinkedHashMap<String, String>()
        if (starts == null) errors["starts_at"] = "Choose a date and time."
        if (ends == null || starts != null && !ends.isAfter(starts)) errors["ends_at"] = "The end must come after the start."
        if (reason.isEmpty() || reason.length > 120) errors["reason"] = "Give a reason of at most 120 characters."
        if (errors.isNotEmpty()) throw StubError(422, errors.values.first(), errors)
        val closure = JSONObject().put("id", UUID.randomUUID().toString()).put("starts_at", starts.toString()).put("ends_at", ends.toString()).put("reason", reason).put("version", 1)
        workspace.rows(business, "closures").add(closure)
        changed(session, business, "closure_added", "closed bookings: $reason.")
        JSONObject().put("closure", closure)
    }

    fun removeClosure(session: Session, business: String, id: String): JSONObject {
        workspace.access(session, business, "orders.write")
        if (!workspace.rows(business, "closures").removeIf { it.optString("id") == id }) throw StubError(404, "This closure was not found.")
        changed(session, business, "closure_removed", "opened a closed period again.")
        return JSONObject().put("removed", id)
    }

    private fun policy(business: String) = policies.getOrPut(business) { JSONObject().put("buffer_minutes", 0).put("version", 1) }

    private fun quote(business: String, id: String): JSONObject =
        workspace.rows(business, "quotations").firstOrNull { it.optString("id") == id } ?: throw StubError(404, "This quotation was not found.")

    private fun changed(session: Session, business: String, kind: String, message: String) {
        state.addActivity(business, kind, "${state.account(session.user).name} $message")
    }

    /** Checks [permission]; a write repeated with the same request id gets the first answer. */
    private fun once(session: Session, business: String, permission: String, body: JSONObject, write: () -> JSONObject): JSONObject {
        workspace.access(session, business, permission)
        val request = body.optString("request_id")
        answered[request]?.let { return it }
        return write().also { if (request.isNotBlank()) answered[request] = it }
    }
}
