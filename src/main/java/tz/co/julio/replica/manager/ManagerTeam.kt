/*
 * Shows two Compose bottom sheets for managing access: a business's team list with invite and
 * remove actions, and the account's signed-in sessions with revoke. Each sheet keeps its own state
 * in remembered MutableState values and runs network calls through model.repository.call in a
 * coroutine scope tied to the composition. Team changes go through perform, which marks the sheet
 * busy, runs the request and reloads the member list. On a 428 ManagerFailure it opens a password
 * and authenticator-code dialog that posts only to auth/confirm, after which the user presses the
 * original action again.
 */
package tz.co.julio.replica.manager

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.concurrent.CancellationException

/**
 * Team sheet for the business whose id is read from business, and getString throws if that key is
 * absent. Only members is keyed on id, so the list resets when the business changes while the
 * invite fields, role choice and dialogs keep their values. Owner-only controls appear only when
 * business's role field is owner.
 */
@Composable
internal fun TeamSheet(model: ManagerModel, business: JSONObject, dismiss: () -> Unit) {
    val id = business.getString("id"); val scope = rememberCoroutineScope()
    val members = remember(id) { mutableStateOf(listOf<JSONObject>()) }; val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }; val replicaId = remember { mutableStateOf("") }
    val role = remember { mutableStateOf("sales") }; val roleMenuOpen = remember { mutableStateOf(false) }
    val remove = remember { mutableStateOf<JSONObject?>(null) }; val confirmation = remember { mutableStateOf(false) }
    val password = remember { mutableStateOf("") }; val mfa = remember { mutableStateOf("") }
    // Loads again whenever the business id changes. A failed load shows its message instead of the
    // list; a successful one clears it.
    LaunchedEffect(id) { try { refreshTeam(model, id, members); error.value = null } catch (e: CancellationException) { throw e } catch (e: Exception) { error.value = e.message } }
    // While busy is true the sheet ignores dismiss requests, so it stays open until the running
    // request and its reload end.
    ModalBottomSheet(onDismissRequest = { if (!busy.value) dismiss() }) {
        LazyColumn(Modifier.fillMaxWidth().fillMaxHeight(.9f).navigationBarsPadding().imePadding(), contentPadding = PaddingValues(22.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            item { ManagerSection("Team", "People who can work in this business.") }
            error.value?.let { item { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) } }
            if (busy.value) item { ManagerBusy("Applying team change…") }
            // LazyColumn needs distinct keys, so each member must carry a unique user_id, and
            // optInt turns a missing one into 0.
            items(members.value, key = { it.optInt("user_id") }) { member ->
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) { Text(member.optString("name")); Text(member.optString("role"), style = MaterialTheme.typography.bodySmall) }
                    // Remove appears only when the business role is owner and the member's role is
                    // not, so an owner is never offered for removal here.
                    if (business.optString("role") == "owner" && member.optString("role") != "owner") TextButton({ remove.value = member }, enabled = !busy.value) { Text("Remove") }
                }
            }
            if (business.optString("role") == "owner") item {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
                    HorizontalDivider()
                    ManagerSection("Invite a teammate", "Grant only the access they need.")
                    // The ID is capped at 40 characters as typed, and trimming happens only when
                    // the invitation is sent.
                    OutlinedTextField(replicaId.value, { replicaId.value = it.take(40) }, Modifier.fillMaxWidth(), enabled = !busy.value, label = { Text("Replica ID") }, singleLine = true)
                    Box { OutlinedButton({ roleMenuOpen.value = true }, enabled = !busy.value) { Text("Role: " + role.value) }
                        // The stored value stays lowercase and is what the server receives, while
                        // only the label is capitalised, so finance shows as Finance.
                        DropdownMenu(roleMenuOpen.value, { roleMenuOpen.value = false }) { listOf("admin", "sales", "inventory", "advertiser", "finance", "analyst").forEach { value -> DropdownMenuItem(text = { Text(value.replaceFirstChar(Char::uppercase)) }, onClick = { role.value = value; roleMenuOpen.value = false }) } }
                    }
                    // analyst has no branch of its own and falls to the read-only text.
                    Text(when (role.value) { "admin" -> "Business operations and team visibility. No owner transfer or financial access."; "sales" -> "Customer conversations and relevant orders. No owner’s personal Inbox."; "inventory" -> "Catalog and stock operations. No advertising funds."; "finance" -> "Permitted financial and order records when enabled."; "advertiser" -> "Campaign operations when enabled. No customer exports or payment verification."; else -> "Read-only permitted catalog and insights." }, style = MaterialTheme.typography.bodySmall)
                    // The button is enabled only for a non-blank ID, so spaces alone can't be
                    // sent. The body gets the trimmed ID, so "  ab12 " becomes "ab12", plus the
                    // chosen role. The invite fields are not cleared afterwards.
                    Button({ perform(scope, busy, error, model, id, members, confirmation) { model.repository.call("businesses/$id/team", "POST", JSONObject().put("replica_id", replicaId.value.trim()).put("role", role.value)) } }, Modifier.fillMaxWidth(), enabled = !busy.value && replicaId.value.isNotBlank()) { Text("Send invitation") }
                    Text("They must accept in their own Manager account before access is granted.", style = MaterialTheme.typography.labelSmall)
                }
            }
        }
    }
    // Clearing remove before perform closes this dialog at once. The DELETE path uses the member's
    // user_id, and a 428 reply to it opens the confirmation dialog below.
    remove.value?.let { member -> AlertDialog(onDismissRequest = { remove.value = null }, title = { Text("Remove " + member.optString("name") + "?") }, text = { Text("Access begins revoking now. Existing customer, product, and order records are not deleted.") }, confirmButton = { TextButton({ remove.value = null; perform(scope, busy, error, model, id, members, confirmation) { model.repository.call("businesses/$id/team/" + member.optInt("user_id"), "DELETE") } }) { Text("Remove") } }, dismissButton = { TextButton({ remove.value = null }) { Text("Cancel") } }) }
    // Leaving this dialog by dismiss or Cancel wipes the password and code, so neither is kept in
    // state.
    if (confirmation.value) AlertDialog(onDismissRequest = { confirmation.value = false; password.value = ""; mfa.value = "" }, title = { Text("Confirm changes") }, text = { Column(verticalArrangement = Arrangement.spacedBy(12.dp)) { Text("Team changes require recent authentication. Confirm, then retry the action.")
        // Password input is capped at 1024 characters and masked on screen.
        OutlinedTextField(password.value, { password.value = it.take(1024) }, label = { Text("Password") }, visualTransformation = PasswordVisualTransformation(), singleLine = true)
        // Only digits are kept, up to six
        OutlinedTextField(mfa.value, { mfa.value = it.filter { c -> c.isDigit() }.take(6) }, label = { Text("Authenticator code") }, singleLine = true) } },
        confirmButton = { TextButton({ busy.value = true; scope.launch {
            // On success the dialog closes and both secrets are cleared. On failure they stay for
            // another try and the message appears in the sheet's error line. The team action that
            // got the 428 is not run again here.
            try { model.repository.call("auth/confirm", "POST", JSONObject().put("password", password.value).put("code", mfa.value)); confirmation.value = false; password.value = ""; mfa.value = "" } catch (e: CancellationException) { throw e } catch (e: Exception) { error.value = e.message } finally { busy.value = false }
        } }, enabled = password.value.isNotBlank() && !busy.value) { Text("Confirm") } }, dismissButton = { TextButton({ confirmation.value = false; password.value = ""; mfa.value = "" }) { Text("Cancel") } })
}

/**
 * Lists the account's sessions and lets the user revoke any except the one marked current.
 */
@Composable
internal fun SessionsSheet(model: ManagerModel, dismiss: () -> Unit) {
    val scope = rememberCoroutineScope(); val rows = remember { mutableStateOf(listOf<JSONObject>()) }; val current = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }; val target = remember { mutableStateOf<JSONObject?>(null) }; val busy = remember { mutableStateOf(false) }
    // The Unit key runs this load once when the sheet enters composition, and a failure leaves the
    // list empty and shows its message.
    LaunchedEffect(Unit) { try { refreshSessions(model, rows, current) } catch (e: Exception) { error.value = e.message } }
    ModalBottomSheet(onDismissRequest = dismiss) {
        LazyColumn(Modifier.fillMaxWidth().heightIn(max = 600.dp).navigationBarsPadding(), contentPadding = PaddingValues(22.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            item { ManagerSection("Active sessions", "Revoke an older device you no longer recognize.") }
            error.value?.let { item { Text(it, color = MaterialTheme.colorScheme.error) } }
            if (busy.value) item { ManagerBusy("Updating sessions…") }
            // Rows are keyed by their id string, so ids must be unique across the response.
            items(rows.value, key = { it.optString("id") }) { row ->
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    // current holds the id the server reported for this device, so the matching
                    // row gets a label instead of a Revoke button.
                    Column(Modifier.weight(1f)) { Text(row.optString("device_name")); if (row.optString("id") == current.value) Text("This device", style = MaterialTheme.typography.bodySmall) }
                    if (row.optString("id") != current.value) TextButton({ target.value = row }, enabled = !busy.value) { Text("Revoke") }
                }
            }
        }
    }
    // target is cleared and busy is set before the request starts, so the dialog closes and every
    // Revoke button stays disabled until the call ends.
    target.value?.let { row -> AlertDialog(onDismissRequest = { target.value = null }, title = { Text("Revoke this session?") }, text = { Text(row.optString("device_name") + " will need to reconnect. This does not delete a business or revoke personal Replica.") }, confirmButton = { TextButton({ target.value = null; busy.value = true; scope.launch {
        // After a successful DELETE the list is fetched again, so it shows the server's view
        // rather than dropping the row locally. Errors land in error, and busy resets on every
        // path.
        try { model.repository.call("sessions/" + row.optString("id"), "DELETE"); if (row.optString("id") == current.value) dismiss() else refreshSessions(model, rows, current) } catch (e: CancellationException) { throw e } catch (e: Exception) { error.value = e.message } finally { busy.value = false }
    } }) { Text("Revoke") } }, dismissButton = { TextButton({ target.value = null }) { Text("Cancel") } }) }
}

/**
 * Replaces the whole member list with what objects returns for the members field of the team
 * response. A failure throws to the caller and leaves the old list in place.
 */
private suspend fun refreshTeam(model: ManagerModel, id: String, members: MutableState<List<JSONObject>>) { members.value = objects(model.repository.call("businesses/$id/team"), "members") }

/**
 * One request fills both the rows and current. optString yields an empty string when current is
 * missing, so then no row with a non-empty id is marked as this device.
 */
private suspend fun refreshSessions(model: ManagerModel, rows: MutableState<List<JSONObject>>, current: MutableState<String>) { val data = model.repository.call("sessions"); rows.value = objects(data, "sessions"); current.value = data.optString("current") }

/**
 * Shared by invite and remove. busy blocks further actions, error is cleared first so a stale
 * message doesn't linger, and the member list is reloaded only after action succeeds.
 * CancellationException is rethrown so that leaving the composition isn't shown as an error, and
 * busy resets in finally on every path.
 */
private fun perform(scope: kotlinx.coroutines.CoroutineScope, busy: MutableState<Boolean>, error: MutableState<String?>, model: ManagerModel, id: String, members: MutableState<List<JSONObject>>, confirmation: MutableState<Boolean>, action: suspend () -> Unit) {
    busy.value = true; error.value = null; scope.launch {
        // Status 428 means the change needs recent authentication first
        try { action(); refreshTeam(model, id, members) } catch (e: CancellationException) { throw e } catch (e: Exception) { error.value = e.message; if (e is ManagerFailure && e.status == 428) confirmation.value = true } finally { busy.value = false }
    }
}
