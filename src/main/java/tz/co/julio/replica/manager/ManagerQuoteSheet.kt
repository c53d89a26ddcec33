/*
 * Shows a bottom sheet that either builds a new quotation or displays an existing one, depending
 * on whether original is null. For a new quote, the launched effect first fills the field states
 * from a saved draft or from a workflow suggestion, then sets restored. quoteSnapshot packs those
 * same states into one JSONObject, and rememberUpdatedState keeps the newest snapshot available to
 * the disposable effect keyed on the draft key. Lines are built one at a time from the listing,
 * variant, quantity and price inputs, and removed by index. Sending passes every state to
 * saveQuoteSheet, and an existing sent quote can be withdrawn through withdrawQuote.
 */
package tz.co.julio.replica.manager

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/** Everything the quote sheet holds, as kept in the draft on this phone (with the prepared request). */
internal fun quoteSnapshot(
    thread: MutableState<String>, lines: MutableState<List<JSONObject>>, product: MutableState<String>, variant: MutableState<String>,
    quantity: MutableState<String>, price: MutableState<String>, notes: MutableState<String>, days: MutableState<String>,
    request: MutableState<String>, wire: MutableState<JSONObject?>, wireSignature: MutableState<String>,
): JSONObject = JSONObject().put("thread", thread.value).put("lines", JSONArray(lines.value)).put("product", product.value).put("variant", variant.value)
    .put("quantity", quantity.value).put("price", price.value).put("notes", notes.value).put("days", days.value).put("request", request.value)
    .put("wire", wire.value ?: JSONObject.NULL).put("wire_signature", wireSignature.value)

/**
 * A quotation: a new one (thread, lines of products, validity days, notes) sent through saveQuoteSheet,
 * with the unsent draft kept on this phone; an existing one shown with its lines and withdrawn while open.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ManagerQuoteSheet(model: ManagerModel, b: JSONObject, original: JSONObject?, threads: List<JSONObject>, products: List<JSONObject>, onSaved: () -> Unit, onDismiss: () -> Unit) {
    val scope = rememberCoroutineScope()
    // The key depends only on the business id, so each business has one draft slot. getString
    // throws if b has no "id".
    val draftKey = "quote:${b.getString("id")}"
    val busy = remember { mutableStateOf(false) }; val error = remember { mutableStateOf<String?>(null) }
    // For an existing quote, thread, lines and notes come from original. The other fields keep
    // their defaults, for example 14 days and quantity "1".
    val days = remember { mutableStateOf("14") }; val thread = remember { mutableStateOf(original?.optString("thread_id").orEmpty()) }
    val lines = remember { mutableStateOf(original?.objects("items").orEmpty()) }; val notes = remember { mutableStateOf(original?.optString("notes").orEmpty()) }
    val wire = remember { mutableStateOf<JSONObject?>(null) }; val wireSignature = remember { mutableStateOf("") }; val request = remember { mutableStateOf("") }
    val product = remember { mutableStateOf("") }; val variant = remember { mutableStateOf("") }; val quantity = remember { mutableStateOf("1") }; val price = remember { mutableStateOf("") }
    // submitted and restored are only read by the draft effect and by saveQuoteSheet. restored
    // becomes true once the restore attempt ends, whether it succeeded or not.
    val submitted = remember { mutableStateOf(false) }; val restored = remember { mutableStateOf(false) }
    // The snapshot is rebuilt on every recomposition. The State object itself stays the same, so
    // anything holding it reads the current field values.
    val latest = rememberUpdatedState(quoteSnapshot(thread, lines, product, variant, quantity, price, notes, days, request, wire, wireSignature))
    // A new quote starts from the unsent draft, or else from a workflow suggestion saved by the assistant.
    LaunchedEffect(draftKey) {
        // Only a new quote restores anything. runCatching swallows a failed draft read, and the
        // sheet then keeps its defaults.
        if (original == null) runCatching {
            // A saved draft counts only if it has a "lines" key. Otherwise the workflow suggestion
            // is tried.
            val draft = model.repository.draft(draftKey)?.takeIf { it.has("lines") }
            if (draft != null) {
                // Keys missing from the draft come back from optString as empty strings, so a
                // field can be restored as "".
                thread.value = draft.optString("thread"); lines.value = draft.objects("lines"); product.value = draft.optString("product"); variant.value = draft.optString("variant")
                quantity.value = draft.optString("quantity"); price.value = draft.optString("price"); notes.value = draft.optString("notes"); days.value = draft.optString("days")
                request.value = draft.optString("request"); wire.value = draft.optJSONObject("wire"); wireSignature.value = draft.optString("wire_signature")
            } else model.repository.draft("workflow:${b.getString("id")}")?.takeIf { it.optString("intent") == "quotation" }?.let { workflow ->
                product.value = workflow.optString("product_id").takeUnless { workflow.isNull("product_id") }.orEmpty(); quantity.value = workflow.optString("quantity").takeUnless { workflow.isNull("quantity") } ?: "1"; notes.value = workflow.optString("notes")
            }
        }
        // Set even when original is not null or the restore failed, so it marks that the attempt
        // finished, not that a draft was found.
        restored.value = true
    }
    // The effect is given the restored and submitted flags and the latest snapshot, and runs again
    // only if the draft key changes.
    DisposableEffect(draftKey) { ManagerQuoteDraftDisposable(original, model, draftKey, restored, submitted, latest) }
    // While a save is busy, dismiss requests are ignored, so the sheet stays open until it
    // finishes.
    ModalBottomSheet({ if (!busy.value) onDismiss() }) {
        Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(22.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // A new quote shows a fixed title and hint. An existing quote shows its number,
            // customer and formatted expiry date.
            ManagerSection(original?.optString("number") ?: "New quotation", original?.let { "${it.optString("customer_name")} · valid until ${managerDate(it.optString("expires_at"))}" } ?: "Your work is saved on this phone until you send it.")
            if (original != null) ManagerStatus(original.optString("state"))
            else ManagerChoice("Conversation", thread.value, threads.map { it.getString("id") to it.optString("name") }) { thread.value = it }
            lines.value.forEachIndexed { index, line ->
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    // For example, quantity 3 with unit_price_minor 150000 shows as "3 × title ·
                    // TZS " followed by money(150000).
                    Text("${line.optLong("quantity")} × ${line.optString("title")} · TZS ${money(line.optLong("unit_price_minor"))}", Modifier.weight(1f))
                    // Removal filters by position, so two identical lines can be removed
                    // separately.
                    if (original == null) TextButton({ lines.value = lines.value.filterIndexed { i, _ -> i != index } }) { Text("Remove") }
                }
            }
            if (original == null) {
                // chosen is read from product.value at composition time. The Add line click
                // therefore uses the listing that was selected when the sheet last recomposed.
                val chosen = products.firstOrNull { it.optString("id") == product.value }
                // Picking a listing clears the variant and prefills the price from that listing's
                // price_minor. An id that is not found leaves the price empty.
                ManagerChoice("Listing", product.value, products.map { it.getString("id") to it.optString("title") }) { id ->
                    product.value = id; variant.value = ""; price.value = products.firstOrNull { it.optString("id") == id }?.let { money(it.optLong("price_minor")) }.orEmpty()
                }
                val variants = chosen?.objects("variants").orEmpty()
                // The variant picker appears only when the chosen listing has variants, so
                // variant_id stays blank otherwise.
                if (variants.isNotEmpty()) ManagerChoice("Variant", variant.value, variants.map { it.optString("id") to it.optString("name") }) { variant.value = it }
                ManagerInput("Quantity", quantity.value, { quantity.value = it }, number = true)
                ManagerInput("Unit price · TZS", price.value, { price.value = it }, number = true)
                OutlinedButton({
                    error.value = null
                    try {
                        // Without a chosen listing, the IllegalArgumentException goes to the catch
                        // below, and its message is shown as the error.
                        val title = chosen?.optString("title") ?: throw IllegalArgumentException("Choose a listing for the line.")
                        // A blank variant is stored as JSON null. managerWhole and minor convert
                        // the typed quantity and price, and any IllegalArgumentException they
                        // throw is shown the same way.
                        lines.value = lines.value + JSONObject().put("product_id", product.value).put("variant_id", variant.value.ifBlank { null } ?: JSONObject.NULL).put("title", title)
                            .put("quantity", managerWhole(quantity.value)).put("unit_price_minor", minor(price.value))
                        // Inputs reset only after the line is appended, so a rejected line keeps
                        // what was typed.
                        product.value = ""; variant.value = ""; quantity.value = "1"; price.value = ""
                    } catch (e: IllegalArgumentException) { error.value = e.message }
                }, Modifier.fillMaxWidth()) { Text("Add line") }
                // Only digits are kept, at most two, so typing "123" leaves "12".
                ManagerInput("Valid for · days (1 to 90)", days.value, { days.value = it.filter(Char::isDigit).take(2) }, number = true)
                // Notes are cut to 1000 characters as they are typed.
                ManagerInput("Notes for the customer · optional", notes.value, { notes.value = it.take(1000) }, 3)
            } else if (original.optString("notes").isNotBlank()) Text(original.optString("notes"), style = MaterialTheme.typography.bodyMedium)
            error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            if (busy.value) LinearProgressIndicator(Modifier.fillMaxWidth())
            // Sending needs a chosen conversation, at least one line, and no save in progress.
            if (original == null) Button({ scope.launch { saveQuoteSheet(model, draftKey, b, onSaved, busy, days, thread, lines, notes, wire, wireSignature, request, product, variant, quantity, price, submitted, error) } },
                Modifier.fillMaxWidth(), enabled = !busy.value && thread.value.isNotBlank() && lines.value.isNotEmpty()) { Text("Send quotation") }
            else if (original.optString("state") == "sent" && canManage(b, "orders.write")) OutlinedButton({ scope.launch { withdrawQuote(model, b, original, onSaved, error) } }, Modifier.fillMaxWidth()) { Text("Withdraw quotation") }
        }
    }
}
