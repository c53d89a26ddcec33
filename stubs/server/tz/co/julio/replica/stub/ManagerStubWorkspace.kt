// Server replacement for the Manager API, workspace part: creating and editing businesses, the
// dashboard, the module lists (customers, follow-ups, availability slots, quick replies, collections,
// returns and support, stock history, orders and bookings, products, threads) with paging, writes with
// validation (422), versions (409), recent confirmation (428) and request ids, the insights counts, the
// team list and workspace search. Records live in memory, seeded from the "records" of stubs/seed.json.
package tz.co.julio.replica.stub

import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class StubWorkspace(private val state: StubState, seed: JSONObject) {
    /** A module: the array key of its list and the permissions that read and write it (null: read-only). */
    private class Module(val key: String, val read: String, val write: String?)

    /** Records by "business/module", oldest first; each carries its id, seq (paging cursor) and version. */
    private val records = HashMap<String, MutableList<JSONObject>>()
    /** The answer given to each request id, so a write repeated by the outbox is not applied twice. */
    private val answered = HashMap<String, JSONObject>()
    private var sequence = 0L

    init {
        val table = seed.optJSONObject("records") ?: JSONObject()
        table.keys().forEach { business ->
            val byModule = table.getJSONObject(business)
            byModule.keys().forEach { module ->
                byModule.getJSONArray(module).objects().forEach { row ->
                    rows(business, module).add(row.put("seq", ++sequence).put("version", row.optLong("version", 1)))
                }
            }
        }
    }

    fun lists(module: String) = module in MODULES

    /** One page (newest first) of the module's records, before the cursor [before]; next_before while more remain. */
    fun list(session: Session, business: String, module: String, before: String?, booking: Boolean): JSONObject {
        val meta = MODULES.getValue(module)
        access(session, business, meta.read)
        val cursor = before?.let { it.toLongOrNull() ?: throw StubError(422, "The page cursor is invalid.", mapOf("before" to "Use the next_before value of the last page.")) }
        val all = rows(business, module).asReversed()
            .filter { !booking || it.optBoolean("booking") }
            .filter { cursor == null || it.getLong("seq") < cursor }
        val page = all.take(PAGE)
        val answer = JSONObject().put(meta.key, JSONArray(page))
        if (all.size > page.size) answer.put("next_before", page.last().getLong("seq").toString())
        return answer
    }

    /**
     * Creates a record (no id) or updates one (id in the path or the body) after the version check,
     * the module's validation and, for accepting a return, a recent password confirmation.
     */
    fun save(session: Session, business: String, module: String, id: String?, body: JSONObject): JSONObject {
        val meta = MODULES.getValue(module)
        access(session, business, meta.write ?: throw StubError(405, "These records are read-only."))
        val request = body.optString("request_id")
        answered[request]?.let { return it }
        val recordId = id ?: body.optString("id").takeIf { it.isNotBlank() && it != "null" }
        val current = recordId?.let { wanted -> rows(business, module).firstOrNull { it.getString("id") == wanted } ?: throw StubError(404, "This record was not found.") }
        if (current == null && module in setOf("customers", "support")) throw StubError(405, "These records start with a customer.")
        if (current != null && body.optLong("version", -1) != current.getLong("version")) {
            throw StubError(409, "${current.optString("last_modified_by_name", "Someone")} changed this record. Refresh to see the latest version.")
        }
        val values = validate(session, business, module, body)
        if (module == "support" && values.optString("state") == "accepted" && current?.optString("state") != "accepted") confirmed(session)
        val now = Instant.now().toString()
        val record = current ?: JSONObject().put("id", UUID.randomUUID().toString()).put("seq", ++sequence).put("version", 0)
            .put("created_at", now).also { rows(business, module).add(it) }
        values.keys().forEach { record.put(it, values.get(it)) }
        val name = state.account(session.user).name
        record.put("version", record.getLong("version") + 1).put("updated_at", now).put("last_modified_by_name", name)
        val title = listOf("title", "name", "reason").firstNotNullOfOrNull { record.optString(it).takeIf(String::isNotBlank) } ?: module
        state.addActivity(business, "${module.replace('-', '_')}_saved", "$name saved $title.")
        return JSONObject().put("record", record).also { if (request.isNotBlank()) answered[request] = it }
    }

    /** Counts the role may see: work waiting, stock alerts, customers and completed (manually confirmed) sales. */
    fun dashboard(session: Session, business: String): JSONObject {
        val role = access(session, business, null)
        val counts = JSONObject()
        val orders = rows(business, "orders")
        if (can(role, "orders.read")) {
            counts.put("pending_orders", orders.count { !it.optBoolean("booking") && it.optString("state") in setOf("new", "pending") })
            counts.put("bookings", orders.count { it.optBoolean("booking") })
            counts.put("completed_sales_minor", orders.filter { it.optString("state") == "completed" }.sumOf { it.optLong("total_minor") })
        }
        if (can(role, "inbox.read")) counts.put("open_inquiries", rows(business, "threads").count { it.optString("state") == "open" })
        if (can(role, "catalog.read")) counts.put("low_stock", rows(business, "products").count { it.optString("kind") == "product" && it.optInt("stock") <= it.optInt("low_stock_at", 2) })
        if (can(role, "customers.read")) {
            val soon = Instant.now().plus(1, ChronoUnit.DAYS)
            counts.put("due_followups", rows(business, "followups").count { it.optString("state") == "open" && Instant.parse(it.getString("due_at")).isBefore(soon) })
            counts.put("customers", rows(business, "customers").size)
        }
        return JSONObject().put("counts", counts)
    }

    fun insights(session: Session, business: String): JSONObject {
        access(session, business, "orders.read")
        val orders = rows(business, "orders")
        val counts = JSONObject().put("orders", orders.size).put("bookings", orders.count { it.optBoolean("booking") })
            .put("completed_sales_minor", orders.filter { it.optString("state") == "completed" }.sumOf { it.optLong("total_minor") })
            .put("customers", rows(business, "customers").size)
        val states = JSONArray()
        orders.map { it.optString("state") }.distinct().forEach { states.put(JSONObject().put("id", it)) }
        return JSONObject().put("counts", counts).put("order_states", states)
            .put("payment_notice", "Sales are confirmed by your business. Replica does not verify payments.")
    }

    /** The business's members, for choosing an assignee. */
    fun team(session: Session, business: String): JSONObject {
        access(session, business, null)
        val members = JSONArray()
        state.memberships.filter { it.business == business }.forEach {
            members.put(JSONObject().put("user_id", it.user).put("name", state.account(it.user).name).put("role", it.role).put("status", "active"))
        }
        return JSONObject().put("members", members)
    }

    /** Records whose title, name or number holds [query], only from modules the role may read; never notes. */
    fun search(session: Session, business: String, query: String?): JSONObject {
        val role = access(session, business, null)
        val text = query.orEmpty().trim()
        if (text.length < 2) throw StubError(422, "Type at least two characters.", mapOf("q" to "Type at least two characters."))
        val results = JSONArray()
        listOf("products" to "title", "customers" to "name", "orders" to "number", "followups" to "title", "collections" to "name", "quick-replies" to "title")
            .filter { (module, _) -> can(role, MODULES.getValue(module).read) }
            .forEach { (module, field) ->
                rows(business, module).filter { it.optString(field).contains(text, true) }.forEach {
                    results.put(JSONObject().put("module", if (module == "products") "inventory" else module).put("id", it.getString("id"))
                        .put("title", it.optString(field)).put("subtitle", MODULE_TITLES.getValue(module)))
                }
            }
        return JSONObject().put("results", results)
    }

    /** A new business, owned by the user who creates it. */
    fun createBusiness(session: Session, body: JSONObject): JSONObject {
        val id = UUID.randomUUID().toString()
        state.businesses[id] = business(body).put("id", id).put("published", false).put("timezone", "Africa/Dar_es_Salaam").put("version", 1)
        state.memberships.add(Membership(id, session.user, "owner"))
        state.addActivity(id, "business_created", "${body.optString("name").trim()} was created.")
        return JSONObject().put("business", access(session, id, null))
    }

    fun editBusiness(session: Session, id: String, body: JSONObject): JSONObject {
        access(session, id, "business.write")
        val current = state.businesses.getValue(id)
        if (body.optLong("version", -1) != current.optLong("version")) throw StubError(409, "This business changed since you opened it. Refresh to see the latest version.")
        val values = business(body)
        values.keys().forEach { current.put(it, values.get(it)) }
        current.put("version", current.optLong("version") + 1)
        state.addActivity(id, "business_updated", "${state.account(session.user).name} updated the business profile.")
        return JSONObject().put("business", access(session, id, null))
    }

    private fun business(body: JSONObject): JSONObject = Fields(body).run {
        text("name", 80); choice("mode", setOf("products", "services", "both")); text("category", 60)
        text("description", 500, required = false); text("location", 120, required = false)
        text("email", 120, required = false)?.let { if (!Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(it)) errors["email"] = "Enter an email address such as hello@example.com." }
        done()
    }

    private fun validate(session: Session, business: String, module: String, body: JSONObject): JSONObject = Fields(body).run {
        when (module) {
            "customers" -> { labels("labels"); text("notes", 2000, required = false) }
            "followups" -> {
                text("title", 120)
                choice("customer_id", rows(business, "customers").map { it.getString("id") }.toSet())
                if (!body.isNull("assigned_to")) choice("assigned_to", state.memberships.filter { it.business == business }.map { it.user.toString() }.toSet())?.let { values.put("assigned_to", it.toInt()) }
                else values.put("assigned_to", JSONObject.NULL)
                instant("due_at"); text("notes", 2000, required = false); choice("state", setOf("open", "done", "cancelled"))
            }
            "slots" -> {
                choice("product_id", rows(business, "products").filter { it.optString("kind") in setOf("service", "event") }.map { it.getString("id") }.toSet())
                val starts = instant("starts_at"); val ends = instant("ends_at")
                if (starts != null && ends != null && !ends.isAfter(starts)) errors["ends_at"] = "The end must come after the start."
                whole("capacity", 1, 500); values.put("active", body.optBoolean("active"))
            }
            "quick-replies" -> { text("title", 80); text("body", 1000) }
            "collections" -> { text("name", 80); whole("position", 0, 10_000) }
            "support" -> {
                val decision = choice("state", setOf("open", "accepted", "rejected", "resolved"))
                text("resolution", 1000, required = decision in setOf("rejected", "resolved"))
            }
        }
        done()
    }

    /** Reads and checks one body's fields into values, collecting a message per refused field. */
    private class Fields(val body: JSONObject) {
        val values = JSONObject()
        val errors = LinkedHashMap<String, String>()

        fun text(key: String, max: Int, required: Boolean = true): String? {
            val value = body.optString(key).takeUnless { body.isNull(key) }?.trim().orEmpty()
            when {
                value.isEmpty() && required -> errors[key] = "This field is required."
                value.length > max -> errors[key] = "Use at most $max characters."
                else -> values.put(key, value.ifEmpty { JSONObject.NULL })
            }
            return value.ifEmpty { null }
        }

        fun choice(key: String, allowed: Set<String>): String? {
            val value = body.optString(key).takeUnless { body.isNull(key) }.orEmpty()
            if (value !in allowed) errors[key] = if (value.isEmpty()) "Choose one." else "This choice is not available." else values.put(key, value)
            return value.takeIf { it in allowed }
        }

        fun whole(key: String, min: Long, max: Long) {
            val value = body.opt(key)
            if (value !is Int && value !is Long || (value as Number).toLong() !in min..max) errors[key] = "Enter a whole number from $min to $max."
            else values.put(key, value)
        }

        fun instant(key: String): Instant? = runCatching { Instant.parse(body.getString(key)) }.getOrNull()
            .also { if (it == null) errors[key] = "Choose a date and time." else values.put(key, it.toString()) }

        fun labels(key: String) {
            val list = body.optJSONArray(key)?.let { array -> (0 until array.length()).map { array.optString(it).trim() } }.orEmpty()
            if (list.size > 10 || list.any { it.isEmpty() || it.length > 30 }) errors[key] = "Use up to 10 labels of at most 30 characters."
            else values.put(key, JSONArray(list))
        }

        fun done(): JSONObject {
            if (errors.isNotEmpty()) throw StubError(422, errors.values.first(), errors)
            return values
        }
    }

    internal fun rows(business: String, module: String) = records.getOrPut("$business/$module") { mutableListOf() }

    /** The user's business (with role and permissions); 403 without membership or without [permission]. */
    private fun access(session: Session, business: String, permission: String?): JSONObject {
        val found = state.bootstrap(session).getJSONArray("businesses").objects().firstOrNull { it.getString("id") == business }
            ?: throw StubError(403, "You do not have access to this business.")
        if (permission != null && !can(found, permission)) throw StubError(403, "Your role does not allow this.")
        return found
    }

    private fun can(business: JSONObject, permission: String) = business.getJSONArray("permissions").strings().contains(permission)

    /** A protected change needs a password confirmation within the last ten minutes (auth/confirm). */
    private fun confirmed(session: Session) {
        val at = session.confirmedAt
        if (at == null || at.isBefore(Instant.now().minus(10, ChronoUnit.MINUTES))) throw StubError(428, "Confirm it's you to accept this return.")
    }

    private companion object {
        const val PAGE = 10
        val MODULES = mapOf(
            "customers" to Module("customers", "customers.read", "customers.write"),
            "followups" to Module("followups", "customers.read", "customers.write"),
            "slots" to Module("slots", "orders.read", "orders.write"),
            "quick-replies" to Module("replies", "inbox.read", "inbox.write"),
            "collections" to Module("collections", "catalog.read", "catalog.write"),
            "support" to Module("requests", "orders.read", "orders.write"),
            "stock-movements" to Module("movements", "catalog.read", null),
            "orders" to Module("orders", "orders.read", null),
            "products" to Module("products", "catalog.read", null),
            "threads" to Module("threads", "inbox.read", null),
        )
        val MODULE_TITLES = mapOf(
            "products" to "Listing", "customers" to "Customer", "orders" to "Order", "followups" to "Follow-up",
            "collections" to "Collection", "quick-replies" to "Quick reply",
        )
    }
}
