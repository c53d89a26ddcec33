package tz.co.julio.replica.manager

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

// State accessors for the receipt desk, the routine that loads a receipt into that state,
// and the callbacks that start the loading.

private fun getData(dataDelegate: MutableState<JSONObject?>): JSONObject? = dataDelegate.value

private fun setData(dataDelegate: MutableState<JSONObject?>, value: JSONObject?) { dataDelegate.value = value }

private fun getCached(cachedDelegate: MutableState<Boolean>): Boolean = cachedDelegate.value

private fun setCached(cachedDelegate: MutableState<Boolean>, value: Boolean) { cachedDelegate.value = value }

private fun getError(errorDelegate: MutableState<String?>): String? = errorDelegate.value

private fun setError(errorDelegate: MutableState<String?>, value: String?) { errorDelegate.value = value }

private fun getSelected(selectedDelegate: MutableState<String?>): String? = selectedDelegate.value

private fun setSelected(selectedDelegate: MutableState<String?>, value: String?) { selectedDelegate.value = value }

internal suspend fun loadReceipt(
    model: ManagerModel,
    path: String,
    dataDelegate: MutableState<JSONObject?>,
    cachedDelegate: MutableState<Boolean>,
    errorDelegate: MutableState<String?>,
) {
    try {
        val (summary, isCached) = model.repository.cached(path)
        setData(dataDelegate, summary)
        setCached(cachedDelegate, isCached)
        // The error is cleared only after new data is stored, so a successful retry replaces the
        // problem item.
        setError(errorDelegate, null)
    } catch (e: CancellationException) {
        // Rethrow cancellation so a cancelled load stops instead of being caught below and shown
        // as an error message.
        throw e
    } catch (e: Exception) {
        // On failure only the error changes, so the previously loaded receipt and its cached flag
        // stay on screen.
        setError(errorDelegate, e.message)
    }
}

// Starts loading the receipt in the given scope; used by the desk's refresh actions.
private fun reloadReceipt(
    scope: CoroutineScope,
    model: ManagerModel,
    path: String,
    dataDelegate: MutableState<JSONObject?>,
    cachedDelegate: MutableState<Boolean>,
    errorDelegate: MutableState<String?>,
) {
    // Returns at once. Overlapping reloads are not cancelled, so whichever finishes last sets the
    // state.
    scope.launch { loadReceipt(model, path, dataDelegate, cachedDelegate, errorDelegate) }
}

// List item showing a load error with a retry action that reloads the receipt.
@Composable
private fun LazyItemScope.ReceiptProblemItem(
    message: String,
    scope: CoroutineScope,
    model: ManagerModel,
    path: String,
    dataDelegate: MutableState<JSONObject?>,
    cachedDelegate: MutableState<Boolean>,
    errorDelegate: MutableState<String?>,
) {
    // The retry lambda is rebuilt only when scope, model or path changes.
    val retry: () -> Unit = remember(scope, model, path) {
        {
            scope.launch { loadReceipt(model, path, dataDelegate, cachedDelegate, errorDelegate) }
        }
    }
    ManagerProblem(message, retry)
}

/** The first of [keys] that holds a usable string (not blank, not "null"), else "". */
internal fun JSONObject.stringAny(vararg keys: String): String =
    keys.firstNotNullOfOrNull { key -> optString(key).takeIf { it.isNotBlank() && it != "null" } }.orEmpty()

/** What a receipt proves and what it does not, above the waiting receipts. */
@Composable
internal fun EvidenceExplainer() = ManagerPanel {
    ManagerSection("Evidence, not proof", "A receipt is the customer's evidence of a transfer. Check it against your own account before you accept it.")
}

/** The desk's load error with a retry. */
@Composable
internal fun ManagerReceiptDeskError(message: String, retry: () -> Unit) = ManagerProblem(message, retry)

/** One waiting receipt: order, customer, amount, reference and when it came; Review opens its order. */
@Composable
internal fun ReceiptDeskCard(receipt: JSONObject, context: String, onReview: (JSONObject) -> Unit) = ManagerPanel {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
        Text("Order ${receipt.stringAny("orderNumber", "order_number")}", style = MaterialTheme.typography.titleMedium)
        ManagerStatus(receipt.optString("state"))
    }
    Text("${receipt.optString("customer_name")} · TZS ${money(receipt.optLong("amount_minor"))}", style = MaterialTheme.typography.bodyMedium)
    Text("Reference ${receipt.optString("reference")} · ${managerDate(receipt.optString("submitted_at"))}", color = managerMuted, style = MaterialTheme.typography.bodySmall)
    if (context == "desk") OutlinedButton({ onReview(receipt) }) { Text("Review receipt") }
}
