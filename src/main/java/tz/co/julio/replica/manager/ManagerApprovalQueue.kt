/*
 * Lists a business's pending approvals and lets a manager approve or reject each one. A
 * LaunchedEffect calls load, which fills rows through managerApprovals, and pressing Review on a
 * row stores it in selected, which opens the decision dialog. Each dialog button closes the dialog
 * and posts the decision through decideManagerApproval in a coroutine, then reloads the list. When
 * that call reports a 428, the decision is kept in pending and confirm turns on, so ManagerConfirm
 * can send it again. The composable's state values are shared between the list, the dialog and the
 * confirmation step.
 */
package tz.co.julio.replica.manager

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * The business id is read from b's "id" for every call, and a missing key gives an empty string.
 */
@Composable
fun ManagerApprovalQueue(model: ManagerModel, b: JSONObject) {
    // This scope belongs to the composition, so a decision launched here is cancelled if the
    // screen leaves composition.
    val scope = rememberCoroutineScope()
    var rows by remember { mutableStateOf(emptyList<JSONObject>()) }
    var message by remember { mutableStateOf<String?>(null) }
    var selected by remember { mutableStateOf<JSONObject?>(null) }
    // While true, ManagerConfirm is shown below the rest of the screen.
    var confirm by remember { mutableStateOf(false) }
    // The decision (approval id to decision) that waits for the 428 confirmation.
    var pending by remember { mutableStateOf<Pair<String, String>?>(null) }

    // Reloads the pending approvals into rows, or reports why that failed
    suspend fun load() {
        // On failure rows keep their last value, and the error text is cut to 160 characters.
        runCatching { model.managerApprovals(b.optString("id")) }
            .onSuccess { rows = it; message = null }
            .onFailure { message = it.localizedMessage?.take(160) ?: "Could not load approvals." }
    }

    // Keyed on the business id, so switching businesses reloads the list and an unchanged id does
    // not.
    LaunchedEffect(b.optString("id")) {
        load()
    }

    Column(
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        ManagerSection("Approval desk", "Nothing is sent or accepted without a decision here")
        rows.forEach { item ->
            ManagerPanel {
                Text(
                    if (item.optString("kind") == "receipt_review") "Receipt acceptance request"
                    else "Customer-message draft",
                    style = MaterialTheme.typography.titleMedium
                )
                // The payload's body is shown when it is not blank, otherwise its note. For
                // example, {"body":"", "note":"paid"} shows "paid", and a row with no payload
                // shows an empty line.
                Text(
                    item.optJSONObject("payload")?.optString("body")?.ifBlank { null }
                        ?: item.optJSONObject("payload")?.optString("note").orEmpty(),
                    style = MaterialTheme.typography.bodyMedium
                )
                Text(
                    "Expires ${managerDate(item.optString("expires_at"))}",
                    style = MaterialTheme.typography.labelSmall,
                    color = managerMuted
                )
                // A row without "can_decide" counts as false, so it shows the waiting text instead
                // of a button.
                if (item.optBoolean("can_decide")) {
                    OutlinedButton(
                        onClick = { selected = item }
                    ) { Text("Review") }
                } else {
                    Text("Waiting for owner review", style = MaterialTheme.typography.labelMedium)
                }
            }
        }
        // This also shows after a failed first load, with the error text under it.
        if (rows.isEmpty()) Text(
            "No pending approvals.",
            style = MaterialTheme.typography.bodySmall,
            color = managerMuted
        )
        message?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
    // Each button copies selected and clears it before launching, so the dialog closes at once and
    // cannot send a second decision for the same row.
    selected?.let { item ->
        AlertDialog(
            onDismissRequest = { selected = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        val decided = selected
                        selected = null
                        if (decided != null) scope.launch {
                            runCatching {
                                // A true result is not a decision but a 428 asking for the sign-in
                                // check first.
                                model.decideManagerApproval(b.optString("id"), decided.optString("id"), "approve")
                            }.onSuccess {
                                // The if guards only the pending assignment, while confirm always
                                // takes the result, so a plain success leaves it false.
                                if (it) pending = decided.optString("id") to "approve"; confirm = it
                            }.also {
                                // Runs after both success and failure, so the list is refetched
                                // either way. A successful reload sets message back to null, so a
                                // failed decision's message is set after it.
                                load()
                            }.onFailure {
                                message = it.localizedMessage ?: "Decision failed."
                            }
                        }
                    }
                ) { Text("Confirm") }
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        val decided = selected
                        selected = null
                        if (decided != null) scope.launch {
                            runCatching {
                                model.decideManagerApproval(b.optString("id"), decided.optString("id"), "reject")
                            }.onSuccess {
                                // Same as the approve path, with "reject" kept as the decision to
                                // resend.
                                if (it) pending = decided.optString("id") to "reject"; confirm = it
                            }.also {
                                // Reloads after success or failure, before any error message is
                                // set.
                                load()
                            }.onFailure {
                                message = it.localizedMessage ?: "Decision failed."
                            }
                        }
                    }
                ) { Text("Reject") }
            },
            title = { Text("Confirm approval") },
            text = {
                Text(
                    if (item.optString("kind") == "automation_reply")
                        "Approve to send the displayed message. Consent, quiet hours and your access are checked again."
                    else
                        "Approve the merchant's receipt-review request. This does not independently verify a bank payment."
                )
            }
        )
    }

    // Set when the server asks for a recent sign-in check (428). Confirming sends the decision
    // again and reloads the list, and cancelling just hides it.
    if (confirm) {
        ManagerConfirm(
            model,
            onConfirm = {
                confirm = false
                scope.launch { val decided = pending?.let { (id, decision) -> runCatching { model.decideManagerApproval(b.optString("id"), id, decision) } }; pending = null; load(); decided?.onFailure { message = it.localizedMessage } }
            },
            onCancel = { confirm = false }
        )
    }
}

/** The business's pending approvals. */
internal suspend fun ManagerModel.managerApprovals(business: String): List<JSONObject> =
    repository.call("businesses/$business/approvals").objects("approvals")

/** Sends an approve or reject decision; true when the server first asks for a recent sign-in check (428). */
internal suspend fun ManagerModel.decideManagerApproval(business: String, id: String, decision: String): Boolean = try {
    // Each call makes a new random request_id, so the resend after the sign-in check carries a
    // different one than the first attempt.
    repository.call("businesses/$business/approvals/$id", "POST", JSONObject().put("request_id", java.util.UUID.randomUUID().toString()).put("decision", decision))
    // False means the server accepted the decision with no sign-in check.
    false
} catch (e: ManagerFailure) {
    // Any status other than 428 is rethrown to the caller's runCatching.
    if (e.status == 428) true else throw e
}
