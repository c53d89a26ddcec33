// Server replacement for the Manager API, publishing and automations part: each business's publishing
// and ordering settings with versions (logo and banner point at ready images of its brand library),
// and its automation rules with the runs their triggers start (read from the activity log; an
// operational rule adds an internal follow-up). Everything lives in memory beside the StubState.
package tz.co.julio.replica.stub

import java.time.Instant
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class StubSettings(private val state: StubState, private val workspace: StubWorkspace, seed: JSONObject) {
    private val settings = HashMap<String, JSONObject>()
    private val rules = HashMap<String, MutableList<JSONObject>>()
    private val runs = HashMap<String, MutableList<JSONObject>>()
    /** Per rule id: the last activity event it has looked at. */
    private val seen = HashMap<String, Long>()

    init {
        seed.getJSONArray("businesses").objects().forEach { b ->
            settings[b.getString("id")] = JSONObject().put("published", b.optBoolean("published")).put("share_to_feed", false).put("personal_cross_share", false)
                .put("allow_delivery", false).put("delivery_fee_minor", 0).put("support_policy", "").put("timezone", b.optString("timezone", "Africa/Dar_es_Salaam"))
                .put("logo_id", JSONObject.NULL).put("cover_id", JSONObject.NULL).put("version", 1)
        }
    }

    fun settings(session: Session, business: String): JSONObject {
        workspace.access(session, business, null)
        return JSONObject().put("settings", JSONObject(current(business).toString()))
    }

    /** Saves the settings at the version they were read at; [image] gives a media item of the caller's (404 otherwise). */
    fun saveSettings(session: Session, business: String, body: JSONObject, image: (String) -> JSONObject): JSONObject {
        workspace.access(session, business, "business.write")
        val row = current(business)
        if (body.optLong("version", -1) != row.getLong("version")) throw StubError(409, "These settings changed since you opened them. Refresh to see the latest version.")
        val errors = LinkedHashMap<String, String>()
        val fee = body.opt("delivery_fee_minor")
        if (fee !is Int && fee !is Long || (fee as Number).toLong() !in 0..100_000_000L) errors["delivery_fee_minor"] = "Enter a fee of zero or more."
        if (runCatching { ZoneId.of(body.optString("timezone")) }.isFailure) errors["timezone"] = "Enter a timezone such as Africa/Dar_es_Salaam."
        if (body.optString("support_policy").length > 2000) errors["support_policy"] = "Keep the policy within 2000 characters."
        for (slot in listOf("logo_id", "cover_id")) {
            if (body.isNull(slot)) continue
            val media = runCatching { image(body.getString(slot)) }.getOrNull()
            if (media?.optString("business_id") != business || media.optString("state") != "ready" || !media.optString("mime").startsWith("image/")) errors[slot] = "Choose a ready image from your brand library."
        }
        if (errors.isNotEmpty()) throw StubError(422, errors.values.first(), errors)
        for (key in listOf("published", "share_to_feed", "personal_cross_share", "allow_delivery")) row.put(key, body.optBoolean(key))
        for (key in listOf("delivery_fee_minor", "support_policy", "timezone", "logo_id", "cover_id")) row.put(key, body.opt(key) ?: JSONObject.NULL)
        row.put("version", row.getLong("version") + 1)
        state.addActivity(business, "settings_updated", "${state.account(session.user).name} updated publishing & branding.")
        return JSONObject().put("settings", JSONObject(row.toString()))
    }

    /** The rules and the run log, newest run first, after recording the runs of triggers since the last look. */
    fun automations(session: Session, business: String): JSONObject {
        workspace.access(session, business, "business.write")
        record(session, business)
        return JSONObject().put("rules", JSONArray(rules[business].orEmpty())).put("runs", JSONArray(runs[business].orEmpty().asReversed()))
    }

    /** Creates a rule, or edits the one named by "id" at the version it was read at. */
    fun saveAutomation(session: Session, business: String, body: JSONObject): JSONObject {
        workspace.access(session, business, "business.write")
        val list = rules.getOrPut(business) { mutableListOf() }
        val existing = body.optString("id").takeIf { it.isNotBlank() }?.let { id -> list.firstOrNull { it.getString("id") == id } ?: throw StubError(404, "This rule was not found.") }
        if (existing != null && body.optLong("version", -1) != existing.getLong("version")) throw StubError(409, "This rule changed since you opened it. Refresh to see the latest version.")
        val errors = LinkedHashMap<String, String>()
        val name = body.optString("name").trim()
        if (name.isEmpty() || name.length > 80) errors["name"] = "Name the rule in up to 80 characters."
        if (body.optString("trigger_kind") !in TRIGGERS) errors["trigger_kind"] = "Choose one of the offered triggers."
        if (body.optString("action_kind") !in setOf("create_followup", "draft_reply")) errors["action_kind"] = "Choose one of the offered actions."
        if (body.optString("category") !in setOf("operational", "marketing")) errors["category"] = "Choose a message category."
        if (body.optInt("delay_hours", -1) !in 0..720) errors["delay_hours"] = "Enter 0 to 720 hours."
        for (key in listOf("quiet_start", "quiet_end")) if (body.optInt(key, -1) !in 0..23) errors[key] = "Enter an hour from 0 to 23."
        if (body.optString("body").length > 2000) errors["body"] = "Keep the text within 2000 characters."
        if (errors.isNotEmpty()) throw StubError(422, errors.values.first(), errors)
        val rule = existing ?: JSONObject().put("id", UUID.randomUUID().toString()).put("version", 0).also { list.add(it) }
        rule.put("name", name).put("trigger_kind", body.getString("trigger_kind")).put("action_kind", body.getString("action_kind")).put("active", body.optBoolean("active"))
            .put("quiet_start", body.getInt("quiet_start")).put("quiet_end", body.getInt("quiet_end")).put("version", rule.getLong("version") + 1)
            .put("configuration", JSONObject().put("body", body.optString("body")).put("category", body.getString("category")).put("delay_hours", body.getInt("delay_hours")))
        // A rule only answers triggers that happen after it was saved.
        seen[rule.getString("id")] = lastEvent(session, business)
        state.addActivity(business, "automation_saved", "${state.account(session.user).name} saved the automation rule $name.")
        return JSONObject().put("rule", rule)
    }

    private fun current(business: String) = settings[business] ?: throw StubError(404, "Not found")

    private fun events(session: Session, business: String, after: Long): List<JSONObject> {
        val found = mutableListOf<JSONObject>()
        var cursor = after
        while (true) {
            val page = state.activity(session, business, cursor.toString())
            found += page.getJSONArray("events").objects()
            if (page.getLong("cursor") == cursor) return found
            cursor = page.getLong("cursor")
        }
    }

    private fun lastEvent(session: Session, business: String) = events(session, business, 0).lastOrNull()?.getLong("id") ?: 0L

    /** Each active rule runs once per matching event since it last looked (order_ready, stock_adjusted, ...). */
    private fun record(session: Session, business: String) {
        for (rule in rules[business].orEmpty()) {
            val since = events(session, business, seen[rule.getString("id")] ?: 0L)
            since.lastOrNull()?.let { seen[rule.getString("id")] = it.getLong("id") }
            if (!rule.optBoolean("active")) continue
            for (event in since.filter { TRIGGERS[rule.getString("trigger_kind")] == it.getString("kind") }) {
                val configuration = rule.getJSONObject("configuration")
                if (rule.getString("action_kind") == "create_followup") {
                    val due = Instant.parse(event.getString("created_at")).plus(configuration.optLong("delay_hours"), ChronoUnit.HOURS)
                    workspace.add(business, "followups", JSONObject().put("title", configuration.optString("body").ifBlank { rule.getString("name") }).put("notes", event.getString("message")).put("due_at", due.toString()).put("state", "open"))
                }
                runs.getOrPut(business) { mutableListOf() }.add(JSONObject().put("id", UUID.randomUUID().toString()).put("rule_id", rule.getString("id")).put("trigger_kind", rule.getString("trigger_kind"))
                    .put("action_kind", rule.getString("action_kind")).put("failure_reason", JSONObject.NULL).put("created_at", event.getString("created_at")))
            }
        }
    }

    private companion object {
        /** Each trigger and the activity kind that starts it. */
        val TRIGGERS = mapOf("order.ready" to "order_ready", "inquiry.created" to "thread_created", "stock.adjusted" to "stock_adjusted")
    }
}
