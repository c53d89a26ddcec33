/*
 * A Compose screen for one business's payment receipts. It builds the business's receipt-desk
 * path, calls loadReceipt with the shared data, cached and error states on first show, refresh,
 * error retry and sheet request, and renders whatever those states hold. Tapping Review on a card
 * stores a code in selected, which opens ManagerOrderSheet; the sheet's dismiss callback clears
 * it.
 */
package tz.co.julio.replica.manager

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.json.JSONObject
import tz.co.julio.replica.PhIcons

// Receipt desk: keeps the loaded receipts, the cached flag and any error, then
// lays out the heading, sync state, receipt list and the order sheet of the
// selected review.
@Composable
fun ManagerReceiptDesk(
    model: ManagerModel,
    b: JSONObject,
    initial: String? = null
) {
    val scope = rememberCoroutineScope()
    // getString throws when "id" is absent, while the effect key below uses optString.
    val path = "businesses/${b.getString("id")}/receipt-desk"
    // Starts as an empty object rather than null, so the list and the empty check see no receipts
    // before the first load.
    val data = remember { mutableStateOf<JSONObject?>(JSONObject()) }
    val cached = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // Keyed on initial, so a new initial code from the caller replaces the current selection.
    val selected = remember(initial) { mutableStateOf(initial) }
    // Reruns when the business id changes.
    LaunchedEffect(b.optString("id")) { loadReceipt(model, path, data, cached, error) }
    LazyColumn(
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        item {
            ManagerHeading(
                "Payment review",
                "Clear evidence. Human decisions.",
                PhIcons.Regular.accountBalanceWallet
            ) {
                IconButton({ scope.launch { loadReceipt(model, path, data, cached, error) } }) {
                    Icon(PhIcons.Regular.arrowClockwise, null)
                }
            }
            ManagerSyncState(cached.value)
        }
        item { EvidenceExplainer() }
        error.value?.let { message ->
            item {
                ManagerReceiptDeskError(message) {
                    scope.launch { loadReceipt(model, path, data, cached, error) }
                }
            }
        }
        // Keying by receipt id keeps rows stable across reloads; a receipt without "id" makes
        // getString throw.
        items(objects(data.value ?: JSONObject(), "receipts"), key = { it.getString("id") }) { receipt ->
            ReceiptDeskCard(receipt, context = "desk", onReview = {
                selected.value = it.stringAny("reviewCode", "review_code")
            })
        }
        // Skipped while an error is shown, so a failed load shows only the error row.
        if (objects(data.value ?: JSONObject(), "receipts").isEmpty() && error.value == null) {
            item { ManagerEmptyState("No waiting receipts.") }
        }
        item { ManagerApprovalQueue(model, b) }
    }
    // The sheet gets a reload callback so it can refresh this list.
    selected.value?.let { code ->
        ManagerOrderSheet(
            model,
            b,
            code,
            { scope.launch { loadReceipt(model, path, data, cached, error) } }
        ) { selected.value = null }
    }
}
