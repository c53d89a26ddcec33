/*
 * Builds the owner's security and oversight screen for one business as a single scrolling list. It
 * reads from two JSON state holders, data and health, which a launched load receives together with
 * an error holder. The list shows the receipt approval threshold, a local lock switch, rows that
 * open the device and team sheets, expandable per-role permission lists, and the audit, access,
 * media and client report records. Three boolean flags open the threshold form, the sessions sheet
 * and the team sheet, which are drawn after the list. Saving the threshold runs a confirm step
 * that receives the same holders.
 */
package tz.co.julio.replica.manager

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import org.json.JSONObject
import tz.co.julio.replica.PhIcons

@Composable
fun ManagerOwnerCenter(model: ManagerModel, b: JSONObject) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val data = remember { mutableStateOf(JSONObject()) }
    val health = remember { mutableStateOf(JSONObject()) }
    val error = remember { mutableStateOf<String?>(null) }
    val editingThreshold = remember { mutableStateOf(false) }
    val openSessions = remember { mutableStateOf(false) }
    val openTeam = remember { mutableStateOf(false) }
    val businessId = b.optString("id")
    // The effect is keyed on the id string alone, so it reruns only when the id changes. A new b
    // with the same id does not trigger another load.
    LaunchedEffect(businessId) { managerOwnerCenterLoad(model, b, data, health, error) }
    LazyColumn(
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        item { ManagerSection("Owner center") }
        // This item is added only while error holds a message. It gets the same scope, model and
        // holders as the load.
        error.value?.let { message -> item { managerOwnerCenterProblemItem(message, scope, model, b, data, health, error) } }
        item {
            ManagerPanel {
                ManagerSection("Receipt approval threshold", "High-value staff acceptances can require your review")
                val policy = data.value.optJSONObject("policy")
                // There are three outcomes. With no policy object yet, the text is the loading
                // message. If receipt_approval_minor is JSON null or absent, org.json isNull
                // reports true and the text is "Not enabled". Otherwise the amount goes through
                // money.
                val state = policy?.let { if (it.isNull("receipt_approval_minor")) "Not enabled" else "Owner review from TZS ${money(it.optLong("receipt_approval_minor"))}" } ?: "Loading policy…"
                Text(state, style = MaterialTheme.typography.bodyMedium)
                OutlinedButton(onClick = { editingThreshold.value = true }) { Text("Edit threshold") }
            }
        }
        item {
            ManagerPanel {
                ManagerSection("Lock this installation", "Use your phone's secure screen lock when reopening Manager")
                ManagerLocalLockSwitch(context)
            }
        }
        item {
            ManagerActionRow(
                "Connected devices",
                "Review and revoke Manager installations",
                PhIcons.Regular.devices,
                { openSessions.value = true },
            )
        }
        item { ManagerActionRow("Team", "Invite teammates, review roles and remove access", PhIcons.Regular.people, { openTeam.value = true }) }
        item {
            ManagerPanel {
                ManagerSection("Role permission preview", "Server-enforced access · personal Replica remains separate")
                // This adds one toggle row for each role key in permissions. The open or closed
                // state is remembered per role key.
                data.value.optJSONObject("permissions")?.keys()?.forEach { role ->
                    var expanded by remember(role) { mutableStateOf(false) }
                    TextButton({ expanded = !expanded }, Modifier.fillMaxWidth()) {
                        Text(role.replaceFirstChar { it.uppercase() }, Modifier.weight(1f))
                        Icon(if (expanded) PhIcons.Regular.expandLess else PhIcons.Regular.expandMore, null)
                    }
                    if (expanded) {
                        val permissions = data.value.optJSONObject("permissions")?.optJSONArray(role)
                        Text(
                            permissions?.let { array -> buildList { for (index in 0 until array.length()) add(array.optString(index).replace('.', ' ')) }.joinToString(" · ") } ?: "",
                            color = managerMuted,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
        }
        item { ManagerSection("Activity log") }
        items(objects(data.value, "audit")) { item ->
            ManagerRecord(
                item.optString("action").replace('.', ' '),
                when (val context = item.optJSONObject("context")) {
                    null -> "No detail recorded"
                    else -> context.keys().asSequence().take(2).joinToString(" · ") { key -> "${key.replace('_', ' ')}: ${context.optString(key)}" }
                },
                item.optString("created_at"),
            )
        }
        item { ManagerSection("Access protections") }
        items(objects(data.value, "access_audit")) { item ->
            ManagerRecord(item.optString("event").replace('.', ' '), "${item.optString("outcome")} · ${item.optString("reason")}", item.optString("created_at"))
        }
        item { ManagerSection("Media and client reports") }
        items(objects(health.value, "media")) { item -> ManagerRecord("${item.optInt("count")} ${item.optString("status").replace('_', ' ')} media items", "${item.optLong("total_minor")} bytes recorded", item.optString("earliest_upload_at")) }
        items(objects(health.value, "client_reports")) { item -> ManagerRecord("${item.optString("severity")} ${item.optString("category")}", item.optString("message"), item.optString("received_at")) }
        // If there is no notice, optString returns an empty string, so this item still renders,
        // just with no text.
        item { Text(health.value.optString("notice"), color = managerMuted, style = MaterialTheme.typography.bodySmall) }
    }
    // The form edits the loaded policy. Before the policy arrives, it edits an object holding only
    // version 0. Unlike the optString call above, getString throws if b has no id.
    if (editingThreshold.value) ManagerFormSheet(
        model = model,
        title = "Receipt approval threshold",
        path = "businesses/${b.getString("id")}/security",
        record = data.value.optJSONObject("policy") ?: JSONObject().put("version", 0),
        fields = listOf(ManagerField("receipt_approval_minor", "Threshold · TZS · blank disables", "money", optional = true)),
        onSaved = { managerOwnerCenterEditConfirm(scope, editingThreshold, model, b, data, health, error) },
        onDismiss = { editingThreshold.value = false },
    )
    if (openSessions.value) SessionsSheet(model, { openSessions.value = false })
    if (openTeam.value) TeamSheet(model, b, { openTeam.value = false })
}
