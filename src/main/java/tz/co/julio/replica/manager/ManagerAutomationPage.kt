/*
 * Shows a business's automation rules and their run log, and opens a form sheet to create or edit
 * a rule. The page keeps five remembered values: the loaded JSON, a cached flag, an error message,
 * the rule being edited and whether the form is open. Loading runs when the business id changes,
 * on retry, and after the form saves. Each of these goes through load, which passes data, cached
 * and error on to managerAutomationPageLoad. Rules and runs come from the "rules" and "runs"
 * arrays of the loaded object, with kinds turned into labels by triggers and event. While cached
 * is true, creating, editing and the toggles are disabled.
 */
package tz.co.julio.replica.manager

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.json.JSONObject
import tz.co.julio.replica.PhIcons

@Composable fun ManagerAutomationPage(model: ManagerModel, b: JSONObject) {
    // For a business whose id is "42", the path is "businesses/42/automations". The same path
    // serves both loading and the form sheet.
    val scope = rememberCoroutineScope(); val path = "businesses/${b.getString("id")}/automations"
    // The form is open when creating is true. If editing is null at that point, the form starts
    // from the default rule; otherwise it starts from that rule's copy.
    val data = remember { mutableStateOf(JSONObject()) }; val cached = remember { mutableStateOf(false) }; val error = remember { mutableStateOf<String?>(null) }; val editing = remember { mutableStateOf<JSONObject?>(null) }; val creating = remember { mutableStateOf(false) }
    // Keyed on the business id, so the load runs on first composition and again whenever the id
    // changes, cancelling any load still running.
    LaunchedEffect(b.optString("id")) { load(model, path, data, cached, error) }
    LazyColumn(contentPadding = PaddingValues(20.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        // Clearing editing before opening makes the new-rule button always start from the defaults
        // rather than the last rule tapped.
        item { ManagerHeading("Useful automations", "Small rules. Clear guardrails.", PhIcons.Regular.Bolt) { FilledIconButton(onClick = { editing.value = null; creating.value = true }, enabled = !cached.value) { Icon(PhIcons.Regular.Plus, contentDescription = "New rule") } }; ManagerSyncState(cached.value) }
        item { ManagerNote("Compose a rule", "An operational trigger creates an internal follow-up now. A message trigger stops with a digital approval receipt until human review exists.") }
        // onClick is not a suspend function, so the retry runs load on the page's coroutine scope.
        error.value?.let { message -> item { ChoiceRetryCard("Automation rules could not load", message, { scope.launch { load(model, path, data, cached, error) } }) } }
        // Rule ids are the item keys, so they must be unique within the list. The switch has no
        // change handler and only shows the active flag. Active is changed through the form. For
        // order.ready with create_followup, the summary reads "Order becomes ready creates a
        // follow-up task.". An unknown trigger gives an empty label. Missing quiet hours default
        // to 21 and 8 and are zero-padded, so 8 shows as "08:00".
        items(objects(data.value, "rules"), key = { it.getString("id") }) { rule -> Card(onClick = { editing.value = rule; creating.value = true }, enabled = !cached.value, modifier = Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = if (rule.optBoolean("active")) Background else Surface), border = BorderStroke(1.dp, SurfaceAlt)) { Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) { Row(verticalAlignment = Alignment.CenterVertically) { Icon(PhIcons.Regular.Bolt, contentDescription = null, tint = Accent); Spacer(Modifier.width(8.dp)); Text(rule.getString("name"), fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f)); Switch(checked = rule.optBoolean("active"), onCheckedChange = null, enabled = !cached.value) }; Text(triggers.firstOrNull { it.first == rule.getString("trigger_kind") }?.second.orEmpty() + " creates a " + event(rule.getString("action_kind")).lowercase() + ".", color = Muted); Text("Success and failure notifications are always created", style = MaterialTheme.typography.bodySmall); Text("Quiet hours ${rule.optInt("quiet_start", 21).toString().padStart(2, '0')}:00–${rule.optInt("quiet_end", 8).toString().padStart(2, '0')}:00", color = Muted, style = MaterialTheme.typography.bodySmall) } } }
        // Shown only when the rules array is empty. Runs are not checked here.
        if (objects(data.value, "rules").isEmpty()) item { ManagerNote("No runs yet", "Create a task rule or enable an inquiry rule here, then its trigger appears as a traceable run.") }
        // The approval queue gets the same model and business object and sits between the rules
        // and the run log.
        item { ManagerApprovalQueue(model, b) }
        item { Spacer(Modifier.height(12.dp)); Text("Run Log", style = MaterialTheme.typography.titleLarge) }
        // Runs have no key, so they are tracked by position. With org.json, isNull is true for a
        // missing failure_reason as well as an explicit null, so both show as a prepared draft.
        // The T separator and the Z suffix of created_at each become a space, which leaves a
        // trailing space.
        items(objects(data.value, "runs")) { run -> Card(modifier = Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = Surface), border = BorderStroke(1.dp, SurfaceAlt)) { Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) { Text(event(run.getString("trigger_kind")), fontWeight = FontWeight.Bold); Text(if (run.isNull("failure_reason")) "Draft prepared for approval" else "Approval failed", color = if (run.isNull("failure_reason")) Success else Danger); Text(run.getString("created_at").replace('T', ' ').replace('Z',' '), color = Muted, style = MaterialTheme.typography.bodySmall) } } }
    }
    // An edited rule is copied and its configuration entries are lifted to the top level for the form
    if (creating.value) { val editingRule = editing.value; val defaults = editingRule?.let({ source -> JSONObject(source.toString()).also({ copy -> source.optJSONObject("configuration")?.let({ configuration -> for (key in configuration.keys()) copy.put(key, configuration.opt(key)) }) }) }) ?: JSONObject().put("active", false).put("trigger_kind", "order.ready").put("action_kind", "create_followup").put("category", "operational").put("delay_hours", 1).put("quiet_start", 21).put("quiet_end", 8); ManagerFormSheet(model, "Automation rule", path, defaults, listOf(ManagerField("name", "Rule name"), ManagerField("trigger_kind", "When", "choice", triggers), ManagerField("action_kind", "Then", "choice", listOf("create_followup" to "Create internal follow-up", "draft_reply" to "Prepare message for approval")), ManagerField("body", "Task notes or message draft", "longtext"), ManagerField("category", "Message category", "choice", listOf("operational" to "Order update", "marketing" to "Marketing · consent required")), ManagerField("delay_hours", "Follow-up due after · hours", "integer"), ManagerField("quiet_start", "Quiet hours start · 0–23", "integer"), ManagerField("quiet_end", "Quiet hours end · 0–23", "integer"), ManagerField("active", "Enable rule", "boolean")), { scope.launch { creating.value = false; load(model, path, data, cached, error) } }, { creating.value = false }) }
}

// The names this page uses for the theme's colours and for the shared panels it shows.
private val Background: Color @Composable get() = MaterialTheme.colorScheme.background
private val Surface: Color @Composable get() = MaterialTheme.colorScheme.surface
private val SurfaceAlt: Color @Composable get() = MaterialTheme.colorScheme.outlineVariant
/**
 * Accent and Success both resolve to managerGreen, so active icons and successful runs share one
 * colour.
 */
private val Accent: Color @Composable get() = managerGreen
private val Muted: Color @Composable get() = managerMuted
private val Success: Color @Composable get() = managerGreen
private val Danger: Color @Composable get() = MaterialTheme.colorScheme.error

/**
 * Wraps a titled section in the shared manager panel.
 */
@Composable private fun ManagerNote(title: String, message: String) = ManagerPanel { ManagerSection(title, message) }

/**
 * Joins title and message with ". ", giving "Automation rules could not load. " followed by the
 * error text.
 */
@Composable private fun ChoiceRetryCard(title: String, message: String, retry: () -> Unit) = ManagerProblem("$title. $message", retry)

/** The triggers a rule may start from, as the rule form offers them. */
private val triggers = listOf("order.ready" to "Order becomes ready", "inquiry.created" to "New inquiry", "stock.adjusted" to "Stock adjusted and low")

/** A trigger's or an action's name as the page shows it. */
private fun event(kind: String) = when (kind) { "create_followup" -> "Follow-up task"; "draft_reply" -> "Message draft"; else -> triggers.firstOrNull { it.first == kind }?.second ?: kind }

/**
 * Because this is a suspend function, every caller runs it inside LaunchedEffect or scope.launch.
 */
private suspend fun load(model: ManagerModel, path: String, data: MutableState<JSONObject>, cached: MutableState<Boolean>, error: MutableState<String?>) = managerAutomationPageLoad(model, path, data, cached, error)
