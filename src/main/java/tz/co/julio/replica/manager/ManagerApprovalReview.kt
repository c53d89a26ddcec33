/*
 * Shows a business's approvals as cards, opens a details dialog for the tapped card, and posts an
 * approve or reject decision for it. Four pieces of remembered state drive the screen: the rows
 * from the last successful load, the last error message, the selected approval and a flag for the
 * confirmation dialog. load fills rows on first composition and after each successful decision.
 * decide reads selected, posts the decision and then clears selected on every outcome. A 428 reply
 * sets the flag, and confirming that dialog reloads the list without sending the decision again.
 */
package tz.co.julio.replica.manager

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import tz.co.julio.replica.R

/**
 * Lists the business's approvals. Selecting one opens its details; reviewers
 * can accept or reject the selected approval from there. When the server
 * answers a decision with 428, a confirmation dialog is shown before the
 * list is reloaded.
 */
@Composable
fun ManagerApprovalQueue(
    scope: CoroutineScope,
    model: ManagerModel,
    b: JSONObject,
    canReviewBusiness: Boolean,
) {
    val context = LocalContext.current
    // Rows keep their previous contents when a load fails, so an older list can appear beside the
    // error message.
    var rows by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    var error by remember { mutableStateOf<String?>(null) }
    var selected by remember { mutableStateOf<JSONObject?>(null) }
    var confirm by remember { mutableStateOf(false) }
    // Declared locally so it can write the remembered state directly; it is called from the
    // initial effect, after a successful decision and from the confirmation dialog.
    suspend fun load() {
        try {
            rows = model.repository.call("businesses/${b.getString("id")}/approvals").objects("approvals")
            error = null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            error = e.message
        }
    }
    fun decide(accepted: Boolean) {
        // The selected approval is captured before launching, so the request targets the approval
        // that was shown when the button was pressed, even though selected is cleared afterwards.
        val approval = selected ?: return
        scope.launch {
            try {
                // Each tap generates a new random request_id, so two taps send two distinct
                // requests. The decision is "approve" for Accept and "reject" for Reject.
                model.repository.call(
                    "businesses/${b.getString("id")}/approvals/${approval.getString("id")}",
                    "POST",
                    JSONObject()
                        .put("request_id", UUID.randomUUID().toString())
                        .put("decision", if (accepted) "approve" else "reject"),
                )
                // Clearing selected closes the details dialog before the list is reloaded.
                selected = null
                load()
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: ManagerFailure) {
                error = exception.message
                // 428: the decision has to be confirmed before it goes through.
                if (exception.status == 428) confirm = true
                selected = null
            } catch (exception: Exception) {
                error = exception.message
                selected = null
            }
        }
    }
    // The Unit key makes the first load run once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { load() }
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(stringResource(R.string.manager_approvals), fontWeight = FontWeight.Bold, fontSize = 22.sp)
        if (!canReviewBusiness) {
            // Non-reviewers see the list, but no Accept/Reject controls.
            Text(stringResource(R.string.manager_approvals_non_ordinary), color = Color(0xFF667085))
        } else {
            Text(stringResource(R.string.manager_approvals_review_hint), color = Color(0xFF667085))
        }
        ManagerError(error)
        // The empty message appears whenever rows is empty: when there are no approvals, while the
        // first load is pending, or after that load failed.
        if (rows.isEmpty()) ManagerEmpty(stringResource(R.string.manager_approvals_empty))
        rows.forEach { approval ->
            ManagerCard {
                Row(
                    Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween,
                ) {
                    Text(
                        friendlyMoneyTitle(approval),
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.weight(1f),
                    )
                    StatusChip(approvalStatusLabel(context, approval.str("status")))
                }
                Text(
                    stringResource(R.string.manager_approval_submitted_by, approval.str("submitted_by")),
                    fontSize = 12.sp,
                    color = Color(0xFF667085),
                )
                // Storing this card's JSON object in selected is what opens the details dialog
                // below.
                TextButton(onClick = { selected = approval }) { Text(stringResource(R.string.manager_details)) }
            }
        }
    }
    // The dialog shows the output of friendlyApprovalDetail as JSON indented by two spaces.
    selected?.let { approval ->
        AlertDialog(
            onDismissRequest = { selected = null },
            title = { Text(friendlyMoneyTitle(approval)) },
            text = { Text(friendlyApprovalDetail(approval).toString(2), fontSize = 12.sp) },
            confirmButton = {
                // Only reviewers can act on the selected approval.
                if (canReviewBusiness) {
                    Button(onClick = { decide(true) }) { Text(stringResource(R.string.manager_approval_accept)) }
                } else {
                    TextButton(onClick = { selected = null }) { Text(stringResource(R.string.manager_close)) }
                }
            },
            dismissButton = {
                if (canReviewBusiness) {
                    OutlinedButton(onClick = { decide(false) }) { Text(stringResource(R.string.manager_approval_reject)) }
                }
            },
        )
    }
    // Confirming clears the flag and reloads the list in a new coroutine on the passed scope.
    // Cancel only clears the flag, so the error message stays visible.
    if (confirm) {
        AlertDialog(
            onDismissRequest = { confirm = false },
            title = { Text(stringResource(R.string.biometric_confirm)) },
            text = { Text(stringResource(R.string.biometric_confirm_hint)) },
            confirmButton = {
                TextButton(onClick = {
                    confirm = false
                    scope.launch { load() }
                }) { Text(stringResource(R.string.biometric_confirm)) }
            },
            dismissButton = {
                TextButton(onClick = { confirm = false }) { Text(stringResource(R.string.cancel)) }
            },
        )
    }
}
